/*
 * Shows a zone's comment list as a server web page, loaded into a WebView with the current vsapi
 * session and the zone and content ids taken from the Intent.
 */
package net.torverex.android.library;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenmeto.jni.vsapi;

import net.torverex.android.library.widget.TitleView;

/**
 * 景区的评论列表页面（extras: zone 景区id, content 内容id, name 景区名称）
 */
public class CommentListActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.webview);
		TitleView titleView = (TitleView) findViewById(R.id.titleView);
		titleView.setText(getIntent().getStringExtra("name"));
		titleView.setLeftButtonOnClickListeren(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		WebView webView = (WebView) findViewById(R.id.webview);
		// The page needs JavaScript. Setting a plain WebViewClient makes links open inside this
		// WebView rather than handing them to a browser app.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		// The URL is read from vsapi.msServer and vsapi.sSession at the moment of loading, so both
		// must already be set. Missing extras are sent as -1, for example zone=-1&content=-1.
		webView.loadUrl("http://" + vsapi.msServer + "/tsapi/html5/commentlist.php?session="
				+ vsapi.sSession + "&zone=" + getIntent().getIntExtra("zone", -1)
				+ "&content=" + getIntent().getIntExtra("content", -1));
	}
}
