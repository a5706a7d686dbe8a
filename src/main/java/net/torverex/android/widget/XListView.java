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

	private float mLastY = -1;

	// header: its content's height follows the pull (0 hides it), its hint the state
	private LinearLayout mHeaderView;
	private LinearLayout mHeaderContent;
	private TextView mHeaderHint;
	private int mHeaderHeight;
	private boolean mEnablePullRefresh = true;
	private boolean mPullRefreshing = false;

	// footer: its content has no height while load more is off
	private LinearLayout mFooterView;
	private LinearLayout mFooterContent;
	private TextView mFooterHint;
	private boolean mEnablePullLoad = false;
	private boolean mPullLoading = false;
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
		mHeaderHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
				context.getResources().getDisplayMetrics());

		// A list row's height of 0 is measured as its natural height, so each row wraps an inner
		// content whose height is set.
		mHeaderView = new LinearLayout(context);
		mHeaderContent = new LinearLayout(context);
		mHeaderContent.setGravity(Gravity.CENTER);
		mHeaderHint = new TextView(context);
		mHeaderHint.setText("下拉刷新");
		mHeaderContent.addView(mHeaderHint);
		mHeaderView.addView(mHeaderContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		mHeaderView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		addHeaderView(mHeaderView, null, false);

		mFooterView = new LinearLayout(context);
		mFooterContent = new LinearLayout(context);
		mFooterContent.setGravity(Gravity.CENTER);
		mFooterHint = new TextView(context);
		mFooterHint.setText("查看更多");
		mFooterContent.addView(mFooterHint);
		mFooterView.addView(mFooterContent, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0));
		mFooterView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
		mFooterView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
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
		if (mPullLoading) {
			mPullLoading = false;
			mFooterHint.setText("查看更多");
		}
	}

	public void setXListViewListener(IXListViewListener l) {
		mListViewListener = l;
	}

	private void setHeaderHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mHeaderContent.getLayoutParams();
		lp.height = Math.max(height, 0);
		mHeaderContent.setLayoutParams(lp);
	}

	private int getHeaderHeight() {
		return mHeaderContent.getLayoutParams().height;
	}

	private void setFooterHeight(int height) {
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) mFooterContent.getLayoutParams();
		lp.height = height;
		mFooterContent.setLayoutParams(lp);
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
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& (getHeaderHeight() > 0 || deltaY > 0)) {
				// pulling the header down
				setHeaderHeight(getHeaderHeight() + (int) (deltaY / OFFSET_RADIO));
				mHeaderHint.setText(getHeaderHeight() > mHeaderHeight ? "松开刷新数据" : "下拉刷新");
			} else if (mEnablePullLoad && !mPullLoading && getLastVisiblePosition() == getCount() - 1
					&& deltaY < 0) {
				// pulling the footer up
				mFooterPull -= (int) (deltaY / OFFSET_RADIO);
				mFooterHint.setText(mFooterPull > mHeaderHeight / 2 ? "松开载入更多" : "查看更多");
			}
			break;
		default:
			mLastY = -1;
			if (mEnablePullRefresh && !mPullRefreshing && getFirstVisiblePosition() == 0
					&& getHeaderHeight() > 0) {
				if (getHeaderHeight() > mHeaderHeight) {
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			if (mFooterPull > mHeaderHeight / 2) {
				startLoadMore();
			}
			mFooterPull = 0;
			break;
		}
		return super.onTouchEvent(ev);
	}
}
