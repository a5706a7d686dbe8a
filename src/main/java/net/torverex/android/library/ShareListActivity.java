/*
 * Builds the text to share, then lists only the Sina and Tencent microblog accounts that are
 * already bound. Tapping a row hands that account's SHARE_MEDIA and the text to
 * TwitterUtils.share.
 */
package net.torverex.android.library;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.List;

import net.torverex.android.library.util.TwitterUtils;
import net.torverex.android.library.widget.TitleView;

/**
 * 列出已绑定的微博，点一项即把文字分享到该微博（extras可选: name 景区名称, text 页面文字；
 * 没有name时分享推荐本应用的文字）
 */
public class ShareListActivity extends BaseActivity {
	/**
	 * Runs parallel to labels: the same index in both lists refers to the same account. That is
	 * what lets the click position pick the right medium.
	 */
	private List<SHARE_MEDIA> medias = new ArrayList<SHARE_MEDIA>();
	private String content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		TitleView titleView = (TitleView) findViewById(R.id.titleView);
		titleView.setText(getString(R.string.shareOptionTitle));
		titleView.setLeftButtonOnClickListeren(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		String name = getIntent().getStringExtra("name");
		String text = getIntent().getStringExtra("text");
		// With no name, the app's own recommendation text is used and any text extra is ignored.
		// With name "A" and no text, the result is "我在" + app name + "看到了A".
		if (name == null) {
			content = TwitterUtils.getRecommendText(this);
		} else {
			content = "我在" + getString(R.string.app_name) + "看到了" + name + (text == null ? "" : "：" + text);
		}

		// Built in step with medias, so each label sits at the same index as its medium. When
		// neither account is bound, both stay empty and only the toast explains why.
		List<String> labels = new ArrayList<String>();
		if (TwitterUtils.isBoundSinaTwitter()) {
			medias.add(SHARE_MEDIA.SINA);
			labels.add("新浪微博（" + TwitterUtils.getSinaTwitterName() + "）");
		}
		if (TwitterUtils.isBoundTencentTwitter()) {
			medias.add(SHARE_MEDIA.TENCENT);
			labels.add("腾讯微博（" + TwitterUtils.getTencentTwitterName() + "）");
		}
		if (medias.isEmpty()) {
			Toast.makeText(this, "您还没有绑定微博，请先在我的帐户中绑定", Toast.LENGTH_SHORT).show();
		}
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// position indexes medias directly, which is valid because the list shows labels
				// in the same order.
				TwitterUtils.share(ShareListActivity.this, medias.get(position), content);
			}
		});
	}
}
