/*
 * Opens the order centre screen, passing the version and phone_no_version numbers through to it as
 * Intent extras.
 */
package net.torverex.android.library;

import android.content.Context;
import android.content.Intent;

import net.torverex.android.my.OrderCenterActivity;

public class TicketActivitiesConstants {
	/**
	 * 打开订单中心；version、phone_no_version与票务列表所用的相同
	 */
	public static void openOrderListActivity(Context context, int version, int phoneNoVersion) {
		Intent intent = new Intent(context, OrderCenterActivity.class);
		intent.putExtra("version", version);
		intent.putExtra("phone_no_version", phoneNoVersion);
		context.startActivity(intent);
	}
}
