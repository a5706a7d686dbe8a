/*
 * Shows a social account row with an icon, a user name and a bound or unbound status, which bind
 * and unbind switch. init inflates the layout from XML, keeps the three child views and stores the
 * socialtype attribute for getSocialType. Unlike MyMemberItemView, init does no checks, so the
 * layout and icon attributes and the userName, bindStatus and icon ids are all required.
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

public class MySocialLinkItemView extends RelativeLayout {

	TextView userNameView = null;
	ImageView iconView = null;
	TextView bindStatusView = null;
	
	/**
	 * Holds -1 when the attribute is absent or when the Context-only constructor is used.
	 */
	int socialType = -1;
	
	public TextView getUserNameView() {
		return userNameView;
	}

	public void setUserNameView(TextView userNameView) {
		this.userNameView = userNameView;
	}

	public ImageView getIconView() {
		return iconView;
	}

	public void setIconView(ImageView iconView) {
		this.iconView = iconView;
	}

	public TextView getBindStatusView() {
		return bindStatusView;
	}

	public void setBindStatusView(TextView bindStatusView) {
		this.bindStatusView = bindStatusView;
	}
	
	public int getSocialType() {
		return socialType;
	}

	public void setSocialType(int socialType) {
		this.socialType = socialType;
	}

	public MySocialLinkItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        init(context, attrs);
	}

    public MySocialLinkItemView(Context context, AttributeSet attrs) {
    	super(context, attrs);
        init(context, attrs);
    }

    public MySocialLinkItemView(Context context) {
        super(context);
    }


    private void init(Context context, AttributeSet attrs) {
        int layoutId = attrs.getAttributeResourceValue(null,"layout", -1);
        int iconId = attrs.getAttributeResourceValue(null, "icon", -1);
        socialType = attrs.getAttributeIntValue(null, "socialtype", -1);
        
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(layoutId, this);

        userNameView = (TextView) v.findViewById(R.id.userName);
        bindStatusView = (TextView) v.findViewById(R.id.bindStatus);
        iconView = (ImageView) v.findViewById(R.id.icon);
        iconView.setImageResource(iconId);
    }
    
    /**
     * Setting selected lets state-list colours or drawables on the status view show the bound
     * state. Both bind and unbind need init to have run.
     */
    public void bind(String userName) {
    	bindStatusView.setText("已绑定");
    	bindStatusView.setSelected(true);
    	userNameView.setText(userName);
    }
    
    public void unbind() {
    	bindStatusView.setText("未绑定");
    	bindStatusView.setSelected(false);
    	// Passing null clears the shown user name.
    	userNameView.setText(null);
    }
}
