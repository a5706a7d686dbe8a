/*
 * Lists the member's messages page by page in an XListView. The request URL is built from four
 * string resources. getMessageList shows the waiting dialog and starts a GetOrderTask whose result
 * comes back to mHandler. mHandler decodes the Base64 body as a JSON array and appends each
 * title/content pair. Pull-to-refresh clears the list and fetches from offset 0, and load-more
 * fetches from the current count.
 */
package net.torverex.android.my;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.torverex.android.R;
import net.torverex.android.entity.Base64Util;
import net.torverex.android.library.BaseActivity;
import net.torverex.android.widget.WaitingDialog;
import net.torverex.android.widget.XListView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The member's messages, 10 a page ("MessageList" on the account URL). A message opens
 * TravelBroadcastDetailsActivity with its title and content.
 */
@SuppressLint("HandlerLeak")
public class MessageCenterActivity extends BaseActivity implements XListView.IXListViewListener {
	static final int MESSAGE_LIST = 1;
	static final int PAGE_LENGTH = 10;

	private XListView mListView;
	private SimpleAdapter adapter;
	private ArrayList<Map<String, String>> messages = new ArrayList<Map<String, String>>();
	private WaitingDialog wd = null;
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.message_center);
		Resources resource = getResources();
		url = resource.getString(R.string.ykq_wap_server_protocol)
				+ resource.getString(R.string.ykq_wap_server_oaiv2)
				+ resource.getString(R.string.ykq_wap_server_oaiv2_ykq)
				+ resource.getString(R.string.ykq_wap_server_oaiiv2_account);
		wd = new WaitingDialog(this);

		findViewById(R.id.back_btn_pad).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		adapter = new SimpleAdapter(this, messages, android.R.layout.simple_list_item_2,
				new String[] { "title", "content" }, new int[] { android.R.id.text1, android.R.id.text2 });
		mListView = (XListView) findViewById(R.id.xListView);
		mListView.setPullRefreshEnable(true);
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// row 0 is the list's header
				Map<String, String> message = messages.get(position - 1);
				Intent intent = new Intent(MessageCenterActivity.this, TravelBroadcastDetailsActivity.class);
				intent.putExtra("title", message.get("title"));
				intent.putExtra("content", message.get("content"));
				startActivity(intent);
			}
		});

		// The first page loads as soon as the screen is built.
		getMessageList(0);
	}

	@Override
	public void onRefresh() {
		messages.clear();
		getMessageList(0);
	}

	@Override
	public void onLoadMore() {
		// The offset is the number of rows already held. For example, after two full pages it asks
		// from 20.
		getMessageList(messages.size());
	}

	private void getMessageList(int start) {
		// The isShowing check keeps overlapping requests from showing the dialog twice.
		if (wd != null && !wd.isShowing())
			wd.show();
		// The same paged head/body call as the member's orders; MessageList ignores the order status.
		VsapiTask.GetOrderTask vt = new VsapiTask.GetOrderTask();
		vt.setHandler(mHandler, MESSAGE_LIST);
		vt.execute(url, "0", "MessageList", String.valueOf(start), String.valueOf(PAGE_LENGTH));
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Both list indicators stop first, so a failed reply still ends the refresh or
			// load-more animation.
			mListView.stopRefresh();
			mListView.stopLoadMore();
			if (wd != null && wd.isShowing())
				wd.dismiss();
			VsapiResponse res = (VsapiResponse) msg.obj;
			// A non-zero resultCode or a null text adds no rows.
			if (res.resultCode != 0 || res.msg == null)
				return;
			try {
				JSONObject json = new JSONObject(res.msg);
				// The reply is a JSON object whose "body" field is Base64 text holding the array
				// of messages.
				JSONArray body = new JSONArray(Base64Util.decode(json.getString("body")));
				for (int i = 0; i < body.length(); i++) {
					JSONObject object = body.getJSONObject(i);
					Map<String, String> message = new HashMap<String, String>();
					message.put("title", object.getString("title"));
					message.put("content", object.getString("content"));
					messages.add(message);
				}
				// more pages can only exist when the last page was full
				mListView.setPullLoadEnable(body.length() == PAGE_LENGTH);
			} catch (JSONException e) {
				// A parse error keeps any rows appended before it, and the adapter below is still
				// notified.
				e.printStackTrace();
			}
			// Notifies the adapter after appending so the list shows the new rows.
			adapter.notifyDataSetChanged();
		}
	};
}
