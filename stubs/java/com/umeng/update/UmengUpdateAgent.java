// Stand-in for the Umeng update SDK's UmengUpdateAgent: every check answers, on the main looper, that there is no update.
package com.umeng.update;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class UmengUpdateAgent {
	private static UmengUpdateListener updateListener = null;
	private static UmengDownloadListener downloadListener = null;

	/** Answers later, so a listener set right after this call still gets the answer. */
	public static void update(Context context) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (updateListener != null) {
					updateListener.onUpdateReturned(UpdateStatus.No, null);
				}
			}
		});
	}

	/**
	 * Both setters do nothing here, while in Umeng's SDK they control the automatic dialog and the
	 * Wi-Fi-only check.
	 */
	public static void setUpdateAutoPopup(boolean autoPopup) {
	}

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void setUpdateListener(UmengUpdateListener listener) {
		updateListener = listener;
	}

	/** Kept but never called: no update is offered, so nothing is downloaded. */
	public static void setOnDownloadListener(UmengDownloadListener listener) {
		downloadListener = listener;
	}

	/** Never reached: no update is offered. */
	public static void showUpdateDialog(Context context, UpdateResponse response) {
	}
}
