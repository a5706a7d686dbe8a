/*
 * A touch-driven pager that stacks full-size child pages in a FrameLayout and keeps at most three
 * of them visible: previous, current and next. On the first touch it measures its own drawing rect
 * and derives resting rects for the neighbours, one width or height away along the chosen
 * direction. ACTION_MOVE shifts all three by the drag offset through changeLayout, after
 * checkCanMove asks the listener whether the first or last page may be passed. ACTION_UP picks
 * next, previous or stay in changeView, swaps the view trio, then moveLayout animates each view to
 * its resting rect.
 */
package net.torverex.android.widget;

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
	 * Results of checkCanMove's end test: no end reached, or a drag past the first or last page.
	 */
	public static final int SLIDE_NO_ACTION = 0;
	public static final int SLIDE_LOOP_HEAD = 1;
	public static final int SLIDE_LOOP_TAIL = 2;
	
	/**
	 * Horizontal directions are 1 and 2, vertical ones 16 and 17; every switch below tests them
	 * one by one, so they are never combined as flags.
	 */
	public static final int SLIDE_DIRECT_H_LEFT = 1;
	public static final int SLIDE_DIRECT_H_RIGHT = 2;
	public static final int SLIDE_DIRECT_V_UP = 1<<4;
	public static final int SLIDE_DIRECT_V_DOWN = SLIDE_DIRECT_V_UP+1;
	
	/**
	 * Stays -1 until initSubview or initLayoutParam shows page 0; onTouchEvent uses it to tell
	 * that no page has been shown yet.
	 */
	protected int currentPosition = -1;
	
	protected ArrayList<View> subViews = new ArrayList<View>();
	
	protected int slideDirect = SLIDE_DIRECT_H_LEFT;
	
	/**
	 * The margins are the distance from a page to its neighbours (view width or height, and 0 on
	 * the other axis); the canSlide values are the drag distances a release must exceed to change
	 * page.
	 */
	protected int hMargin = 0;
	protected int canSlideDeltaX = 0;
	protected int vMargin = 0;
	protected int canSlideDeltaY = 0;
	
	/**
	 * Raw screen coordinates of ACTION_DOWN; deltas are measured from here, so they hold the total
	 * drag rather than per-event steps.
	 */
	protected float mLastMotionX = 0;
	protected float mLastMotionY = 0;
	protected int deltaX = 0;
	protected int deltaY = 0;
	
	/**
	 * Resting rects, null until the first touch, which computes them once from this view's size at
	 * that moment.
	 */
	protected Rect prevRect = null;
	protected Rect currentRect = null;
	protected Rect nextRect = null;
	
	protected View prevView = null;
	protected View currentView = null;
	protected View nextView = null;
	
	protected OnSlideListener listener = null;

	/**
	 * Index of the last page, kept in step with subViews by both addSubView methods.
	 */
	protected int maxPosition = -1;
	
	/**
	 * Cleared when an end check refuses the drag; later moves are then ignored until ACTION_UP or
	 * ACTION_CANCEL sets it again.
	 */
	protected boolean bCanSlide = true;
	
	public SlideView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SlideView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public SlideView(Context context)
	{
		super(context);
	}
	
	public void addSubView(View view)
	{
		// Pages start hidden; only the current page and its neighbours are made visible as paging
		// proceeds.
		view.setVisibility(View.INVISIBLE);
		this.addView(view, new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		this.subViews.add(view);
		this.maxPosition = this.subViews.size() - 1;
	}
	
	/**
	 * i sets the paging order in subViews, while the child itself is still appended to the
	 * ViewGroup.
	 */
	public void addSubView(int i, View view){
		view.setVisibility(View.INVISIBLE);
		this.addView(view, new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		this.subViews.add(i, view);
		this.maxPosition = this.subViews.size() - 1;
		
	}
	
	public int getSlideDirect() {
		return this.slideDirect;
	}

	public void setSlideDirect(int slideDirect) {
		this.slideDirect = slideDirect;
	}
	
	public void setOnSlideListener(OnSlideListener listener)
	{
		this.listener = listener;
	}
	
	public int getSubViewCount()
	{
		return this.subViews.size();
	}
	/**
	 * Called on first touch when no page has been shown; it shows page 0 and leaves the neighbours
	 * alone.
	 */
	public void initSubview(){
		if (this.subViews.size()>0) {
			currentView = subViews.get(0);
			currentView.setVisibility(View.VISIBLE);
			currentPosition = 0;
		}
	}

	private void initRect()
	{
		// H_RIGHT and V_DOWN mirror H_LEFT and V_UP by swapping which side holds next and
		// previous, and any unknown value falls into default and gets the H_RIGHT rects. Example
		// for H_LEFT with width 720 and currentRect 0..720: prevRect spans -720..0 and nextRect
		// 720..1440.
		switch(this.slideDirect)
		{
		case SLIDE_DIRECT_H_LEFT:
			this.hMargin = this.getWidth();
			this.vMargin = 0;
			//上一个view的区间
			this.prevRect = new Rect(this.currentRect.left - this.hMargin, this.currentRect.top,
					this.currentRect.right - this.hMargin, this.currentRect.bottom);
			//下一个view的区间
			this.nextRect = new Rect(this.currentRect.left + this.hMargin, this.currentRect.top,
					this.currentRect.right + this.hMargin, this.currentRect.bottom);
			break;
		
		case SLIDE_DIRECT_H_RIGHT:
		default:
			this.hMargin = this.getWidth();
			this.vMargin = 0;
			//下一个view的区间
			this.nextRect = new Rect(this.currentRect.left - this.hMargin, this.currentRect.top,
					this.currentRect.right - this.hMargin, this.currentRect.bottom);
			//上一个view的区间
			this.prevRect = new Rect(this.currentRect.left + this.hMargin, this.currentRect.top,
					this.currentRect.right + this.hMargin, this.currentRect.bottom);
			break;
		
		case SLIDE_DIRECT_V_UP:
			this.vMargin = this.getHeight();
			this.hMargin = 0;
			//上一个view的区间
			this.prevRect = new Rect(this.currentRect.left, this.currentRect.top - this.vMargin,
					this.currentRect.right, this.currentRect.bottom - this.vMargin);
			//下一个view的区间
			this.nextRect = new Rect(this.currentRect.left, this.currentRect.top + this.vMargin,
					this.currentRect.right, this.currentRect.bottom + this.vMargin);
			break;
		case SLIDE_DIRECT_V_DOWN:
			this.hMargin = 0;
			this.vMargin = this.getHeight();
			//下一个view的区间
			this.nextRect = new Rect(this.currentRect.left, this.currentRect.top - this.vMargin,
					this.currentRect.right, this.currentRect.bottom - this.vMargin);
			//上一个view的区间
			this.prevRect = new Rect(this.currentRect.left, this.currentRect.top + this.vMargin,
					this.currentRect.right, this.currentRect.bottom + this.vMargin);
			break;
		}
	}
	
	private void initLayoutParam()
	{
		// getDrawingRect gives the visible area in this view's own coordinates, which is what the
		// children's layout() calls expect.
		this.currentRect = new Rect();
		this.getDrawingRect(this.currentRect);
		
		this.initRect();
		//设置可移动的区间判断，滑动距离超过该值，页面切换，小于该值，页面弹回
		this.canSlideDeltaX = this.hMargin / 3;
		this.canSlideDeltaY = this.vMargin / 6;
		
		//初始化上一个，当前，下一个view
		if (this.subViews.size() > 0)
		{
			//当前view
			this.currentView = this.subViews.get(0);
			this.currentView.setVisibility(View.VISIBLE);
		
			currentPosition = 0;
		}
		if (this.subViews.size() > 1)
		{
			this.nextView = this.subViews.get(1);
			this.nextView.setVisibility(View.VISIBLE);
		}
		// Places page 0 and page 1 on their resting rects before any drag offset is applied.
		this.changeLayout(0, 0);
		
	}
	
	/**
	 * Returns false only when the drag heads past the first or last page and the listener is
	 * missing or its onHead/onEnd returns 0; every other case, including no listener mid-list,
	 * returns true. The local bCanSlide shadows the field.
	 */
	private boolean checkCanMove(int deltaX,int deltaY){
		int checkResult = 0;
		boolean bCanSlide = true;
		if(slideDirect==SLIDE_DIRECT_H_LEFT){
			// For H_LEFT a positive deltaX (finger moving right) brings in the previous page, so
			// at position 0 it runs past the head.
			if(currentPosition == 0 && deltaX >0){
				//到头了
				checkResult = SLIDE_LOOP_HEAD;
			}else if(currentPosition == maxPosition && deltaX <0){
				//到尾了
				checkResult = SLIDE_LOOP_TAIL;
			}
		}else if(slideDirect==SLIDE_DIRECT_H_RIGHT){
			// H_RIGHT reverses the sign tests, since its next pages come in from the left.
			if(currentPosition == 0 && deltaX <0){
				//到头了
				checkResult = SLIDE_LOOP_HEAD;
			}else if(currentPosition == maxPosition && deltaX >0){
				//到尾了
				checkResult = SLIDE_LOOP_TAIL;
			}
		}else if(slideDirect == SLIDE_DIRECT_V_UP){
			// Same pattern vertically: for V_UP a downward drag (positive deltaY) goes back toward
			// page 0.
			if(currentPosition == 0 && deltaY > 0){
				//到头了,不往前翻
				checkResult = SLIDE_LOOP_HEAD;
			}else if(currentPosition == maxPosition && deltaY < 0){
				//到尾了，不往后翻
				checkResult = SLIDE_LOOP_TAIL;
			}
		}else if(slideDirect == SLIDE_DIRECT_V_DOWN){
			if(currentPosition == 0 && deltaY < 0){
				//到头了,不往前翻
				checkResult = SLIDE_LOOP_HEAD;
			}else if(currentPosition == maxPosition && deltaY > 0){
				//到尾了，不往后翻
				checkResult = SLIDE_LOOP_TAIL;
			}
		}
		if(checkResult!=SLIDE_NO_ACTION){
			int result = 0;
			
			if (listener!=null) {
				if(checkResult==SLIDE_LOOP_HEAD){
					result = listener.onHead(currentPosition, currentView);
				}else if(checkResult==SLIDE_LOOP_TAIL){
					result = listener.onEnd(currentPosition, currentView);
				}
			}
			// A zero result, including when no listener is set, blocks the drag; non-zero lets it
			// continue so the release can loop.
			if(result==0){
				bCanSlide = false;
			}else{
				bCanSlide = true;
			}
		}
		return bCanSlide;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no pages the event is not consumed, so the touch goes on to other views.
		if (this.subViews.size() == 0)
			return false;

		if (currentPosition == -1) {
			initSubview();
		}
		
		// Rects are built here, on first touch, rather than in a constructor, where getWidth and
		// getHeight still return 0 before layout.
		if (this.currentRect == null)
		{
			this.initLayoutParam();
		}
		
		final float x = event.getRawX();
		final float y = event.getRawY();
		
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			
			this.mLastMotionX = x;
			this.mLastMotionY = y;
			
			//这里要把Prev,Curr,Next View的动画效果移除，否则界面会显示动画过度的画面
			if (this.prevView != null && this.prevView.getAnimation() != null)
				this.prevView.clearAnimation();
			if (this.currentView != null && this.currentView.getAnimation() != null)
				this.currentView.clearAnimation();
			if (this.nextView != null && this.nextView.getAnimation() != null)
				this.nextView.clearAnimation();
			
			// Puts every view back on its resting rect, matching where the finished fill-after
			// animations showed them before being cleared.
			this.changeLayout(0, 0);
			break;
		case MotionEvent.ACTION_MOVE:
			
			if(bCanSlide){

				// Example: down at x=500 and a move to x=200 give deltaX=-300, which in H_LEFT
				// slides all three pages 300 pixels left.
				this.deltaX = (int)(x - this.mLastMotionX);
				this.deltaY = (int)(y - this.mLastMotionY);
				bCanSlide = checkCanMove(deltaX, deltaY);
				// Zeroing the deltas means the following release sees no drag, so changeView keeps
				// the current page.
				if(!bCanSlide){
					this.deltaX = 0;
					this.deltaY = 0;
					break;
				}
				
				// Only the delta on the direction's axis is applied, so a diagonal drag moves
				// pages along one axis.
				switch (this.slideDirect)
				{
				case SLIDE_DIRECT_H_LEFT:
					this.changeLayout(this.deltaX, 0);
					break;
				case SLIDE_DIRECT_H_RIGHT:
					this.changeLayout(this.deltaX, 0);
					break;
				case SLIDE_DIRECT_V_UP:
					this.changeLayout(0, this.deltaY);
					break;
				case SLIDE_DIRECT_V_DOWN:
					this.changeLayout(0, this.deltaY);
					break;
				}	
			}
			break;
		
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			
			// changeView must run first to swap prev/current/next; moveLayout then animates the
			// new trio from where the drag left them to their resting rects.
			this.changeView(this.deltaX, this.deltaY);
			this.invalidate();
			this.moveLayout();
			
			// These resets, with bCanSlide, ready the view for the next gesture.
			this.mLastMotionX = 0;
			this.mLastMotionY = 0;
			this.deltaX = 0;
			this.deltaY = 0;
			bCanSlide = true;
			break;
		}
		
		return true;
	}
	
	private void scrollToNextView()
	{
		// Recomputed from the list; it equals the field because both addSubView methods keep them
		// in step.
		int maxPosition = subViews.size()-1;
		if(currentPosition == maxPosition){
			//到尾了，不往后翻
			if (listener!=null) {
				// onEnd returning non-zero (loop) goes round to the first page.
				if (listener.onEnd(currentPosition, currentView) != 0) {
					this.loopTo(0);
				}
			}
			
		}
		else if (currentPosition < maxPosition)
		{
			
			if (listener!=null) {
				listener.onPreLeave(currentPosition, currentView);
				listener.onPreEnter(currentPosition+1, nextView);
			}
			
			// The old previous page is hidden, since only three pages are kept visible.
			if (this.prevView != null)
			{
				//把上上个View的状态改为不可见
				this.prevView.setVisibility(View.INVISIBLE);
				this.prevView = null;
			}
			//把原来的Current View变成Prev View
			this.prevView = this.currentView;
			//新的Current View是原来的Next View (或其后才加入的View)
			this.currentPosition++;
			// Read from the list by index rather than taken from nextView, so it follows the list
			// order.
			this.currentView = this.subViews.get(currentPosition);
			this.currentView.setVisibility(View.VISIBLE);
			
			//是否已经是最后一个View
			if (currentPosition< maxPosition)
			{
				//如果不是，把下一个View加载进来
				this.nextView = this.subViews.get(currentPosition+1);
				this.nextView.setVisibility(View.VISIBLE);
			} else
			{
				//如果是，把Next View置为null
				this.nextView = null;
			}
		}
	}
	
	private void scrollToPrevView()
	{
		// At page 0 a non-zero onHead jumps to the last page; otherwise nothing changes and
		// moveLayout springs the page back.
		if(currentPosition == 0){
			//到头了: onHead 返回非0(循环)时翻到最后一页
			if (listener!=null && listener.onHead(currentPosition, currentView) != 0) {
				this.loopTo(subViews.size()-1);
			}
			
		}else if(currentPosition>0)
		{
			if (listener!=null) {
				listener.onPreLeave(currentPosition, currentView);
				listener.onPreEnter(currentPosition-1, prevView);
			}
			
			if (this.nextView != null)
			{
				this.nextView.setVisibility(View.INVISIBLE);
				this.nextView = null;
			}
			
			this.nextView = this.currentView;
			this.currentPosition--;
			
			// Taken from prevView, unlike the forward case, which reads the list.
			this.currentView = this.prevView;
			
			if (currentPosition > 0)
			{
				this.prevView = this.subViews.get(currentPosition-1);
				this.prevView.setVisibility(View.VISIBLE);
			} else
			{
				this.prevView = null;
			}
		}
	}
	
	/** 循环时直接翻到 position 页, 并把它的前后View加载进来 */
	private void loopTo(int position)
	{
		// The listener hooks run before any visibility change, with the target page passed as the
		// entering view.
		if (listener!=null) {
			listener.onPreLeave(currentPosition, currentView);
			listener.onPreEnter(position, subViews.get(position));
		}
		// The old trio is hidden first and the new trio shown after, so a page in both ends up
		// visible. Example with 5 pages looping from 4 to 0: pages 3 and 4 are hidden, pages 0 and
		// 1 shown, and prev is null.
		for (View view : new View[] { this.prevView, this.currentView, this.nextView })
			if (view != null)
				view.setVisibility(View.INVISIBLE);
		this.currentPosition = position;
		this.currentView = subViews.get(position);
		this.prevView = position > 0 ? subViews.get(position-1) : null;
		this.nextView = position < subViews.size()-1 ? subViews.get(position+1) : null;
		for (View view : new View[] { this.prevView, this.currentView, this.nextView })
			if (view != null)
				view.setVisibility(View.VISIBLE);
	}
	
	private void changeView(int deltaX, int deltaY)
	{
		int action = 0;

		switch (this.slideDirect)
		{
		case SLIDE_DIRECT_H_LEFT:
			// Example: width 720 gives a threshold of 240, so deltaX=-300 in H_LEFT goes to the
			// next page, +300 to the previous, and -200 stays on the current one.
			if (Math.abs(deltaX) > canSlideDeltaX)
			{
				if (deltaX < 0)
					action = 1;
				else
					action = -1;
			}
			break;
		case SLIDE_DIRECT_H_RIGHT:
			if (Math.abs(deltaX) > canSlideDeltaX)
			{
				if (deltaX < 0)
					action = -1;
				else
					action = 1;
			}
			break;
		
		// V_UP treats an upward drag (negative deltaY) as next; V_DOWN reverses it.
		case SLIDE_DIRECT_V_UP:
			if (Math.abs(deltaY) > canSlideDeltaY)
			{
				if (deltaY < 0)
					action = 1;
				else
					action = -1;
			}
			break;
		case SLIDE_DIRECT_V_DOWN:
			if (Math.abs(deltaY) > canSlideDeltaY)
			{
				if (deltaY < 0)
					action = -1;
				else
					action = 1;
			}
			break;
		}
		
		//Action = 1, Scroll To Next Page
		//Action = -1, Scroll To Prev Page
		//Action = 0, Return To Current Page
		
		//进行页面切换
		if (action == 1)
		{
			this.scrollToNextView();
		}
		if (action == -1)
		{
			this.scrollToPrevView();
		}
		
	}
	
	/*当移动进行时，改变三个view的坐标位置*/
	private void changeLayout(int deltaX, int deltaY)
	{
		// All three views get the same offset, so the neighbours stay exactly one margin from the
		// current page while dragging.
		if (this.prevView != null)
			this.prevView.layout(this.prevRect.left + deltaX, this.prevRect.top + deltaY, this.prevRect.right + deltaX,
					this.prevRect.bottom + deltaY);
		
		if (this.currentView != null)
			this.currentView.layout(this.currentRect.left + deltaX, this.currentRect.top + deltaY, this.currentRect.right + deltaX,
					this.currentRect.bottom + deltaY);
		
		if (this.nextView != null)
			this.nextView.layout(this.nextRect.left + deltaX, this.nextRect.top + deltaY, this.nextRect.right + deltaX,
					this.nextRect.bottom + deltaY);
	}
	
	private void moveLayout()
	{
		// Example after a forward page change with width 720 and deltaX=-300: the new current page
		// sits at left 420, so it is translated by -420 to reach 0.
		if (this.prevView != null)
		{
			// Each view moves from where the drag left it to its resting rect, along either axis.
			// setFillAfter keeps it there visually, but its layout is not changed.
			TranslateAnimation animation = new TranslateAnimation(0, this.prevRect.left - this.prevView.getLeft(),
					0, this.prevRect.top - this.prevView.getTop());
			animation.setDuration(100);
			animation.setFillAfter(true);
			animation.setAnimationListener(animListener);
			this.prevView.startAnimation(animation);
		}
		
		if (this.currentView != null)
		{
			TranslateAnimation animation = new TranslateAnimation(0, this.currentRect.left - this.currentView.getLeft(),
					0, this.currentRect.top - this.currentView.getTop());
			animation.setDuration(100);
			animation.setFillAfter(true);
			animation.setAnimationListener(animListener);
			this.currentView.startAnimation(animation);
			
		}
		
		if (this.nextView != null)
		{
			// A next page whose left is 0 is laid out directly on nextRect without animation.
			if (this.nextView.getLeft() != 0)
			{
				TranslateAnimation animation = new TranslateAnimation(0, this.nextRect.left - this.nextView.getLeft(),
						0, this.nextRect.top - this.nextView.getTop());
				animation.setDuration(100);
				animation.setFillAfter(true);
				animation.setAnimationListener(animListener);
				this.nextView.startAnimation(animation);
			}
			else
				this.nextView.layout(this.nextRect.left, this.nextRect.top, this.nextRect.right, this.nextRect.bottom);
		}
	}
	
	/**
	 * Every callback is empty, so attaching this listener in moveLayout changes nothing about the
	 * animations.
	 */
	private Animation.AnimationListener animListener = new Animation.AnimationListener()
	{
		@Override
        public void onAnimationEnd(Animation animation) 
		{
			
		}

		@Override
        public void onAnimationRepeat(Animation animation) 
		{
	        
        }

		@Override
        public void onAnimationStart(Animation animation) 
		{
			
		}
		
	};
	
	/**
	 * onPreLeave and onPreEnter run before the views are swapped; onHead and onEnd are asked when
	 * a drag or release goes past the first or last page.
	 */
	public interface OnSlideListener
	{
		public void onPreLeave(int index,View currentView);
		public void onPreEnter(int index,View nextView);
		/*判断是否循环，0：不循环。1：循环*/
		public int onHead(int index,View currentView);
		/**
		 * As with onHead, 0 stops at the last page and non-zero lets the release loop round to
		 * page 0.
		 */
		public int onEnd(int index,View currentView);
	}
}
