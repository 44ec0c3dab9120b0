package net.landerio.fivefishv2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * <p>Scrollview with listeners for detecting the beginning and end of a scroll
 * gesture.</p>
 */
public class ResponsiveScrollView extends ScrollView {

	/** Listener to perform concurrent actions when a scroll gesture has started. */
	private OnBeginScrollListener mOnBeginScrollListener;
	/** Listener to perform concurrent actions when a scroll gesture has completed. */
	private OnEndScrollListener mOnEndScrollListener;

	/** Flag set when this scroll view is scrolling. */
	private boolean mCurrentlyScrolling;
	/** Timer that reports the end of a scroll after a short delay. */
	private Timer mTimer;

	public ResponsiveScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ResponsiveScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Stops a pending timer from posting an end event after the view has left the window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		cancelTimer();
		super.onDetachedFromWindow();
	}

	/**
	 * The delta is an int, so the tests mean non-zero and zero. A change with no vertical movement
	 * ends the scroll.
	 */
	@Override
	protected void onScrollChanged(int newX, int newY, int oldX, int oldY) {
		super.onScrollChanged(newX, newY, oldX, oldY);
		int dy = newY - oldY;
		if (Math.abs(dy) >= 1 && !mCurrentlyScrolling) {
			mCurrentlyScrolling = true;
			if (mOnBeginScrollListener != null) {
				mOnBeginScrollListener.onBeginScroll();
			}
		}
		if (Math.abs(dy) >= 1) {
			restartTimer();
		}
		if (mCurrentlyScrolling && Math.abs(dy) < 1) {
			if (mOnEndScrollListener != null) {
				mOnEndScrollListener.onEndScroll();
			}
			mCurrentlyScrolling = false;
			cancelTimer();
		}
	}

	private void cancelTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * The timer restarts on every movement, so it fires 500 ms after the last movement. It
	 * runs off the UI thread, so the end callback is posted back to the view.
	 */
	private void restartTimer() {
		cancelTimer();
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				post(new Runnable() {
					@Override
					public void run() {
						// Skips the callback if a zero-delta change already ended the scroll.
						if (mCurrentlyScrolling) {
							if (mOnEndScrollListener != null) {
								mOnEndScrollListener.onEndScroll();
							}
							mCurrentlyScrolling = false;
						}
					}
				});
			}
		}, 500);
	}

	public OnBeginScrollListener getOnBeginScrollListener() {
		return mOnBeginScrollListener;
	}

	public void setOnBeginScrollListener(OnBeginScrollListener onBeginScrollListener) {
		mOnBeginScrollListener = onBeginScrollListener;
	}

	public OnEndScrollListener getOnEndScrollListener() {
		return mOnEndScrollListener;
	}

	public void setOnEndScrollListener(OnEndScrollListener onEndScrollListener) {
		mOnEndScrollListener = onEndScrollListener;
	}

	public interface OnBeginScrollListener {
		void onBeginScroll();
	}

	public interface OnEndScrollListener {
		void onEndScroll();
	}

}
