/*
 * Lets an activity pick one image from the camera or the gallery and turns it into a smaller JPEG
 * in the cache directory. choose shows the dialog and starts the chosen activity. The host
 * activity must then pass its own onActivityResult arguments to onActivityResult here, which finds
 * the image, resolves it to a path and calls scale. For the camera, the target uri is saved under
 * "URI" through vsapi and read back from there, not from the result intent. getdeal always returns
 * the same shared instance.
 */
package net.torverex.android.library.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.fenmeto.jni.vsapi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 选择图片：拍照（请求码1，照片地址存在vsapi的"URI"里）或从相册选（请求码2），
 * 选好的图片缩小后存为新文件。
 */
public class Imagedeal {
	public static final int REQUEST_CAMERA = 1;
	public static final int REQUEST_ALBUM = 2;
	private static final int MAX_SIDE = 800; // 缩放后的最长边
	private static Imagedeal deal = null;
	private AlertDialog dialog = null;

	public static Imagedeal getdeal() {
		if (deal == null) {
			deal = new Imagedeal();
		}
		return deal;
	}

	/**
	 * 弹出来源选择框；两处调用都传1（一张图片）
	 */
	public void choose(int count, final Activity act) {
		dialog = new AlertDialog.Builder(act).setTitle("选择图片")
				.setItems(new String[] { "拍照", "从相册选择" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (which == 0) {
							// A timestamped name gives every shot its own file.
							File file = new File(ImageFileHelper.CACHE_PATH, "camera_" + System.currentTimeMillis() + ".jpg");
							file.getParentFile().mkdirs();
							Uri uri = Uri.fromFile(file);
							vsapi.setString(null, "URI", uri.toString());
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
							intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
							act.startActivityForResult(intent, REQUEST_CAMERA);
						} else {
							Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
							intent.setType("image/*");
							act.startActivityForResult(intent, REQUEST_ALBUM);
						}
					}
				}).create();
		dialog.show();
	}

	/**
	 * 返回缩小后图片的路径；取消或出错时返回null
	 */
	public String onActivityResult(Activity act, int requestCode, int resultCode, Intent data) {
		if (resultCode != Activity.RESULT_OK) {
			return null;
		}
		Uri uri = null;
		// Album results carry the uri in data. Camera results use the uri that choose saved, and
		// an empty saved value means no uri.
		if (requestCode == REQUEST_ALBUM && data != null) {
			uri = data.getData();
		} else if (requestCode == REQUEST_CAMERA) {
			String p = vsapi.getString(null, "URI", "");
			if (!p.equals("")) {
				uri = Uri.parse(p);
			}
		}
		if (uri == null) {
			return null;
		}
		String path = ImageFileHelper.uriToRealPath(uri, act);
		if (path == null) {
			return null;
		}
		return scale(path);
	}

	/**
	 * 按最长边MAX_SIDE缩小，存为jpg
	 */
	private String scale(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		// This first pass reads only the image's bounds into opts; no pixels are decoded.
		BitmapFactory.decodeFile(path, opts);
		int side = Math.max(opts.outWidth, opts.outHeight);
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = 1;
		// Picks the largest power of two that still keeps the longest side at or above MAX_SIDE.
		// For example, with side 3000, a size of 2 gives 1500, and 4 would give 750, which is
		// below 800. So inSampleSize stays 2 and the result is 1500 px long.
		while (side / (opts.inSampleSize * 2) >= MAX_SIDE) {
			opts.inSampleSize *= 2;
		}
		Bitmap bmp = BitmapFactory.decodeFile(path, opts);
		if (bmp == null) {
			return null;
		}
		// The output name is "scaled_" plus the source file name, so picking the same file again
		// overwrites the earlier result.
		File file = new File(ImageFileHelper.CACHE_PATH, "scaled_" + new File(path).getName());
		file.getParentFile().mkdirs();
		try {
			FileOutputStream out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Recycles the bitmap on every path, including after a write error.
			bmp.recycle();
		}
		return file.getAbsolutePath();
	}

	public void stop() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}
}
