/*
 * Shows a zone's photos in a grid. One background task fetches up to PAGE_SIZE file URLs from
 * vsapi, and a BaseAdapter then loads each image through AsyncImageLoader as its cell is drawn.
 * urls is the state shared between the task and the adapter, and it is only touched on the main
 * thread.
 */
package net.torverex.android.library;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiFile;
import com.fenmeto.jni.vsapiZone;

import java.util.ArrayList;
import java.util.List;

import net.torverex.android.library.util.AsyncImageLoader;
import net.torverex.android.library.widget.TitleView;

/**
 * 景区的图片（extras: id 景区id, name 景区名称）
 */
public class PhotoActivity extends BaseActivity {
	private static final int PAGE_SIZE = 30;
	private int id;
	/**
	 * Written only in onPostExecute, which runs on the main thread, so the adapter never sees it
	 * change while drawing.
	 */
	private List<String> urls = new ArrayList<String>();
	private PhotoAdapter adapter;
	private AsyncImageLoader loader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo);
		id = getIntent().getIntExtra("id", -1);
		loader = new AsyncImageLoader(this);
		TitleView titleView = (TitleView) findViewById(R.id.photo_titleView);
		titleView.setText(getIntent().getStringExtra("name"));
		titleView.setLeftButtonOnClickListeren(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		adapter = new PhotoAdapter();
		((GridView) findViewById(R.id.gridview)).setAdapter(adapter);

		// Runs once per onCreate. A recreated Activity fetches the list again from the start.
		new AsyncTask<Integer, Integer, List<String>>() {
			@Override
			protected List<String> doInBackground(Integer... params) {
				List<String> list = new ArrayList<String>();
				vsapiZone zone = new vsapiZone();
				zone.id = id;
				// 与DevoteSpotActivity的调用相同，只是每页取PAGE_SIZE个
				int n = vsapi.zoneFilesOpen(zone, 0, 3, 0, PAGE_SIZE);
				// n is the count reported by zoneFilesOpen. Only entries whose zoneFilesRead
				// returns 0 are kept, so the list can hold fewer than n URLs.
				for (int i = 0; i < n; i++) {
					vsapiFile file = new vsapiFile();
					if (vsapi.zoneFilesRead(i, file) == 0) {
						list.add(file.sUrl);
					}
				}
				// Close runs after all reads and before returning, which ends the open/read/close
				// sequence on vsapi's file list.
				vsapi.zoneFilesClose();
				return list;
			}

			@Override
			protected void onPostExecute(List<String> result) {
				// The result is appended, not swapped in, so an empty result leaves the grid empty
				// without any message.
				urls.addAll(result);
				adapter.notifyDataSetChanged();
			}
		}.execute(0);
	}

	private class PhotoAdapter extends BaseAdapter {
		public int getCount() {
			return urls.size();
		}

		public Object getItem(int position) {
			return urls.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			final ImageView image;
			// New cells get a fixed height of 160 pixels and fill the column width. CENTER_CROP
			// fills the cell without distorting the image.
			if (convertView == null) {
				image = new ImageView(PhotoActivity.this);
				image.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 160));
				image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				image = (ImageView) convertView;
			}
			final String url = urls.get(position);
			// The tag records which URL this cell currently wants. The callback compares against
			// it, so an image that arrives late for a recycled cell is dropped.
			image.setTag(url);
			// Clears the old picture at once, so a recycled cell does not show the previous image
			// while the new one loads.
			image.setImageDrawable(null);
			// The position goes in as the id string, and the callback reads only imageUrl and the
			// tag. bmpLoaded is left empty.
			loader.loadDrawable(url, String.valueOf(position), new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Drawable bmp, String imageUrl, String id) {
					// 行被复用后不再显示旧图片
					if (imageUrl.equals(image.getTag())) {
						image.setImageDrawable(bmp);
					}
				}

				@Override
				public void bmpLoaded(Bitmap bmp) {
				}
			}, false);
			return image;
		}
	}
}
