/*
 * Lays out each child at a full page offset and scrolls between them with a Scroller.
 * onInterceptTouchEvent takes a gesture away from the pages once it moves beyond the touch slop.
 * onTouchEvent then drags the content and, on release, picks a page by velocity or by position.
 * snapToScreen animates there, and computeScroll steps the animation frame by frame.
 */
package com.weltaria.hotpano.more;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Paging layout of the help screen: its children lie side by side, one page a screen width. A
 * fling, or a drag past half a page, moves one page on; the IndictorView given by
 * setIndictorView is told which page (1-based) shows.
 */
public class ScrollLayout extends ViewGroup {

	/**
	 * In pixels per second, because the velocity is computed over 1000 ms.
	 */
	private static final int SNAP_VELOCITY = 600;
	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private int mTouchSlop;
	/**
	 * Page index from 0; the indicator is given this value plus 1.
	 */
	private int mCurScreen;
	private float mLastMotionX;
	private boolean mDragging;
	private IndictorView indictorView;

	public ScrollLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setIndictorView(IndictorView indictorView) {
		this.indictorView = indictorView;
		indictorView.setCurentCircleNumber(mCurScreen + 1);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Every child is forced to exactly this layout's size, so each page fills one screen.
		int w = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
		int h = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(w, h);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Page i spans i*width to (i+1)*width. With width 480, page 2 covers 960 to 1440.
			child.layout(i * width, 0, (i + 1) * width, b - t);
		}
		if (changed) {
			mScroller.abortAnimation();
			// After a size change, jumps straight to the current page's new offset so the same
			// page stays shown.
			scrollTo(mCurScreen * width, 0);
		}
	}

	private void snapToScreen(int screen) {
		// Clamped to the existing pages. With 3 children, -1 becomes 0 and 5 becomes 2.
		screen = Math.max(0, Math.min(screen, getChildCount() - 1));
		int delta = screen * getWidth() - getScrollX();
		// The duration in milliseconds equals the distance in pixels, so 240 px takes 240 ms and a
		// zero move ends at once.
		mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta));
		mCurScreen = screen;
		if (indictorView != null) {
			indictorView.setCurentCircleNumber(screen + 1);
		}
		invalidate();
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
			postInvalidate();
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mLastMotionX = ev.getX();
			// A touch that lands while a snap is still running is taken over immediately.
			mDragging = !mScroller.isFinished();
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
				mDragging = true;
			}
			break;
		default:
			mDragging = false;
		}
		// Returning true steals the rest of the gesture from the children, so it reaches
		// onTouchEvent.
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(event);
		float x = event.getX();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			mScroller.abortAnimation();
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			// The content follows the finger. A finger moving 10 px left scrolls 10 px right.
			scrollBy((int) (mLastMotionX - x), 0);
			mLastMotionX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mVelocityTracker.computeCurrentVelocity(1000);
			int velocityX = (int) mVelocityTracker.getXVelocity();
			// Positive velocity means the finger moved right, which brings back the previous page.
			if (velocityX > SNAP_VELOCITY) {
				snapToScreen(mCurScreen - 1);
			} else if (velocityX < -SNAP_VELOCITY) {
				snapToScreen(mCurScreen + 1);
			} else {
				// Picks the nearest page. With width 480, scrollX 700 gives (700+240)/480 = 1 and
				// 730 gives 2. Math.max avoids division by zero before layout.
				snapToScreen((getScrollX() + getWidth() / 2) / Math.max(getWidth(), 1));
			}
			// The tracker is released after each gesture, and the next event obtains a fresh one.
			mVelocityTracker.recycle();
			mVelocityTracker = null;
			mDragging = false;
			break;
		}
		return true;
	}
}
