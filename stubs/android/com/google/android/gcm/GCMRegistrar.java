/*
 * Stand-in for Google Cloud Messaging's client library (com.google.android.gcm), a push service that
 * can't be had here: it registers the device locally and hands the registration to the app's own
 * receiver and service. Written from this app's callers.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Registers the device for pushes and keeps its registration.
 */
public final class GCMRegistrar {
	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";
	private static final String PROPERTY_ON_SERVER = "onServer";

	private GCMRegistrar() {
	}

	/**
	 * @return the registration id, or "" when the device is not registered.
	 */
	public static String getRegistrationId(Context context) {
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	/**
	 * Register the device: the registration reaches the app's receiver as a broadcast.
	 */
	public static void register(Context context, String... senderIds) {
		Intent registration = new Intent(ACTION_REGISTRATION);
		registration.setPackage(context.getPackageName());
		registration.addCategory(context.getPackageName());
		registration.putExtra(EXTRA_REGISTRATION_ID, senderIds[0] + ":" + UUID.randomUUID());
		context.sendBroadcast(registration);
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		preferences(context).edit().putBoolean(PROPERTY_ON_SERVER, flag).commit();
	}

	static void setRegistrationId(Context context, String regId) {
		preferences(context).edit().putString(PROPERTY_REG_ID, regId).putBoolean(PROPERTY_ON_SERVER, false).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}
}
