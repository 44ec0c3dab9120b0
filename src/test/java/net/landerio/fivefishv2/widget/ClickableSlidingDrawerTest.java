/*
 * Builds a ClickableSlidingDrawer in code inside a plain activity. The handle is a LinearLayout
 * holding a 100x100 button, the content is a FrameLayout, and the drawer is laid out at 1000x2000.
 * tap sends a down and an up at one point, then settle advances the main looper and re-lays out
 * the drawer so movement completes before assertions. The tests cover toggling by a tap on the
 * handle, a button click that leaves the drawer closed, and a locked drawer ignoring taps.
 */
package net.landerio.fivefishv2.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import net.landerio.fivefishv2.AppTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import net.landerio.fivefish.R;

/** The bottom player drawer: a tap on its handle toggles it, a button on the handle keeps its click. */
@RunWith(AppTestRunner.class)
public class ClickableSlidingDrawerTest {

	private ClickableSlidingDrawer mDrawer;
	private LinearLayout mHandle;
	private Button mHandleButton;
	/**
	 * Counts calls of the open listener, so one open must give exactly 1.
	 */
	private int mOpened;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The handle and content attributes name the ids given to the two children below; they
		// must match.
		AttributeSet attrs = Robolectric.buildAttributeSet()
				.addAttribute(R.attr.handle, "@android:id/title")
				.addAttribute(R.attr.content, "@android:id/content")
				.build();
		mDrawer = new ClickableSlidingDrawer(activity, attrs);
		mHandle = new LinearLayout(activity);
		mHandle.setId(android.R.id.title);
		mHandleButton = new Button(activity);
		mHandle.addView(mHandleButton, new LinearLayout.LayoutParams(100, 100));
		mDrawer.addView(mHandle, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, 100));
		FrameLayout content = new FrameLayout(activity);
		content.setId(android.R.id.content);
		mDrawer.addView(content, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		// Called by hand because the drawer is built in code, not inflated, and only after both
		// children with those ids have been added.
		mDrawer.onFinishInflate();
		mDrawer.setOnDrawerOpenListener(() -> mOpened++);

		FrameLayout host = new FrameLayout(activity);
		activity.setContentView(host);
		host.addView(mDrawer, new FrameLayout.LayoutParams(1000, 2000));
		settle();
	}

	private void tap(float x, float y) {
		long time = SystemClock.uptimeMillis();
		// Down and up share one timestamp and point, so the pair reads as a tap, not a drag.
		MotionEvent down = MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, x, y, 0);
		mDrawer.dispatchTouchEvent(down);
		mDrawer.dispatchTouchEvent(up);
		settle();
	}

	private void settle() {
		// Twenty rounds of 50 ms give one second of looper time, each followed by an exact
		// 1000x2000 measure and layout so positions reflect the latest state.
		for (int i = 0; i < 20; i++) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			mDrawer.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
			mDrawer.layout(0, 0, 1000, 2000);
		}
	}

	@Test
	public void tapOnHandleTogglesDrawer() {
		// Closed, the 100-tall handle sits at the bottom: 2000 - 100 = 1900.
		assertEquals(1900, mHandle.getTop());

		// y 1950 lies within the handle's 1900–2000 band, and x 500 lies past the 100-wide button.
		tap(500, 1950);
		assertTrue(mDrawer.isOpened());
		assertEquals(1, mOpened);
		assertEquals(0, mHandle.getTop());

		// Once open, the handle's top is 0, so y 50 hits it.
		tap(500, 50);
		assertFalse(mDrawer.isOpened());
		assertEquals(1900, mHandle.getTop());
	}

	@Test
	public void buttonOnHandleGetsClickWithoutToggling() {
		final int[] clicks = { 0 };
		mHandleButton.setOnClickListener(v -> clicks[0]++);

		// (50, 1950) falls inside the button's 0–100 width on the handle row.
		tap(50, 1950);
		assertEquals(1, clicks[0]);
		assertFalse(mDrawer.isOpened());
	}

	@Test
	public void lockedDrawerIgnoresTap() {
		mDrawer.lockDrawer();
		tap(500, 1950);
		assertFalse(mDrawer.isOpened());
	}
}
