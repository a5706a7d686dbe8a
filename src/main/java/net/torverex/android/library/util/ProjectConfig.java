/*
 * Static settings with code defaults that readSystemSetting overwrites from bool and integer
 * resources. Anything read before that call sees the defaults.
 */
package net.torverex.android.library.util;

import android.content.Context;
import android.content.res.Resources;

import net.torverex.android.R;

/**
 * The system settings, read once from the bool and integer resources by readSystemSetting.
 */
public class ProjectConfig {

	public static boolean show_tencent = true;
	public static boolean show_weiboshare = false;
	public static int city_columnId = 0;
	public static int iTicketListVersion = 0;
	public static int iTicketPhoneNoVersion = 0;
	// The screen that holds the tabs; BindActivity falls back to it.
	public static String sTabsActivity = "net.torverex.android.MainActivity";

	public static void readSystemSetting(Context context) {
		Resources res = context.getResources();
		// Each field comes from its own resource, so a build changes these values in resources
		// rather than here. iTicketListVersion takes its value from tickets_list_zone_id.
		show_tencent = res.getBoolean(R.bool.show_tencent);
		show_weiboshare = res.getBoolean(R.bool.show_weibo_share);
		city_columnId = res.getInteger(R.integer.city_columnId);
		iTicketListVersion = res.getInteger(R.integer.tickets_list_zone_id);
		iTicketPhoneNoVersion = res.getInteger(R.integer.tickets_phone_no_version);
	}
}
