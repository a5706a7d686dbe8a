// Stand-in for the Weibo SDK's User model: read from a user JSON answer.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	public String screen_name;
	public String profile_image_url;

	/** Null when the text is not a JSON object. */
	public static User parse(String json) {
		try {
			JSONObject o = new JSONObject(json);
			User user = new User();
			user.screen_name = o.optString("screen_name", "");
			user.profile_image_url = o.optString("profile_image_url", "");
			return user;
		} catch (JSONException e) {
			return null;
		}
	}
}
