/*
 * Drives the screen that rebinds the account to a new phone number through two server round trips:
 * a code request for the number, then a submit of the number plus the code. Input listeners store
 * only accepted field values in name and vcode. Both requests run as VsapiTask objects whose
 * replies come back through the activity's handler into dispatchMessage as MESSAGE_CHECKPHONE or
 * MESSAGE_SUBMIT. A code request also starts a once-per-second MESSAGE_WAIT_VCODE countdown on the
 * same handler, which locks the number field and relabels the send button until it runs out. After
 * a successful submit the new number goes into vsapi.sPhone and the member setting screen, and the
 * activity finishes.
 */
package net.torverex.android.my.setting;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;

import net.torverex.android.MyActionActivity;
import net.torverex.android.MyActivity;
import net.torverex.android.R;
import net.torverex.android.my.AbstractMyAction;
import net.torverex.android.my.MemberSettingAction;
import net.torverex.android.my.VsapiResponse;
import net.torverex.android.my.VsapiTask;
import net.torverex.android.widget.EditTextWithTipView;
import net.torverex.android.widget.VerificationCodeView;
import net.torverex.android.widget.WaitingDialog;

public class ChangeBindPhoneAction extends AbstractMyAction {
	EditTextWithTipView userName = null;
	VerificationCodeView verificationCode = null;
	View btnSubmit = null;
	/**
	 * True from a code request until the countdown ends or the request fails; while it is set, no
	 * new code can be requested.
	 */
	boolean bNeedVcode = false;
	/**
	 * Seconds left before another code may be requested; reset to 60 whenever the countdown stops.
	 */
	int needCodeTime = 60;
	/**
	 * The send button's idle label, put back whenever the countdown ends or is cancelled.
	 */
	String btnSendCodeText = null;
	boolean isSubmited = false;
	WaitingDialog waitingDialog = null;

	String name = null;
	String url = null;
	/**
	 * The accepted code as typed, so that leading zeros stay. null means no code has been accepted
	 * yet, and submit refuses while this or name is unset.
	 */
	String vcode = null;

	public ChangeBindPhoneAction(MyActionActivity activity) {
		super(activity, ACTION_CHANGE_BIND_PHONE, R.layout.my_change_bind_phone);
	}

	@Override
	public void init() {
		// Base address for both requests, built from four string resources in order: the protocol,
		// then three server path parts.
		url = activity.getResources().getString(R.string.ykq_wap_server_protocol)
		+ activity.getResources().getString(R.string.ykq_wap_server_oaiv2)
		+ activity.getResources().getString(R.string.ykq_wap_server_oaiv2_ykq)
		+ activity.getResources().getString(R.string.ykq_wap_server_oaiiv2_account);

		userName = (EditTextWithTipView) activity.findViewById(R.id.userName);
		userName.setOnInputCompleteListener(inputListener);
		verificationCode = (VerificationCodeView) activity.findViewById(R.id.verificationCode);
		verificationCode.setOnInputCompleteListener(inputListener);
		verificationCode.setOnGetVerificationCodeListener(verificationCodeListener);
		// Read before any countdown replaces the label with a number.
		btnSendCodeText = verificationCode.getBtnSendCode().getText().toString();
		bNeedVcode = false;
		needCodeTime = 60;

		btnSubmit = activity.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(onSubmitListener);
		// The old number is shown only when one is already known globally.
		if(!TextUtils.isEmpty(vsapi.sPhone)){
			((TextView)activity.findViewById(R.id.oldPhone)).setText(vsapi.sPhone);
		}
		waitingDialog = new WaitingDialog(activity);
	}

	@Override
	public void start() {

	}

	@Override
	public void stop() {
		// Closing this screen reopens the activity on ACTION_MEMBER_SETTING.
		Intent intent = new Intent(activity, MyActionActivity.class);
		intent.putExtra("ACTIONID", ACTION_MEMBER_SETTING);
		activity.startActivity(intent);
	}

