package com.zensatro.ui.activities;

/**
 * An interface that represent a closeable screen
 */
public interface ICloseableScreen {
	/**
	 * Close the application
	 */
	void closeApp();
}
