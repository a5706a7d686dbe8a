/*
 * Wraps a method name and a JSON body into the head/body envelope. The body is carried as Base64
 * text rather than as nested JSON.
 */
package net.torverex.android.entity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request envelope of the head/body calls: {"head":{"method":...},"body":Base64 of the body JSON}.
 * Answers come back in the same shape, with "code" and "message" in the head.
 */
public class JSONEntity {
	private String method;
	private JSONObject body;

	public JSONEntity(String method, JSONObject body) {
		this.method = method;
		this.body = body;
	}

	public JSONObject getJson() throws JSONException {
		JSONObject head = new JSONObject();
		head.put("method", method);
		JSONObject json = new JSONObject();
		json.put("head", head);
		// The body is serialised and Base64-encoded on every call. For example, method "x" with an
		// empty body gives {"head":{"method":"x"},"body":"e30="}.
		json.put("body", Base64Util.encode(body.toString()));
		return json;
	}
}
