/*
 * Wraps the Umeng feedback and update SDKs behind static calls and forwards update-check and
 * download results to two static callback fields. umengUpdate starts a check and registers
 * listeners that call iUpdateReturned and iOnDownload without null checks, so both must be set
 * through their setters before results arrive.
 */
package net.torverex.android.util;

import android.content.Context;

import com.umeng.fb.UMFeedbackService;
import com.umeng.update.UmengDownloadListener;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.umeng.update.UpdateStatus;

public class UmengUtil {
	
	/**
	 * 用户反馈界面
	 */
	public static void userFeedBack(Context context){
		 UMFeedbackService.setGoBackButtonVisible();
		 UMFeedbackService.openUmengFeedbackSDK(context);
	}

	/**
	 * Shared by every caller, since the fields are static; a later setter call replaces the
	 * earlier listener.
	 */
	public static IUpdateReturned iUpdateReturned = null;
	public static IOnDownload iOnDownload = null;

	/**
	 * 设置版本更新结果回调
	 */
	public static void setIUpdateReturned(IUpdateReturned iupdateReturned) {
		iUpdateReturned = iupdateReturned;
	}

	public static void setIOnDownload(IOnDownload ionDownload) {
		iOnDownload = ionDownload;
	}

	public static void umengUpdate(final Context context) {
		UmengUpdateAgent.update(context);
		// With auto popup off, the listener itself shows the dialog for status Yes.
		UmengUpdateAgent.setUpdateAutoPopup(false);// false 不自动弹出更新对话框
		UmengUpdateAgent.setUpdateOnlyWifi(false);// true 仅仅在wifi情况下需要版本更新
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int status, UpdateResponse response) {
				// Only statuses Yes, No and Timeout reach the callback. Any other value is ignored.
				switch (status) {
				case UpdateStatus.Yes:
					UmengUpdateAgent.showUpdateDialog(context, response);
					// The update dialog is shown before the callback is told an update is needed.
					iUpdateReturned.onNeedUpate();
					break;
				case UpdateStatus.No:
					iUpdateReturned.onNoNeedUpate();
					break;
				case UpdateStatus.Timeout:
					iUpdateReturned.onTimeOut();
					break;
				}
			}
		});
		UmengUpdateAgent.setOnDownloadListener(new UmengDownloadListener() {

			@Override
			public void OnDownloadEnd(int result) {
				// Result 1 reports success and 0 failure; any other value calls neither method.
				switch (result) {
				case 1:
					iOnDownload.onDownLoadSuccess();
					break;
				case 0:
					iOnDownload.onDownLoadFail();
					break;
				}
			}
		});
	}

	public interface IUpdateReturned {
		void onNeedUpate();

		void onNoNeedUpate();

		void onTimeOut();
	}

	public interface IOnDownload {
		void onDownLoadSuccess();

		void onDownLoadFail();
	}

}
