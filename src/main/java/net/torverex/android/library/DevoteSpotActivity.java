/*
 * Screen for contributing a new scenic spot: the user enters a name, address, price and
 * introduction, can fill the coordinates from the current location, and picks up to three photos.
 * check validates the required fields and calls hand, which converts the price and starts
 * UpdateProgress. That task submits the spot through vsapi.contribute and looks up the new zone's
 * content id; if the gallery holds photos, it then starts photoUpdateProgress to upload each one.
 * Both tasks show a progress dialog and, on success, open MoreActivity and finish.
 */
package net.torverex.android.library;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiZone;

import java.util.ArrayList;
import java.util.List;

import net.torverex.android.MoreActivity;
import net.torverex.android.library.service.service;
import net.torverex.android.library.util.ImageFileHelper;
import net.torverex.android.library.util.Imagedeal;
import net.torverex.android.library.widget.TitleView;

public class DevoteSpotActivity extends BaseActivity implements View.OnClickListener {

	private Gallery gallery;
	private Button gps;
	private Button add;
	private EditText spotname;
	private EditText Longitude;
	private EditText Latitude;
	private EditText address;
	private EditText introduction;
	private EditText ticket;
	private ImageAdapter adapter;
	private List<Drawable> drawables;
	/**
	 * Filesystem paths of the chosen photos, index-aligned with drawables; photoUpdateProgress
	 * uploads from this list.
	 */
	private List<String> pathList;
	private Handler handler;
	private Uri uri;
	private Imagedeal deal;// 选择不同来源的图片
	/**
	 * Content id of the zone just created. It is set in UpdateProgress.doInBackground and read by
	 * photoUpdateProgress, which is started only from UpdateProgress.onPostExecute.
	 */
	private int ContentID;
	private static String TAG = "DevoteSpotActivty";
	private TitleView titleView;
	private TextView tx1, tx2, tx3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.devote);
		gps = (Button) findViewById(R.id.GPS);
		add = (Button) findViewById(R.id.addphoto);
		spotname = (EditText) findViewById(R.id.spotname);
		Longitude = (EditText) findViewById(R.id.Longitude);
		Latitude = (EditText) findViewById(R.id.Latitude);
		address = (EditText) findViewById(R.id.address);
		ticket = (EditText) findViewById(R.id.price);
		introduction = (EditText) findViewById(R.id.introduction);
		titleView = (TitleView) findViewById(R.id.devote_titleView);
		titleView.setMode(0);
		titleView.setLeftButtonOnClickListeren(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleView.setRightBackGround(R.drawable.btn_hand);
		titleView.setRightButtonOnClickListeren(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				check();
			}
		});
		tx1 = (TextView) findViewById(R.id.hint_text1);
		tx2 = (TextView) findViewById(R.id.hint_text2);
		tx3 = (TextView) findViewById(R.id.hint_text3);
		gallery = (Gallery) findViewById(R.id.photoshow);
		gps.setOnClickListener(this);
		add.setOnClickListener(this);
		spotname.setOnClickListener(this);
		ticket.setOnClickListener(this);
		introduction.setOnClickListener(this);
		address.setOnClickListener(this);
		Longitude.setOnClickListener(this);
		Latitude.setOnClickListener(this);
		drawables = new ArrayList<Drawable>();
		pathList = new ArrayList<String>();
		adapter = new ImageAdapter(this, drawables);
		gallery.setAdapter(adapter);
		gallery.setSpacing(10);
		// setImage posts an empty message here so that the gallery is refreshed on the main thread
		// after drawables changes.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				adapter.notifyDataSetChanged();
				gallery.invalidate();
			}
		};
	}

	/**
	 * An empty price becomes 0. Any other price text goes through toHundredths and is stored in
	 * hundredths; text that is no number is refused with a toast.
	 */
	public void hand() {
		if (spotname.getText().equals("")) {
			Toast.makeText(DevoteSpotActivity.this, "景区名称不能为空", Toast.LENGTH_SHORT)
					.show();
		} else if (address.getText().equals("")) {
			Toast.makeText(DevoteSpotActivity.this, "景区地址不能为空", Toast.LENGTH_SHORT)
					.show();
		} else {
			int price;
			if (ticket.getText().toString().equals("")) {
				price = 0;
			} else {
				try {
					price = toHundredths(ticket.getText().toString());
				} catch (NumberFormatException e) {
					Toast.makeText(DevoteSpotActivity.this, "门票价格不正确", Toast.LENGTH_SHORT)
							.show();
					return;
				}
			}
			Log.e("TAG", "T");
			UpdateProgress update = new UpdateProgress(price);
			update.execute(DevoteSpotActivity.this);
		}

	}

	/**
	 * Lazily gets the Imagedeal instance; finish fetches it the same way so it can always call
	 * stop.
	 */
	public void add() {
		if (deal == null) {
			deal = Imagedeal.getdeal();
		}
		deal.choose(1, this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or failed picks return here. For an album pick the uri comes from the returned
		// intent, and a null intent throws inside the try and only shows a toast.
		if (resultCode != RESULT_OK)
			return;
		if (requestCode == Imagedeal.REQUEST_ALBUM && resultCode == RESULT_OK) {
			try {
				uri = data.getData();
			} catch (Exception e) {
				Toast.makeText(DevoteSpotActivity.this, "选择图片错误!",
						Toast.LENGTH_SHORT).show();
			}
		} else if (requestCode == Imagedeal.REQUEST_CAMERA && resultCode == RESULT_OK) {
			try {
				// For a camera shot the uri is read back as a string stored under the key "URI".
				// An empty value sets uri to null, so no image is added.
				String p = vsapi.getString(null, "URI", "");
				if (p.equals("")) {
					uri = null;
				} else {
					uri = Uri.parse(p);
				}

			} catch (Exception e) {
				Toast.makeText(DevoteSpotActivity.this, "选择图片错误!",
						Toast.LENGTH_SHORT).show();
			}
		}
		if (uri != null) {
			setImage();
		}
	}

	@Override
	public void onClick(View v) {

		// The ifs are independent rather than else-if, so every matching id runs its branch. A
		// field click clears that field's hint, and for name, address and introduction it also
		// hides the matching hint TextView.
		int id = v.getId();
		if (id == R.id.leftIcon) {
			finish();
		}
		if (id == R.id.GPS) {
			// Copies service.myLocation into the two fields for display. UpdateProgress reads
			// service.myLocation again rather than these fields, so edits to them are not
			// submitted.
			Longitude.setText(String.valueOf(service.myLocation.getLongitude()));
			Latitude.setText(String.valueOf(service.myLocation.getLatitude()));
		}
		if (id == R.id.rightIcon) {
			check();

		}
		if (id == R.id.addphoto) {
			add();
		}
		if (id == R.id.spotname) {
			spotname.setHint("");
			tx1.setVisibility(View.GONE);
		}

		if (id == R.id.Longitude) {
			Longitude.setHint("");
		}
		if (id == R.id.Latitude) {
			Latitude.setHint("");
		}
		if (id == R.id.address) {
			address.setHint("");
			tx2.setVisibility(View.GONE);
		}
		if (id == R.id.introduction) {
			introduction.setHint("");
			tx3.setVisibility(View.GONE);
		}
	}

	/**
	 * pathList and drawables must stay the same length, because the upload loop indexes pathList
	 * by the gallery count. Adding a fourth image drops the oldest from both lists, which leaves
	 * at most three.
	 */
	public void setImage() {
		String path = ImageFileHelper.uriToRealPath(uri, this);

		pathList.add(path);
		Drawable imageDrawable = BitmapDrawable.createFromPath(path);
		drawables.add(imageDrawable);
		if (drawables.size() == 4) {
			drawables.remove(0);
			pathList.remove(0);

		}

		handler.sendEmptyMessage(0);
	}

	private class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private List<Drawable> draw;

		public ImageAdapter(Context c, List<Drawable> draw) {
			mContext = c;
			this.draw = draw;
		}

		public int getCount() {
			return draw.size();
		}

		public Object getItem(int position) {
			return draw.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a new 180 by 120 ImageView on every call and ignores convertView.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView i = new ImageView(mContext);
			i.setImageDrawable(draw.get(position));
			i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			i.setLayoutParams(new Gallery.LayoutParams(180, 120));

			return i;
		}
	}

	// 进度框
	private class UpdateProgress extends AsyncTask<Activity, Integer, Integer> {
		/**
		 * One dialog per task instance, shown in onPreExecute and dismissed in onPostExecute
		 * whatever the result.
		 */
		ProgressDialog frmProgress = new ProgressDialog(DevoteSpotActivity.this);
		int price = 0;

		public UpdateProgress(int price) {
			this.price = price;
		}

		@Override
		protected void onPreExecute() {
			frmProgress.setMessage("正在提交景点资料，请稍候");
			frmProgress.show();
		}

		@Override
		protected Integer doInBackground(Activity... params) {
			// Coordinates and altitude come from service.myLocation and are scaled by 3,600,000
			// and truncated like getZone's bounds, e.g. a longitude of 116.4 gives 419040000.
			// price arrives already in hundredths from hand.
			String name = spotname.getText().toString();
			String spotAddress = address.getText().toString();
			double longitude = service.myLocation.getLongitude();
			double latitude = service.myLocation.getLatitude();
			double altitude = service.myLocation.getAltitude();
			String aIntroduction = introduction.getText().toString();
			int liRet = vsapi.contribute(0, 0, null, null, name, spotAddress,
					(long) (3600000 * longitude), (long) (3600000 * latitude),
					(long) (3600000 * altitude), price, aIntroduction);
			// A positive return is taken as the new zone's id. Opening its file list fills
			// uContentID, which photoUpdateProgress needs as the upload target, and the list is
			// closed right after.
			if (liRet > 0) {
				vsapiZone zone = new vsapiZone();
				zone.id = liRet;
				vsapi.zoneFilesOpen(zone, 0, 3, 0, 1);
				ContentID = zone.uContentID;
				vsapi.zoneFilesClose();
				Log.e("TAG", "liRet=" + liRet + "+" + zone.uContentID);
			}
			return liRet;
		}

		@Override
		protected void onPostExecute(Integer result) {
			frmProgress.dismiss();
			// Zero means the contribution failed, and the form stays open for another try. Any
			// other result starts the photo uploads when the gallery holds images; otherwise it
			// confirms and leaves for MoreActivity.
			if (result != 0) {
				Log.d("TAG", "ok");
				int num = gallery.getAdapter().getCount();
				if (num != 0) {
					photoUpdateProgress photo = new photoUpdateProgress();
					photo.execute(DevoteSpotActivity.this);
				} else {

					Toast.makeText(DevoteSpotActivity.this, "景区正在待审核…\n感谢分享，分享快乐！",
							Toast.LENGTH_SHORT).show();
					Intent intent = new Intent(DevoteSpotActivity.this,
							MoreActivity.class);
					startActivity(intent);
					finish();
				}
			} else {
				Toast.makeText(DevoteSpotActivity.this,
						"贡献未成功\n可能网络太差，再试一次吧", Toast.LENGTH_SHORT).show();
			}

		}

	}

	// 增加图集进度框
	private class photoUpdateProgress extends
			AsyncTask<Activity, Integer, Integer> {
		/**
		 * Shown for the whole upload loop and dismissed in onPostExecute.
		 */
		ProgressDialog frmProgress = new ProgressDialog(DevoteSpotActivity.this);

		public photoUpdateProgress() {

		}

		@Override
		protected void onPreExecute() {
			frmProgress.setMessage("正在上传图片，请稍候");
			frmProgress.show();
		}

		@Override
		protected Integer doInBackground(Activity... params) {
			int liRet = -1;
			if (liRet != 0) {
				// Uploads every gallery image in order against ContentID and names each by its
				// last path segment, e.g. /sdcard/DCIM/a.jpg is sent as a.jpg. The count comes
				// from the adapter, so this relies on pathList matching drawables in length.
				int num = gallery.getAdapter().getCount();
				Log.e("TAG", "ContentID=" + ContentID);
				for (int i = 0; i < num; i++) {
					String path = pathList.get(i);
					String[] names = path.split("/");
					String name = names[names.length - 1];
					liRet = vsapi.uploadFile(0, ContentID, name, path, 0, 0);
					Log.e("TAG", "liRet=" + liRet);
				}
			}
			// Only the last upload's return value is reported; earlier results are just logged.
			return liRet;
		}

		@Override
		protected void onPostExecute(Integer result) {
			frmProgress.dismiss();
			// -1 is treated as failure, and any other value from the last upload counts as
			// success.
			if (result != -1) {
				Log.d("TAG", "ok");
				Toast.makeText(DevoteSpotActivity.this, "景区正在待审核…\n感谢分享，分享快乐！",
						Toast.LENGTH_SHORT).show();
				Intent intent = new Intent(DevoteSpotActivity.this,
						MoreActivity.class);
				startActivity(intent);
				finish();

			} else {
				Toast.makeText(DevoteSpotActivity.this,
						"贡献未成功\n可能网络太差，再试一次吧", Toast.LENGTH_SHORT).show();
			}

		}

	}

	@Override
	public void finish() {
		// deal may never have been created if no photo was added, so it is fetched here to make
		// stop callable. Clearing drawables also empties the adapter, which holds the same list.
		if (deal == null) {
			deal = Imagedeal.getdeal();
		}
		deal.stop();
		drawables.clear();
		System.gc();
		super.finish();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "DevoteSpotActivity is stop");
	}

	/**
	 * Parses a decimal and rounds it to whole hundredths, e.g. "12.5" gives 1250 and "3.456" gives
	 * 346. Non-numeric text throws NumberFormatException, which hand catches. The long from
	 * Math.round is cast to int, so amounts beyond the int range wrap.
	 */
	public static int toHundredths(String s) {
		double b = Double.parseDouble(s);
		return (int) Math.round(b * 100);
	}

	/**
	 * Blocks submission with a toast while the name or address text is empty. The title bar's
	 * right button and the rightIcon id both lead here.
	 */
	public void check() {
		if (TextUtils.isEmpty(spotname.getText().toString())) {
			Toast.makeText(DevoteSpotActivity.this, "景区名称不能为空",
					Toast.LENGTH_SHORT).show();

		} else if (TextUtils.isEmpty(address.getText().toString())) {
			Toast.makeText(DevoteSpotActivity.this, "景区地址不能为空",
					Toast.LENGTH_SHORT).show();
		} else {
			hand();
		}
	}
}
