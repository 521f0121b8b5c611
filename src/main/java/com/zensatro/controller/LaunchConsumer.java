package com.zensatro.controller;

/**
 * Interface to override in the Launch activity
 * 
 */
public interface LaunchConsumer {
	/**
	 * Callback executed after the register services in background
	 */
	public void launchComplete();
}
