/*
 * Wraps the vsapi account state and calls for the UI. The getters read vsapi's static profile
 * fields, isSignned treats a positive user ID as signed in, and two AlertDialogs confirm sign-out
 * or send the user to MyLoginActivity. getAccountInfo and updateAccountInfo both call
 * vsapi.profile, read back up to MAX_TWITTER_COUNT linked-account entries with twittersRead, pass
 * the names for IDs 1 and 2 to TwitterUtils, and call twittersClose. updateAccountPortrait uploads
 * a file and then calls getAccountInfo, which only does work while isFirstGet is false.
 */
package net.torverex.android.library.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiTwitter;

import net.torverex.android.MyLoginActivity;

public class AccountUtils {
	/**
	 * Limits getAccountInfo to one fetch. The first call sets this to true, and later calls return
	 * at once until something sets it back to false.
	 */
	public static boolean isFirstGet = false;
	/**
	 * Caps how many linked-account entries vsapi.profile is asked for. updateAccountInfo also
	 * treats a result above this cap as something other than an entry count.
	 */
	private static final int MAX_TWITTER_COUNT = 2;
	public static String getNickName() {
		return vsapi.sName;
	}
	public static int getGender() {
		return vsapi.iGender;
	}
	public static String getPortrait() {
		return vsapi.sPortrait;
	}
	
	public static void showSignOutDialog(final Activity act, final boolean finish) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(act);
		builder.setTitle("提示");
		builder.setMessage("您确定要注销吗 ?");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// Signs out first, then closes the activity only when the caller passed finish as
				// true.
				vsapi.UserSignOut();
				if (finish) {
					act.finish();
				}
			}
			
		});
		builder.setNegativeButton("取消",
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}
	
	public static boolean isSignned() {
		return vsapi.uUserID > 0;
	}
	
	/**
	 * Asks the user to sign in and, on confirm, starts MyLoginActivity from the given context.
	 */
	public static void showSignUpDialog(final Context context) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("提示");
		builder.setMessage("您还没有登录，请先登录");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				final Intent it = new Intent(context, MyLoginActivity.class);
				context.startActivity(it);
			}
			
		});
		builder.setNegativeButton("取消",
		new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}
	
	public static void getAccountInfo() {
		if (!isFirstGet) {
			isFirstGet = true;
		}else{
			return;
		}
		// The return value is used as the number of entries to read, so zero or a negative value
		// skips the loop. One vsapiTwitter is reused for every read, and an entry whose read does
		// not return 0 is skipped.
		final int iRet = vsapi.profile(0, null, null, -1, null, null, null, null, MAX_TWITTER_COUNT);
		final vsapiTwitter twitter = new vsapiTwitter();
		for (int i = 0; i < iRet; i++) {
			if(vsapi.twittersRead(i, twitter) == 0){
				if(1 == twitter.iTwitterID){
					TwitterUtils.setTencentTwitterName(twitter.sName);
				}else if(2 == twitter.iTwitterID){
					TwitterUtils.setSinaTwitterName(twitter.sName);
				}
			}
		}
		vsapi.twittersClose();
		// When the user ID is 0 or less, both names are cleared, so names read above are not kept
		// for a signed-out user.
		if(!isSignned()){
			TwitterUtils.setTencentTwitterName("");
			TwitterUtils.setSinaTwitterName("");
		}
	}
	
	public static int updateAccountInfo(final String nick_name, final int nGender, final String password_text) {
		// An empty nickname is sent as null. A result from 1 to MAX_TWITTER_COUNT is read as an
		// entry count and becomes 0 once the entries are read, so a call returning 2 yields 0. A
		// result of 0, a negative one or one above 2 is returned unchanged, so -3 stays -3.
		int iRet = vsapi.profile(0, null, "".equals(nick_name) ? null : nick_name, nGender, null, null, null, password_text, MAX_TWITTER_COUNT);
		if (iRet > 0 &&  MAX_TWITTER_COUNT >= iRet){
			final vsapiTwitter twitter = new vsapiTwitter();
			for (int i = 0; i < iRet; i++) {
				if(vsapi.twittersRead(i, twitter) == 0){
					if(1 == twitter.iTwitterID){
						TwitterUtils.setTencentTwitterName(twitter.sName);
					}else if(2 == twitter.iTwitterID){
						TwitterUtils.setSinaTwitterName(twitter.sName);
					}
				}
			}
			iRet = 0;
		}
	
		vsapi.twittersClose();
		return iRet;
	}
	public static int updateAccountPortrait(final String head_sculpture_name, final String file_path) {
		// Stays -1 when either the name or the path is empty, and then nothing is uploaded.
		int iRet = -1;
		if (!TextUtils.isEmpty(head_sculpture_name) && !TextUtils.isEmpty(file_path)) {
			iRet = vsapi.uploadFile(0, 0, head_sculpture_name, file_path, 0, 0);
		}
		AccountUtils.getAccountInfo();
		return iRet;
	}
}
