/*
 * Downloads an add-on APK into the external cache and opens the system installer for it, using one
 * button that starts the download, shows its progress and cancels it. The click listener and
 * GetDataTask share the downloading and dlCompleted flags. downloading is the cancel signal that
 * the background loop polls, and dlCompleted blocks a new start until the previous task has
 * reported back. The handler gets progress as what 1 and the outcome as 2 for success or 3 and 4
 * for failure, and every outcome resets both flags.
 */
package net.torverex.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.torverex.android.library.BaseActivity;
import net.torverex.android.util.SimpleHttpClient;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class ArProActivity extends BaseActivity{

	private TextView dlBtn  = null;
	private boolean downloading = false;
	private String fmt = null;
	private String apkUrl = null;
	private String appPkgName = "net.torverex.android.ar";
	/**
	 * True when no task is running; it is cleared at start and set again only by the handler's
	 * outcome messages.
	 */
	private boolean dlCompleted = true;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
		public void dispatchMessage(Message msg) {
			Log.d("YKQ", "ArProActivity:download=" + msg.what);
			switch (msg.what) {
			case 1:
				if(downloading){
					// arg1 is a whole percentage; updates arriving after a cancel are ignored, so
					// the button keeps its download label.
					dlBtn.setText(String.format(fmt, msg.arg1));//百分比
				}
				break;
			case 2:
				if(downloading){
					dlBtn.setText(R.string.ar_pro_download_complete);
				}
				dlCompleted = true;
				downloading = false;
				break;
			// Sent when the task returns no file, whether from a cancel, missing storage, a
			// network error or a wrong package.
			case 3:
				dlBtn.setText(R.string.ar_pro_download);
				dlCompleted = true;
				downloading = false;
				break;
			// Sent from the background when the file is not the expected package; onPostExecute
			// then also sends 3 for the same null result.
			case 4:
				dlBtn.setText(R.string.ar_pro_download);
				dlCompleted = true;
				downloading = false;
				break;
			default:
				super.dispatchMessage(msg);
				break;
			}
		};
	};
	
	private View.OnClickListener btnOnClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.download_btn && apkUrl != null){
				
				// Cancelling only clears the flag, which the task sees at its next read.
				// dlCompleted stays false until that task reports, so a quick second tap cannot
				// start an overlapping download.
				if(downloading){  //取消下载
					downloading = false;
					dlBtn.setText(R.string.ar_pro_download);
				}else{ 
					// 开始下载
					if(dlCompleted){
						
						downloading = true;
						dlBtn.setText(String.format(fmt, 0));
						dlCompleted = false;
						new GetDataTask().execute(0);
					}
				}
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ar_pro_layout);
		fmt = this.getResources().getString(R.string.ar_pro_download_cancel);
		dlBtn = (TextView)this.findViewById(R.id.download_btn);
		dlBtn.setOnClickListener(btnOnClickListener);
		
		this.findViewById(R.id.back_btn_pad).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ArProActivity.this.finish();
			}
		});
		
		apkUrl = this.getResources().getString(R.string.url_ar_apk);//下载路径
	}
	
	class GetDataTask extends AsyncTask<Integer, Integer, File> {
		
		@Override
		protected void onPreExecute() {
		}
		
		@Override
		protected File doInBackground(Integer... params) {
			
			SimpleHttpClient client = new SimpleHttpClient();
			client.setConnectTimeOut(30000);
			client.setTimeOut(30000);
			Environment.getDownloadCacheDirectory();
			File path = getExternalCacheDir();
			if(path == null){ // 外部存储不可用, 下载失败
				return null;
			}
			
			FileOutputStream fs = null;
			File apkFile = new File(path.getAbsolutePath()+"/ar.apk");
			// An earlier file is reused without downloading if it parses as a package named
			// appPkgName; anything else, such as a partial file left by a cancel, is deleted
			// first.
			if(apkFile.exists()){
				PackageManager manager = getPackageManager(); 
		        PackageInfo info = manager.getPackageArchiveInfo(apkFile.getAbsolutePath(), 
		                   PackageManager.GET_ACTIVITIES);
		        if(info != null && appPkgName.equals(info.packageName)){
		        	return apkFile;
		        }else{
		        	apkFile.delete();
		        }
			}
			
			try {
				HttpResponse resp = client.get(apkUrl,null);
				// Stays -1 when there is no Content-Length header; the file is still written, but
				// no progress messages are sent.
				int apkSize = -1;
				Header header = resp.getFirstHeader("Content-Length");
				
				if(header != null){
					String tmp = header.getValue();
					if(tmp != null){
						apkSize = Integer.parseInt(tmp);
					}
				}
				
				fs = new FileOutputStream(apkFile); 
				byte[] bs = new byte[1024];
				int index = 0;
				int count = 0;
				InputStream ism = resp.getEntity().getContent();
				// The downloading check stops the copy on cancel; bytes already written stay in
				// the file.
				while((index = ism.read(bs)) != -1 && downloading) {
					fs.write(bs, 0, index);
					count += index;
					if(apkSize > 0){
						Message msg = handler.obtainMessage();
						msg.what = 1;
						// The long multiply keeps count*100 from overflowing an int on files over
						// about 21 MB; e.g. 512000 of 2048000 bytes gives 25.
						msg.arg1 = (int) (count*100L/apkSize);
						msg.sendToTarget();
					}
				}
				fs.flush();
				fs.close();
				fs = null;
			}catch (Exception e) {
				e.printStackTrace();
				if(fs != null){
					try {
						fs.close();
					} catch (IOException e1) {
						e.printStackTrace();
					} 
					fs  = null;
				}
				// Any failure, including a malformed Content-Length, removes the partial file and
				// makes the result null.
				apkFile.delete();
				apkFile =null;
			} finally{
				if(fs != null){
					try {
						fs.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					} 
					fs  = null;
				}
				client.close(); // 释放连接
			}
			// A cancelled run returns null even if the copy finished.
			if(!downloading){
				apkFile  = null;
			}
			if(apkFile != null){
		        PackageManager manager = getPackageManager(); 
		        // Parsing the archive confirms the download is a complete package named appPkgName
		        // and not an error page or a truncated file.
		        PackageInfo info = manager.getPackageArchiveInfo(apkFile.getAbsolutePath(), 
		                   PackageManager.GET_ACTIVITIES);
		        if(info == null || !appPkgName.equals(info.packageName)){//下载不成功
		        	apkFile.delete();
			        apkFile = null;
			        Message msg = handler.obtainMessage();
			        msg.what = 4;
			        msg.sendToTarget();
		        }
			}
			return apkFile;
		}
		
		@Override
		protected void onPostExecute(File result) {
			if(result == null){
				Message msg = handler.obtainMessage();
				msg.what = 3;
				msg.sendToTarget();
			}else{
				
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.sendToTarget();
				
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.setAction(Intent.ACTION_VIEW);
				// The Android package MIME type makes the intent resolve to the system package
				// installer.
				intent.setDataAndType(Uri.fromFile(result), "application/vnd.android.package-archive");
				startActivity(intent);
			}
		}
	}
}
