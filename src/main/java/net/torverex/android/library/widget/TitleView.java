/*
 * Title bar that inflates title_view into itself. It exposes the left button, the right button and
 * the title text through setters for listener, background, visibility and text.
 */
package net.torverex.android.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.torverex.android.library.R;

/**
 * 标题栏：左按钮（leftIcon）、标题、右按钮（rightIcon）。右按钮默认隐藏。
 */
public class TitleView extends RelativeLayout {
	private View leftButton;
	private View rightButton;
	private TextView title;

	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The views are looked up once here. Every setter depends on the ids leftIcon, rightIcon
		// and tv_title existing in the layout.
		LayoutInflater.from(context).inflate(R.layout.title_view, this);
		leftButton = findViewById(R.id.leftIcon);
		rightButton = findViewById(R.id.rightIcon);
		title = (TextView) findViewById(R.id.tv_title);
	}

	/**
	 * 0：左右按钮都显示
	 */
	public void setMode(int mode) {
		// Only mode 0 changes anything, showing both buttons. Any other mode leaves both
		// visibilities as they are.
		if (mode == 0) {
			leftButton.setVisibility(View.VISIBLE);
			rightButton.setVisibility(View.VISIBLE);
		}
	}

	public void setText(String text) {
		title.setText(text);
	}

	public void setLeftButtonOnClickListeren(View.OnClickListener l) {
		leftButton.setOnClickListener(l);
	}

	public void setRightButtonOnClickListeren(View.OnClickListener l) {
		rightButton.setOnClickListener(l);
	}

	public void setLeftBackGround(int resId) {
		leftButton.setBackgroundResource(resId);
	}

	public void setRightBackGround(int resId) {
		rightButton.setBackgroundResource(resId);
	}

	public void setLeftButtonVisibility(int visibility) {
		leftButton.setVisibility(visibility);
	}

	public void setRightButtonVisibility(int visibility) {
		rightButton.setVisibility(visibility);
	}
}
