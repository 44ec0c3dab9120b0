package net.landerio.fivefishv2.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Sliding drawer whose handle may hold buttons of its own. A touch that goes down on a visible
 * clickable view inside the handle belongs to that view, so the button gets its click and the
 * drawer does not move. A tap anywhere else on the handle toggles the drawer, and a drag there
 * moves it, as in the plain SlidingDrawer.
 */
public class ClickableSlidingDrawer extends SlidingDrawer {

	private final Rect mHitRect = new Rect();

	public ClickableSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			View handle = getHandle();
			if (handle instanceof ViewGroup) {
				handle.getHitRect(mHitRect);
				if (mHitRect.contains((int) event.getX(), (int) event.getY())
						&& hasClickableChildAt((ViewGroup) handle,
								(int) event.getX() - handle.getLeft(), (int) event.getY() - handle.getTop())) {
					return false;
				}
			}
		}
		return super.onInterceptTouchEvent(event);
	}

	/**
	 * Looks through the visible children under the point (given in the group's coordinates),
	 * topmost first, and their children in turn.
	 */
	private boolean hasClickableChildAt(ViewGroup group, int x, int y) {
		int scrolledX = x + group.getScrollX();
		int scrolledY = y + group.getScrollY();
		for (int i = group.getChildCount() - 1; i >= 0; i--) {
			View child = group.getChildAt(i);
			if (child.getVisibility() != View.VISIBLE) {
				continue;
			}
			child.getHitRect(mHitRect);
			if (!mHitRect.contains(scrolledX, scrolledY)) {
				continue;
			}
			if (child.isClickable() || child.isLongClickable()) {
				return true;
			}
			if (child instanceof ViewGroup
					&& hasClickableChildAt((ViewGroup) child, scrolledX - child.getLeft(), scrolledY - child.getTop())) {
				return true;
			}
		}
		return false;
	}
}
