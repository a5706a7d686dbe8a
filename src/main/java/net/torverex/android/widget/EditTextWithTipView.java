/*
 * Wraps an inflated layout that holds an input field and a tip label, and checks the text after
 * every edit against the mode stored in type. The XML constructor reads unprefixed attributes,
 * inflates the layout, picks input types and adds up type flags. The watcher installed by
 * initLayout then calls checkContent, which clears the tip or shows failTip and notifies
 * onInputCompleteListener.
 */
package net.torverex.android.widget;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.torverex.android.R;

public class EditTextWithTipView extends LinearLayout {

	/**
	 * These patterns are used by checkContent. For example "13812345678" passes REGXP_PHONE
	 * because [3-8]+ takes "3" and nine digits follow. REGXP_DIGIT alone would accept empty text,
	 * but checkContent rejects empty text before matching.
	 */
	public static String REGXP_EMAIL = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
	public static String REGXP_PHONE = "^[1][3-8]+\\d{9}$";
	public static String REGXP_DIGIT = "^[0-9]*$";
	
	public static int TYPE_NORMAL = 0;
	public static int TYPE_PASSWORD = 1;
	public static int TYPE_DIGIT = 2;
	
	/**
	 * Email and phone have separate high values so that their sum, 4352, can be compared exactly
	 * in checkContent.
	 */
	public static int TYPE_EMAIL = 256;
	public static int TYPE_PHONE = 4096;
	public static int TYPE_EMAIL_PHONE = TYPE_EMAIL + TYPE_PHONE;
	
	protected String failTip = null;
	protected String succTip = null;
	protected TextView tipView = null;
	protected EditText inputTextView = null;
	
	protected OnInputCompleteListener onInputCompleteListener = null;
	protected int type = TYPE_NORMAL;
	
	/**
	 * Called after each text change with the current text and whether it passed validation.
	 */
	public interface OnInputCompleteListener {
		void onInputComplete(View view, String text, boolean succ);
	}
	
	public EditTextWithTipView(Context context) {
		super(context);
	}
	
	public EditTextWithTipView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// These attributes are read without a namespace, so they must be written unprefixed in the
		// XML element.
		String hint = attrs.getAttributeValue(null, "hitText");
		failTip = attrs.getAttributeValue(null, "failTip");
		succTip = attrs.getAttributeValue(null, "succTip");
		String stype = attrs.getAttributeValue(null, "textType");
		int layoutId = attrs.getAttributeResourceValue(null, "layout", -1);
		
		// The hint is applied only when a layout is given, because inputTextView stays null
		// otherwise.
		if(layoutId > -1) {
			initLayout(layoutId);
			if(inputTextView != null)
				inputTextView.setHint(hint);
		}
		
		// Each check treats stype as a regular expression tested against the keyword, and each
		// keyword that matches adds its value. A value such as "phone|email" matches two and
		// yields 4352, which is TYPE_EMAIL_PHONE, while "password" alone yields 1, which
		// checkContent handles like normal text.
		if(!TextUtils.isEmpty(stype)) {
			if("password".matches(stype)) {
				type += TYPE_PASSWORD;
				if(inputTextView != null)
					inputTextView.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}
			if("phone".matches(stype)) {
				type += TYPE_PHONE;
				if(inputTextView != null)
					inputTextView.setInputType(InputType.TYPE_CLASS_PHONE);
			}
			if("email".matches(stype)) {
				type += TYPE_EMAIL;
			}
			if("123".matches(stype)) {
				type += TYPE_DIGIT;
				if(inputTextView != null)
					inputTextView.setInputType(InputType.TYPE_CLASS_NUMBER);
			}
			
		}
	}

	/**
	 * Show a tip
	 * @param str	a pass in string to display. When the str is null, the tip text is cleared.
	 */
	public void showTip(String str) {
		if(tipView != null) {
			tipView.setText(str);
		}
	}
	
	/**
	 * Requires inputTextView to exist, either from the layout or from setInputTextView; enabling
	 * also moves focus into the field.
	 */
	public void setEnableEdit(boolean bEdit) {
		if(bEdit) {
			inputTextView.setFocusableInTouchMode(true);
			inputTextView.setFocusable(true);
			inputTextView.requestFocus();
		} else {
			inputTextView.setFocusable(false);
			inputTextView.setFocusableInTouchMode(false);
		}
	}
	
	/**
	 * Empty text always fails. Otherwise type must equal one of the four checked values exactly,
	 * and any other value, such as 1 or a sum including TYPE_DIGIT, accepts any text.
	 */
	protected void checkContent() {
		String content = inputTextView.getEditableText().toString();
		boolean succ = false;
		if(TextUtils.isEmpty(content)) {
			succ = false;
		} else {
			if(type == TYPE_PHONE) {
				succ = content.matches(REGXP_PHONE);
			} else if(type == TYPE_EMAIL) {
				succ = content.matches(REGXP_EMAIL);
			} else if(type == TYPE_DIGIT) {
				succ = content.matches(REGXP_DIGIT);
			} else if(type == TYPE_EMAIL_PHONE) { 
				boolean isPhone = content.matches(REGXP_PHONE);
				boolean isEmail = content.matches(REGXP_EMAIL);
				succ = isPhone||isEmail;
			} else {
				succ = true;
			}
		}
		
		if(succ) {
			showTip(null);
		} else {
			showTip(failTip);
		}
		
		// The listener is notified whether validation passed or failed.
		if(onInputCompleteListener != null) {
			onInputCompleteListener.onInputComplete(this, content, succ);
		}
	}
	
	/**
	 * The layout must contain an inputText EditText, because the watcher is attached to it without
	 * a null check.
	 */
	protected void initLayout(int layoutId) {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(layoutId, this);
		tipView = (TextView) v.findViewById(R.id.tip);
		inputTextView = (EditText) v.findViewById(R.id.inputText);
		
		inputTextView.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			// This also runs when text is set from code, since setText notifies text watchers.
			@Override
			public void afterTextChanged(Editable s) {
				checkContent();
			}
		});
	}
	
	public String getFailTip() {
		return failTip;
	}

	public void setFailTip(String failTip) {
		this.failTip = failTip;
	}

	public String getSuccTip() {
		return succTip;
	}

	public void setSuccTip(String succTip) {
		this.succTip = succTip;
	}

	public TextView getTipView() {
		return tipView;
	}

	public void setTipView(TextView tipView) {
		this.tipView = tipView;
	}

	public EditText getInputTextView() {
		return inputTextView;
	}

	public void setInputTextView(EditText inputTextView) {
		this.inputTextView = inputTextView;
	}

	public OnInputCompleteListener getOnInputCompleteListener() {
		return onInputCompleteListener;
	}

	public void setOnInputCompleteListener(OnInputCompleteListener onInputCompleteListener) {
		this.onInputCompleteListener = onInputCompleteListener;
	}

	public int getType() {
		return type;
	}

	/**
	 * Replaces every flag accumulated from XML; only values checkContent compares against select a
	 * specific validation.
	 */
	public void setType(int type) {
		this.type = type;
	}
	
	
}
