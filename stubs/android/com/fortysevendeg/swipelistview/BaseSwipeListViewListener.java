/*
 * Stand-in for the SwipeListView library (com.fortysevendeg.swipelistview), which no registry
 * serves. Written from this app's callers.
 */
package com.fortysevendeg.swipelistview;

/**
 * Told what happens to the rows of a {@link SwipeListView}. Every callback does nothing by
 * default: override the ones you need.
 */
public class BaseSwipeListViewListener {

	/**
	 * A row has opened: its back view shows.
	 *
	 * @param toRight whether its front view went to the right.
	 */
	public void onOpened(int position, boolean toRight) {
	}

	/**
	 * A row has closed: its front view covers the back again.
	 *
	 * @param fromRight whether its front view came back from the right.
	 */
	public void onClosed(int position, boolean fromRight) {
	}

	/**
	 * The front view of a row was clicked.
	 */
	public void onClickFrontView(int position) {
	}

	/**
	 * The back view of an open row was clicked (not one of its own buttons).
	 */
	public void onClickBackView(int position) {
	}
}
