// Stand-in for the Umeng feedback SDK's feedback screen: a text field and a send button, built in code.
package com.umeng.fb;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class FeedbackActivity extends Activity {
	/** What was sent, in order: the stand-in for the feedback server. */
	public static final List<String> sent = new ArrayList<String>();

	private EditText content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("用户反馈");
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		if (UMFeedbackService.goBackButtonVisible) {
			Button back = new Button(this);
			back.setText("返回");
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			layout.addView(back);
		}
		content = new EditText(this);
		content.setHint("请输入您的反馈意见");
		content.setMinLines(4);
		layout.addView(content);
		Button send = new Button(this);
		send.setText("发送");
		send.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = content.getText().toString().trim();
				if (TextUtils.isEmpty(text)) {
					Toast.makeText(FeedbackActivity.this, "请输入您的反馈意见", Toast.LENGTH_SHORT).show();
					return;
				}
				synchronized (sent) {
					// Unlike Umeng's service, the text never leaves the process, so the list
					// starts empty after each restart.
					sent.add(text);
				}
				Toast.makeText(FeedbackActivity.this, "感谢您的反馈", Toast.LENGTH_SHORT).show();
				finish();
			}
		});
		layout.addView(send);
		setContentView(layout);
	}
}
