/*
 * Holds a member's profile strings plus a login flag. Every field is public except the flag.
 */
package net.torverex.android.entity;

/**
 * The member's profile, and for the application's own member (YkqApplication.ykqMemberInfo) the
 * login state.
 */
public class MemberInfo {

	public String userName;// 用户名
	public String nickName;// 昵称
	public String iconUrl;// 头像地址
	public String safeMailBox;// 安全邮箱
	public String phone;// 手机号

	/**
	 * A new MemberInfo counts as logged out until setLogined(true) is called.
	 */
	private boolean logined = false;

	public boolean isLogined() {
		return logined;
	}

	public void setLogined(boolean logined) {
		this.logined = logined;
	}

	/**
	 * Returns this same instance, not a copy, so changes made through the result change this
	 * object.
	 */
	public MemberInfo getMyInfo() {
		return this;
	}
}
