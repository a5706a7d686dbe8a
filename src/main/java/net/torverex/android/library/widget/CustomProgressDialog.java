/*
 * Dialog whose layout is set in the constructor, so show(msg) can find the message view and fill
 * or hide it before calling Dialog.show.
 */
package net.torverex.android.library.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import net.torverex.android.library.R;

/**
 * 加载中的进度框
 */
public class CustomProgressDialog extends Dialog {

	public CustomProgressDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.custom_progresss_dialog);
	}

	/**
	 * msg为null时只显示进度圈
	 */
	public void show(String msg) {
		TextView message = (TextView) findViewById(R.id.message);
		if (msg == null) {
			// GONE rather than INVISIBLE, so the hidden text takes up no space next to the
			// spinner.
			message.setVisibility(View.GONE);
		} else {
			message.setText(msg);
			message.setVisibility(View.VISIBLE);
		}
		show();
	}
}
