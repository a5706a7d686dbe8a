/*
 * Drives a change-password screen whose layout holds three text fields that can show tips, plus a
 * submit button. init binds the views, and one shared listener stores each field's accepted text
 * and updates isPassed. The click handler checks that state, then calls vsapi.profile with MD5
 * hashes of the old and new passwords and acts on the return code at once. A result can also
 * arrive through dispatchMessage as MESSAGE_SUBMIT carrying a VsapiResponse. isSubmited blocks
 * repeat submits while a request is pending, and stop opens the member-setting action.
 */
package net.torverex.android.my.setting;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;

import net.torverex.android.MyActionActivity;
import net.torverex.android.R;
import net.torverex.android.YkqApplication;
import net.torverex.android.my.AbstractMyAction;
import net.torverex.android.my.VsapiResponse;
import net.torverex.android.my.VsapiTask;
import net.torverex.android.util.MD5;
import net.torverex.android.widget.EditTextWithTipView;
import net.torverex.android.widget.WaitingDialog;

/**
 * 修改密码对应的逻辑管理类
 */
public class ChangePasswordAction extends AbstractMyAction {
	/**
	 * dispatchMessage casts msg.obj to VsapiResponse without a check, so any message with this
	 * code must carry one.
	 */
	static final int MESSAGE_SUBMIT = 5; // 当此条消息到来时，会返回提交的结果

	EditTextWithTipView oldPsw = null;
	EditTextWithTipView newPsw2 = null;
	EditTextWithTipView newPsw1 = null;
	View btnSubmit = null;
	/**
	 * Starts true and turns false on a mismatch or a bad length; only accepted input in the
	 * new-password fields sets it again.
	 */
	boolean isPassed = true;
	/**
	 * True from the moment a request is sent until a result clears it; while true, clicks only
	 * show a wait notice.
	 */
	boolean isSubmited = false;
	YkqApplication app = null;
	WaitingDialog wd = null;

	/**
	 * Cached field text, set only when a field reports accepted input; null until then.
	 */
	String newpsw2 = null;
	String oldpsw = null;
	String newpsw1 = null;

	public ChangePasswordAction(MyActionActivity activity) {
		super(activity, ACTION_CHANGE_PASSWORD, R.layout.my_change_password);
	}

	@Override
	public void start() {
	}

	@Override
	public void stop() {
		// Leaving this action reopens MyActionActivity on the member-setting action, passed
		// through the ACTIONID extra.
		Intent intent = new Intent(activity, MyActionActivity.class);
		intent.putExtra("ACTIONID", ACTION_MEMBER_SETTING);
		activity.startActivity(intent);
	}

	@Override
	public void dispatchMessage(Message msg) {
		switch (msg.what) {
		case MESSAGE_SUBMIT:
			// Cleared before the result is checked, so a failed change lets the user submit again.
			isSubmited = false;
			if (wd != null && wd.isShowing()) {
				wd.dismiss();
			}

			VsapiResponse res = (VsapiResponse) msg.obj;

			// Result code 0 closes the screen; any other code falls through to the error feedback
			// below.
			if (res.resultCode == 0) { // 提交成功
				activity.finish();
				return;
			}
			// A failure on the login command is shown as a wrong old password; any other failed
			// command gets a generic toast.
			if (res.requestCommand == VsapiTask.CMD_LOGIN) {
				oldPsw.showTip("*原有密码错误！");
			} else {
				Toast.makeText(activity, "更改密码失败，请重新提交！", Toast.LENGTH_SHORT)
						.show();
			}

			break;

		default:
			break;
		}
	}

