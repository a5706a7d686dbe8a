/*
 * Static helpers that use PackageManager to launch, detect, inspect and install Android apps, with
 * install outcomes reported through the ERR_ codes.
 */
package net.torverex.android.library.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.File;
import java.util.List;

public class AppUtils {
	/**
	 * Return codes of installApp.
	 */
	public static final int ERR_SUCC = 0;
	public static final int ERR_FILE_NOT_FOUND = 1;
	public static final int ERR_FILE_ERROR = 2;
	
	/**
	 * 启动应用程序
	 * 
	 * @param ctx
	 * @param pkgName App包名称
	 * @return
	 */
	public static boolean startApp(Context ctx, String pkgName) {
		PackageManager pm = ctx.getPackageManager();
		Intent app = pm.getLaunchIntentForPackage(pkgName);
		// A null launch intent means the package is absent or has no launchable activity, so
		// nothing is started.
		if (app == null) {
			return false;
		}
		ctx.startActivity(app);
		return true;
	}
	
	/**
	 * 判断应用程序是否已安装
	 * 
	 * @param ctx
	 * @param pkgName
	 * @return
	 */
	public static boolean isInstalledApp(Context ctx, String pkgName) {
		boolean flag = false;
		PackageManager pm = ctx.getPackageManager();
		// Scans every installed package in turn; flag 0 requests no extra package details.
		List<PackageInfo> packageInfos = pm.getInstalledPackages(0);
		
		for(int i = 0, len = packageInfos.size(); i < len; i++) {
			PackageInfo pi = packageInfos.get(i);
			if(pi.packageName.equals(pkgName)) {
				flag = true;
				break;
			}
		}
		
		return flag;
	}
	
	/**
	 * 根据安装包路径获取包名称
	 * 
	 * @param ctx
	 * @param path
	 * @return
	 */
	public static String getPackageName(Context ctx, String path) {
		PackageManager pm = ctx.getPackageManager();
		PackageInfo packageInfo = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
		// getPackageArchiveInfo returns null when the file cannot be parsed as a package, and
		// installApp treats that as a bad file.
		if(packageInfo != null) {
			return packageInfo.applicationInfo.packageName;
		}
		return null;
	}
	
	/**
	 * 安装指定安装包, 启动原生安装界面
	 * 
	 * @param ctx
	 * @param path 安装包路径(需含安装包名称)
	 * 
	 * @return
	 */
	public static int installApp(Context ctx, String path) {
		int retVal = ERR_SUCC;
		File file = new File(path);
		if(!file.exists()) {
			retVal = ERR_FILE_NOT_FOUND;
		} else if(getPackageName(ctx, path) == null) {
			retVal = ERR_FILE_ERROR;
		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// Needed when ctx is not an activity, since starting an activity from any other
			// context requires a new task.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(file),
					"application/vnd.android.package-archive");
			ctx.startActivity(intent);
		}
		
		return retVal;
	}
}
