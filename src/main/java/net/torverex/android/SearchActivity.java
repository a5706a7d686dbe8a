/*
 * Runs a search screen with a text box, a search button and a panel of hot keywords. While the
 * user types, the adapter asks onSearchListener for suggestions, which are fetched off the UI
 * thread from a keyword URL and shown only if they still match the latest keyword. At start
 * StringTask loads up to 100 spots for the configured city, splits their names into pages of ten
 * and shows the first page. Each long fling on the panel shows the next page, wrapping back to the
 * first. The search button, the editor action and a tapped keyword all open the results screen
 * with the chosen word.
 */
package net.torverex.android;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.torverex.android.adapter.ZoneAutoCompleteAdapter;
import net.torverex.android.data.VsapiDataManager;
import net.torverex.android.entity.KeyWordResult;
import net.torverex.android.library.BaseActivity;
import net.torverex.android.library.map.MyLocation;
import net.torverex.android.library.entity.Spot;
import net.torverex.android.library.logic.SpotManager;
import net.torverex.android.library.util.ProjectConfig;
import net.torverex.android.library.widget.KeywordsView;

public class SearchActivity extends BaseActivity implements View.OnClickListener {
	protected static final String TAG = "SearchActivity";
	private KeywordsView showKeywords = null;

	private AutoCompleteTextView editText;
	private ImageView search;

	private String[] key_words;
	/**
	 * Pages of keyword names, written once by StringTask's background thread and read by show on
	 * the UI thread; volatile makes the finished list visible across the two threads.
	 */
	private volatile List<String[]> list;