	@Override
	public void init() {
		app = (YkqApplication) activity.getApplication();
		// Views come from the activity, so the layout must already be on screen before init runs.
		oldPsw = ((EditTextWithTipView) activity.findViewById(R.id.oldPsw));
		newPsw1 = ((EditTextWithTipView) activity.findViewById(R.id.newPsw1));
		newPsw2 = ((EditTextWithTipView) activity.findViewById(R.id.newPsw2));

		oldPsw.setOnInputCompleteListener(il);
		newPsw1.setOnInputCompleteListener(il);
		newPsw2.setOnInputCompleteListener(il);

		btnSubmit = activity.findViewById(R.id.btnSubmit);
		btnSubmit.setOnClickListener(onSubmitListener);
		wd = new WaitingDialog(activity);

	}

	/**
	 * One listener serves all three fields and tells them apart by view id.
	 */
	private EditTextWithTipView.OnInputCompleteListener il = new EditTextWithTipView.OnInputCompleteListener() {

		@Override
		public void onInputComplete(View v, String content, boolean bAccept) {
			switch (v.getId()) {
			case R.id.oldPsw:
				if (bAccept) {
					oldpsw = content;
				}
				break;
			case R.id.newPsw1:
				if (bAccept) {
					newpsw1 = content;
					// Passes again once it matches the second field at a valid length.
					isPassed = newpsw1.equals(newpsw2) && newpsw1.length() <= 20 && newpsw1.length() >= 6;

				}
				break;
			case R.id.newPsw2:
				if (bAccept) {
					// Example: if newpsw1 is "abc" (length 3), the tip shows and isPassed becomes
					// false; a null newpsw1 counts as length 0 and also fails.
					isPassed = true;
					newpsw2 = content;
					int psw1_len = newpsw1 == null ? 0 : newpsw1.length();
					if (psw1_len > 20 || psw1_len < 6) {
						newPsw2.showTip("6-20位，建议数字、字母、符号组合");
						isPassed = false;
					}
				}
				break;
			default:
				break;

			}

		}

	};

	private View.OnClickListener onSubmitListener = new View.OnClickListener() {

		@SuppressLint("ShowToast")
		@Override
		public void onClick(View v) {
			// Runs on every click before isPassed is read, e.g. "abcdef" against "abcdeg" shows
			// the tip and stops the submit.
			if (newpsw2 != null && (!newpsw2.equals(newpsw1))) {
				newPsw2.showTip("*两次密码不匹配");
				isPassed = false;
			}

			if (isPassed) {

				// The single | evaluates all three null checks before the branch is chosen.
				if (oldpsw == null | newpsw1 == null | newpsw2 == null) {
					Toast.makeText(activity, "请先输入正确的用户资料",
							Toast.LENGTH_SHORT).show();
					return;
				} else if (isSubmited) { // 如果正在提交过程中，不能再提交
					Toast.makeText(activity, "请耐心等待上次提交结果返回",
							Toast.LENGTH_SHORT).show();
					// Shows the waiting dialog again if it was closed while a request is still
					// pending.
					if (wd != null && !wd.isShowing()) {
						wd.show();
					}
					return;
				}
				else if (oldpsw == null || newpsw1 == null
						|| !newpsw1.equals(newpsw2)) {
					Toast.makeText(activity, "请先输入正确的用户资料",
							Toast.LENGTH_SHORT).show();
				} else {
					// Set before the call, so a second click during the request takes the wait
					// branch.
					isSubmited = true;

					if (wd != null && !wd.isShowing()) {
						wd.show();
					}

					// Both passwords are sent as MD5 hashes, and the returned code decides what
					// happens next.
					int temp = vsapi.profile(0, null, null, -1, null, null,
							MD5.toMd5(oldpsw), MD5.toMd5(newpsw1), 0);
					System.out.println("修改密码   temp  " + temp);
					if (temp == 0) { // 修改成功
						activity.finish();
					}else if (temp == 500) { // 密码错误
						// On 500, a second profile call goes out with null passwords and final
						// argument 4, then the UI is reset so the user can retry.
						vsapi.profile(0, null, null, -1, null, null,
								null, null,
								4);
						wd.dismiss();
						oldPsw.showTip("*原有密码错误！");
						isSubmited = false;

					}
				}
			}
		}
	};
}
