// Stand-in for the Weibo SDK's ErrorInfo model: an open-API error answer.
package com.sina.weibo.sdk.openapi.models;

import org.json.JSONException;
import org.json.JSONObject;

public class ErrorInfo {
	public String error;
	public String error_code;

	/** A JSON error answer gives its fields; any other text becomes the error itself. */
	public static ErrorInfo parse(String text) {
		ErrorInfo info = new ErrorInfo();
		try {
			JSONObject o = new JSONObject(text);
			info.error = o.optString("error");
			info.error_code = o.optString("error_code");
		} catch (JSONException e) {
			info.error = text;
		}
		return info;
	}

	@Override
	public String toString() {
		return "error: " + error + ", error_code: " + error_code;
	}
}
