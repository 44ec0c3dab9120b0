package net.landerio.fivefishv2.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import net.landerio.fivefish.R;

/**
 * Vertical drawer in the manner of the old framework SlidingDrawer: a handle and a content view,
 * both children named by the handle and content attributes. Closed, only the handle shows, at the
 * bottom of this view; open, the handle sits at the top with the content under it.
 * The drawer opens and closes by tapping the handle, dragging it, or from code, with or without
 * animation. This view should fill the area the open drawer covers.
 */
public class SlidingDrawer extends ViewGroup {

	/** Time of a full open or close animation; a partial one takes its share. */
	private static final int ANIMATION_DURATION_MS = 300;
	/** A release faster than this (dp per second) goes the way the finger moved. */
	private static final int MAXIMUM_MAJOR_VELOCITY_DP = 200;

	private final int mHandleId;
	private final int mContentId;
	private View mHandle;
	private View mContent;

	private final int mTouchSlop;
	private final float mMaximumMajorVelocity;

	private final Rect mFrame = new Rect();

	private boolean mExpanded;
	private boolean mLocked;
	private boolean mTracking;
	private boolean mAnimating;
	/** Top of the handle while it is dragged or animated; at rest the state decides it. */
	private int mHandleTop;
	private int mTouchDelta;
	private float mTouchDownY;
	private VelocityTracker mVelocityTracker;
	private ValueAnimator mAnimator;

	private OnDrawerOpenListener mOnDrawerOpenListener;
	private OnDrawerCloseListener mOnDrawerCloseListener;
	private OnDrawerScrollListener mOnDrawerScrollListener;
	private OnLayoutCompleteListener mOnLayoutCompleteListener;

