package com.zensatro.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import com.zensatro.R;

/**
 * The sliding side menu of the menu screens. It holds two children: the sidebar
 * ({@code animation_layout_sidebar}) and the content ({@code animation_layout_content}). Opening
 * slides the content to the right by the sidebar's width and uncovers the sidebar; closing slides
 * it back and hides the sidebar.
 *
 */
public class AnimationLayout extends ViewGroup {
	private static final String TAG = "ZensaTro.AnimationLayout";

	/** Length of the slide, in milliseconds. */
	private static final int DURATION = 250;

	/** The sidebar takes at most this part of the layout's width. */
	private static final float SIDEBAR_MAX_WIDTH = 0.8f;

	/**
	 * Told when the sidebar has opened or closed, and when the content is touched while the
	 * sidebar is open.
	 */
	public interface Listener {
		void onSidebarOpened();

		void onSidebarClosed();

		/**
		 * @return true when the touch is consumed: the content then gets none of the gesture.
		 */
		boolean onContentTouchedWhenOpening();
	}

	private View sidebar;
	private View content;
	private Listener listener;

	/** Whether the sidebar is open, or opening: the state the running slide leads to. */
	private boolean opened = false;
	private Animation slide;
	private boolean contentTouchConsumed = false;

	public AnimationLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		sidebar = findViewById(R.id.animation_layout_sidebar);
		content = findViewById(R.id.animation_layout_content);
		if (sidebar == null || content == null) {
			throw new IllegalStateException("AnimationLayout needs the children animation_layout_sidebar and animation_layout_content");
		}
		// the content covers the sidebar, and gets the touches first
		bringChildToFront(content);
		sidebar.setVisibility(INVISIBLE);
	}

	public void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * @return true while the sidebar is open (or opening).
	 */
	public boolean isOpening() {
		return opened;
	}

	public void openSidebar() {
		if (!opened) {
			toggleSidebar();
		}
	}

	public void closeSidebar() {
		if (opened) {
			toggleSidebar();
		}
	}

	/**
	 * Opens the sidebar when it is closed and closes it when it is open. The content is laid out
	 * at its new place at once and slides there; the listener is told when the slide ends.
	 */
	public void toggleSidebar() {
		endSlide();
		opened = !opened;
		Log.d(TAG, opened ? "opening the sidebar" : "closing the sidebar");
		if (opened) {
			sidebar.setVisibility(VISIBLE);
		}
		int sidebarWidth = sidebar.getMeasuredWidth();
		requestLayout();

		if (getWindowToken() == null || sidebarWidth == 0) {
			// not on screen: nothing to animate
			slideEnded();
			return;
		}
		// the content moves from where it was to where it now is laid out
		slide = new TranslateAnimation(opened ? -sidebarWidth : sidebarWidth, 0, 0, 0);
		slide.setDuration(DURATION);
		slide.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// nothing to prepare: the content is already laid out at its new place
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// the slide does not repeat
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				if (animation == slide) {
					slide = null;
					slideEnded();
				}
			}
		});
		content.startAnimation(slide);
	}

	/**
	 * Finishes a slide still running, so that its end is told before the next one starts.
	 */
	private void endSlide() {
		if (slide != null) {
			Animation running = slide;
			slide = null;
			running.setAnimationListener(null);
			content.clearAnimation();
			slideEnded();
		}
	}

	private void slideEnded() {
		if (opened) {
			if (listener != null) {
				listener.onSidebarOpened();
			}
		} else {
			sidebar.setVisibility(INVISIBLE);
			if (listener != null) {
				listener.onSidebarClosed();
			}
		}
	}

	/**
	 * While the sidebar is open, a touch on the content goes to the listener; when it consumes
	 * it, the rest of that gesture is kept from the content.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			contentTouchConsumed = opened && listener != null && event.getX() >= contentLeft()
					&& listener.onContentTouchedWhenOpening();
		}
		if (contentTouchConsumed) {
			if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
				contentTouchConsumed = false;
			}
			return true;
		}
		return super.dispatchTouchEvent(event);
	}

	private int contentLeft() {
		return opened ? sidebar.getMeasuredWidth() : 0;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		int width = getMeasuredWidth();
		int heightSpec = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);

		content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);

		int maxSidebarWidth = (int) (width * SIDEBAR_MAX_WIDTH);
		int sidebarWidth = sidebar.getLayoutParams().width;
		int sidebarWidthSpec;
		if (sidebarWidth >= 0) {
			sidebarWidthSpec = MeasureSpec.makeMeasureSpec(Math.min(sidebarWidth, maxSidebarWidth), MeasureSpec.EXACTLY);
		} else if (sidebarWidth == LayoutParams.MATCH_PARENT) {
			sidebarWidthSpec = MeasureSpec.makeMeasureSpec(maxSidebarWidth, MeasureSpec.EXACTLY);
		} else {
			sidebarWidthSpec = MeasureSpec.makeMeasureSpec(maxSidebarWidth, MeasureSpec.AT_MOST);
		}
		sidebar.measure(sidebarWidthSpec, heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		sidebar.layout(0, 0, sidebar.getMeasuredWidth(), height);
		int left = contentLeft();
		content.layout(left, 0, left + width, height);
	}
}
