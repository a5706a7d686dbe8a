/*
 * Inflates a title layout named in XML, sets its title text, and forwards clicks on its back pad
 * to a replaceable listener. Only the two-argument constructor does this; the other constructors
 * leave the bar empty.
 */
package net.torverex.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.torverex.android.R;

public class TitleBar extends RelativeLayout{

	public TitleBar(Context context) {
		super(context);
	}
	
	public TitleBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		String title = attrs.getAttributeValue(null, "titleText");
		int lid = attrs.getAttributeResourceValue(null, "layout", -1);
		// When a layout is given, it must contain the title_text and back_btn_pad views.
		if(lid > -1) {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			TextView v  = (TextView) inflater.inflate(lid,this)
					.findViewById(R.id.title_text);
			v.setText(title);
			findViewById(R.id.back_btn_pad).setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The field is read at click time, so a listener set after inflation still
					// takes effect, and a null listener makes the click do nothing.
					if(btnCloseClickListener != null) {
						btnCloseClickListener.onClick(v);
					}
				}
			});
			
		}
	}
	
	public TitleBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	OnClickListener btnCloseClickListener = null;
	public OnClickListener getBtnCloseClickListener() {
		return btnCloseClickListener;
	}

	public void setBtnCloseClickListener(OnClickListener btnCloseClickListener) {
		this.btnCloseClickListener = btnCloseClickListener;
	}
}
