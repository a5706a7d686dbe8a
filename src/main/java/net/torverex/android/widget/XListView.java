/*
 * Adds pull gestures to a list. A header row above the items grows as the user drags down at the
 * top, and a counter tracks how far the user drags up at the bottom. onTouchEvent damps each move
 * and updates the header height or the footer counter. On release it either starts a refresh or a
 * load-more and reports it to the IXListViewListener, or it collapses. The screen must call
 * stopRefresh or stopLoadMore when its data arrives, because the refreshing and loading flags
 * block new pulls until then.
 */
package net.torverex.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * ListView with pull-down refresh and pull-up (or tap) load more. The header is always row 0, so
 * item positions start at 1; header and footer are built here, not from a layout.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		public void onRefresh();

		public void onLoadMore();
	}

	/** Finger movement is divided by this, so pulling feels heavy. */
	private static final float OFFSET_RADIO = 1.8f;

	private IXListViewListener mListViewListener;

	/**
	 * Last raw y of the current gesture; -1 means no gesture is being tracked.
	 */
	private float mLastY = -1;

	// header: its content's height follows the pull (0 hides it), its hint the state
	private LinearLayout mHeaderView;
	private TextView mHeaderHint;
	private int mHeaderHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	// footer: its content has no height while load more is off
	private LinearLayout mFooterView;
	private TextView mFooterHint;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;
	/**
	 * Damped upward pull in pixels for the current gesture. It is reset on DOWN and on release.
	 */
	private int mFooterPull = 0;

	public XListView(Context context) {
		super(context);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initWithContext(context);
	}

	public XListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initWithContext(context);
	}

	private void initWithContext(Context context) {
		// This is 60dp in pixels. It serves as the refresh threshold, the open header's height and
		// the footer's height, and half of it is the load-more threshold.
		mHeaderHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
				context.getResources().getDisplayMetrics());

		mHeaderHint = new TextView(context);
		mHeaderHint.setText("下拉刷新");
		mHeaderView = hintRow(context, mHeaderHint);
		// Passing false for isSelectable keeps the row from being picked as an item.
		addHeaderView(mHeaderView, null, false);

		mFooterHint = new TextView(context);
		mFooterHint.setText("查看更多");
		mFooterView = hintRow(context, mFooterHint);
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		// Same as the header: the footer row cannot be selected as an item.
		addFooterView(mFooterView, null, false);
	}

	public void setPullRefreshEnable(boolean enable) {
		mEnablePullRefresh = enable;
		if (!enable) {
			setHeaderHeight(0);
		}
	}

	public void setPullLoadEnable(boolean enable) {
		mEnablePullLoad = enable;
		if (!mEnablePullLoad) {
			mPullLoading = false;
			setFooterHeight(0);
		} else {
			mFooterHint.setText("查看更多");
			setFooterHeight(mHeaderHeight);
		}
	}

	public void stopRefresh() {
		if (mPullRefreshing) {
			mPullRefreshing = false;
			mHeaderHint.setText("下拉刷新");
			setHeaderHeight(0);
		}
	}

	public void stopLoadMore() {
		// Only the flag and the hint are reset; the footer stays visible for the next tap.
		if (mPullLoading) {
			mPullLoading = false;
			mFooterHint.setText("查看更多");
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	/**
	 * A list row's height of 0 is measured as its natural height, so a header or footer row wraps
	 * an inner content (its hint centred) whose height is set, 0 at first.
	 */
	private static LinearLayout hintRow(Context context, TextView hint) {
		LinearLayout content = new LinearLayout(context);
		content.setGravity(Gravity.CENTER);
		content.addView(hint);
		LinearLayout row = new LinearLayout(context);
		row.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		return row;
	}

	private static void setContentHeight(LinearLayout row, int height) {
		View content = row.getChildAt(0);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) content.getLayoutParams();
		lp.height = height;
		content.setLayoutParams(lp);
	}

	private void setHeaderHeight(int height) {
		// Clamped at 0, because an upward drag subtracts from the current height and could make it
		// negative.
		setContentHeight(mHeaderView, Math.max(height, 0));
	}

	private int getHeaderHeight() {
		return mHeaderView.getChildAt(0).getLayoutParams().height;
	}

	private void setFooterHeight(int height) {
		setContentHeight(mFooterView, height);
	}

	private void startRefresh() {
		mPullRefreshing = true;
		mHeaderHint.setText("正在加载...");
		setHeaderHeight(mHeaderHeight);
		if (mListViewListener != null) {
			mListViewListener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Ignores taps and releases while load more is off or a load is still running, so
		// onLoadMore fires once per load.
		if (!mEnablePullLoad || mPullLoading) {
			return;
		}
		mPullLoading = true;
		mFooterHint.setText("正在加载...");
		if (mListViewListener != null) {
			mListViewListener.onLoadMore();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// If the gesture's DOWN never reached this view, the first event seeds mLastY so its delta
		// is 0.
		if (mLastY == -1) {
			mLastY = ev.getRawY();
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastY = ev.getRawY();
			mFooterPull = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			final float deltaY = ev.getRawY() - mLastY;
			mLastY = ev.getRawY();
			// This branch also runs with an upward delta while the header is open, so pushing back
			// up shrinks it. Finger travel is damped: a 36px drag adds 20px of height.
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				// pulling the header down
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RADIO));
				mHeaderHint.setText(getHeaderHeight() > mHeaderHeight ? "松开刷新数据" : "下拉刷新");
			} else if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1
					&& deltaY < 0) {
				// pulling the footer up
				mFooterPull -= (int) (deltaY / OFFSET_RADIO);
				// At 160dpi the threshold is 30px of damped pull, which is 54px of finger travel.
				// The int cast drops each move's fraction, so moves under 1.8px add nothing.
				mFooterHint.setText(mFooterPull > mHeaderHeight / 2 ? "松开载入更多" : "查看更多");
			}
			break;
		// Every other action, including UP and CANCEL, ends the gesture.
		default:
			mLastY = -1;
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& getHeaderHeight() > 0) {
				// Past the threshold the header stays open at 60dp while refreshing; short of it,
				// the header snaps shut.
				if (getHeaderHeight() > mHeaderHeight) {
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			// startLoadMore checks again that loading is enabled and idle.
			if (mFooterPull > mHeaderHeight / 2) {
				startLoadMore();
			}
			mFooterPull = 0;
			break;
		}
		// Every event still goes to ListView, so the list scrolls normally.
		return super.onTouchEvent(ev);
	}
}