	@Override
	public void dispatchMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_SUBMIT:
			isSubmited = false;
			if (waitingDialog != null && !waitingDialog.isShowing()) {
				waitingDialog.dismiss();
			}
			VsapiResponse res = (VsapiResponse)msg.obj;
			// Result code 0 is the only success; any other code is reported to the user as a wrong
			// verification code.
			if (res.resultCode == 0) {
				bNeedVcode = false;
				needCodeTime = 60;
				verificationCode.getBtnSendCode().setText(btnSendCodeText);
				if (verificationCode.hasFocus()) {
					verificationCode.setSelected(true);
				}
				// The global phone is taken from name, the number that was submitted, and then
				// pushed into the member setting screen's static views.
				vsapi.sPhone = name;
				MemberSettingAction.btnBindPhone.setItemName(vsapi.sPhone);
				MemberSettingAction.showIcon(vsapi.sPortrait);
				
				MyActivity.showIcon(vsapi.sPortrait);
				onTaskSucc();
			} else {
				verificationCode.showTip("输入的验证码不正确");
			}
			waitingDialog.dismiss();
			break;
		case MESSAGE_CHECKPHONE:
			if (waitingDialog != null && waitingDialog.isShowing()) {
				waitingDialog.dismiss();
			}
			VsapiResponse m = (VsapiResponse)msg.obj;
			Log.d("YKQ", m.resultCode + ":" + m.msg);
			// 0 means the code was sent, 505 means the number is already registered, and any other
			// code cancels the countdown.
			if (m.resultCode == 0) {
				Toast.makeText(activity, "验证码已发送，请留意接收到的短信！", Toast.LENGTH_SHORT).show();
			} else if (m.resultCode == 505) {
				userName.showTip("手机号码已注册，请更改手机号码！");
				// Clearing name blocks both another code request and submit until a different
				// number is accepted, which the freed field now takes.
				name = null;
				userName.setEnableEdit(true);

				Toast.makeText(activity, "手机号码已注册，请更改手机号码！", Toast.LENGTH_SHORT).show();
			} else {
				// The pending MESSAGE_WAIT_VCODE tick is dropped, so a new request starts one
				// countdown; the number may be changed again.
				activity.getHandler().removeMessages(MESSAGE_WAIT_VCODE);
				userName.setEnableEdit(true);
				bNeedVcode = false;
				needCodeTime = 60;
				verificationCode.getBtnSendCode().setText(btnSendCodeText);
				Toast.makeText(activity, "获取验证码失败，请重新获取！", Toast.LENGTH_SHORT).show();
			}
			break;
		case MESSAGE_WAIT_VCODE:
			if (waitingDialog != null && waitingDialog.isShowing()) {
				waitingDialog.dismiss();
			}
			// count down once per second until the code can be requested again
			if (bNeedVcode && needCodeTime > 0) {
				// Example: the request left 59 on the button, and each tick lowers it by one until
				// it shows 0; the next tick sees 0 and takes the else branch.
				needCodeTime--;
				verificationCode.getBtnSendCode().setText(String.valueOf(needCodeTime));
				activity.getHandler().sendEmptyMessageDelayed(MESSAGE_WAIT_VCODE, 1000);
				System.out.println("vcode   "+ vcode);
				if ("511".equals(vcode)) {
					userName.showTip("手机号码已注册，请更改手机号码！");
				}
			} else {
				// Restores the idle state so the number can be edited and a new code requested.
				bNeedVcode = false;
				needCodeTime = 60;
				verificationCode.getBtnSendCode().setText(btnSendCodeText);
				userName.setEnableEdit(true);
				if (verificationCode.hasFocus()) {
					verificationCode.setSelected(true);
				}
			}
			break;
		}
	}

	/**
	 * Maps a failed command to a tip; only the phone verification command is handled, and other
	 * values do nothing.
	 */
	private void onTaskFail(int what) {
		switch (what) {
		case VsapiTask.CMD_VERFIY_PHONE:
			verificationCode.showTip("输入的验证码不正确");
			break;
		}
	}

	private void onTaskSucc() {
		activity.finish();
	}

	/**
	 * Values for msg.what; each request or timer tick is tagged with one so that dispatchMessage
	 * can tell them apart.
	 */
	final static int MESSAGE_CHECKPHONE = 1;
	final static int MESSAGE_WAIT_VCODE = 3;
	final static int MESSAGE_SUBMIT = 5;

	/**
	 * Shared by both fields, which are told apart by view id; rejected input leaves the earlier
	 * stored value in place.
	 */
	private EditTextWithTipView.OnInputCompleteListener inputListener = new EditTextWithTipView.OnInputCompleteListener() {
		@Override
		public void onInputComplete(View view, String s, boolean bAccept) {
			if (view.getId() == R.id.userName) {
				if (bAccept) {
					name = s;
				}
			} else if (view.getId() == R.id.verificationCode) {
				if (bAccept) {
					vcode = s;
				}
			}
		}
	};

	private VerificationCodeView.OnGetVerificationCodeListener verificationCodeListener = new VerificationCodeView.OnGetVerificationCodeListener() {
		@Override
		public void onGetVerificationCode(View view) {
			// A request needs no running countdown, an accepted number and exactly 11 characters
			// in the number field.
			if (!bNeedVcode && name != null&&userName.getInputTextView().getText().toString().length()==11) {
				bNeedVcode = true;
				userName.setEnableEdit(false);
				verificationCode.getBtnSendCode().setSelected(false);
				// Re-read here because the label still holds the idle text at this point, before
				// the countdown number replaces it.
				btnSendCodeText = verificationCode.getBtnSendCode().getText().toString();
				// The first tick happens at once: 60 becomes 59 and is shown, and the handler then
				// takes over every 1000 ms.
				needCodeTime--;
				verificationCode.getBtnSendCode().setText(String.valueOf(needCodeTime));
				activity.getHandler().sendEmptyMessageDelayed(MESSAGE_WAIT_VCODE, 1000);
				if (waitingDialog != null && !waitingDialog.isShowing()) {
					waitingDialog.show();
				}
				// The reply arrives as MESSAGE_CHECKPHONE; by then the countdown is already
				// running, and a failed reply cancels it.
				VsapiTask.SendVerifyPhoneCodeTask task = new VsapiTask.SendVerifyPhoneCodeTask();
				task.setHandler(activity.getHandler(), MESSAGE_CHECKPHONE);
				task.execute(url,
						name,
						"GenerateCode",
						"binding");
			} else {
				Toast.makeText(activity, "请先输入正确的手机号码",Toast.LENGTH_SHORT).show();
			}
		}
	};

	private View.OnClickListener onSubmitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Both the number and a code must have been accepted; this check does not look at the
			// countdown state.
			if (name == null || vcode == null) {
				Toast.makeText(activity, "请先输入正确的用户资料", Toast.LENGTH_SHORT).show();
				return;
			}
			if (waitingDialog != null && !waitingDialog.isShowing()) {
				waitingDialog.show();
			}
			// The reply arrives as MESSAGE_SUBMIT; the arguments go in the order url, number, a
			// fixed string, code, then a fixed mode string.
			VsapiTask.RegisterPhoneTask task = new VsapiTask.RegisterPhoneTask();
			task.setHandler(activity.getHandler(), MESSAGE_SUBMIT);
			task.execute(url,
					name,
					"VerificationCode",
					vcode,
					"binding");
		}
	};
}
