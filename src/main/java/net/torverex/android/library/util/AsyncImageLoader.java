/*
 * Loads images off the calling thread and delivers them through a Handler to ImageCallback,
 * keeping soft references in a static URL-keyed cache shared by every instance. loadDrawable
 * always returns null; results arrive later on the calling thread's looper. loadImageFromUrl
 * chooses between a direct fetch, a size-limited read of a stored file and a download, depending
 * on whether an SD card is present and whether the file already exists.
 */
package net.torverex.android.library.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.torverex.android.util.DeviceUtils;

/**
 * 异步加载图片
 */
public class AsyncImageLoader {
	/**
	 * Synchronized because worker threads write to it while callers read it; soft references let
	 * cached drawables be reclaimed under memory pressure.
	 */
	public static Map<String, SoftReference<Drawable>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());

	private static final int MAX_SIZE = 128 * 1024;// 图片最大为128k
	private static final int MAX_SIZE_LARGE = 512 * 1024;// 图片最大为512k

	public AsyncImageLoader(Context ctx) {
	}

	@SuppressLint("HandlerLeak")
	public Drawable loadDrawable(final String imageUrl, final String id,
			final ImageCallback callback, Boolean isMax) {
		// Created on the calling thread, so that thread needs a Looper; a what of 0 carries a
		// Drawable, and any other value carries a Bitmap.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				if (message.what == 0) {
					callback.imageLoaded((Drawable) message.obj, imageUrl, id);
				} else {
					callback.bmpLoaded((Bitmap) message.obj);
				}
			}
		};

		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			// A cleared reference falls through to a fresh load; a cache hit sends only
			// imageLoaded, never bmpLoaded.
			if (softReference.get() != null) {
				Message msg = handler
						.obtainMessage(0, softReference.get());
				handler.sendMessage(msg);
				return null;
			}
		}
		new Thread() {
			@Override
			public void run() {
				
				Bitmap bmp = loadImageFromUrl(imageUrl, id, isMax);
				Drawable drawable = null;
				if (bmp != null) {
					drawable = new BitmapDrawable(bmp);
				}
				// A failed load caches a reference to null, which later counts as a miss and
				// triggers a reload.
				imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
				Message msg = handler.obtainMessage(0, drawable);
				handler.sendMessage(msg);
				// Both messages are sent, imageLoaded first and then bmpLoaded with the raw
				// bitmap, which may be null.
				msg = handler.obtainMessage(1, bmp);
				handler.sendMessage(msg);
			}
		}.start();
		return null;
	}

	public Bitmap loadImageFromUrl(String imageUrl, String id, Boolean isMax) {
		Bitmap bmp = null;
		if (!TextUtils.isEmpty(imageUrl)) {
			try {
				if (!DeviceUtils.hasSdCard()) {
					bmp = ImageFileHelper.GetBitmapByUrl(imageUrl);
					return bmp;
				}

				if (ImageFileHelper.exists(imageUrl)) {

					// isMax is unboxed here, so a null value throws and the catch below returns
					// null.
					if (isMax) {
						bmp = ImageFileHelper.read(imageUrl, MAX_SIZE_LARGE);
					} else {

						bmp = ImageFileHelper.read(imageUrl, MAX_SIZE);
					}
				} else {
					// The download uses the 128 KB limit whatever isMax is.
					bmp = ImageFileHelper.loadImageFromUrl(imageUrl, imageUrl,
							MAX_SIZE);
				}
				if (bmp != null)
					return bmp;
			} catch (Exception e) {
				// Any exception is printed and the method falls through to return null.
				e.printStackTrace();
			}
		}
		return null;
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable bmp, String url, String id);

		public void bmpLoaded(Bitmap bmp);
	}
}
