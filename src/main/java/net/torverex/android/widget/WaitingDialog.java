/*
 * Shows a title-less dialog with an indeterminate progress bar and a settable message, tied to the
 * Activity that creates it.
 */
package net.torverex.android.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.torverex.android.R;

public class WaitingDialog extends Dialog{
	Activity activity;
	public WaitingDialog(Context context) {
		super(context, R.style.NormalDialog);
		// The context must be an Activity; any other Context fails this cast.
		activity = (Activity) context;
		this.setOwnerActivity((Activity) context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.waiting_dialog);
		((ProgressBar)findViewById(R.id.progressBar)).getIndeterminateDrawable().setFilterBitmap(false);
	}

	public void setMessage(String msg) {
		((TextView) findViewById(R.id.message)).setText(msg);
	}

	@Override
	public void dismiss() {
		// Dismissing is skipped while the owning Activity is finishing.
		if (!activity.isFinishing())
			super.dismiss();
	}

}
