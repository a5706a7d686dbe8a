/*
 * Sends a request to change the account's security email and shows the outcome. The accepted
 * address is kept in email. Submit packs it with the session and a URL built from resources into a
 * VsapiSocialRequest and runs it as a SocialLoginTask; the reply returns through the activity
 * handler as MESSAGE_SUBMIT. isSubmited is set while a request is out and cleared by the reply, so
 * clicks in between only show a notice. Result codes 200 and 205 open a confirmation panel whose
 * OK button finishes the activity.
 */
package net.torverex.android.my.setting;

import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;

import net.torverex.android.MyActionActivity;
import net.torverex.android.R;
import net.torverex.android.my.AbstractMyAction;
import net.torverex.android.my.VsapiResponse;
import net.torverex.android.my.VsapiSocialRequest;
import net.torverex.android.my.VsapiTask;
import net.torverex.android.widget.EditTextWithTipView;
import net.torverex.android.widget.WaitingDialog;

public class ChangeBindSafeMailAction extends AbstractMyAction {
	EditTextWithTipView userEmail = null;
	View btnSubmit = null;
	/**
	 * Set when a request is sent and cleared when its reply is dispatched; blocks a second submit
	 * meanwhile.
	 */
	boolean isSubmited = false;
	WaitingDialog waitingDialog = null;

	/**
	 * Last address the field accepted; while it is null, submit only shows a notice.
	 */
	String email = null;
	String url = null;

	public ChangeBindSafeMailAction(MyActionActivity activity) {
		super(activity, ACTION_CHANGE_BIND_SAFE_MAIL, R.layout.my_change_safe_mail);
	}

	@Override
	public void init() {
		userEmail = (EditTextWithTipView) activity.findViewById(R.id.userEmail);
		userEmail.setOnInputCompleteListener(inputListener);

		btnSubmit = activity.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(onSubmitListener);
		
		String wapServer = activity.getResources().getString(R.string.ykq_wap_server);
		String serverProtocol = activity.getResources().getString(R.string.ykq_wap_server_protocol);
		// The address is the protocol, then the server, then the change-email path, joined with no
		// separators.
		url = serverProtocol+ wapServer + activity.getResources().getString(R.string.url_social_change_email);
		// When an address is already bound, the label changes and the old address is shown.
		if(!TextUtils.isEmpty(vsapi.sEmail)){
			((TextView)activity.findViewById(R.id.lb1)).setText("已绑定密保邮箱");
			((TextView)activity.findViewById(R.id.oldMail)).setText(vsapi.sEmail);
		}
		
		waitingDialog = new WaitingDialog(activity);
	}

	@Override
	public void start() {

	}

	@Override
	public void stop() {
		// Leaving this screen reopens the activity on ACTION_MEMBER_SETTING.
		Intent intent = new Intent(activity, MyActionActivity.class);
		intent.putExtra("ACTIONID", ACTION_MEMBER_SETTING);
		activity.startActivity(intent);
	}

	@Override
	public void dispatchMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_SUBMIT:
			isSubmited = false;
			if (waitingDialog != null && waitingDialog.isShowing()) {
				waitingDialog.dismiss();
			}
			VsapiResponse res = (VsapiResponse)msg.obj;
			System.out.println("res.resultCode   " + res.resultCode);
			// Both 200 and 205 count as sent; the confirmation panel is part of this layout and
			// echoes the submitted address.
			if (res.resultCode == 200 || res.resultCode == 205) {
				final ViewGroup dialogView = (ViewGroup)activity.findViewById(R.id.dlgComfirm);
				dialogView.setVisibility(View.VISIBLE);
				((TextView)dialogView.findViewById(R.id.mailBox)).setText(email);
				dialogView.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						activity.finish();
					}
				});
			} else if (res.resultCode == 213) {
				userEmail.showTip("邮箱已注册，请更改邮箱！");
				// Clearing email makes submit refuse until a different address is accepted.
				email = null;
				Toast.makeText(activity, "邮箱已注册，请更改邮箱！", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, "发送验证邮件失败，请重新发送！", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	final static int MESSAGE_SUBMIT = 5;

	private EditTextWithTipView.OnInputCompleteListener inputListener = new EditTextWithTipView.OnInputCompleteListener() {
		@Override
		public void onInputComplete(View view, String s, boolean bAccept) {
			if (view.getId() == R.id.userEmail) {
				if (bAccept) {
					email = s;
				}
			}
		}
	};

	private View.OnClickListener onSubmitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// A click while a request is out shows the dialog again but sends nothing.
			if (isSubmited) {
				Toast.makeText(activity, "请耐心等待上次提交结果返回", Toast.LENGTH_SHORT).show();
				if (waitingDialog != null && !waitingDialog.isShowing()) {
					waitingDialog.show();
				}
			} else if (email != null) {
				isSubmited = true;
				if (waitingDialog != null && !waitingDialog.isShowing()) {
					waitingDialog.show();
				}
				VsapiSocialRequest req = new VsapiSocialRequest();
				req.url = url;
				// The request carries the current global session along with the address.
				req.session = vsapi.sSession;
				req.email = email;
				VsapiTask.SocialLoginTask task = new VsapiTask.SocialLoginTask();
				task.setHandler(activity.getHandler(), MESSAGE_SUBMIT);
				task.execute(req);
			} else {
				Toast.makeText(activity, "请先输入正确的用户资料", Toast.LENGTH_SHORT).show();
			}
		}
	};
}
