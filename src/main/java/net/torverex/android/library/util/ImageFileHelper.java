/*
 * Caches images under CACHE_PATH on external storage and reads them back downsampled. Every name
 * goes through getFile, which turns each character other than a letter, digit, underscore or dot
 * into '_'. Because of this, exists, read and loadImageFromUrl all resolve one name to the same
 * file. loadImageFromUrl writes the downloaded bytes first and then hands off to read.
 */
package net.torverex.android.library.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 图片文件：按地址缓存到SD卡，按大小缩放读取
 */
public class ImageFileHelper {
	public static final String CACHE_PATH = Environment.getExternalStorageDirectory() + "/torverex/cache";

	private static File getFile(String name) {
		return new File(CACHE_PATH, name.replaceAll("[^\\w.]", "_"));
	}

	/**
	 * 缓存中是否已有该图片
	 */
	public static boolean exists(String name) {
		return getFile(name).exists();
	}

	/**
	 * 从网络读取图片，不缓存
	 */
	public static Bitmap GetBitmapByUrl(String url) throws IOException {
		InputStream in = new URL(url).openStream();
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
	}

	/**
	 * 读取缓存的图片；文件大于maxSize字节时按2的倍数缩小
	 */
	public static Bitmap read(String name, int maxSize) {
		File file = getFile(name);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		// Doubles the sample size until the file's byte count divided by its square fits maxSize,
		// since sampling by n cuts pixels by about n². For example, 3,000,000 bytes with maxSize
		// 500,000 goes 1 (3,000,000), then 2 (750,000), and stops at 4 (187,500).
		while (file.length() / (opts.inSampleSize * opts.inSampleSize) > maxSize) {
			opts.inSampleSize *= 2;
		}
		return BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
	}

	/**
	 * 下载图片保存为name，再按maxSize读取
	 */
	public static Bitmap loadImageFromUrl(String url, String name, int maxSize) throws IOException {
		File file = getFile(name);
		// Creates the cache directory first, because FileOutputStream cannot create a file in a
		// missing directory.
		file.getParentFile().mkdirs();
		InputStream in = new URL(url).openStream();
		OutputStream out = new FileOutputStream(file);
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			out.close();
			in.close();
		}
		return read(name, maxSize);
	}

	/**
	 * 把图库返回的uri转为文件路径
	 */
	public static String uriToRealPath(Uri uri, Context context) {
		// A file uri already carries the path. Any other uri is looked up in the media DATA
		// column, giving null when the query returns no row.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
			cursor.close();
		}
		return path;
	}
}
