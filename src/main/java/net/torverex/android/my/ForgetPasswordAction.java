/*
 * Runs a password-reset flow by SMS code: the user enters an 11-character number, asks for a code,
 * types it in and submits, after which the member is treated as logged in. Requesting a code
 * starts a background task answered by MESSAGE_CHECKPHONE, plus a 60-second countdown on the send
 * button. The countdown is driven by MESSAGE_WAIT_VCODE messages posted to the activity's handler
 * once a second. Submitting starts a second task answered by MESSAGE_REGISTER, and both tasks are
 * given the url built in init. The fields bNeedVcode, needCodeTime and btnSendCodeText hold the
 * countdown state and are reset together whenever it ends.
 */
package net.torverex.android.my;

import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;

import net.torverex.android.MyActionActivity;
import net.torverex.android.R;
import net.torverex.android.YkqApplication;
import net.torverex.android.entity.Base64Util;
import net.torverex.android.entity.MemberInfo;
import net.torverex.android.widget.EditTextWithTipView;
import net.torverex.android.widget.VerificationCodeView;
import net.torverex.android.widget.WaitingDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找回密码
 *
 */
public class ForgetPasswordAction extends AbstractMyAction {
	EditTextWithTipView userName = null;
	VerificationCodeView verificationCode = null;
	View btnSubmit = null;
	boolean bNeedVcode = false;	//是否需要显示显示获取验证码按钮的倒计时
	/**
	 * Seconds left on the send-code countdown; 60 means no countdown is running.
	 */
	int needCodeTime = 60;
	/**
	 * Label of the send-code button, saved so it can be restored when the countdown ends.
	 */
	String btnSendCodeText = null;
	WaitingDialog wd = null;
	
	/** 用于存放合法后的入参 */
	String name = null;
	String psw = null;
	/** The accepted code as typed, so that leading zeros stay; null until one is accepted. */
	String vcode = null;
	
	String url = null;
	
	static final int MESSAGE_CHECKPHONE = 1;
	static final int MESSAGE_REGISTER = 2;
	
	static final int MESSAGE_WAIT_VCODE = 3;
	
	public ForgetPasswordAction(MyActionActivity activity) {
		super(activity, ACTION_FORGET_PASSWORD, R.layout.my_forget_password);
	}

	@Override
	public void init() {
		
		// The verification url is the concatenation of these four string resources, in this order.
		url = activity.getResources().getString(R.string.ykq_wap_server_protocol) 
				+ activity.getResources().getString(R.string.ykq_wap_server_oaiv2)
				+ activity.getResources().getString(R.string.ykq_wap_server_oaiv2_ykq)
				+ activity.getResources().getString(R.string.url_verify_phone_signup);
		
		userName = (EditTextWithTipView) activity.findViewById(R.id.userName);
		userName.setOnInputCompleteListener(il);
		verificationCode = (VerificationCodeView)activity.findViewById(R.id.verificationCode);
		verificationCode.setOnInputCompleteListener(il);
		verificationCode.setOnGetVerificationCodeListener(ol);
		btnSendCodeText = verificationCode.getBtnSendCode().getText().toString();
		// Countdown state is reset here so each init starts with no countdown running.
		bNeedVcode = false;
		needCodeTime = 60;
		btnSubmit = activity.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(onSubmitListener);
		
		wd = new WaitingDialog(activity);
	}

	@Override
	public void start() {

	}

	@Override
	public void stop() {
		
	}

