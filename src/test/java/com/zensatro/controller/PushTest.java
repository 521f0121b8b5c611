package com.zensatro.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensatro.AppTestCase;
import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.ui.activities.AppointmentsActivity;
import com.zensatro.ui.activities.LaunchActivity;
import com.zensatro.ui.activities.MessagesActivity;
import com.zensatro.ui.activities.PayInvoiceActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushTest extends AppTestCase {

	/** Run the intent service the app's GCM receiver started last. */
	static void runStartedService() {
		// getNextStartedService removes the intent it returns, so each call sees the next service
		// start.
		Intent intent = shadowOf(Application.getInstance()).getNextStartedService();
		assertNotNull("no service started", intent);
		assertEquals(GCMIntentService.class.getName(), intent.getComponent().getClassName());
		// Builds the service and hands it the intent as the system would, with flags 0 and start
		// id 1.
		Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
	}

	static boolean registeredOnServer() {
		// Reads the onServer flag from the GCM preferences file; it is false until that flag is
		// written.
		return Application.getInstance().getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE)
				.getBoolean("onServer", false);
	}

	@Test
	public void registerForPushes() {
		logIn(JANE, JANE_PASSWORD);
		// Logging in starts a service, which must be run by hand before the registration can reach
		// the server.
		await(() -> shadowOf(Application.getInstance()).peekNextStartedService() != null);
		runStartedService();
		await(PushTest::registeredOnServer);
		JsonObject registration = server.list("gcm_registrations").get(0).getAsJsonObject();
		assertEquals("customer", registration.get("role").getAsString());
		assertEquals(1, registration.get("user_id").getAsInt());
		// The server must hold the same registration id that the registrar stored on the device.
		assertEquals(com.google.android.gcm.GCMRegistrar.getRegistrationId(Application.getInstance()),
				registration.get("registration_id").getAsString());
	}

	@Test
	public void receiveAPush() {
		// Only the client is initialised, so no one is logged in when this push arrives.
		initClient();
		// Mimics a GCM message broadcast limited to the app's package, with the type, message id
		// and text as extras.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(Application.getInstance().getPackageName())
				.putExtra("type", "message").putExtra(GCMIntentService.MESSAGE_ID, "2").putExtra("message", "A new message from The Lighthouse");
		Application.getInstance().sendBroadcast(push);
		await(() -> shadowOf(Application.getInstance()).peekNextStartedService() != null);
		runStartedService();

		NotificationManager notifications = (NotificationManager) Application.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> shadowOf(notifications).size() == 1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("A new message from The Lighthouse", notification.tickerText.toString());
		// The notification's content intent keeps the push's type and id, the same extras that
		// openPush sends to the launch screen.
		Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals("message", opens.getStringExtra("type"));
		assertEquals("2", opens.getStringExtra(GCMIntentService.MESSAGE_ID));
		// the service posts the notification, then broadcasts the message to open screens
		await(() -> shadowOf(Application.getInstance()).getBroadcastIntents().stream()
				.anyMatch(intent -> GCMIntentService.MESSAGE_ACTION.equals(intent.getAction())));
	}

	/** Start the app as the push's notification does. */
	static <T extends android.app.Activity> T openPush(String type, String idExtra, String id, Class<T> screen) {
		Intent notification = new Intent(Application.getInstance(), LaunchActivity.class).putExtra("type", type).putExtra(idExtra, id);
		// follow reads the next started activity at once, without waiting, so the launch activity
		// must start the screen during setup.
		return follow(Robolectric.buildActivity(LaunchActivity.class, notification).setup().get(), screen);
	}

	static String text(android.app.Activity activity, int id) {
		// Throws if the screen has no view with this id, or if that view is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void openWhatThePushNames() {
		logIn(JANE, JANE_PASSWORD);
		PayInvoiceActivity invoice = openPush("invoice", GCMIntentService.INVOICE_ID, "2", PayInvoiceActivity.class);
		// Each screen fills its fields after it is shown, so each check first waits for the data
		// to appear.
		await(() -> text(invoice, R.id.invoice_info_total).length() > 0);
		assertEquals("$21.65", text(invoice, R.id.invoice_info_total));
		// btnDone must be visible on every screen opened from a push.
		assertEquals(View.VISIBLE, invoice.findViewById(R.id.btnDone).getVisibility());

		MessagesActivity message = openPush("message", GCMIntentService.MESSAGE_ID, "2", MessagesActivity.class);
		await(() -> text(message, R.id.txtSubject).length() > 0);
		assertEquals("Your loyalty card", text(message, R.id.txtSubject));
		assertEquals(View.VISIBLE, message.findViewById(R.id.btnDone).getVisibility());

		AppointmentsActivity appointment = openPush("appointment", GCMIntentService.APPOINTMENT_ID, "1", AppointmentsActivity.class);
		// The detail layout is looked up once, and await keeps polling its visibility.
		View detail = appointment.findViewById(R.id.layoutDetail);
		await(() -> detail.getVisibility() == View.VISIBLE);
		assertEquals("Classic Haircut", ((TextView) detail.findViewById(R.id.appointmentTitle)).getText().toString());
		assertEquals(View.VISIBLE, appointment.findViewById(R.id.btnDone).getVisibility());
	}
}
