/*
 * Stand-in for the SwipeListView library (com.fortysevendeg.swipelistview), which no registry
 * serves. Written from this app's callers.
 */
package com.fortysevendeg.swipelistview;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

import com.zensatro.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A list whose rows have a front view covering a back view (the ids of the attributes
 * {@code swipeFrontView} and {@code swipeBackView}). A horizontal swipe on a row, or
 * {@link #openAnimate(int)}, slides the front away and leaves the back showing; the row is open
 * until it is closed again. Clicks on the front and back views, and rows opening and closing, are
 * told to the {@link BaseSwipeListViewListener}.
 */
public class SwipeListView extends ListView {
	private static final String TAG = "SwipeListView";

	/** Length of a slide, in milliseconds. */
	private static final int ANIMATION_TIME = 250;

	/** How far the front moves when a row only shows that it can be swiped. */
	private static final float PEEK = 0.3f;

	private int frontViewId;
	private int backViewId;
	private int touchSlop;
	private BaseSwipeListViewListener listener = new BaseSwipeListViewListener();

	/** The open rows: position, and whether the front went to the right. */
	private final Map<Integer, Boolean> openedItems = new HashMap<Integer, Boolean>();

	private RowAdapter rowAdapter;

	private float downX;
	private float downY;
	private int downPosition = INVALID_POSITION;
	private boolean swiping = false;

	public SwipeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context.obtainStyledAttributes(attrs, R.styleable.SwipeListView));
	}

	public SwipeListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context.obtainStyledAttributes(attrs, R.styleable.SwipeListView, defStyle, 0));
	}

	private void init(TypedArray attributes) {
		// Without the attributes this stub falls back to R.id.front and R.id.back. The library
		// instead looks up ids named swipelist_frontview and swipelist_backview and throws a
		// RuntimeException when those are missing too.
		frontViewId = attributes.getResourceId(R.styleable.SwipeListView_swipeFrontView, R.id.front);
		backViewId = attributes.getResourceId(R.styleable.SwipeListView_swipeBackView, R.id.back);
		attributes.recycle();
		touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	public void setSwipeListViewListener(BaseSwipeListViewListener listener) {
		this.listener = listener == null ? new BaseSwipeListViewListener() : listener;
	}

	/**
	 * The rows come from the adapter given, each made ready to be swiped and clicked.
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		if (rowAdapter != null) {
			rowAdapter.adapter.unregisterDataSetObserver(dataSetObserver);
		}
		openedItems.clear();
		rowAdapter = null;
		if (adapter != null) {
			rowAdapter = new RowAdapter(adapter);
			adapter.registerDataSetObserver(dataSetObserver);
		}
		super.setAdapter(rowAdapter);
	}

	/**
	 * Opens a row: its front slides away to the left and its back shows.
	 */
	public void openAnimate(int position) {
		open(position, false);
	}

	/**
	 * Closes a row, when it is open.
	 */
	public void closeAnimate(int position) {
		Boolean fromRight = openedItems.remove(position);
		if (fromRight == null) {
			return;
		}
		View front = frontViewAt(position);
		if (front != null) {
			front.setVisibility(VISIBLE);
			front.startAnimation(slide(fromRight ? 1 : -1, 0));
		}
		listener.onClosed(position, fromRight);
	}

	/**
	 * Closes every open row.
	 */
	public void closeOpenedItems() {
		for (Integer position : new ArrayList<Integer>(openedItems.keySet())) {
			closeAnimate(position);
		}
	}

	/**
	 * Shows that a closed row can be swiped: its front slides a little way and comes back. The
	 * row stays closed.
	 */
	public void simulateAnimate(int position) {
		View front = frontViewAt(position);
		if (front != null && !openedItems.containsKey(position)) {
			Animation peek = slide(0, -PEEK);
			peek.setDuration(2 * ANIMATION_TIME);
			peek.setInterpolator(new Interpolator() {
				@Override
				public float getInterpolation(float input) {
					// there and back
					return (float) Math.sin(Math.PI * input);
				}
			});
			front.startAnimation(peek);
		}
	}

	private void open(int position, boolean toRight) {
		if (openedItems.containsKey(position)) {
			return;
		}
		openedItems.put(position, toRight);
		View front = frontViewAt(position);
		if (front != null) {
			front.setVisibility(INVISIBLE);
			front.startAnimation(slide(0, toRight ? 1 : -1));
		}
		listener.onOpened(position, toRight);
	}

	/**
	 * A horizontal slide, in widths of the view it moves.
	 */
	private static Animation slide(float from, float to) {
		Animation slide = new TranslateAnimation(Animation.RELATIVE_TO_SELF, from, Animation.RELATIVE_TO_SELF, to,
				Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0);
		slide.setDuration(ANIMATION_TIME);
		return slide;
	}

	/**
	 * @return the front view of the row shown for the position; null when it isn't shown.
	 */
	private View frontViewAt(int position) {
		View row = getChildAt(position - getFirstVisiblePosition());
		return row == null ? null : row.findViewById(frontViewId);
	}

	/**
	 * Shows the row closed or open, as its position is, and routes the clicks on its front and
	 * back views to the listener.
	 */
	private void prepareRow(View row, int position) {
		View front = row.findViewById(frontViewId);
		if (front != null) {
			front.setTag(frontViewId, position);
			front.setOnClickListener(frontClickListener);
			front.clearAnimation();
			front.setVisibility(openedItems.containsKey(position) ? INVISIBLE : VISIBLE);
		}
		View back = row.findViewById(backViewId);
		if (back != null) {
			back.setTag(backViewId, position);
			back.setOnClickListener(backClickListener);
		}
	}

	private final OnClickListener frontClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			listener.onClickFrontView((Integer) view.getTag(frontViewId));
		}
	};

	private final OnClickListener backClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			listener.onClickBackView((Integer) view.getTag(backViewId));
		}
	};

	/**
	 * Rows change with the data: the open ones close.
	 */
	private final DataSetObserver dataSetObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			closeOpenedItems();
		}

		@Override
		public void onInvalidated() {
			closeOpenedItems();
		}
	};

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return trackSwipe(event) || super.onInterceptTouchEvent(event);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return trackSwipe(event) || super.onTouchEvent(event);
	}

	/**
	 * Follows a horizontal swipe on a row: once the finger has moved sideways, the gesture is the
	 * list's; lifted far enough, it opens the row (or closes it when it was open).
	 *
	 * @return true while a swipe is going on.
	 */
	private boolean trackSwipe(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			downPosition = pointToPosition((int) downX, (int) downY);
			swiping = false;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (!swiping && downPosition != INVALID_POSITION) {
				float distanceX = Math.abs(event.getX() - downX);
				if (distanceX > touchSlop && distanceX > Math.abs(event.getY() - downY)) {
					swiping = true;
					if (getParent() != null) {
						getParent().requestDisallowInterceptTouchEvent(true);
					}
					// the list neither scrolls nor clicks on this gesture
					MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
				}
			}
			return swiping;
		case MotionEvent.ACTION_UP:
			if (swiping) {
				swiping = false;
				float distanceX = event.getX() - downX;
				if (Math.abs(distanceX) > getWidth() / 4f) {
					Log.d(TAG, "row " + downPosition + " swiped " + (distanceX > 0 ? "right" : "left"));
					if (openedItems.containsKey(downPosition)) {
						closeAnimate(downPosition);
					} else {
						open(downPosition, distanceX > 0);
					}
				}
				return true;
			}
			return false;
		case MotionEvent.ACTION_CANCEL:
			swiping = false;
			return false;
		default:
			return swiping;
		}
	}

	/**
	 * Hands out the adapter's rows, made ready by {@link #prepareRow(View, int)}.
	 */
	private class RowAdapter extends BaseAdapter implements WrapperListAdapter {
		final ListAdapter adapter;

		RowAdapter(ListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return adapter;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = adapter.getView(position, convertView, parent);
			prepareRow(row, position);
			return row;
		}

		@Override
		public int getCount() {
			return adapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return adapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return adapter.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return adapter.hasStableIds();
		}

		@Override
		public int getViewTypeCount() {
			return adapter.getViewTypeCount();
		}

		@Override
		public int getItemViewType(int position) {
			return adapter.getItemViewType(position);
		}

		@Override
		public boolean isEnabled(int position) {
			return adapter.isEnabled(position);
		}

		@Override
		public boolean areAllItemsEnabled() {
			return adapter.areAllItemsEnabled();
		}

		@Override
		public boolean isEmpty() {
			return adapter.isEmpty();
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			adapter.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			adapter.unregisterDataSetObserver(observer);
		}
	}
}
