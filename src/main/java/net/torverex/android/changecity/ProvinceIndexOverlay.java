/*
 * Shows a letter index strip with a bubble for the current pick. init fills the index_area strip
 * with one TextView per entry of the province_index array. Touches on the strip are hit-tested
 * against each child's bounds. The touched entry is marked selected, its text is shown in the
 * index_selected bubble, and OnIndexSelectListener receives the entry's view, position and text.
 */
package net.torverex.android.changecity;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.torverex.android.R;

public class ProvinceIndexOverlay extends RelativeLayout {

	public ProvinceIndexOverlay(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public ProvinceIndexOverlay(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ProvinceIndexOverlay(Context context) {
		super(context);
	}

	private TextView selectIndex;
	private String[] indexs = null;
	private LinearLayout indexArea = null;
	private OnIndexSelectListener onSelectListener = null;
	private TextView curSel = null;

	/**
	 * This must run after the view's children are inflated, because it looks them up by id.
	 * Calling it twice adds a second set of entries.
	 */
	public void init() {
		indexArea = (LinearLayout) findViewById(R.id.index_area);
		selectIndex = (TextView) findViewById(R.id.index_selected);

		// 初始化索引
		indexs = getContext().getResources().getStringArray(
				R.array.province_index);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		lp.weight = 1;
		TextView item0 = (TextView) findViewById(R.id.index_item);
		// The first entry reuses the layout's own index_item view. Entries 1 onward are created
		// here and copy its padding, typeface, gravity and colours; the tag holds each entry's
		// position.
		item0.setText(indexs[0]);
		item0.setTag(Integer.valueOf(0));
		for (int i = 1; i < indexs.length; i++) {
			TextView view = new TextView(getContext());
			view.setGravity(Gravity.CENTER);
			view.setLayoutParams(lp);
			view.setText(indexs[i]);
			view.setTag(Integer.valueOf(i));
			view.setPadding(item0.getPaddingLeft(), item0.getPaddingTop(),
					item0.getPaddingRight(), item0.getPaddingBottom());
			view.setTypeface(item0.getTypeface());
			view.setGravity(item0.getGravity());
			view.setTextColor(item0.getTextColors());
			view.setTextSize(11f);
			indexArea.addView(view);
		}
		item0.setSelected(true);
		curSel = item0;
		indexArea.setOnTouchListener(mOnTouchListener);
	}

	private OnTouchListener mOnTouchListener = new OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// The coordinates are relative to the strip, the same frame as each child's getLeft
			// and getTop, so a touch inside the third child's bounds selects position 2.
			int x = (int) event.getX();
			int y = (int) event.getY();
			Rect rect = new Rect();

			for (int i = 0, len = ((LinearLayout) v).getChildCount(); i < len; i++) {
				View child = ((LinearLayout) v).getChildAt(i);
				rect.left = child.getLeft();
				rect.top = child.getTop();
				rect.right = child.getRight();
				rect.bottom = child.getBottom();
				if (rect.contains(x, y)) {
					if (curSel != null) {
						curSel.setSelected(false);
					}
					curSel = (TextView) child;
					curSel.setSelected(true);
					selectIndex.setVisibility(View.VISIBLE);
					selectIndex.setText(curSel.getText());
					curSel.invalidate();
					if (onSelectListener != null) {
						if (curSel != null) {
							String selText = curSel.getText().toString();
							onSelectListener.onSelect(curSel,
									(Integer) curSel.getTag(), selText);
						}
					}
					// The listener fires on every event that lands on an entry, including moves,
					// so dragging along the strip reports each entry passed.
					break;
				}
			}

			// On release, the bubble hides and the listener is called again with the last
			// selection, even if the finger lifted outside every entry.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				selectIndex.setVisibility(View.GONE);
				if (onSelectListener != null) {
					if (curSel != null) {
						String selText = curSel.getText().toString();
						onSelectListener.onSelect(curSel,
								(Integer) curSel.getTag(), selText);
					}
				}
			}
			// Consuming every event keeps move and up events coming to this listener.
			return true;
		}
	};

	public OnIndexSelectListener getOnSelectListener() {
		return onSelectListener;
	}

	public void setOnSelectListener(OnIndexSelectListener onSelectListener) {
		this.onSelectListener = onSelectListener;
	}

	public interface OnIndexSelectListener {
		public void onSelect(View v, int position, String text);
	}

}
