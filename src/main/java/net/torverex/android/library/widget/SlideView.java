/*
 * Pages through added child views by dragging along one axis, keeping a window of up to three
 * views, previous, current and next, laid out edge to edge in prevRect, currentRect and nextRect.
 * Geometry is built lazily on the first touch from the view's size and the slide direction, so
 * both must be settled by then. During a drag all three views are offset by the total distance
 * since the press. On release, changeView moves the window one step if the distance passes a
 * threshold, and moveLayout animates the views to their slots. The listener is asked at either end
 * whether dragging may continue and is told before each page change.
 */
package net.torverex.android.library.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import java.util.ArrayList;

public class SlideView extends FrameLayout {
	
	/**
	 * 无边
	 */
	public static final int SLIDE_NO_ACTION = 0;
	/**
	 * 有头
	 */
	public static final int SLIDE_LOOP_HEAD = 0x00000001;
	/**
	 * 有尾
	 */
	public static final int SLIDE_LOOP_TAIL = 0x00000002;

	/**
	 * 水平向左
	 */
	public static final int SLIDE_DIRECT_H_LEFT = SLIDE_LOOP_HEAD;
	/**
	 * 水平向右
	 */
	public static final int SLIDE_DIRECT_H_RIGHT = SLIDE_LOOP_TAIL;
	/**
	 * 垂直向上
	 */
	public static final int SLIDE_DIRECT_V_UP = SLIDE_LOOP_HEAD << 4;
	/**
	 * 垂直向下
	 */
	public static final int SLIDE_DIRECT_V_DOWN = 0x00000011;
	
	/**
	 * onHead and onEnd gate a drag past the first or last page: a nonzero result allows it and 0
	 * stops the gesture. On release at an end they are called again and their result is ignored.
	 */
	public static interface OnSlideListener {
		public int onEnd(int position, View v);
		public int onHead(int position, View v);
		
		public void onPreLeave(int position, View v);
		public void onPreEnter(int position, View v);
	}
	
	/**
	 * 当前位置
	 */
	protected int currentPosition = -1;
	/**
	 * List order defines positions; maxPosition is always its size minus one, or -1 when empty.
	 */
	protected ArrayList<View> subViews = new ArrayList<View>();
	/**
	 * 滚动的方向
	 */
	protected int slideDirect = SLIDE_DIRECT_H_LEFT;
	/**
	 * 水平移动距离
	 */
	protected int hMargin = 0;
	/**
	 * 水平方向滑动临界距离
	 */
	protected int canSlideDeltaX = 0;
	/**
	 * 垂直移动距离
	 */
	protected int vMargin = 0;
	/**
	 * 垂直方向滑动临界距离
	 */
	protected int canSlideDeltaY = 0;
	
	/**
	 * Raw screen coordinates from ACTION_DOWN; they are not updated on moves, so deltaX and deltaY
	 * are the total drag since the press.
	 */
	protected float mLastMotionX = 0.0f;
	protected float mLastMotionY = 0.0f;
	protected int deltaX = 0;
	protected int deltaY = 0;
	
	/**
	 * Slot rectangles built once in initLayoutParam and reused by every layout and animation.
	 */
	protected Rect prevRect = null;
	protected Rect currentRect = null;
	protected Rect nextRect = null;
	protected View prevView = null;
	protected View currentView = null;
	protected View nextView = null;
	
	protected OnSlideListener listener = null;
	
	protected int maxPosition = -1;
	/**
	 * 是否可以滑动标记
	 */
	protected boolean bCanSlide = true;
	
	public SlideView(Context context) {
		super(context);
	}
	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public SlideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	/**
	 * New pages start invisible and full size; only the views inside the current window are made
	 * visible.
	 */
	public void addSubView(View sub) {
		sub.setVisibility(View.INVISIBLE);
		addView(sub, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		subViews.add(sub);
		maxPosition = subViews.size() - 1;
	}
	
	/**
	 * Inserting shifts the positions of all later views up by one.
	 */
	public void addSubView(int index, View sub) {
		sub.setVisibility(View.INVISIBLE);
		addView(sub, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 
				ViewGroup.LayoutParams.MATCH_PARENT));
		subViews.add(index, sub);
		maxPosition = subViews.size() - 1;
	}
	
	public int getSlideDirect() {
		return slideDirect;
	}
	/**
	 * Expects one of the four SLIDE_DIRECT constants. It is read when the rects are built on the
	 * first touch. Any other value gets the horizontal-right geometry, but no drag branch matches
	 * it, so nothing moves.
	 */
	public void setSlideDirect(int direct) {
		this.slideDirect = direct;
	}
	
