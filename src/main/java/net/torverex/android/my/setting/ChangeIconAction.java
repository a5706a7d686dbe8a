package net.torverex.android.my.setting;

import android.os.Message;

import net.torverex.android.MyActionActivity;
import net.torverex.android.R;
import net.torverex.android.my.AbstractMyAction;
import net.torverex.android.widget.WaitingDialog;

/**
 * Action 261 on the member setting layout. It keeps only a waiting dialog and does not look at
 * msg.what.
 */
public class ChangeIconAction extends AbstractMyAction {
	WaitingDialog waitingDialog = null;

	public ChangeIconAction(MyActionActivity activity) {
		super(activity, 261, R.layout.my_member_setting);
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
