/*
 * Places one TextView per collected keyword in horizontal bands of equal height, each with a
 * random size, a dark random colour and a random left offset. Layout needs the view's size, so a
 * go2Shwo call made before measurement only stores the animation type. onSizeChanged then posts
 * the real layout once a size exists.
 */
package net.torverex.android.library.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A cloud of keywords: feedKeyword collects them, go2Shwo lays one page out at scattered places
 * with an animation, rubKeywords empties it. A click on a keyword goes to the listener set on this
 * view, with the keyword's TextView as the clicked view.
 */
public class KeywordsView extends FrameLayout {

	private long duration = 1000;
	private final List<String> keywords = new ArrayList<String>();
	private OnClickListener itemClickListener = null;
	private final Random random = new Random();
	/** The animType of a page asked for before this view had a size, else -1. */
	private int pendingAnimType = -1;

	public KeywordsView(Context context) {
		super(context);
	}

	public KeywordsView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	@Override
	public void setOnClickListener(OnClickListener l) {
		// The frame itself never gets a listener. Only keyword views built after this call receive
		// it.
		itemClickListener = l;
	}

	public boolean feedKeyword(String keyword) {
		return keywords.add(keyword);
	}

	public void rubKeywords() {
		keywords.clear();
	}

	/** Shows the fed keywords, one row each; animType 1 fades them in, any other also grows them. */
	public boolean go2Shwo(int animType) {
		removeAllViews();
		int count = keywords.size();
		if (count == 0) {
			return false;
		}
		if (getWidth() == 0 || getHeight() == 0) {
			pendingAnimType = animType; // placed in onSizeChanged
			return true;
		}
		int width = getWidth();
		// Rows are of equal height. For example, a height of 600 with 4 keywords puts the tops at
		// 0, 150, 300 and 450.
		int rowHeight = getHeight() / count;
		for (int i = 0; i < count; i++) {
			TextView tv = new TextView(getContext());
			tv.setText(keywords.get(i));
			// Text sizes run from 14 to 21 sp, and colour channels from 0 to 159, which keeps the
			// text dark.
			tv.setTextSize(14 + random.nextInt(8));
			tv.setTextColor(Color.rgb(random.nextInt(160), random.nextInt(160), random.nextInt(160)));
			tv.setOnClickListener(itemClickListener);
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					Gravity.TOP | Gravity.LEFT);
			lp.topMargin = i * rowHeight;
			// The offset lies in [0, width/2). Math.max with 1 keeps nextInt from getting 0, which
			// throws for widths below 2.
			lp.leftMargin = random.nextInt(Math.max(1, width / 2));
			addView(tv, lp);
			AnimationSet set = new AnimationSet(true);
			set.addAnimation(new AlphaAnimation(0f, 1f));
			if (animType != 1) {
				set.addAnimation(new ScaleAnimation(0.5f, 1f, 0.5f, 1f,
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
			}
			set.setDuration(duration);
			tv.startAnimation(set);
		}
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (pendingAnimType != -1 && w > 0 && h > 0) {
			final int animType = pendingAnimType;
			// Cleared before posting, so a further size change cannot queue a second layout. post
			// defers go2Shwo until this size change has finished.
			pendingAnimType = -1;
			post(new Runnable() {
				public void run() {
					go2Shwo(animType);
				}
			});
		}
	}
}
