package com.zensatro.ui.components;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns a horizontal fling into {@link #onSwipeLeft()} or {@link #onSwipeRight()}: override the
 * ones you need.
 *
 */
public class OnSwipeTouchListener implements View.OnTouchListener {
	private static final String TAG = "ZensaTro.OnSwipeTouchListener";

	/** Shortest swipe, in dp. */
	private static final int SWIPE_MIN_DISTANCE_DP = 60;

	private final GestureDetector gestureDetector;
	private final float minDistance;
	private final int minVelocity;

	private long lastEventTime = -1;
	private int lastAction = -1;
	private boolean lastResult = false;

	public OnSwipeTouchListener(Context context) {
		gestureDetector = new GestureDetector(context, new GestureListener());
		minDistance = SWIPE_MIN_DISTANCE_DP * context.getResources().getDisplayMetrics().density;
		minVelocity = ViewConfiguration.get(context).getScaledMinimumFlingVelocity();
	}

	/**
	 * Called on a fling from left to right.
	 */
	public void onSwipeRight() {
		Log.d(TAG, "swipe right");
	}

	/**
	 * Called on a fling from right to left.
	 */
	public void onSwipeLeft() {
		Log.d(TAG, "swipe left");
	}

	/**
	 * Feeds the event to the gesture detector. The view may be null. An activity that hands every
	 * event on may pass the same event that the view's own listener already got: a repeat is
	 * ignored.
	 */
	@Override
	public boolean onTouch(View view, MotionEvent event) {
		if (event.getEventTime() == lastEventTime && event.getActionMasked() == lastAction) {
			return lastResult;
		}
		lastEventTime = event.getEventTime();
		lastAction = event.getActionMasked();
		lastResult = gestureDetector.onTouchEvent(event);
		return lastResult;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent event) {
			return true;
		}

		@Override
		public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
			if (start == null) {
				return false;
			}
			float distanceX = end.getX() - start.getX();
			float distanceY = end.getY() - start.getY();
			if (Math.abs(distanceX) > Math.abs(distanceY) && Math.abs(distanceX) > minDistance
					&& Math.abs(velocityX) > minVelocity) {
				if (distanceX > 0) {
					onSwipeRight();
				} else {
					onSwipeLeft();
				}
				return true;
			}
			return false;
		}
	}
}
