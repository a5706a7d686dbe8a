/*
 * Shows the member settings screen and routes its buttons. The icon button opens an image chooser
 * whose result arrives through onActivityResult; the other item buttons close this activity and
 * reopen MyActionActivity on the matching action; sign-out ends the session. When init runs, the
 * current name, email, phone and portrait are read from static fields of vsapi. A newly chosen
 * portrait is shown at once and uploaded by a background task whose result is handled under
 * MSG_UPLOCAD_HEADICON. The icon view and the last decoded bitmap are static, so showIcon and
 * getDistBitmap work without an instance, but only after init has set icon.
 */
package net.torverex.android.my;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;

import java.io.File;

import net.torverex.android.MyActionActivity;
import net.torverex.android.R;
import net.torverex.android.YkqApplication;
import net.torverex.android.library.util.AsyncImageLoader;
import net.torverex.android.library.util.Imagedeal;
import net.torverex.android.widget.MyMemberItemView;

@SuppressLint("ShowToast") public class MemberSettingAction extends AbstractMyAction implements IOnActivityResult {
	ViewGroup btnChangeIcon = null;
	static ImageView icon = null;
	public static MyMemberItemView btnChangeNickName = null;
	public static MyMemberItemView btnBindPhone = null;
	MyMemberItemView btnBindMail = null;
	MyMemberItemView btnChangePsw = null;
	public static Button btnSignout;
	/**
	 * Last bitmap decoded by getDistBitmap; stop recycles it.
	 */
	private static Bitmap bm = null;
	YkqApplication app = null;
	
	Imagedeal imagedeal = null;
	
	static final int MSG_UPLOCAD_HEADICON = 4096;
	
	public MemberSettingAction(MyActionActivity activity) {
		super(activity, ACTION_MEMBER_SETTING, R.layout.my_member_setting);
	}

	@Override
	public void start() {
		
	}

