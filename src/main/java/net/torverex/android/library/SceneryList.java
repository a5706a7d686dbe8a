/*
 * Lists the sites of one zone by name. A background task opens vsapi's site query, reads each row
 * into a vsapiZone and closes the query, and onPostExecute fills the list, showing a toast when
 * nothing came back.
 */
package net.torverex.android.library;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;
import com.fenmeto.jni.vsapiZone;

import java.util.ArrayList;
import java.util.List;

import net.torverex.android.library.widget.TitleView;

/**
 * 景区内的景点列表（extras: id 景区id, name 景区名称）
 */
public class SceneryList extends BaseActivity {
	private static final int PAGE_SIZE = 50;
	private int id;
	/**
	 * Read by SiteAdapter and filled only in onPostExecute on the main thread.
	 */
	private List<vsapiZone> sites = new ArrayList<vsapiZone>();
	private SiteAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scenery);
		id = getIntent().getIntExtra("id", -1);
		TitleView titleView = (TitleView) findViewById(R.id.secnery_titleView);
		titleView.setText(getIntent().getStringExtra("name"));
		titleView.setLeftButtonOnClickListeren(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		adapter = new SiteAdapter();
		((ListView) findViewById(R.id.scenery_list)).setAdapter(adapter);

		new AsyncTask<Integer, Integer, List<vsapiZone>>() {
			@Override
			protected List<vsapiZone> doInBackground(Integer... params) {
				List<vsapiZone> list = new ArrayList<vsapiZone>();
				// 与ZoneInfoActivity的检查相同，只是每页取PAGE_SIZE个
				int n = vsapi.sitesOpen(id, 0, 0, 0, null, 0, 0, 0, 0, 0, 0, PAGE_SIZE, 2);
				// A row is kept only when sitesRead returns 0 for it. Failed rows are skipped
				// without notice.
				for (int i = 0; i < n; i++) {
					vsapiZone site = new vsapiZone();
					if (vsapi.sitesRead(i, site) == 0) {
						list.add(site);
					}
				}
				// Closes the query opened above. It runs even when n is 0.
				vsapi.sitesClose();
				return list;
			}

			@Override
			protected void onPostExecute(List<vsapiZone> result) {
				// The toast is shown only when no site came back at all, while the empty list is
				// still attached.
				if (result.isEmpty()) {
					Toast.makeText(SceneryList.this, R.string.no_spot, Toast.LENGTH_SHORT).show();
				}
				sites.addAll(result);
				adapter.notifyDataSetChanged();
			}
		}.execute(0);
	}

	private class SiteAdapter extends BaseAdapter {
		public int getCount() {
			return sites.size();
		}

		public Object getItem(int position) {
			return sites.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are inflated only when there is none to reuse. Either way the name is set
			// again, so a reused row shows the right site.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.scenery_listview, parent, false);
			}
			((TextView) convertView.findViewById(R.id.scenery_text)).setText(sites.get(position).sName);
			return convertView;
		}
	}
}
