/*
 * Maps an action id to a new action object bound to the given MyActionActivity. Each call builds a
 * fresh instance, and an id with no case gives null, which callers have to check before using the
 * result.
 */
package net.torverex.android.my;

import net.torverex.android.MyActionActivity;
import net.torverex.android.my.setting.ChangeBindPhoneAction;
import net.torverex.android.my.setting.ChangeBindSafeMailAction;
import net.torverex.android.my.setting.ChangeIconAction;
import net.torverex.android.my.setting.ChangeNickNameAction;
import net.torverex.android.my.setting.ChangePasswordAction;

/**
 * Makes the action that an ACTIONID names, for the given host activity; null for an unknown id.
 */
public class MyActionManager {

	public static AbstractMyAction getMyAction(MyActionActivity activity, int actionID) {
		switch (actionID) {
		// Ids are AbstractMyAction constants. A new action needs both a constant and a case here,
		// or it falls through to null.
		case AbstractMyAction.ACTION_LOGIN_DIRECT:
			return new DriectLoginAction(activity);
		case AbstractMyAction.ACTION_REG_PHONE:
			return new RegPhoneAction(activity);
		case AbstractMyAction.ACTION_FORGET_PASSWORD:
			return new ForgetPasswordAction(activity);
		case AbstractMyAction.ACTION_SOCIAL_LINK:
			return new SocialAction(activity);
		case AbstractMyAction.ACTION_MEMBER_SETTING:
			return new MemberSettingAction(activity);
		case AbstractMyAction.ACTION_CHANGE_ICON:
			return new ChangeIconAction(activity);
		case AbstractMyAction.ACTION_CHANGE_NICKNAME:
			return new ChangeNickNameAction(activity);
		case AbstractMyAction.ACTION_BIND_PHONE:
			return new BindPhoneAction(activity);
		case AbstractMyAction.ACTION_CHANGE_BIND_PHONE:
			return new ChangeBindPhoneAction(activity);
		case AbstractMyAction.ACTION_CHANGE_BIND_SAFE_MAIL:
			return new ChangeBindSafeMailAction(activity);
		case AbstractMyAction.ACTION_CHANGE_PASSWORD:
			return new ChangePasswordAction(activity);
		default:
			return null;
		}
	}
}
