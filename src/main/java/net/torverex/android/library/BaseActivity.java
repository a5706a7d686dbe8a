/*
 * Shared base Activity whose static helper runs an update check through the Umeng update agent.
 * Its listener, not the agent's own popup, decides what the user sees.
 */
package net.torverex.android.library;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.umeng.update.UpdateStatus;

/**
 * The base of the app's screens. umengUpdate asks the update service for a newer version; with
 * showResult the user is told when there is none or when the service does not answer.
 */
public class BaseActivity extends Activity {

	public static void umengUpdate(final Context context, final boolean showResult) {
		// The automatic popup is turned off, so the update dialog appears only through the Yes
		// branch below.
		UmengUpdateAgent.setUpdateAutoPopup(false);
		// The listener is set on the agent statically, so each call replaces the listener from the
		// call before. Any status other than Yes, No or Timeout is ignored without a message.
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int status, UpdateResponse response) {
				switch (status) {
				case UpdateStatus.Yes:
					UmengUpdateAgent.showUpdateDialog(context, response);
					break;
				case UpdateStatus.No:
					if (showResult)
						Toast.makeText(context, "当前已是最新版本", Toast.LENGTH_SHORT).show();
					break;
				case UpdateStatus.Timeout:
					if (showResult)
						Toast.makeText(context, "连接超时，请稍后再试", Toast.LENGTH_SHORT).show();
					break;
				}
			}
		});
		// Must come after setUpdateListener, so that the answer to this check reaches the listener
		// just installed.
		UmengUpdateAgent.update(context);
	}
}
