/*
 * Runs vsapi.start on a background thread. Afterwards, on the UI thread, it sends MSG_SERVER_READY
 * only when start returned 0 and a handler was given; any other result sends nothing.
 */
package net.torverex.android.library.util;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.fenmeto.jni.vsapi;

/**
 * Starts the vsapi session off the UI thread and sends message 10010 to the handler once it is up.
 */
public class VsapiServer extends AsyncTask<Integer, Integer, Integer> {
	public static final int MSG_SERVER_READY = 10010;

	private Handler handler = null;

	public VsapiServer(Handler handler, Context context) {
		this.handler = handler;
	}

	@Override
	protected Integer doInBackground(Integer... params) {
		return vsapi.start();
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (result == 0 && handler != null) {
			handler.sendEmptyMessage(MSG_SERVER_READY);
		}
	}
}