	public SlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingDrawer);
		mHandleId = a.getResourceId(R.styleable.SlidingDrawer_handle, 0);
		mContentId = a.getResourceId(R.styleable.SlidingDrawer_content, 0);
		a.recycle();

		if (mHandleId == 0) {
			throw new IllegalArgumentException("The handle attribute is required and must refer to a valid child.");
		}
		if (mContentId == 0) {
			throw new IllegalArgumentException("The content attribute is required and must refer to a valid child.");
		}

		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mMaximumMajorVelocity = MAXIMUM_MAJOR_VELOCITY_DP * getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		mHandle = findViewById(mHandleId);
		if (mHandle == null) {
			throw new IllegalArgumentException("The handle attribute must refer to an existing child.");
		}
		// A click on the handle (keyboard, accessibility) toggles the drawer like a tap.
		mHandle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!mLocked) {
					animateToggle();
				}
			}
		});

		mContent = findViewById(mContentId);
		if (mContent == null) {
			throw new IllegalArgumentException("The content attribute must refer to an existing child.");
		}
		// The drawer starts closed.
		mContent.setVisibility(View.GONE);
	}

	/**
	 * The handle keeps its own size; the content gets the full width and the height left below
	 * the handle of the open drawer. The content is measured even while hidden, so it is ready
	 * when a drag or an animation shows it.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		measureChild(mHandle, widthMeasureSpec, heightMeasureSpec);

		int contentHeight = Math.max(0, heightSize - mHandle.getMeasuredHeight());
		mContent.measure(MeasureSpec.makeMeasureSpec(widthSize, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));

		setMeasuredDimension(widthSize, heightSize);
	}

	/**
	 * The handle is centred horizontally and the content hangs below it. While the handle is
	 * dragged or animated, it keeps its current position. The layout listener hears of every
	 * pass, after the children are placed.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (!mTracking && !mAnimating) {
			mHandleTop = mExpanded ? getOpenedTop() : getClosedTop();
		}

		int width = r - l;
		int handleWidth = mHandle.getMeasuredWidth();
		int handleHeight = mHandle.getMeasuredHeight();
		int handleLeft = (width - handleWidth) / 2;
		mHandle.layout(handleLeft, mHandleTop, handleLeft + handleWidth, mHandleTop + handleHeight);

		int contentTop = mHandleTop + handleHeight;
		mContent.layout(0, contentTop, mContent.getMeasuredWidth(), contentTop + mContent.getMeasuredHeight());

		if (mOnLayoutCompleteListener != null) {
			mOnLayoutCompleteListener.onLayoutComplete();
		}
	}

	/**
	 * A touch going down on the handle is taken over, so the handle follows the finger. Touches
	 * elsewhere go to the children; while an animation runs, all touches are held back.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (mLocked) {
			return false;
		}
		if (mAnimating) {
			return true;
		}

		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mHandle.getHitRect(mFrame);
			if (!mFrame.contains((int) event.getX(), (int) event.getY())) {
				return false;
			}
			startTracking(event);
		}
		return mTracking;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mTracking) {
			mVelocityTracker.addMovement(event);
			switch (event.getActionMasked()) {
				case MotionEvent.ACTION_MOVE:
					moveHandle((int) event.getY() - mTouchDelta);
					break;

				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL: {
					mVelocityTracker.computeCurrentVelocity(1000);
					float velocity = mVelocityTracker.getYVelocity();
					boolean isTap = event.getActionMasked() == MotionEvent.ACTION_UP
							&& Math.abs(event.getY() - mTouchDownY) < mTouchSlop;
					stopTracking();

					if (isTap) {
						// A tap toggles: it opens a closed drawer and closes an open one.
						playSoundEffect(SoundEffectConstants.CLICK);
						animateTo(!mExpanded, 0);
					} else {
						animateTo(shouldOpenAfterRelease(velocity), velocity);
					}
					break;
				}
			}
		}
		return mTracking || mAnimating || super.onTouchEvent(event);
	}

	/**
	 * A fast release goes the way the finger moved. Otherwise an open drawer closes once its
	 * handle was pulled down by more than the handle's height, and a closed one opens once its
	 * handle was pushed above the middle.
	 */
	private boolean shouldOpenAfterRelease(float velocity) {
		if (velocity > mMaximumMajorVelocity) {
			return false;
		}
		if (velocity < -mMaximumMajorVelocity) {
			return true;
		}
		if (mExpanded) {
			return mHandleTop <= getOpenedTop() + mHandle.getHeight();
		}
		return mHandleTop < getHeight() / 2;
	}

	private void startTracking(MotionEvent event) {
		mTracking = true;
		mHandle.setPressed(true);
		prepareContent();
		if (mOnDrawerScrollListener != null) {
			mOnDrawerScrollListener.onScrollStarted();
		}
		mHandleTop = mHandle.getTop();
		mTouchDownY = event.getY();
		mTouchDelta = (int) event.getY() - mHandleTop;
		// The down event itself reaches onTouchEvent next, which records it.
		mVelocityTracker = VelocityTracker.obtain();
	}

	private void stopTracking() {
		mHandle.setPressed(false);
		mTracking = false;
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	/** The content must be shown while it moves with the handle. */
	private void prepareContent() {
		if (mContent.getVisibility() != View.VISIBLE) {
			mContent.setVisibility(View.VISIBLE);
		}
	}

	private int getOpenedTop() {
		return 0;
	}

	private int getClosedTop() {
		return getHeight() - mHandle.getMeasuredHeight();
	}

	/** Puts the handle at the given top, kept between the open and the closed positions, with the content below it. */
	private void moveHandle(int top) {
		int openedTop = getOpenedTop();
		int closedTop = getClosedTop();
		if (top < openedTop) {
			top = openedTop;
		} else if (top > closedTop) {
			top = closedTop;
		}
		mHandleTop = top;
		mHandle.offsetTopAndBottom(top - mHandle.getTop());
		mContent.offsetTopAndBottom(top + mHandle.getHeight() - mContent.getTop());
		invalidate();
	}

	/**
	 * Animates the handle from where it is to the open or the closed position. The position is
	 * worked out afresh on each frame, so a drawer shown just before the call (not yet laid out)
	 * still slides in. A release velocity (pixels per second) can shorten the animation.
	 */
	private void animateTo(final boolean open, float velocity) {
		stopAnimation();

		int openedTop = getOpenedTop();
		int closedTop = getClosedTop();
		int currentTop = (mTracking || mHandle.getHeight() > 0) ? mHandle.getTop() : closedTop;
		float startFraction;
		if (closedTop > openedTop) {
			startFraction = (float) (closedTop - currentTop) / (closedTop - openedTop);
			startFraction = Math.max(0f, Math.min(1f, startFraction));
		} else {
			startFraction = mExpanded ? 1f : 0f;
		}
		float endFraction = open ? 1f : 0f;

		long duration = (long) (ANIMATION_DURATION_MS * Math.abs(endFraction - startFraction));
		if (Math.abs(velocity) > 0) {
			long flingDuration = (long) (Math.abs(endFraction - startFraction) * Math.abs(closedTop - openedTop) * 1000 / Math.abs(velocity));
			duration = Math.min(duration, flingDuration);
		}

		mAnimating = true;
		prepareContent();

		final ValueAnimator animator = ValueAnimator.ofFloat(startFraction, endFraction);
		animator.setDuration(duration);
		animator.setInterpolator(new DecelerateInterpolator());
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if (mAnimator != animation) {
					return;
				}
				float fraction = (Float) animation.getAnimatedValue();
				int closed = getClosedTop();
				moveHandle(closed - Math.round(fraction * (closed - getOpenedTop())));
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// A stopped animation (replaced, or overtaken by open/close) ends silently.
				if (mAnimator != animation) {
					return;
				}
				mAnimator = null;
				mAnimating = false;
				if (open) {
					openDrawer();
				} else {
					closeDrawer();
				}
				invalidate();
				requestLayout();
				if (mOnDrawerScrollListener != null) {
					mOnDrawerScrollListener.onScrollEnded();
				}
			}
		});
		mAnimator = animator;
		animator.start();
	}

	private void stopAnimation() {
		if (mAnimator != null) {
			ValueAnimator animator = mAnimator;
			mAnimator = null;
			animator.cancel();
		}
		mAnimating = false;
	}

	/** Hides the content; the close listener hears of it only when the drawer was open. */
	private void closeDrawer() {
		mContent.setVisibility(View.GONE);
		if (!mExpanded) {
			return;
		}
		mExpanded = false;
		if (mOnDrawerCloseListener != null) {
			mOnDrawerCloseListener.onDrawerClosed();
		}
	}

	/** Shows the content; the open listener hears of it only when the drawer was closed. */
	private void openDrawer() {
		mContent.setVisibility(View.VISIBLE);
		if (mExpanded) {
			return;
		}
		mExpanded = true;
		if (mOnDrawerOpenListener != null) {
			mOnDrawerOpenListener.onDrawerOpened();
		}
	}

	/** Opens the drawer at once, without animation. */
	public void open() {
		stopAnimation();
		openDrawer();
		invalidate();
		requestLayout();
	}

	/** Closes the drawer at once, without animation. */
	public void close() {
		stopAnimation();
		closeDrawer();
		invalidate();
		requestLayout();
	}

	/** Opens the drawer with an animation; the scroll listener hears its start and its end. */
	public void animateOpen() {
		if (mOnDrawerScrollListener != null) {
			mOnDrawerScrollListener.onScrollStarted();
		}
		animateTo(true, 0);
	}

	/** Closes the drawer with an animation; the scroll listener hears its start and its end. */
	public void animateClose() {
		if (mOnDrawerScrollListener != null) {
			mOnDrawerScrollListener.onScrollStarted();
		}
		animateTo(false, 0);
	}

	public void animateToggle() {
		if (mExpanded) {
			animateClose();
		} else {
			animateOpen();
		}
	}

	/** True once the drawer is fully open; it turns false when it is fully closed again. */
	public boolean isOpened() {
		return mExpanded;
	}

	/** A locked drawer ignores taps and drags on its handle; code can still open and close it. */
	public void lockDrawer() {
		mLocked = true;
	}

	public void unlockDrawer() {
		mLocked = false;
	}

	public View getHandle() {
		return mHandle;
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener onDrawerOpenListener) {
		mOnDrawerOpenListener = onDrawerOpenListener;
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener onDrawerCloseListener) {
		mOnDrawerCloseListener = onDrawerCloseListener;
	}

	public void setOnDrawerScrollListener(OnDrawerScrollListener onDrawerScrollListener) {
		mOnDrawerScrollListener = onDrawerScrollListener;
	}

	public void setOnLayoutCompleteListener(OnLayoutCompleteListener onLayoutCompleteListener) {
		mOnLayoutCompleteListener = onLayoutCompleteListener;
	}

	/** Callback invoked when the drawer is opened. */
	public interface OnDrawerOpenListener {
		void onDrawerOpened();
	}

	/** Callback invoked when the drawer is closed. */
	public interface OnDrawerCloseListener {
		void onDrawerClosed();
	}

	/** Callback invoked when the drawer starts and stops moving (dragged or animated). */
	public interface OnDrawerScrollListener {
		void onScrollStarted();

		void onScrollEnded();
	}

	/** Callback invoked after each layout pass of the drawer. */
	public interface OnLayoutCompleteListener {
		void onLayoutComplete();
	}
}
