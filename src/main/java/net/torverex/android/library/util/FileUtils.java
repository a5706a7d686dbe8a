/*
 * Builds a local path by joining dir with whatever follows the url's last '/'. When the url has no
 * '/', lastIndexOf gives -1, so the whole url becomes the name.
 */
package net.torverex.android.library.util;

import java.io.File;

/**
 * 文件工具
 */
public class FileUtils {
	/** 文件类型 */
	public enum FileType {
		IMAGE
	}

	/**
	 * 网络文件在本地目录中的缓存路径: 目录加上 url 最后一段的文件名
	 */
	public static String getFilePath(String url, String dir, FileType type) {
		String name = url.substring(url.lastIndexOf('/') + 1);
		return dir + File.separator + name;
	}
}
