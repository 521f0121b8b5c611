/*
 * Points the GCM broadcast receiver at GCMIntentService, which handles the incoming messages.
 */
package com.zensatro.controller;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * GCM Receiver
 *
 */
public class GCMReceiver extends GCMBroadcastReceiver {
	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "com.zensatro.controller.GCMIntentService";
	}
}