	public void setOnSlideListener(OnSlideListener listener) {
		this.listener = listener;
	}
	
	public int getSubViewCount() {
		return subViews.size();
	}
	
	/**
	 * Makes position 0 current without building geometry; onTouchEvent calls it when no page is
	 * current yet.
	 */
	public void initSubview() {
		if (subViews.size() > 0) {
			View sub = subViews.get(0);
			sub.setVisibility(View.VISIBLE);
			this.currentView = sub;
			currentPosition = 0;
		}
	}
	
	private void initRect() {
		// For H_LEFT with width 1080 and currentRect 0..1080, prevRect is -1080..0 and nextRect is
		// 1080..2160, so dragging left brings the next page in; H_RIGHT swaps the two sides.
		switch (slideDirect) {
		case SLIDE_DIRECT_H_LEFT:
			hMargin = getWidth();
			vMargin = 0;
			prevRect = new Rect(currentRect.left - hMargin, currentRect.top, 
					currentRect.right - hMargin, currentRect.bottom);
			nextRect = new Rect(currentRect.left + hMargin, currentRect.top, 
					currentRect.right + hMargin, currentRect.bottom);
			break;
		// Unknown directions fall through into the H_RIGHT case.
		default:
		case SLIDE_DIRECT_H_RIGHT:
			hMargin = getWidth();
			vMargin = 0;
			nextRect = new Rect(currentRect.left - hMargin, currentRect.top, 
					currentRect.right - hMargin, currentRect.bottom);
			prevRect = new Rect(currentRect.left + hMargin, currentRect.top, 
					currentRect.right + hMargin, currentRect.bottom);
			break;
		case SLIDE_DIRECT_V_UP:
			hMargin = 0;
			vMargin = getHeight();
			prevRect = new Rect(currentRect.left, currentRect.top - vMargin, 
					currentRect.right, currentRect.bottom - vMargin);
			nextRect = new Rect(currentRect.left, currentRect.top + vMargin, 
					currentRect.right, currentRect.bottom + vMargin);
			break;
		case SLIDE_DIRECT_V_DOWN:
			hMargin = 0;
			vMargin = getHeight();
			nextRect = new Rect(currentRect.left, currentRect.top - vMargin, 
					currentRect.right, currentRect.bottom - vMargin);
			prevRect = new Rect(currentRect.left, currentRect.top + vMargin, 
					currentRect.right, currentRect.bottom + vMargin);
			break;
		}
	}
	
	private void initLayoutParam() {
		currentRect = new Rect();
		// Fills currentRect with the view's own visible area, which includes its scroll offset.
		getDrawingRect(currentRect);

		initRect();
		
		// Width 1080 gives a 360 px horizontal threshold; a vertical slide with height 1920 gives
		// 320 px. The unused axis gets 0.
		canSlideDeltaX = hMargin / 3;
		canSlideDeltaY = vMargin / 6;
		
		if (subViews.size() > 0) {
			View sub = subViews.get(0);
			sub.setVisibility(View.VISIBLE);
			this.currentView = sub;
			currentPosition = 0;
		}
		// The second page, if any, is shown in the next slot; there is no previous page at
		// position 0.
		if (subViews.size() > 1) {
			View sub = subViews.get(1);
			sub.setVisibility(View.VISIBLE);
			this.nextView = sub;
		}
		changeLayout(0, 0);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no pages, the touch is not consumed and passes on.
		if (subViews.size() == 0) {
			return false;
		}
		
		if (currentPosition == -1) {
			initSubview();
		}
		
		if (currentRect == null) {
			initLayoutParam();
		}
		
		// Raw coordinates stay fixed while the children move under the finger, so the delta
		// reflects only the finger's travel.
		float x = event.getRawX();
		float y = event.getRawY();
	
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = x;
			mLastMotionY = y;
			// Stops any running fill-after animations and snaps the three views back to their
			// slots before a new drag begins.
			if (prevView != null && prevView.getAnimation() != null) {
				prevView.clearAnimation();
			}
			if (currentView != null && currentView.getAnimation() != null) {
				currentView.clearAnimation();
			}
			if (nextView != null && nextView.getAnimation() != null) {
				nextView.clearAnimation();
			}
			changeLayout(0, 0);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Changes page first, so moveLayout animates the new window from where the drag left
			// each view into its new slot.
			changeView(deltaX, deltaY);
			invalidate();
			moveLayout();
			
			mLastMotionX = 0;
			mLastMotionY = 0;
			deltaX = 0;
			deltaY = 0;
			bCanSlide = true;
			break;
		case MotionEvent.ACTION_MOVE:
			// Once checkCanMove refuses, the flag stays false until release, and the deltas are
			// zeroed so the release does not page.
			if (bCanSlide) {
				deltaX = (int) (x - mLastMotionX);
				deltaY = (int) (y - mLastMotionY);
				
				bCanSlide = checkCanMove(deltaX, deltaY);
				if (bCanSlide) {
					if (SLIDE_DIRECT_H_LEFT == slideDirect || 
							SLIDE_DIRECT_H_RIGHT == slideDirect) {
						changeLayout(deltaX, 0);
					} else if (SLIDE_DIRECT_V_UP == slideDirect || 
							SLIDE_DIRECT_V_DOWN == slideDirect) {
						changeLayout(0, deltaY);
					}
				} else {
					deltaX = 0;
					deltaY = 0;
				}
			}
			break;
		}
		
