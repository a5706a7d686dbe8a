/*
 * Binds a phone number to a social login: the user enters an 11-character number, asks for an SMS
 * code, types the code and submits, and on success the member is marked logged in. Each request
 * runs as a VsapiTask.SocialLoginTask whose result arrives on the activity's handler, and
 * dispatchMessage routes results by what: MESSAGE_CHECKPHONE for the SMS request, MESSAGE_SUBMIT
 * for the code check, and MESSAGE_WAIT_VCODE for a one-second countdown tick. The listeners, the
 * countdown and the result handler share name, vcode, bNeedVcode and needCodeTime, and init must
 * run first to find the views and build the URLs.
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
import net.torverex.android.widget.EditTextWithTipView;
import net.torverex.android.widget.VerificationCodeView;
import net.torverex.android.widget.WaitingDialog;

public class BindPhoneAction extends AbstractMyAction {
	
	final static int MESSAGE_CHECKPHONE = 1;
	final static int MESSAGE_REGISTER = 2;
	final static int MESSAGE_WAIT_VCODE = 3;
	final static int MSG_SOCIAL_LOGIN_COMPLETE = 4;
	final static int MESSAGE_SUBMIT = 5;
	
	EditTextWithTipView userName = null;
	VerificationCodeView verificationCode = null;
	
	View btnSubmit = null;
	View btnCancel = null;
	
	/**
	 * True while the resend countdown runs; it blocks a second SMS request and keeps the number
	 * field locked.
	 */
	boolean bNeedVcode = false;
	/**
	 * Seconds left on the countdown, set back to 60 whenever the countdown stops.
	 */
	int needCodeTime = 60;
	
	String btnSendCodeText = null;
	
	WaitingDialog wd = null;
	/**
	 * Set while a submit request is out and cleared when MESSAGE_SUBMIT arrives, so a second tap
	 * in between only shows a toast.
	 */
	boolean isSubmited = false;
	/**
	 * The last number the field accepted; null until then, and null again after a 505 result.
	 */
	String name = null;
	/** The accepted code as typed, so that leading zeros stay; "-1" until one is accepted. */
	String vcode = "-1";
	
	String socialUser = null;
	String socialUserDetail = null;
	String type = null;
	String url = null;
	String sendSmsUrl = null;
	
	private EditTextWithTipView.OnInputCompleteListener il = new EditTextWithTipView.OnInputCompleteListener() {
		
		@Override
		public void onInputComplete(View v, String content, boolean bAccept) {
			// Only accepted input is stored, so a rejected edit leaves the previous name or vcode
			// in place.
			if (v.getId() == R.id.userName) {
				if (bAccept == true) {
					name = content;
				}
			} else if (v.getId() == R.id.verificationCode) {
				if (bAccept==true) {
					vcode = content;
				}
			}
		}
	};
	private VerificationCodeView.OnGetVerificationCodeListener ol = new VerificationCodeView.OnGetVerificationCodeListener() {
		
		@Override
		public void onGetVerificationCode(View v) {
			// Needs an accepted number and exactly 11 characters in the field, checked on the live
			// text because the accepted name may be older than what is typed now.
			if (bNeedVcode == false && name != null && userName.getInputTextView().getText().toString().length() == 11) {
				bNeedVcode = true;
				userName.setEnableEdit(false);
				verificationCode.getBtnSendCode().setSelected(false);
				btnSendCodeText = verificationCode.getBtnSendCode().getText().toString();
				// The first tick is taken here, so the button shows 59 at once and the handler
				// then counts 58, 57 and so on each second.
				needCodeTime--;
				verificationCode.getBtnSendCode().setText(String.valueOf(needCodeTime));
				activity.getHandler().sendEmptyMessageDelayed(MESSAGE_WAIT_VCODE, 1000);
				
				VsapiSocialRequest req = new VsapiSocialRequest();
				req.url = sendSmsUrl;
				req.type = ""+type;
				req.session = vsapi.sSession;
				req.data = socialUser;
				req.phone = name;
				// The code is sent with the SMS request as well; before any code is accepted it is
				// the string -1.
				req.code = ""+vcode;
				
				if(socialUserDetail!=null)
				{
					req.detailStatus = VsapiSocialRequest.HAS_DETAIL;
					req.detailData = socialUserDetail;
				}
				
				if(wd!=null&&!wd.isShowing())
				{
					wd.show();
				}
				
				VsapiTask.SocialLoginTask vt = new VsapiTask.SocialLoginTask();
				vt.setHandler(activity.getHandler(), MESSAGE_CHECKPHONE);
				// The reply comes back as MESSAGE_CHECKPHONE.
				vt.execute(req);
				
			} else {
				Toast.makeText(activity, "请先输入正确的手机号码", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private View.OnClickListener onSubmitListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {			
			if (isSubmited) {
				Toast.makeText(activity, "请耐心等待上次提交结果返回", Toast.LENGTH_SHORT).show();
				if(wd!=null&&!wd.isShowing())
				{
					wd.show();
				}
			} else if (name != null && !"-1".equals(vcode)) {
				isSubmited = true;
				VsapiSocialRequest req = new VsapiSocialRequest();
				req.url = url;
				req.type = ""+type;
				req.session = vsapi.sSession;
				req.data = socialUser;
				req.phone = name;
				req.code = ""+vcode;
				
				if(socialUserDetail!=null)
				{
					req.detailStatus = VsapiSocialRequest.HAS_DETAIL;
					req.detailData = socialUserDetail;
				}
				
				if(wd!=null&&!wd.isShowing())
				{
					wd.show();
				}
				
				Log.d("info", req.toString());
				
				VsapiTask.SocialLoginTask vt = new VsapiTask.SocialLoginTask();
				vt.setHandler(activity.getHandler(), MESSAGE_SUBMIT);
				vt.execute(req);
			} else {
				Toast.makeText(activity, "请先输入正确的用户资料", Toast.LENGTH_SHORT).show();
			}
		}
	};

	public BindPhoneAction(MyActionActivity activity) {
		super(activity, ACTION_BIND_PHONE, R.layout.my_bind_phone);
	}

	@Override
	public void dispatchMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_CHECKPHONE:
			if(wd!=null&&wd.isShowing())
			{
				wd.dismiss();
			}
			VsapiResponse res = (VsapiResponse)msg.obj;
			Log.d("YKQ", new StringBuilder().append(res.resultCode).append(":").append(res.msg).toString());
			// 0 means the SMS was sent; the countdown keeps running.
			if (res.resultCode == 0) {
				Toast.makeText(activity, "验证码已发送，请留意接收到的短信！", Toast.LENGTH_SHORT).show();
			} else if (res.resultCode == 505) {
				userName.showTip("手机号码已注册，请更改手机号码！");
				name = null;
				userName.setEnableEdit(true);
				Toast.makeText(activity, "手机号码已注册，请更改手机号码！", Toast.LENGTH_SHORT).show();
			} else {
				// Any other failure stops the countdown and its pending tick, and frees the number.
				activity.getHandler().removeMessages(MESSAGE_WAIT_VCODE);
				userName.setEnableEdit(true);
				bNeedVcode = false;
				needCodeTime = 60;
				verificationCode.getBtnSendCode().setText(btnSendCodeText);
				Toast.makeText(activity, "获取验证码失败，请重新获取！", Toast.LENGTH_SHORT).show();
			}
			break;
		case MESSAGE_WAIT_VCODE:
			// Example: at needCodeTime 1 the tick shows 0 and posts once more; that next tick
			// finds 0 and resets, so the button shows 59 down to 0 over about 60 seconds before
			// its own text comes back.
			if (bNeedVcode && needCodeTime > 0) {
				needCodeTime--;
				verificationCode.getBtnSendCode().setText(String.valueOf(needCodeTime));
				activity.getHandler().sendEmptyMessageDelayed(MESSAGE_WAIT_VCODE, 1000);
			} else {
				// This branch also ends the countdown when bNeedVcode was cleared while a tick was
				// still pending.
				bNeedVcode = false;
				needCodeTime = 60;
				verificationCode.getBtnSendCode().setText(btnSendCodeText);
				userName.setEnableEdit(true);
				if (verificationCode.hasFocus() == true) {
					verificationCode.setSelected(true);
				}
			}
			break;
		case MESSAGE_SUBMIT:
		{
			// Cleared first so the user can submit again after any result.
			isSubmited = false;
			if(wd!=null&&!wd.isShowing())
			{
				wd.dismiss();
			}
			res = (VsapiResponse)msg.obj;
			if (res.resultCode == 0) {
				bNeedVcode = false;
				needCodeTime = 60;
				verificationCode.getBtnSendCode().setText(btnSendCodeText);
				if (verificationCode.hasFocus() == true) {
					verificationCode.setSelected(true);
				}
				onTaskSucc();
			}else {
				System.out.println("res.requestCommand  "+res.requestCommand);
				// requestCommand says which server step failed, and onTaskFail turns it into a
				// tip.
				onTaskFail(res.requestCommand);
			}
			wd.dismiss();
			break;
		}
		}
	}
	
	private void onTaskFail(int vsapiCmd)
	{
		switch (vsapiCmd) {
		// Only CMD_VERFIY_PHONE has a tip; other failures show nothing.
		case VsapiTask.CMD_VERFIY_PHONE:
			verificationCode.showTip("输入的验证码不正确");
			break;
		}
	}
	
	private void onTaskSucc() {
		YkqApplication app = (YkqApplication)activity.getApplication();
		// The member is marked logged in before going back to the main activity.
		app.ykqMemberInfo.setLogined(true);
		app.backToMainActivity(activity, 2);	
	}

	@Override
	public void init() {
		userName = (EditTextWithTipView) activity.findViewById(R.id.userName);
		userName.setOnInputCompleteListener(il);
		verificationCode = (VerificationCodeView) activity.findViewById(R.id.verificationCode);
		verificationCode.setOnInputCompleteListener(il);
		verificationCode.setOnGetVerificationCodeListener(ol);
		// The button's text is saved so the countdown can put it back after showing seconds.
		btnSendCodeText = verificationCode.getBtnSendCode().getText().toString();
		bNeedVcode = false;
		needCodeTime = 60;
		btnSubmit = activity.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(onSubmitListener);
		btnCancel = activity.findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		
		// These extras describe the social account and are copied into every request; a missing
		// socialUserDetail sends the request without detail data.
		socialUser = activity.getIntent().getStringExtra("socialUser");
		socialUserDetail = activity.getIntent().getStringExtra("socialUserDetail");
		type = activity.getIntent().getStringExtra("type");
		String wapServer = activity.getResources().getString(R.string.ykq_wap_server);
		String serverProtocol = activity.getResources().getString(R.string.ykq_wap_server_protocol);
		// Each URL is the protocol, server and path resources joined as they are, with nothing
		// added between them.
		url = new StringBuilder().append(serverProtocol)
				.append(wapServer)
				.append(activity.getResources().getString(R.string.url_upload_social_verfiy_code)).toString();
		sendSmsUrl = new StringBuilder().append(serverProtocol)
				.append(wapServer)
				.append(activity.getResources().getString(R.string.url_upload_social_send_sms)).toString();
		// One dialog is reused for both requests; the null checks around it cover calls made
		// before init.
		wd = new WaitingDialog(activity);
	}
	
	@Override
	public void start() {
	}
	@Override
	public void stop() {
	}
}
