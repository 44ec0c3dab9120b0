/*
 * Gallery that moves by at most one item per fling instead of coasting through many items. A fling
 * is turned into a single D-pad left or right key press. Layout passes are bracketed by optional
 * listener callbacks, so a client can act just before and just after children are laid out.
 */
package net.landerio.fivefishv2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Custom gallery that does not scroll through many images with each gesture.
 */
public class NoFlingGallery extends Gallery {

	private static final String LOG_TAG = "NoFlingGallery";

	private OnLayoutCompleteListener mOnLayoutCompleteListener;

	public NoFlingGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnLayoutCompleteListener(OnLayoutCompleteListener listener) {
		mOnLayoutCompleteListener = listener;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

		// A fling with a missing event is consumed without moving.
		if ( e1 == null || e2 == null ) { return true; }

		int keycode;

		// A finger that ends to the right of where it started sends a left key, and one that ends
		// to the left sends a right key, so one item is stepped each way.
		if ( isScrollingLeft( e1, e2 ) ) {
			keycode = KeyEvent.KEYCODE_DPAD_LEFT;
		} else if ( isScrollingRight( e1, e2 ) ) {
			keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
		} else {
			keycode = e1.getAction();
		}
		onKeyDown( keycode, null );

		// Returning true stops the superclass from running its own fling animation.
		return true;
	}

	private boolean isScrollingLeft( MotionEvent e1, MotionEvent e2 ){
		boolean scrollingLeft = false;
		if(e2.getX() > e1.getX()){
			scrollingLeft = true;
		}
		return scrollingLeft;
	}

	private boolean isScrollingRight( MotionEvent e1, MotionEvent e2 ){
		boolean scrollingRight = false;
		if(e2.getX() < e1.getX()){
			scrollingRight = true;
		}
		return scrollingRight;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Log.d(LOG_TAG, "Gallery onLayout called");
		if ( mOnLayoutCompleteListener != null ) {
			mOnLayoutCompleteListener.onLayoutCommence();
		}
		super.onLayout(changed, l, t, r, b);
		if ( mOnLayoutCompleteListener != null ) {
			mOnLayoutCompleteListener.onLayoutComplete();
		}
	}

	/**
	 * Interface to handle layout events triggered by this gallery.
	 */
	public interface OnLayoutCompleteListener {
		void onLayoutCommence();
		void onLayoutComplete();
	}
}
