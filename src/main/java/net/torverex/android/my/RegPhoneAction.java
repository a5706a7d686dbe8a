/*
 * Runs a phone-number sign-up screen: it takes an 11-character phone number and an SMS
 * verification code, asks the server to send the code, and then submits the registration. Input,
 * code-request and submit listeners start background VsapiTask jobs. Their replies come back to
 * dispatchMessage through the activity's handler as MESSAGE_CHECKPHONE or MESSAGE_REGISTER.
 * MESSAGE_WAIT_VCODE reposts itself each second to count down on the send-code button. The
 * listeners and dispatchMessage share bNeedVcode, needCodeTime and isSubmited, which block repeat
 * requests until the countdown or the reply ends. On success the phone number becomes the user
 * name and control returns to the main activity.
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

public class RegPhoneAction extends AbstractMyAction{
	/**
	 * The three codes are 1, 2 and 3, so task replies and countdown ticks stay apart on the shared
	 * activity handler.
	 */
	final static int MESSAGE_CHECKPHONE = 1;
	final static int MESSAGE_REGISTER = (MESSAGE_CHECKPHONE + 1);
	final static int MESSAGE_WAIT_VCODE = (MESSAGE_REGISTER + 1);
	
	EditTextWithTipView userName = null;
	
	VerificationCodeView verificationCode = null;
	
	View btnSubmit = null;
	
	/**
	 * True while the send-code countdown runs; while it is set, another code request is refused.
	 */
	boolean bNeedVcode = false;
	/**
	 * Seconds left before a new code may be requested; every path that ends the countdown puts it
	 * back to 60.
	 */
	int needCodeTime = 60;
	/**
	 * Label restored when the countdown ends. It is read again just before each countdown starts,
	 * while the button still shows its label rather than digits.
	 */
	String btnSendCodeText = null;
	
	WaitingDialog wd = null;
	
	/**
	 * Set from a submit until its MESSAGE_REGISTER reply arrives, so a second tap only reshows the
	 * dialog.
	 */
	boolean isSubmited = false;
	
	public RegPhoneAction(MyActionActivity act)
	{
		super(act, ACTION_REG_PHONE, R.layout.my_reg_phone_layout);
	}
	
	/**
	 * The accepted phone number, which also becomes the user name in onTaskSucc.
	 */
	String name = null;
	String psw = null;
	/** The accepted code as typed, so that leading zeros stay; null until one is accepted. */
	String vcode = null;
	
	String url = null;
	@Override
	public void init() {
		// Joins four string resources into one endpoint; the code request and the registration
		// both post here and differ only in their action arguments.
		url = new StringBuilder(activity.getResources().getString(R.string.ykq_wap_server_protocol))
														.append(activity.getResources().getString(R.string.ykq_wap_server_oaiv2))
														.append(activity.getResources().getString(R.string.ykq_wap_server_oaiv2_ykq))
														.append(activity.getResources().getString(R.string.url_verify_phone_signup))
														.toString();
		userName = (EditTextWithTipView)activity.findViewById(R.id.userName);
		userName.setOnInputCompleteListener(il);
		
		verificationCode = (VerificationCodeView)activity.findViewById(R.id.verificationCode);
		verificationCode.setOnInputCompleteListener(il);
		verificationCode.setOnGetVerificationCodeListener(ol);
		btnSendCodeText = verificationCode.getBtnSendCode().getText().toString();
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
		switch(msg.what)
		{
			case MESSAGE_CHECKPHONE:
				if(wd != null && wd.isShowing()){
					wd.dismiss();
				}
				VsapiResponse res = (VsapiResponse)msg.obj;
				Log.d("YKQ", new StringBuilder().append(res.resultCode).append(":").append(res.msg).toString());

				// A result code of 0 means the SMS was sent; the decoded body is only logged.
				if(res.resultCode == 0)
				{
					try {
						JSONObject json = new JSONObject(res.msg);
						JSONObject result = new JSONObject(Base64Util.decode(json.getString("body")));
						System.out.println("返回的body   " + result);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					Toast.makeText(activity, "验证码已发送，请留意接收到的短信！", Toast.LENGTH_SHORT).show();
				}
				else if(res.resultCode != 0 && res.msg != null)
				{
					// A failure with a message unlocks the phone field so the number can be
					// corrected, while the countdown keeps running.
					userName.showTip(res.msg);
					Toast.makeText(activity, res.msg, Toast.LENGTH_SHORT).show();
					userName.setEnableEdit(true);
				}
				else 
				{
					// Resets the countdown, and drops its pending tick, so the user can request a
					// new code at once.
					activity.getHandler().removeMessages(MESSAGE_WAIT_VCODE);
					bNeedVcode = false;
					needCodeTime = 60;
					verificationCode.getBtnSendCode().setText(btnSendCodeText);
					Toast.makeText(activity, "获取验证码失败，请重新获取！", Toast.LENGTH_SHORT).show();
				}
			break;
			case MESSAGE_REGISTER:
				isSubmited = false;
				if(wd!=null && !wd.isShowing())
					wd.dismiss();
				res = (VsapiResponse)msg.obj;
				Log.d("YKQ", new StringBuilder().append(res.resultCode).append(":").append(res.msg).toString());
				JSONObject json;
				// The body is Base64-encoded JSON and is only logged; a missing message or a parse
				// failure leaves the result code to be handled below.
				if (res.msg != null) {
					try {
						json = new JSONObject(res.msg);
						JSONObject result = new JSONObject(Base64Util.decode(json.getString("body")));
						System.out.println("返回的body   " + result);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Stops the countdown state, but a queued tick may still arrive; it then finds
				// bNeedVcode false, takes the reset branch and clears the code tip.
				if(res.resultCode == 0)
				{
					bNeedVcode = false;
					needCodeTime = 60;
					verificationCode.getBtnSendCode().setText(btnSendCodeText);
					if(verificationCode.hasFocus()){
						verificationCode.setSelected(true);
					}
					onTaskSucc();
				}
				else if(res.resultCode != 0 && res.msg != null)
				{
					// A failure with a server message shows that message under the code field.
					verificationCode.showTip(res.msg);
					userName.setEnableEdit(true);
				}
				else
				{
					onTaskFail(res.requestCommand);
				}
				
				wd.dismiss();
			break;
			case MESSAGE_WAIT_VCODE:
				// count down once per second until a new code may be requested
				if(bNeedVcode && needCodeTime > 0)
				{
					// Trace: the request shows 59 at once, and each tick counts down to 0. The
					// tick after 0 fails the test and restores the label, about 60 seconds after
					// the request.
					--needCodeTime; 
					verificationCode.getBtnSendCode().setText(String.valueOf(needCodeTime));
					activity.getHandler().sendEmptyMessageDelayed(MESSAGE_WAIT_VCODE, 1000);
				}
				else
				{
					// Also reached when another path has already cleared bNeedVcode.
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

	private EditTextWithTipView.OnInputCompleteListener il = new EditTextWithTipView.OnInputCompleteListener() {

		@Override
		public void onInputComplete(View v, String content, boolean bAccept) {
			// One listener serves both fields, told apart by view id; rejected input keeps the
			// earlier accepted value.
			if(v.getId() == R.id.userName)
			{
				if(bAccept){
					name = content;
				}
			}
			else if(v.getId() == R.id.verificationCode)
			{
				if(bAccept)
				{
					// vcode stays null until the view accepts a code, and the submit handler treats
					// null as no code entered.
					vcode = content;
				}
			}
		}
	};
	private VerificationCodeView.OnGetVerificationCodeListener ol = new VerificationCodeView.OnGetVerificationCodeListener() {
		
		@Override
		public void onGetVerificationCode(View v) {
			// Checks the field's current text as well as the accepted name, since the field may
			// have been edited after name was accepted.
			if(!bNeedVcode && name!=null && (userName.getInputTextView().getText().toString().length() == 11))
			{
				bNeedVcode = true;
				// Locks the number so the code that is sent belongs to the number later submitted.
				userName.setEnableEdit(false);
				verificationCode.getBtnSendCode().setSelected(false);
				btnSendCodeText = verificationCode.getBtnSendCode().getText().toString();
				// Shows the first second at once (60 becomes 59) and schedules the tick that
				// continues the countdown.
				--needCodeTime;
				verificationCode.getBtnSendCode().setText(String.valueOf(needCodeTime));
				activity.getHandler().sendEmptyMessageDelayed(MESSAGE_WAIT_VCODE, 1000);
				if(wd != null && !wd.isShowing()){
					wd.show();
				}
				
				VsapiTask.SendVerifyPhoneCodeTask vt = new VsapiTask.SendVerifyPhoneCodeTask();
				vt.setHandler(activity.getHandler(), MESSAGE_CHECKPHONE);
				vt.execute(url, name, "GenerateCode", "register");
			}
			else {
				Toast.makeText(activity, "请先输入正确的手机号码", Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	private View.OnClickListener onSubmitListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			// A repeat tap during a pending submit sends nothing and only brings the waiting
			// dialog back.
			if(isSubmited)
			{
				Toast.makeText(activity, "请耐心等待上次提交结果返回", Toast.LENGTH_SHORT).show();
				if(wd != null && !wd.isShowing()){
					wd.show();
				}
			}
			else if(name != null && vcode != null)
			{
				isSubmited = true;
				if(wd != null && !wd.isShowing()){
					wd.show();
				}
				
				VsapiTask.RegisterPhoneTask vt = new VsapiTask.RegisterPhoneTask();
				vt.setHandler(activity.getHandler(), MESSAGE_REGISTER);
				// Sends the same number that requested the code, with vcode as typed, under the
				// "VerificationCode" action.
				vt.execute(url, name, "VerificationCode", vcode, "register");
			}
			else {
				Toast.makeText(activity, "请先输入正确的用户资料", Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * Reached only for a registration reply that is neither a success nor carries a message.
	 */
	private void onTaskFail(final int vsapiCmd)
	{
		switch(vsapiCmd)
		{
			// Only CMD_VERFIY_PHONE shows a tip; other commands fail without any feedback.
			case VsapiTask.CMD_VERFIY_PHONE:
				verificationCode.showTip("*输入的验证码不正确");
			break;
		}
	}
	private void onTaskSucc()
	{
		// Copies the phone number into the static vsapi fields and the member record, clears
		// portrait and email, marks the member logged in, then returns to the main activity.
		YkqApplication app = (YkqApplication)activity.getApplication();
		MemberInfo info = app.ykqMemberInfo.getMyInfo();
		vsapi.sName = this.name;
		info.userName = vsapi.sName;
		info.nickName = vsapi.sName;
		vsapi.sPhone = this.name;
		
		//个人头像，暂为空
		vsapi.sPortrait = "";
		vsapi.sEmail = "";
		
		app.ykqMemberInfo.setLogined(true);
		app.backToMainActivity(activity, 2);
	}
}
