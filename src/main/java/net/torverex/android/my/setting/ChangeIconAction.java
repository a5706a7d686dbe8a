package net.torverex.android.my.setting;

import android.os.Message;

import net.torverex.android.MyActionActivity;
import net.torverex.android.R;
import net.torverex.android.my.AbstractMyAction;
import net.torverex.android.widget.WaitingDialog;

/**
 * The ACTION_CHANGE_ICON action on the member setting layout. It keeps only a waiting dialog and
 * does not look at msg.what.
 */
public class ChangeIconAction extends AbstractMyAction {
	WaitingDialog waitingDialog = null;

	public ChangeIconAction(MyActionActivity activity) {
		super(activity, ACTION_CHANGE_ICON, R.layout.my_member_setting);
	}

	@Override
	public void init() {
		waitingDialog = new WaitingDialog(activity);
	}

	@Override
	public void start() {
		
	}

	@Override
	public void stop() {
		
	}

	@Override
	public void dispatchMessage(Message msg) {
		if (waitingDialog != null && !waitingDialog.isShowing()) {
			waitingDialog.dismiss();
		}
	}
}
