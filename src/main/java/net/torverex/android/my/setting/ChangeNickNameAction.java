/*
 * Changes the user's nickname with one server request. The field's accepted value is stored in
 * name; submit runs a ChangeNicknemeTask with it, and the reply returns through the activity's
 * handler as MESSAGE_SUBMIT to dispatchMessage. isSubmited blocks a second request until that
 * reply arrives. On result code 0 the new name goes into vsapi.sName and the member setting
 * screen's nickname item, and the activity finishes; any other code shows a failure toast and
 * leaves the screen open for another try.
 */
package net.torverex.android.my.setting;

import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;

import net.torverex.android.MyActionActivity;
import net.torverex.android.R;
import net.torverex.android.my.AbstractMyAction;
import net.torverex.android.my.MemberSettingAction;
import net.torverex.android.my.VsapiResponse;
import net.torverex.android.my.VsapiTask;
import net.torverex.android.widget.EditTextWithTipView;
import net.torverex.android.widget.WaitingDialog;

public class ChangeNickNameAction extends AbstractMyAction {
	EditTextWithTipView userName = null;
	View btnSubmit = null;
	WaitingDialog waitingDialog = null;
	/**
	 * Last accepted nickname; it stays null until the field accepts one, and while it is null
	 * submit refuses.
	 */
	String name = null;
	boolean isSubmited = false;

	public ChangeNickNameAction(MyActionActivity activity) {
		super(activity, ACTION_CHANGE_NICKNAME, R.layout.my_change_nickname);
	}

	@Override
	public void init() {
		userName = (EditTextWithTipView) activity.findViewById(R.id.userName);
		userName.setOnInputCompleteListener(inputListener);

		btnSubmit = activity.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(onSubmitListener);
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
			// Only 0 counts as success; the stored name, not anything in the reply, becomes the
			// global nickname.
			if (res.resultCode == 0) {
				vsapi.sName = name;
				MemberSettingAction.btnChangeNickName.setItemName(vsapi.sName);
				activity.finish();
			} else {
				Toast.makeText(activity, "更改昵称失败，请重新提交！", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	final static int MESSAGE_SUBMIT = 5;

	private EditTextWithTipView.OnInputCompleteListener inputListener = new EditTextWithTipView.OnInputCompleteListener() {
		@Override
		public void onInputComplete(View view, String s, boolean bAccept) {
			if (view.getId() == R.id.userName) {
				if (bAccept) {
					name = s;
				}
			}
		}
	};

	private View.OnClickListener onSubmitListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// While a request is out, a click only shows a notice and shows the dialog again.
			if (isSubmited) {
				Toast.makeText(activity, "请耐心等待上次提交结果返回", Toast.LENGTH_SHORT).show();
				if (waitingDialog != null && !waitingDialog.isShowing()) {
					waitingDialog.show();
				}
			} else if (name != null) {
				isSubmited = true;
				if (waitingDialog != null && !waitingDialog.isShowing()) {
					waitingDialog.show();
				}
				VsapiTask.ChangeNicknemeTask task = new VsapiTask.ChangeNicknemeTask();
				task.setHandler(activity.getHandler(), MESSAGE_SUBMIT);
				// The task receives only the nickname; its reply is tagged MESSAGE_SUBMIT by the
				// handler set above.
				task.execute(name);
			} else {
				Toast.makeText(activity, "请先输入正确的用户资料", Toast.LENGTH_SHORT).show();
			}
		}
	};
}