		return true;
	}
	
	/**
	 * Detects a drag toward the previous page at position 0 (head) or toward the next page at
	 * maxPosition (end). With a single page, position 0 is also maxPosition, and the head check
	 * wins. Without a listener, either case stops the drag.
	 */
	private boolean checkCanMove(int deltaX, int deltaY) {
		boolean canMove = true;
		int slide = 0;

		if (SLIDE_DIRECT_H_LEFT == slideDirect) {
			if (currentPosition == 0 && deltaX > 0) {
				slide = 1;
			} else if (currentPosition == maxPosition && deltaX < 0) {
				slide = -1;
			}
		} else if (SLIDE_DIRECT_H_RIGHT == slideDirect) {
			if (currentPosition == 0 && deltaX < 0) {
				slide = 1;
			} else if (currentPosition == maxPosition && deltaX > 0) {
				slide = -1;
			}
		} else if (SLIDE_DIRECT_V_UP == slideDirect) {
			if (currentPosition == 0 && deltaY > 0) {
				slide = 1;
			} else if (currentPosition == maxPosition && deltaY < 0) {
				slide = -1;
			}
		} else if (SLIDE_DIRECT_V_DOWN == slideDirect) {
			if (currentPosition == 0 && deltaY < 0) {
				slide = 1;
			} else if (currentPosition == maxPosition && deltaY > 0) {
				slide = -1;
			}
		}

		if (slide != 0) {
			int result = 0;
			if (listener != null) {
				if (slide == 1) {
					result = listener.onHead(currentPosition, currentView);
				} else if (slide == -1) {
					result = listener.onEnd(currentPosition, currentView);
				}
			}
			
			if (result == 0) {
				canMove = false;
			}
		}
		
		return canMove;
	}
	
	/**
	 * Example with five pages at position 2: page 1 is hidden, page 2 becomes previous, page 3
	 * current and page 4 next; moving onto page 4 leaves next null.
	 */
	private void scrollToNextView() {
		int size = subViews.size() - 1;
		if (currentPosition == size) {
			if (listener != null) {
				listener.onEnd(currentPosition, currentView);
			}
		} else if (currentPosition < size) {
			if (listener != null) {
				listener.onPreLeave(currentPosition, currentView);
				listener.onPreEnter(currentPosition + 1, nextView);
			}
			// The old previous view leaves the window, so it is hidden.
			if (prevView != null) {
				prevView.setVisibility(View.INVISIBLE);
				prevView = null;
			}
			prevView = currentView;
			currentPosition++;
			// From the list, as a page added after the first touch was never made nextView.
			currentView = subViews.get(currentPosition);
			currentView.setVisibility(View.VISIBLE);
			if (currentPosition < size) {
				nextView = subViews.get(currentPosition + 1);
				nextView.setVisibility(View.VISIBLE);
			} else {
				nextView = null;
			}
		}
	}
	
	/**
	 * Mirror of scrollToNextView: the current view becomes next and the old previous view becomes
	 * current.
	 */
	private void scrollToPrevView() {
		if (currentPosition == 0) {
			if (listener != null) {
				listener.onHead(currentPosition, currentView);
			}
		} else if (currentPosition > 0) {
			if (listener != null) {
				listener.onPreLeave(currentPosition, currentView);
				listener.onPreEnter(currentPosition - 1, prevView);
			}
			if (nextView != null) {
				nextView.setVisibility(View.INVISIBLE);
				nextView = null;
			}
			nextView = currentView;
			currentPosition--;
			currentView = prevView;
			// A new previous page is fetched from the list only above position 0.
			if (currentPosition > 0) {
				prevView = subViews.get(currentPosition - 1);
				prevView.setVisibility(View.VISIBLE);
			} else {
				prevView = null;
			}
		}
	}
	
	/**
	 * For H_LEFT with a 360 px threshold, a release at deltaX -400 moves to the next page, +400
	 * moves back one page, and -300 stays put. A distance exactly at the threshold does not page.
	 */
	private void changeView(int deltaX, int deltaY) {
		int slide = 0;
		if (SLIDE_DIRECT_H_LEFT == slideDirect) {
			if (Math.abs(deltaX) > canSlideDeltaX) {
				if (deltaX < 0) {
					slide = 1;
				} else {
					slide = -1;
				}
			}
		} else if (SLIDE_DIRECT_H_RIGHT == slideDirect) {
			if (Math.abs(deltaX) > canSlideDeltaX) {
				if (deltaX < 0) {
					slide = -1;
				} else {
					slide = 1;
				}
			}
		} else if (SLIDE_DIRECT_V_UP == slideDirect) {
			if (Math.abs(deltaY) > canSlideDeltaY) {
				if (deltaY < 0) {
					slide = 1;
				} else {
					slide = -1;
				}
			}
		} else if (SLIDE_DIRECT_V_DOWN == slideDirect) {
			if (Math.abs(deltaY) > canSlideDeltaY) {
				if (deltaY < 0) {
					slide = -1;
				} else {
					slide = 1;
				}
			}
		}
		if (slide == 1) {
			scrollToNextView();
		} else if (slide == -1) {
			scrollToPrevView();
		}
	}
	
	/**
	 * Does nothing; it is attached to every slide animation.
	 */
	private Animation.AnimationListener animListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
		}
		@Override
		public void onAnimationRepeat(Animation animation) {
		}
		@Override
		public void onAnimationEnd(Animation animation) {
		}
	};
	
	/**
	 * Moves each view in the window by the same offset from its slot, so the three pages stay edge
	 * to edge.
	 */
	private void changeLayout(int deltaX, int deltaY) {
		if (prevView != null) {
			prevView.layout(prevRect.left + deltaX, prevRect.top + deltaY, 
					prevRect.right + deltaX, prevRect.bottom + deltaY);
		}
		if (currentView != null) {
			currentView.layout(currentRect.left + deltaX, currentRect.top + deltaY, 
					currentRect.right + deltaX, currentRect.bottom + deltaY);
		}
		if (nextView != null) {
			nextView.layout(nextRect.left + deltaX, nextRect.top + deltaY, 
					nextRect.right + deltaX, nextRect.bottom + deltaY);
		}
	}
	
	/**
	 * Animates over 100 ms from the current layout positions to prevRect, currentRect and
	 * nextRect, along either axis. setFillAfter holds these until the next ACTION_DOWN. A next
	 * view already at left 0 is placed at nextRect without animation.
	 */
	private void moveLayout() {
		// Each translation runs from the view's current layout position to its slot. Example:
		// after paging on a drag of -400 at width 1080, the new current view sits at left 680 and
		// is translated by -680 into currentRect.
		if (prevView != null) {
			TranslateAnimation anim = new TranslateAnimation(
					0, prevRect.left - prevView.getLeft(), 
					0, prevRect.top - prevView.getTop());

			anim.setDuration(100);
			anim.setFillAfter(true);
			anim.setAnimationListener(animListener);
            prevView.startAnimation(anim);
		}
		if (currentView != null) {
			TranslateAnimation anim = new TranslateAnimation(
                    0, currentRect.left - currentView.getLeft(), 
                    0, currentRect.top - currentView.getTop());

			anim.setDuration(100);
			anim.setFillAfter(true);
            anim.setAnimationListener(animListener);
            currentView.startAnimation(anim);
		}
		if (nextView != null) {
			if (nextView.getLeft() != 0) {
				TranslateAnimation anim = new TranslateAnimation(
	                    0, nextRect.left - nextView.getLeft(), 
	                    0, nextRect.top - nextView.getTop());
	
				anim.setDuration(100);
				anim.setFillAfter(true);
	            anim.setAnimationListener(animListener);
	            nextView.startAnimation(anim);
			} else {
				nextView.layout(nextRect.left, nextRect.top, 
						nextRect.right, nextRect.bottom);
			}
		}
	}
}
