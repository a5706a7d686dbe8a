/*
 * Runs a phone-number login screen. init binds the two input fields and the submit button, and the
 * input listener stores the name and the password. A submit starts a background login task that is
 * given the activity's handler and MESSAGE_LOGIN, the id dispatchMessage handles. The isSubmited
 * flag is set on submit and cleared when that result is handled, so a second request cannot start
 * while one is pending. On success the member is marked logged in and the app returns to its main
 * activity; on failure a tip appears under the password field.
 */
package net.torverex.android.my;

import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;

import net.torverex.android.MyActionActivity;
import net.torverex.android.R;
import net.torverex.android.YkqApplication;
import net.torverex.android.widget.EditTextWithTipView;
import net.torverex.android.widget.WaitingDialog;

public class DriectLoginAction extends AbstractMyAction {
	EditTextWithTipView userName = null;
	EditTextWithTipView userPsw = null;
	View btnSubmit = null;
	WaitingDialog wd = null;
	
	/** 用于存放输入完成后的入参 */
	String name = null;
	String psw = null;
	
	/**
	 * True from a submit until its MESSAGE_LOGIN result is handled; while true, clicks only show
	 * the waiting dialog again.
	 */
	boolean isSubmited = false;
	
	static final int MESSAGE_LOGIN = 1;
	
	public DriectLoginAction(MyActionActivity activity) {
		super(activity, ACTION_LOGIN_DIRECT, R.layout.my_login_direct);
	}

	
	@Override
	public void start() {
	}

	@Override
	public void stop() {
	}

	private EditTextWithTipView.OnInputCompleteListener il = new EditTextWithTipView.OnInputCompleteListener() {
		@Override
		public void onInputComplete(View v, String content, boolean bAccept) {
			if (v.getId() == R.id.userName) {
				if (bAccept)
					name = content;
			} else if (v.getId() == R.id.userPsw) {
				// Unlike the name, the password is stored whether or not the field accepted it.
				psw = content;
			}
		}
	};

	private View.OnClickListener onSubmitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(isSubmited){
				Toast.makeText(activity, "请耐心等待上次提交结果返回", Toast.LENGTH_SHORT).show();
				if(wd!=null && !wd.isShowing()){
					wd.show();
				}
			} else {
				// Besides both values being set, the typed name must be exactly 11 characters
				// long, and it is read from the view rather than from the stored name.
				if (name != null && psw != null &&
						userName.getInputTextView().getText().toString().length() == 11) {
					wd.show();
					isSubmited = true;
					
					VsapiTask.LoginTask vt = new VsapiTask.LoginTask();
					vt.setHandler(activity.getHandler(), MESSAGE_LOGIN);
					vt.execute(name, psw);
				} else {
					Toast.makeText(activity, "请先输入正确的用户资料", Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	@Override
	public void init() {
		userName = (EditTextWithTipView) activity.findViewById(R.id.userName);
		userName.setOnInputCompleteListener(il);
		userPsw = (EditTextWithTipView) activity.findViewById(R.id.userPsw);
		userPsw.setOnInputCompleteListener(il);
		btnSubmit = activity.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(onSubmitListener);

		wd = new WaitingDialog(activity);
	}

	@Override
	public void dispatchMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_LOGIN:
			if(wd != null && wd.isShowing()){
				wd.dismiss();
			}
			isSubmited = false;
			VsapiResponse res = (VsapiResponse)msg.obj;
			// Any of the three result codes 0, 502 and 505 counts as a successful login.
			if(res.resultCode == 0 || res.resultCode == 502 
					|| res.resultCode == 505){//成功
				 
				YkqApplication app = (YkqApplication) activity.getApplication();
				app.ykqMemberInfo.setLogined(true);
				vsapi.profile(0, null, null, -1, null, null, null, null, 3);
				
				app.backToMainActivity(activity, 2);
				
			} else {
				userPsw.showTip("*密码不正确！");
			}
			break;

		default:
			break;
		}
	}
}
