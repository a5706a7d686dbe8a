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

import com.fenmeto.jni.vsapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.torverex.android.R;
import net.torverex.android.YkqApplication;
import net.torverex.android.entity.Base64Util;
import net.torverex.android.entity.JSONEntity;
import net.torverex.android.library.BaseActivity;
import net.torverex.android.widget.WaitingDialog;
import net.torverex.android.widget.XListView;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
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

		getMessageList(0);
	}

	@Override
	public void onRefresh() {
		messages.clear();
		getMessageList(0);
	}

	@Override
	public void onLoadMore() {
		getMessageList(messages.size());
	}

	private void getMessageList(int start) {
		if (wd != null && !wd.isShowing())
			wd.show();
		MessageListTask vt = new MessageListTask();
		vt.setHandler(mHandler, MESSAGE_LIST);
		vt.execute(url, "MessageList", String.valueOf(start), String.valueOf(PAGE_LENGTH));
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mListView.stopRefresh();
			mListView.stopLoadMore();
			if (wd != null && wd.isShowing())
				wd.dismiss();
			VsapiResponse res = (VsapiResponse) msg.obj;
			if (res.resultCode != 0 || res.msg == null)
				return;
			try {
				JSONObject json = new JSONObject(res.msg);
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
				e.printStackTrace();
			}
			adapter.notifyDataSetChanged();
		}
	};

	/**
	 * params: url, method, start, length. The answer text is in msg when the head's code is 0,
	 * the head's message otherwise.
	 */
	static class MessageListTask extends VsapiTask.BaseTask {
		@Override
		protected VsapiResponse doInBackground(Object... params) {
			String url = (String) params[0];
			String method = (String) params[1];
			String start = (String) params[2];
			String length = (String) params[3];

			VsapiResponse res = new VsapiResponse();
			try {
				HttpPost request = new HttpPost(url);
				JSONObject body = new JSONObject();
				body.put("session", vsapi.sSession);
				body.put("start", start);
				body.put("length", length);
				body.put("mac", YkqApplication.getMac());
				JSONEntity jentity = new JSONEntity(method, body);
				request.setEntity(new StringEntity(jentity.getJson().toString()));

				HttpClient httpclient = new DefaultHttpClient();
				HttpResponse httpResponse = httpclient.execute(request);
				String retSrc = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
				JSONObject ret = new JSONObject(retSrc);
				JSONObject head = ret.getJSONObject("head");
				res.resultCode = head.getInt("code");
				if (res.resultCode == 0) {
					res.msg = retSrc;
				} else {
					res.msg = head.getString("message");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return res;
		}
	}
}
