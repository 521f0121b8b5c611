/*
 * Receives push messages for the app and turns each one into a status-bar notification that opens
 * LaunchActivity. The message's "type" extra is mapped to a byte code, and that code picks which
 * id extra is read and passed on to the activity. When registration completes, the new id is
 * handed to BusinessService. Message-type pushes also send an ordered broadcast so that other
 * parts of the app can refresh.
 */
package com.zensatro.controller;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.controller.services.BusinessService;
import com.zensatro.ui.activities.LaunchActivity;
import com.google.android.gcm.GCMBaseIntentService;

/**
 * This service will register the phone to GCM.
 * When a GCM message is received this class will show it in a status bar Notification
 *
 */
public class GCMIntentService extends GCMBaseIntentService {

	/**
	 * Extra keys, shared by the incoming push intent and the intent that launches LaunchActivity.
	 */
	public static final String MESSAGE_ID = "MessageID";
	public static final String APPOINTMENT_ID = "AppointmentID";
	public static final String INVOICE_ID = "InvoiceID";
	public static final String MESSAGE_ACTION = "MessageAction";

	/**
	 * Type codes returned by identifyMessageType; 0 means the type is unknown.
	 */
	public static final byte APPOINTMENT = 1;
	public static final byte MESSAGE = 2;
	public static final byte INVOICE = 3;

	private static final String TAG = "GCMIntentService";

	/**
	 * Constructor.
	 */
	public GCMIntentService() {
		// The sender id comes from a string resource, read through the Application singleton's
		// resources.
		super(Application.getInstance().getStaticResources().getString(R.string.GCM_SENDER_ID));
	}

	@Override
	protected void onRegistered(Context ctx, String regId) {
		Log.i(TAG, "Device registered: regId = " + regId);
		BusinessService.sendGCMRegisterId(ctx);
	}

	@Override
	protected void onUnregistered(Context arg0, String arg1) {
		Log.i(TAG, "unregistered = " + arg1);
	}

	@Override
	protected void onMessage(Context context, Intent intent) {
		Log.i(TAG, "new message= " + intent.getStringExtra("message"));

		byte messageType = identifyMessageType(intent);
		// For an unknown type the id stays empty and the notification carries no id extra.
		String id = "";
		if (messageType == MESSAGE) {
			id = intent.getStringExtra(MESSAGE_ID);
		} else if (messageType == APPOINTMENT) {
			id =  intent.getStringExtra(APPOINTMENT_ID);
		} else if (messageType == INVOICE) {
			id =  intent.getStringExtra(INVOICE_ID);
		}
		//Mostrar notificación
		generateNotification(context, intent.getStringExtra("message"), messageType, id);

		if(messageType == MESSAGE) {
			Intent messageUpdateIntent = new Intent();
			messageUpdateIntent.setAction(MESSAGE_ACTION);

			// Sent only for message pushes, with no permission required of receivers.
			sendOrderedBroadcast(messageUpdateIntent, null);
		}

	}

	@Override
	protected void onError(Context arg0, String errorId) {
		Log.e(TAG, "Received error: " + errorId);
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		// Only defers to the base class; nothing is added here.
		return super.onRecoverableError(context, errorId);
	}

	/**
	 * Generate the notification in the status bar
	 *
	 * @param message message to be shown in the status bar and notification
	 */
	private static void generateNotification(Context context, String message, int messageType, String id) {
		int icon = R.drawable.icon;
		long when = System.currentTimeMillis();
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// Besides the id, the activity gets a lower-case "type" extra that matches the type codes.
		Intent notificationIntent = new Intent(context, LaunchActivity.class);
		if(messageType == APPOINTMENT) {
			notificationIntent.putExtra(APPOINTMENT_ID, id);
			notificationIntent.putExtra("type", "appointment");
		} else if(messageType == MESSAGE) {
			notificationIntent.putExtra(MESSAGE_ID, id);
			notificationIntent.putExtra("type", "message");
		} else if(messageType == INVOICE) {
			notificationIntent.putExtra(INVOICE_ID, id);
			notificationIntent.putExtra("type", "invoice");
		}
		// CLEAR_TOP with SINGLE_TOP brings an existing LaunchActivity to the front instead of
		// stacking a new one.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so its extras are
		// replaced by those of the latest push.
		PendingIntent intent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Notification notification = new Notification(icon, message, when);

		notification.setLatestEventInfo(context,
				context.getString(R.string.app_name), message, intent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;

		notification.defaults |= Notification.DEFAULT_VIBRATE;
		// A fixed notification id of 0 means each new push replaces the previous notification
		// rather than adding one.
		notificationManager.notify(0, notification);
	}

	/**
	 * Search for the *type* key in the GCM messages and check if it is an 
	 * Appointment, Message or Invoice
	 * @param intent intent with GCM Message
	 * @return {@link GCMIntentService#APPOINTMENT}, {@link GCMIntentService#MESSAGE}
	 * 	or {@link GCMIntentService#INVOICE}, otherwise 0
	 */
	public  static byte identifyMessageType(Intent intent){
		// The match ignores case, so "Invoice" gives 3; a missing or unrecognised type gives 0.
		byte type  = 0;
		if (intent.hasExtra("type")) {
			String gcmType = intent.getStringExtra("type");
			if (gcmType.equalsIgnoreCase("appointment")) {
				type = APPOINTMENT;
			}
			else if (gcmType.equalsIgnoreCase("message")) {
				type = MESSAGE;
			}
			else if (gcmType.equalsIgnoreCase("invoice")) {
				type = INVOICE;
			}
		}
		return type;
	}

}
