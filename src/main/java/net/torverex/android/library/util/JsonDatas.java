/*
 * Static map from key to data fetched earlier, shared by every caller. put replaces the value
 * stored for a repeated key, and clear drops everything.
 */
package net.torverex.android.library.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 当前景区各页面已取得的数据，离开景区时清空
 */
public class JsonDatas {
	private static Map<String, Object> datas = new HashMap<String, Object>();

	public static Object get(String key) {
		return datas.get(key);
	}

	public static void put(String key, Object data) {
		datas.put(key, data);
	}

	public static void clear() {
		datas.clear();
	}
}
