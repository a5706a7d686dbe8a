/*
 * Base for the screens hosted by MyActionActivity: each subclass carries a numeric id from the
 * constants below and a layout resource, and the host calls init, start, stop and dispatchMessage
 * on it. The host activity is held in one static field, so every instance sees whichever activity
 * was passed last.
 */
package net.torverex.android.my;

import android.os.Message;

import net.torverex.android.MyActionActivity;

public abstract class AbstractMyAction {

	public final static String ACTION_ID_EXTRA_NAME = "ACTIONID";
	public final static int ACTION_LOGIN_DIRECT = 1;
	public final static int ACTION_REG_PHONE = 2;
	public final static int ACTION_FORGET_PASSWORD = 3;
	public final static int ACTION_SOCIAL_LINK = 4;
	public final static int ACTION_MEMBER_SETTING = 5;
	
	/**
	 * Sub-actions keep 0x05, the value of ACTION_MEMBER_SETTING, in the low byte and differ only
	 * in the bits above it; for example 1 << 8 | 0x05 is 261 and 1 << 10 | 0x05 is 1029.
	 */
	public final static int ACTION_CHANGE_ICON = 1 << 8 | 0x05;
	public final static int ACTION_CHANGE_NICKNAME = 1 << 10 | 0x05;
	
	public final static int ACTION_BIND_PHONE = 6 << 8 | 0x05;
	public final static int ACTION_CHANGE_BIND_PHONE = 2  << 8 | 0x05;
	
	public final static int ACTION_CHANGE_BIND_SAFE_MAIL = 5 << 8 | 0x05;;
	
	public final static int ACTION_CHANGE_PASSWORD = 3  << 8 | 0x05;;
	
	protected static MyActionActivity activity = null;
	
	protected int id = -1;
	protected int layoutId = -1;
	
	public abstract void init();
	public abstract void start();
	public abstract void stop();
	
	public abstract void dispatchMessage(Message msg);
	
	public AbstractMyAction(MyActionActivity activity, int id, int layoutId) {
		AbstractMyAction.activity = activity;
		this.layoutId = layoutId;
		this.id = id;
	}

	public int getLayoutId() {
		return layoutId;
	}

	public void setLayoutId(int layoutId) {
		this.layoutId = layoutId;
	}

	public MyActionActivity getActivity() {
		return activity;
	}

	public void setActivity(MyActionActivity activity) {
		AbstractMyAction.activity = activity;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}
