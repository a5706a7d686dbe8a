/*
 * Builds a labelled row by inflating a layout named in XML into this RelativeLayout and filling
 * its icon, icon background and label from unprefixed attributes. Only the constructors that take
 * attributes call init. With the Context-only constructor the child views stay null, and
 * setItemName then does nothing.
 */
package net.torverex.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.torverex.android.R;

public class MyMemberItemView extends RelativeLayout {

	TextView itemNameView = null;
	ImageView iconView = null;
	TextView bindStatusView = null;
	
	public MyMemberItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        init(context, attrs);
	}

    public MyMemberItemView(Context context, AttributeSet attrs) {
    	super(context, attrs);
        init(context, attrs);
    }

    public MyMemberItemView(Context context) {
        super(context);
    }

    private void init(Context context, AttributeSet attrs) {
        int layoutId = attrs.getAttributeResourceValue(null,"layout", -1);
        int iconId = attrs.getAttributeResourceValue(null, "icon", -1);
        int bgId = attrs.getAttributeResourceValue(null, "background", -1);
        String label = attrs.getAttributeValue(null, "label");
        
        // Without a layout attribute nothing is inflated and every child field stays null.
        if(layoutId != -1) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(layoutId, this);

            itemNameView = (TextView) v.findViewById(R.id.itemName);
            bindStatusView = (TextView) v.findViewById(R.id.bindStatus);
            iconView = (ImageView) v.findViewById(R.id.icon);
            // The icon and background are set only when given, but once either one is, the layout
            // must contain an icon ImageView.
            if(iconId != -1) {
            	iconView.setImageResource(iconId);
            }
            if(bgId != -1) {
            	iconView.setBackgroundResource(bgId);
            }
            // The label view is optional and is looked up here rather than kept in a field.
            TextView lv = (TextView) v.findViewById(R.id.label);
            if(lv != null)
            	lv.setText(label);
        }
    }
    
    public void setItemName(String itemName) {
    	if(itemNameView != null) {
    		itemNameView.setText(itemName);
    	}
    }
}