	@Override
	public void stop() {
		if(bm != null) bm.recycle();
	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			int actionID = -1;
			if (v.getId() == R.id.btnChangeIcon) {
				// The Imagedeal instance is created on first use and cleared after a result, so
				// onActivityResult only acts on a chooser started here.
				if(imagedeal == null) imagedeal = Imagedeal.getdeal();
				imagedeal.choose(1,activity);
			} else {
				if (v.getId() == R.id.btnChangeNickName) {
					actionID = ACTION_CHANGE_NICKNAME;
				} else if (v.getId() == R.id.btnBindMail) {
					actionID = ACTION_CHANGE_BIND_SAFE_MAIL;
				} else if (v.getId() == R.id.btnBindPhone) {
					actionID = ACTION_CHANGE_BIND_PHONE;
				} else if (v.getId() == R.id.btnChangePsw) {
					actionID = ACTION_CHANGE_PASSWORD;
				}  else if (v.getId() == R.id.btnSignout) {
					// A return of 0 from signOut counts as success; only then is the member marked
					// logged out and the screen closed.
					if(vsapi.signOut()==0){
						app.ykqMemberInfo.setLogined(false);
						activity.finish();
					}else{
						Toast.makeText(activity, "退出失败，就检查网格连接状况!", Toast.LENGTH_SHORT).show();
					}
				}
			}
			// Sign-out and the icon button leave actionID at -1, so they never navigate.
			if (actionID != -1) {
				AbstractMyAction action = MyActionManager.getMyAction(activity, actionID);
				if (action != null) {
					activity.finish();
					Intent intent = new Intent(activity, MyActionActivity.class);
					intent.putExtra("ACTIONID", action.getId());
					activity.startActivity(intent);
				}
			}
		}
	};

	@Override
	public void init() {
		btnChangeIcon = (ViewGroup) activity.findViewById(R.id.btnChangeIcon);
		icon = (ImageView) btnChangeIcon.findViewById(R.id.icon);
		btnChangeNickName = (MyMemberItemView) activity.findViewById(R.id.btnChangeNickName);
		
		
		// Each item keeps its layout text when the matching vsapi field is null or empty.
		if(!TextUtils.isEmpty(vsapi.sName)){
			btnChangeNickName.setItemName(vsapi.sName);// 姓名
		}

		btnBindMail = (MyMemberItemView) activity.findViewById(R.id.btnBindMail);
		if(!TextUtils.isEmpty(vsapi.sEmail)){
			btnBindMail.setItemName(vsapi.sEmail);//邮箱
		}

		btnBindPhone = (MyMemberItemView) activity.findViewById(R.id.btnBindPhone);
		if(!TextUtils.isEmpty(vsapi.sPhone)){
			btnBindPhone.setItemName(vsapi.sPhone);//电话号码
		}
		btnChangePsw = (MyMemberItemView) activity.findViewById(R.id.btnChangePsw);

		btnSignout = (Button) activity.findViewById(R.id.btnSignout);

		
		btnChangeIcon.setOnClickListener(onClickListener);
		btnChangeNickName.setOnClickListener(onClickListener);
		btnBindMail.setOnClickListener(onClickListener);
		btnBindPhone.setOnClickListener(onClickListener);
		btnChangePsw.setOnClickListener(onClickListener);
		btnSignout.setOnClickListener(onClickListener);
		app = (YkqApplication)activity.getApplication();
		// The default head image is set first, so it stays when the portrait is empty, missing or
		// cannot be decoded.
		icon.setImageResource(R.drawable.set_head_bg);
		showIcon(vsapi.sPortrait);
		
	}

	@Override
	public void dispatchMessage(Message msg) {
		switch (msg.what) {
		case MSG_UPLOCAD_HEADICON:
			VsapiResponse res = (VsapiResponse) (msg.obj);
			// Upload success is result code 1 here.
			if (res.resultCode == 1) {
				Toast.makeText(activity, "上传头像成功", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, "上传头像失败", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(imagedeal != null){
			String img_path = imagedeal.onActivityResult(activity ,requestCode ,resultCode ,data);
			imagedeal.stop();
			imagedeal = null;
			Log.d("YKQ", "img:" + img_path);

			if (img_path != null) {
				String[] names = img_path.split("/");
				// The upload name is the last path segment: /x/y/a.jpg gives a.jpg, and a path
				// with no slash is used whole.
				String file_name = names[names.length - 1];
				// vsapi.sPortrait and the icon change before the upload result is known, and a
				// failed upload does not undo them.
				vsapi.sPortrait = img_path;
				showIcon(vsapi.sPortrait);
				VsapiTask.UploadHeadIconTask vt = new  VsapiTask.UploadHeadIconTask();
				vt.setHandler(activity.getHandler(), MSG_UPLOCAD_HEADICON);
				vt.execute(file_name, img_path);
			}

		}
	}
	
	public static void showIcon(String image){
		if (!TextUtils.isEmpty(image)){
			// Values starting with http are loaded asynchronously; anything else is treated as a
			// local file path.
			if(!image.startsWith("http")){
				Bitmap local = getDistBitmap(image);
				if (local != null) { // 文件缺失或无法解码时保留默认头像
					icon.setImageBitmap(local);//头像
				}
			}else{
				AsyncImageLoader asy = new AsyncImageLoader(activity);
				asy.loadDrawable(image, "460", new AsyncImageLoader.ImageCallback() {

					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl,
							String id) {
						icon.setImageDrawable(imageDrawable);
					}

					@Override
					public void bmpLoaded(Bitmap bmp) {
					}
				}, false);
			}
		}
	}
	
	public static Bitmap getDistBitmap(String pathString){

		// bm is cleared first so a missing file or a failed decode returns null rather than the
		// previous bitmap.
		bm = null;

		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores two bytes per pixel instead of four, halving the memory of the decoded
		// image.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;   

		opt.inPurgeable = true;

		opt.inInputShareable = true;


		try{

			File file = new File(pathString);

			if (file.exists()){
				bm = BitmapFactory.decodeFile(pathString, opt);
			}

		}catch (Exception e) {
		}
		return  bm;
	}
}
