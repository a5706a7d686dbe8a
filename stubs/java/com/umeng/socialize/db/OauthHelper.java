// Stand-in for the Umeng social SDK's OauthHelper: the process-wide record of authorized platforms.
package com.umeng.socialize.db;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

public class OauthHelper {
	/**
	 * Kept in memory only, unlike the SDK, which keeps authorizations across restarts. The context
	 * is ignored.
	 */
	private static final Map<SHARE_MEDIA, String[]> oauths = new HashMap<SHARE_MEDIA, String[]>();

	public static synchronized boolean isAuthenticated(Context context, SHARE_MEDIA platform) {
		return oauths.containsKey(platform);
	}

	/** Called by the service when an authorization completes. */
	public static synchronized void saveOauth(SHARE_MEDIA platform, String uid, String token) {
		oauths.put(platform, new String[] { uid, token });
	}

	/** The authorized uid, or null. */
	public static synchronized String getUid(SHARE_MEDIA platform) {
		String[] o = oauths.get(platform);
		return o == null ? null : o[0];
	}
}
