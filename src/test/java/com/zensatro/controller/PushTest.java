package com.zensatro.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.zensatro.AppTestCase;
import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.ui.activities.LaunchActivity;
import com.zensatro.ui.activities.PayInvoiceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTestCase {

	/** Run the intent service the app's GCM receiver started last. */
	static void runStartedService() {
		Intent intent = shadowOf(Application.getInstance()).getNextStartedService();
		assertNotNull("no service started", intent);
		assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	static boolean registeredOnServer() {
		return Application.getInstance().getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE)
				.getBoolean("onServer", false);
	}

	@Test
	public void registerForPushes() {
		logIn(JANE, JANE_PASSWORD);
		await(() -> shadowOf(Application.getInstance()).peekNextStartedService() != null);
		runStartedService();
		await(PushTest::registeredOnServer);
		JsonObject registration = server.list("gcm_registrations").get(0).getAsJsonObject();
		assertEquals("customer", registration.get("role").getAsString());
		assertEquals(1, registration.get("user_id").getAsInt());
		assertEquals(com.google.android.gcm.GCMRegistrar.getRegistrationId(Application.getInstance()),
				registration.get("registration_id").getAsString());
	}

	@Test
	public void receiveAPush() {
		initClient();
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(Application.getInstance().getPackageName())
				.putExtra("type", "message").putExtra(GCMIntentService.MESSAGE_ID, "2").putExtra("message", "A new message from The Lighthouse");
		Application.getInstance().sendBroadcast(push);
		await(() -> shadowOf(Application.getInstance()).peekNextStartedService() != null);
		runStartedService();

		NotificationManager notifications = (NotificationManager) Application.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(notifications).size() == 1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("A new message from The Lighthouse", notification.tickerText.toString());
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("message", opens.getStringExtra("type"));
		assertEquals("2", opens.getStringExtra(GCMIntentService.MESSAGE_ID));
		assertTrue(shadowOf(Application.getInstance()).getBroadcastIntents().stream()
				.anyMatch(intent -> GCMIntentService.MESSAGE_ACTION.equals(intent.getAction())));
	}

	@Test
	public void openWhatThePushNames() {
		logIn(JANE, JANE_PASSWORD);
		Intent notification = new Intent(Application.getInstance(), LaunchActivity.class).putExtra("type", "invoice")
				.putExtra(GCMIntentService.INVOICE_ID, "2");
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, notification).setup().get();
		PayInvoiceActivity invoice = follow(launch, PayInvoiceActivity.class);
		await(() -> ((android.widget.TextView) invoice.findViewById(R.id.invoice_info_total)).length() > 0);
		assertEquals("$21.65", ((android.widget.TextView) invoice.findViewById(R.id.invoice_info_total)).getText().toString());
		assertEquals(android.view.View.VISIBLE, invoice.findViewById(R.id.btnDone).getVisibility());
	}
}