	private void feedKeywordsFlow(KeywordsView keywordsView,
			String[] arr) {
		if (arr==null||arr.length==0) return;
		for (int i = 0; i < arr.length; i++) {
			keywordsView.feedKeyword(arr[i]);
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private GestureDetector gestureDetector;
	private String getKeyWordUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_layout);
		
		String url = getResources().getString(R.string.ykq_wap_server_protocol) + getResources().getString(R.string.ykq_wap_server_test);
		// The %s is filled with the typed keyword, URL-encoded, in the suggestion task.
		getKeyWordUrl = url + "/ykq/tsapi/keyword.php?keyword=%s&format=json";
		findViewById(R.id.back_btn_pad).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});
		editText = (AutoCompleteTextView) findViewById(R.id.search_text);
		zoneAdapter = new ZoneAutoCompleteAdapter(this);
		zoneAdapter.setOnSearchListener(onSearchListener);
		// The adapter starts with the empty zones list. Results arrive later through onSearchListener.
		zoneAdapter.setData(zones);
		editText.setAdapter(zoneAdapter);
		editText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The adapter is expected to tag each row with its KeyWordResult; the name from
				// that tag, not the visible text, becomes the search keyword.
				KeyWordResult key = (KeyWordResult) view.getTag();
				Intent intent = new Intent(SearchActivity.this,
						SearchResultActivity.class);
				intent.putExtra("keyword", key.name);
				startActivity(intent);
			}
		});
		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Any editor action, whatever its actionId, runs the same path as tapping the
				// search button; search is assigned further down in onCreate, before any such
				// action can arrive.
				onClick(search);
				return true;
			}
		});
		search = (ImageView) findViewById(R.id.search_btn);
		search.setOnClickListener(this);

		showKeywords = (KeywordsView) findViewById(R.id.word);
		showKeywords.setDuration(2000);
		showKeywords.setOnClickListener(this);
		// Only flings are acted on; onDown returns true so the detector receives the whole
		// gesture.
		gestureDetector = new GestureDetector(new MyGestureListener());
		showKeywords.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		// The page argument is ignored by doInBackground, which reads the fields directly.
		new StringTask().execute(page);

	}

	private ArrayList<KeyWordResult> zones = new ArrayList<KeyWordResult>();
	private ZoneAutoCompleteAdapter zoneAdapter;

	private ZoneAutoCompleteAdapter.OnSearchListener onSearchListener = new ZoneAutoCompleteAdapter.OnSearchListener() {
		private String keyword;

		@Override
		public List<KeyWordResult> findItem(String keyWord) {
			keyword = keyWord;
			getZoneDataByKeyWord();
			return null;
		}

		private void getZoneDataByKeyWord() {
			// This lookup's own keyword; a reply to an older keyword is dropped.
			final String kw = keyword;
			AsyncTask<String, Integer, ArrayList<KeyWordResult>> getZoneBykeyword = new AsyncTask<String, Integer, ArrayList<KeyWordResult>>() {

				@Override
				protected ArrayList<KeyWordResult> doInBackground(
						String... params) {
					return VsapiDataManager.getZonesByKeyWord(String.format(getKeyWordUrl, Uri.encode(kw)));
				}

				protected void onPostExecute(
						ArrayList<KeyWordResult> result) {
					// Each call overwrites keyword, so a reply whose kw no longer matches was for
					// older text and is dropped. Empty or null replies are dropped too, leaving
					// the previous suggestions on screen.
					if (kw.equals(keyword) && result != null && result.size() != 0) {
						zoneAdapter.setKeyWord(kw);
						zoneAdapter.setData(result);
						zoneAdapter.notifyDataSetChanged();
					}
				}
			};
			getZoneBykeyword.execute();
		}
	};

	/**
	 * For the search button the box text is used; for every other view the clicked view's own text
	 * is the keyword. Blank input after trimming only shows a toast.
	 */
	public void onClick(View v) {
		String kw;
		if (v.getId() == R.id.search_btn) {
			kw= editText.getText().toString().trim();
		}else{
			kw=((TextView)v).getText().toString().trim();
		}
		if("".equals(kw)){
			Toast.makeText(this, "请先输入关键字", Toast.LENGTH_SHORT).show();
		}else{
			Intent intent = new Intent(this, SearchResultActivity.class);
			intent.putExtra("keyword", kw);
			startActivity(intent);
		}
			
			
	}

	/**
	 * Starts at -1 so that the first call to show lands on page 0.
	 */
	private int page = -1;
	private int pageSize = 10;

	private void show() {
		if (list==null||list.size()==0) {
			Log.i(TAG, "暂无热门关键词");
			return;
		}
		// With 3 pages, page goes -1, 0, 1, 2 and then wraps to 0 on the next call.
		if (page < list.size() - 1) {
			page++;
		} else {
			page = 0;
		}
		if(page<list.size()){
			key_words=list.get(page);
			// An empty page leaves the panel as it was instead of clearing it.
			if (key_words==null||key_words.length<=0) {
				return;
			}
			showKeywords.rubKeywords();
			feedKeywordsFlow(showKeywords, key_words);
			showKeywords.go2Shwo(2);
		}
		
	}

	class MyGestureListener implements GestureDetector.OnGestureListener {
		public boolean onDown(MotionEvent e) {
			return true;
		}

		public void onShowPress(MotionEvent e) {

		}

		public boolean onSingleTapUp(MotionEvent e) {

			return false;
		}

		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			return false;
		}

		public void onLongPress(MotionEvent e) {

		}

		/**
		 * A drag of more than 100 pixels in any of the four directions shows the next page;
		 * horizontal movement is checked first, and shorter drags return false.
		 */
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			boolean flag = false;
			if (e2.getX() - e1.getX() > 100) {
				SearchActivity.this.show();
				flag = true;
			} else if (e2.getX() - e1.getX() < -100) {
				SearchActivity.this.show();
				flag = true;

			} else if (e2.getY() - e1.getY() < -100) {
				SearchActivity.this.show();
				flag = true;

			} else if (e2.getY() - e1.getY() > 100) {
				SearchActivity.this.show();
				flag = true;

			}
			return flag;

		}

	}

	/**
	 * Builds the keyword pages from the spot list and shows the first page once they are ready.
	 */
	private class StringTask extends AsyncTask<Integer, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Integer doInBackground(Integer... params) {
			Log.i("js671", page + "");
			double[] location = new double[4];
			int sortType = 0;
			location[0] = 0;
			location[1] = 0;
			location[2] = 0;
			location[3] = 0;
			int[] attributes = { ProjectConfig.city_columnId,
					8449 };
			MyLocation currentLocation = new MyLocation(0, 0);
			int onlyWishList = 0;
			List<Spot> spotArrayList = new ArrayList<Spot>();
			int resultIndex = 100;
			int orderIndex = 0;
			int descending = 0;
			// Fills spotArrayList in place; resultIndex asks for at most 100 spots.
			SpotManager.getZone("", attributes, 0,
					currentLocation, location, sortType, onlyWishList,
					resultIndex, orderIndex, descending, spotArrayList,
					SearchActivity.this);
			int allCount = spotArrayList.size();
			// Page count rounds up: 23 spots give 2 full pages plus 1 more, so pages of 10, 10 and
			// 3 names.
			int intPage = allCount / pageSize;
			if (allCount % pageSize > 0) {
				intPage += 1;
			}
			// The pages are built on the background thread and only then handed to list, which
			// the UI thread reads.
			ArrayList<String[]> pages = new ArrayList<String[]>();
			for (int i = 0; i < intPage; i++) {
				String[] tmp_arr = null;
				// Full pages get pageSize names and the last page gets whatever is left over.
				if ((allCount - pageSize * i) >= pageSize) {
					tmp_arr = new String[pageSize];
				} else {
					tmp_arr = new String[allCount - pageSize * i];
				}
				for (int j = 0; j < tmp_arr.length; j++) {
					tmp_arr[j] = spotArrayList.get(pageSize * i + j)
							.getab_name();
				}
				pages.add(tmp_arr);
			}
			list = pages;
			return list.size();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// With no spots there are no pages, so show is never called and the panel stays empty.
			if (result <= 0) {
				return;
			}
			for (int i = 0; i < list.size(); i++) {
				for (int j = 0; j < list.get(i).length; j++) {
					System.out.print(list.get(i)[j] + " ");
				}
				System.out.println();
			}
			show();
		}
	}

}