	@Override
	public void dispatchMessage(Message msg) {
		switch(msg.what){
		case MESSAGE_CHECKPHONE:{
			if (wd != null && wd.isShowing()){
				wd.dismiss();
			}
			VsapiResponse res = (VsapiResponse)msg.obj;
			
			Log.d("YKQ", res.resultCode + ":" + res.msg);
			
			// On success the decoded body is only logged; the countdown keeps running, so the send
			// button stays locked.
			if (res.resultCode == 0) {
				try {
					JSONObject json = new JSONObject(res.msg);
					String bodystr = json.getString("body");
					JSONObject body = new JSONObject(Base64Util.decode(bodystr));
					System.out.println("返回的body   " + body);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				 Toast.makeText(activity, "验证码已发送，请留意接收到的短信！", Toast.LENGTH_SHORT).show();
			} else if(res.resultCode != 0 && res.msg != null){
				userName.showTip(res.msg);
				Toast.makeText(activity, res.msg, Toast.LENGTH_SHORT).show();
				userName.setEnableEdit(true);
			} else {
				// With no message, the pending tick is removed and the countdown reset, so a new
				// code can be requested at once.
				activity.getHandler().removeMessages(MESSAGE_WAIT_VCODE);
				bNeedVcode = false;
				needCodeTime = 60;
				verificationCode.getBtnSendCode().setText(btnSendCodeText);
				Toast.makeText(activity, "获取验证码失败，请重新获取！", Toast.LENGTH_SHORT).show();
			}
			break;
		}
		case MESSAGE_REGISTER:{
			if (wd != null && wd.isShowing()){
				wd.dismiss();
			}
			VsapiResponse res = (VsapiResponse)msg.obj;
			Log.d("YKQ", res.resultCode + ":" + res.msg);
			
			// Only the body's logging needs msg; a reply without one still reaches the result
			// handling below.
			if (res.msg != null) {
				try {
					JSONObject json = new JSONObject(res.msg);
					String bodystr = json.getString("body");
					JSONObject body = new JSONObject(Base64Util.decode(bodystr));
					System.out.println("返回的body   " + body);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Success resets the countdown fields without removing the pending tick; when that
			// tick arrives bNeedVcode is false, so it lands in the reset branch.
			if (res.resultCode == 0) {
				bNeedVcode = false;
				needCodeTime = 60;
				verificationCode.getBtnSendCode().setText(btnSendCodeText);
				if(verificationCode.hasFocus()){
					verificationCode.setSelected(true);
				}
				onTaskSucc();
			} else if(res.resultCode != 0 && res.msg != null){
				verificationCode.showTip(res.msg);
				verificationCode.setEnableEdit(true);
			} else {
				// Only a failure with no message reaches onTaskFail, keyed by the request command.
				onTaskFail(res.requestCommand);
			}
			wd.dismiss();
			break;
		}
		case MESSAGE_WAIT_VCODE:{
			// Example: the click shows 59, and each tick here decrements and reposts, showing 58
			// down to 0. The tick that finds 0 takes the else branch, restoring the label and 60.
			if(bNeedVcode && needCodeTime > 0){
				needCodeTime--;
				verificationCode.getBtnSendCode().setText(String.valueOf(needCodeTime));
				activity.getHandler().sendEmptyMessageDelayed(MESSAGE_WAIT_VCODE, 1000);
			} else {
				bNeedVcode = false;
				needCodeTime = 60;
				verificationCode.getBtnSendCode().setText(btnSendCodeText);
				verificationCode.showTip("");
				if(verificationCode.hasFocus()){
					verificationCode.setSelected(true);
				}
			}
			break;
		}
		}
	}

	/**
	 * Only request command CMD_VERFIY_PHONE produces a tip. Other commands show nothing.
	 */
	private void onTaskFail(int vsapiCmd) {
		switch(vsapiCmd){
		case VsapiTask.CMD_VERFIY_PHONE:{
			verificationCode.showTip("*输入的验证码不正确");
			break;
		}
		}
	}
	
	
	/**
	 * Marks the member as logged in after a successful reset; vsapi.sName is read only after the
	 * profile call and copied into both the user name and the nickname of the stored member info.
	 */
	private void onTaskSucc(){
		
		YkqApplication app = (YkqApplication) activity.getApplication();
		MemberInfo info = app.ykqMemberInfo.getMyInfo();
		
		vsapi.profile(0, null, null, -1, null, null, null, null, 4);
		
		System.out.println("vsapi.sName   " + vsapi.sName);
		
		info.userName = vsapi.sName;
		info.nickName = vsapi.sName;
		
		app.ykqMemberInfo.setLogined(true);
		app.backToMainActivity(activity, 2);
	}

	private EditTextWithTipView.OnInputCompleteListener il = new EditTextWithTipView.OnInputCompleteListener() {
		@Override
		public void onInputComplete(View v, String content, boolean bAccept) {
			if (v.getId() == R.id.userName) {
				if (bAccept)
					name = content;
			} else if (v.getId() == R.id.verificationCode) {
				if(bAccept){
					// Only accepted input replaces vcode, so a rejected entry leaves the
					// previously accepted code in place.
					vcode = content;
				}
			} 
		}
	};
	private VerificationCodeView.OnGetVerificationCodeListener ol = new VerificationCodeView.OnGetVerificationCodeListener() {
		@Override
		public void onGetVerificationCode(View v) {
			//获取验证码
			if (!bNeedVcode && name != null && userName.getInputTextView().getText().toString().length() == 11) {
				// Reached only when no countdown is running and the typed number has 11
				// characters; the phone field stays locked until an error reply unlocks it.
				bNeedVcode = true;
				userName.setEnableEdit(false);
				verificationCode.getBtnSendCode().setSelected(false);
				btnSendCodeText = verificationCode.getBtnSendCode().getText().toString();
				// Decrementing from 60 to 59 here shows the first second at once; the first tick
				// follows one second later.
				needCodeTime--;
				verificationCode.getBtnSendCode().setText(String.valueOf(needCodeTime));
				activity.getHandler().sendEmptyMessageDelayed(MESSAGE_WAIT_VCODE, 1000);
				if (wd != null && ! wd.isShowing()) wd.show();
				
				VsapiTask.SendVerifyPhoneCodeTask vt = new VsapiTask.SendVerifyPhoneCodeTask();
				vt.setHandler(activity.getHandler(), MESSAGE_CHECKPHONE);
				// The task receives the url, the phone number and the strings "GenerateCode" and
				// "reset".
				vt.execute(url, name, "GenerateCode", "reset");
				
			} else {
				Toast.makeText(activity, "请先输入正确的手机号码", Toast.LENGTH_SHORT).show();
			}
		}
	};

	private View.OnClickListener onSubmitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// vcode stays null until a code has been accepted.
			if (name != null && vcode != null) {
				if (wd != null && ! wd.isShowing()) wd.show();
				// psw becomes the phone number from index 5 on; for an 11-character number such as
				// 12345678901 that is the last six characters, 678901.
				psw = name.substring(5);
				VsapiTask.RegisterPhoneTask vt = new VsapiTask.RegisterPhoneTask();
				vt.setHandler(activity.getHandler(), MESSAGE_REGISTER);
				// The register task gets the same url, the number, "VerificationCode", the
				// accepted code and "reset".
				vt.execute(url, name, "VerificationCode", vcode, "reset");

			} else {
				Toast.makeText(activity, "请先输入正确的用户资料", Toast.LENGTH_SHORT).show();
			}
		}
	};
}
