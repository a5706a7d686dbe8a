/*
 * Extends the tip input with a send-code button. The attribute constructor looks the button up and
 * forwards its clicks to the registered OnGetVerificationCodeListener, passing this whole view
 * rather than the button.
 */
package net.torverex.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import net.torverex.android.R;

/**
 * Code input with a send-code button. The layout named by the "layout" attribute holds, besides
 * R.id.inputText and R.id.tip, the button R.id.btnSendCode; the screen runs the resend countdown
 * on the button's text.
 */
public class VerificationCodeView extends EditTextWithTipView {

	public interface OnGetVerificationCodeListener {
		void onGetVerificationCode(View view);
	}

	protected TextView btnSendCode = null;
	protected OnGetVerificationCodeListener onGetVerificationCodeListener = null;

	/**
	 * This constructor never looks the button up, so getBtnSendCode returns null and no click is
	 * forwarded.
	 */
	public VerificationCodeView(Context context) {
		super(context);
	}

	public VerificationCodeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		btnSendCode = (TextView) findViewById(R.id.btnSendCode);
		if (btnSendCode != null) {
			btnSendCode.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The listener is read at click time, so it may be set after construction.
					// Clicks that arrive before it is set are dropped.
					if (onGetVerificationCodeListener != null) {
						onGetVerificationCodeListener.onGetVerificationCode(VerificationCodeView.this);
					}
				}
			});
		}
	}

	public TextView getBtnSendCode() {
		return btnSendCode;
	}

	public void setOnGetVerificationCodeListener(OnGetVerificationCodeListener onGetVerificationCodeListener) {
		this.onGetVerificationCodeListener = onGetVerificationCodeListener;
	}
}
