/*
 * Hosts one AbstractMyAction, chosen by the integer ACTIONID extra, and forwards the activity's
 * lifecycle to it: init once after the action's layout is set, then start on each resume and stop
 * on each pause. Messages sent through getHandler and activity results also reach the action when
 * there is one.
 */
package net.torverex.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import net.torverex.android.library.BaseActivity;
import net.torverex.android.my.AbstractMyAction;
import net.torverex.android.my.IOnActivityResult;
import net.torverex.android.my.MyActionManager;
import net.torverex.android.widget.TitleBar;

public class MyActionActivity extends BaseActivity {
	/**
	 * Every message goes to the action's own dispatchMessage; the default Handler dispatch runs
	 * only while no action exists.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void dispatchMessage(Message msg) {
			if (action != null) {
				action.dispatchMessage(msg);
			} else {
				super.dispatchMessage(msg);
			}
		}
	};
	protected YkqApplication app = null;
	protected int actionID = -1;
	protected AbstractMyAction action = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.app = (YkqApplication) this.getApplication();
		// -1 is used when the extra is absent. A null action from the manager leaves the screen
		// without a content view.
		this.actionID = getIntent().getIntExtra("ACTIONID", -1);
		action = MyActionManager.getMyAction(this, this.actionID);
		if(action != null) {
			setContentView(action.getLayoutId());
			// A title bar is optional in the action's layout; if present, its close button just
			// finishes this activity.
			TitleBar titleBar = (TitleBar)findViewById(R.id.titleBar);
			if(titleBar != null) {
				titleBar.setBtnCloseClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
			action.init();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if(action != null)
			action.start();
	}
	@Override
	protected void onPause() {
		super.onPause();
		if(action != null)
			action.stop();
	}

	public Handler getHandler() {
		return mHandler;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only actions implementing IOnActivityResult get the result, and they get it before the
		// base class does.
		if(action != null && action instanceof IOnActivityResult)
			((IOnActivityResult)action).onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
