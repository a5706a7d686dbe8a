package net.torverex.android.library.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class NetworkUtil {
	private static final String HTML_PATH = Environment.getExternalStorageDirectory() + "/torverex/html";

	/**
	 * 网络是否可用
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, which counts as unavailable.
		return info != null && info.isConnected();
	}

	/**
	 * 把网页保存到本地，返回可供WebView加载的地址
	 */
	public static String saveHtml(String data, String key) throws IOException {
		File dir = new File(HTML_PATH);
		dir.mkdirs();
		// Every character in the key other than a letter, digit, underscore or dot becomes '_'. So
		// one key always maps to the same file, and saving it again overwrites that file.
		File file = new File(dir, key.replaceAll("[^\\w.]", "_") + ".html");
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data.getBytes("UTF-8"));
		} finally {
			out.close();
		}
		return "file://" + file.getAbsolutePath();
	}
}
