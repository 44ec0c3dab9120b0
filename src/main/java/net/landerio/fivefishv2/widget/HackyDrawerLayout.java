package net.landerio.fivefishv2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * DrawerLayout that survives the IllegalArgumentException ("pointerIndex out of range") its drag
 * helper can throw while intercepting a multi-touch gesture. The event is then simply not
 * intercepted.
 */
public class HackyDrawerLayout extends DrawerLayout {

	private static final String LOG_TAG = "HackyDrawerLayout";

	public HackyDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			return super.onInterceptTouchEvent(ev);
		} catch (IllegalArgumentException e) {
			Log.w(LOG_TAG, "onInterceptTouchEvent: " + e.getMessage());
			return false;
		}
	}
}
