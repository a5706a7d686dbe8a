/*
 * Lets the user write a comment on one zone and post it through vsapi.comment on a background
 * thread. The title bar's left button closes the screen, and its right button runs send, which
 * checks the text before posting.
 */
package net.torverex.android.library;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.fenmeto.jni.vsapi;

import net.torverex.android.library.widget.TitleView;

/**
 * 对景区写评论并发表（extras: zone 景区id, name 景区名称）
 */
public class CommentActivity extends BaseActivity {
	private int zone;
	private EditText edittext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment);
		// -1 is the zone id used when the Intent carries no "zone" extra, and it is passed to
		// vsapi.comment as is.
		zone = getIntent().getIntExtra("zone", -1);
		edittext = (EditText) findViewById(R.id.edittext);
		TitleView titleView = (TitleView) findViewById(R.id.titleView);
		titleView.setText(getIntent().getStringExtra("name"));
		titleView.setMode(0);
		titleView.setRightBackGround(R.drawable.btn_hand);
		titleView.setLeftButtonOnClickListeren(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleView.setRightButtonOnClickListeren(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				send();
			}
		});
	}

	private void send() {
		// The text is trimmed before the empty check, so input made only of spaces is rejected
		// with the empty-comment toast.
		final String text = edittext.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			Toast.makeText(this, "评论内容不能为空", Toast.LENGTH_SHORT).show();
			return;
		}
		// The text is captured through the final local, so the "" given to execute is never read.
		// The network call runs off the main thread, and the result is handled back on it.
		new AsyncTask<String, Integer, Integer>() {
			@Override
			protected Integer doInBackground(String... params) {
				return vsapi.comment(zone, text);
			}

			@Override
			protected void onPostExecute(Integer result) {
				// A result of 0 counts as success and closes the screen. Any other code keeps the
				// screen open with the text still in place, so the user can try again.
				if (result == 0) {
					Toast.makeText(CommentActivity.this, "评论成功", Toast.LENGTH_SHORT).show();
					finish();
				} else {
					Toast.makeText(CommentActivity.this, "评论失败", Toast.LENGTH_SHORT).show();
				}
			}
		}.execute("");
	}
}
