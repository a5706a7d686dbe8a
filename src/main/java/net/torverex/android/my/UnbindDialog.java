/*
 * Shows an untitled confirmation dialog for unbinding a social account. Every constructor builds
 * the layout right away. OK dismisses the dialog and then runs an optional listener; Cancel only
 * dismisses.
 */
package net.torverex.android.my;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;

import net.torverex.android.R;

public class UnbindDialog extends Dialog {

	 /**
	  * Optional; it can be set or changed at any time before OK is pressed, since the click
	  * handler reads it only when clicked.
	  */
	 View.OnClickListener btnOkClickListener = null;
	 
	 
	 public UnbindDialog(Context context) {
			super(context);
			createDialog();
	}
	public UnbindDialog(Context context, int theme) {
		super(context, theme);
		createDialog();
	}
	
	public UnbindDialog(Context context,boolean cancelable,DialogInterface.OnCancelListener cancelListener)
	{
		super(context, cancelable, cancelListener);
		createDialog();
	}
	
	
	public View.OnClickListener getBtnOkClickListener() {
		return btnOkClickListener;
	}
	public void setBtnOkClickListener(View.OnClickListener btnOkClickListener) {
		this.btnOkClickListener = btnOkClickListener;
	}
	
	private void createDialog()
	{
		// The no-title feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_unbind_social_dialog);
	
		View btnOk = findViewById(R.id.btnOk);
		
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Dismisses before calling the listener, so the dialog is already closing when the
				// callback runs.
				dismiss();
				if (btnOkClickListener != null)
				{
					btnOkClickListener.onClick(v);
				}
			}
		});
		
		findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		
	
	}
}
