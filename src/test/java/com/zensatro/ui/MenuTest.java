/*
 * Checks the side menu reached from ContactActivity: opening and closing it by button, row tap and
 * swipe; which rows show for the enabled feature tiers and the logged-in user; the login step for
 * rows that need an account; the refresh button; and the open/closed sign worked out from the
 * business hours. openMenu asserts the menu is opening before it returns, so every test starts
 * from an open menu. Server state is changed with server.edit before initClient or logIn runs,
 * because the client is expected to read it at start-up.
 */
package com.zensatro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.zensatro.AppTestCase;
import com.zensatro.R;
import com.zensatro.model.Webform;
import com.zensatro.model.Weekday;
import com.zensatro.ui.activities.AboutUsActivity;
import com.zensatro.ui.activities.AppointmentsActivity;
import com.zensatro.ui.activities.ContactActivity;
import com.zensatro.ui.activities.LoginActivity;
import com.zensatro.ui.activities.WebFormActivity;
import com.zensatro.ui.components.AnimationLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

public class MenuTest extends AppTestCase {

	static ContactActivity openMenu() {
		ContactActivity contact = show(ContactActivity.class);
		click(contact.findViewById(R.id.btnMenu));
		assertTrue(((AnimationLayout) contact.findViewById(R.id.animation_layout)).isOpening());
		return contact;
	}

	/**
	 * Sends down, a move to the midpoint and up along y = 300, 0, 50 and 100 ms after the down
	 * time, then idles the main looper so posted work runs before the caller asserts.
	 */
	static void swipe(Activity activity, float fromX, float toX) {
		long down = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, toX, 300, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void sideMenu() {
		// The client starts without logging in.
		initClient();
		ContactActivity contact = openMenu();
		View menu = contact.findViewById(R.id.animation_layout);
		assertEquals("The Lighthouse", text(menu, R.id.txtMenuTitle));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.imgOpenClose).getVisibility());
		assertEquals("Our Menu", text(menu, R.id.txtServices));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.rowPhotos).getVisibility());
		// Exactly one web form row is shown to a logged-out client.
		assertEquals(1, ((ViewGroup) menu.findViewById(R.id.layoutMenuWebForms)).getChildCount());

		// each row opens its screen and closes the menu
		click(menu.findViewById(R.id.rowAboutUs));
		// A row tap closes the menu, starts its screen and finishes ContactActivity.
		assertFalse(((AnimationLayout) menu).isOpening());
		started(contact, AboutUsActivity.class);
		assertTrue(contact.isFinishing());

		// the menu button closes it again
		contact = openMenu();
		click(contact.findViewById(R.id.btnMenu));
		assertFalse(((AnimationLayout) contact.findViewById(R.id.animation_layout)).isOpening());

		// a right swipe opens it, a left swipe closes it
		swipe(contact, 20, 700);
		assertTrue(((AnimationLayout) contact.findViewById(R.id.animation_layout)).isOpening());
		swipe(contact, 700, 20);
		assertFalse(((AnimationLayout) contact.findViewById(R.id.animation_layout)).isOpening());
	}

	@Test
	public void menuRowsFollowTheFeatureTiersAndTheUser() {
		server.edit(state -> {
			// GALLERY is removed before login, and that removal alone differs from the other
			// tests' server state.
			state.getAsJsonObject("application").getAsJsonArray("enabled_feature_tiers").remove(new JsonPrimitive("GALLERY"));
		});
		logIn(OWNER, OWNER_PASSWORD);
		ContactActivity contact = openMenu();
		assertEquals(View.GONE, contact.findViewById(R.id.rowPhotos).getVisibility());
		assertEquals(0, ((ViewGroup) contact.findViewById(R.id.layoutMenuWebForms)).getChildCount());
		// A logged-in user gets the logout button and no account button.
		assertEquals(View.VISIBLE, contact.findViewById(R.id.btnLogout).getVisibility());
		assertEquals(View.GONE, contact.findViewById(R.id.btnAccount).getVisibility());
	}

	@Test
	public void loggedOutRowsAskForTheLoginFirst() {
		initClient();
		ContactActivity contact = openMenu();
		click(contact.findViewById(R.id.rowAppointment));
		// The appointments row started LoginActivity for a result instead of the appointments
		// screen.
		ShadowActivity.IntentForResult login = shadowOf(contact).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

		logIn(JANE, JANE_PASSWORD);
		// After logging in, an OK result from the login screen makes the menu go on to
		// AppointmentsActivity.
		shadowOf(contact).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
		started(contact, AppointmentsActivity.class);
		assertEquals(View.VISIBLE, contact.findViewById(R.id.btnAccount).getVisibility());

		contact = openMenu();
		// The first web form row starts WebFormActivity with a Webform passed as the "webform"
		// extra.
		click(((ViewGroup) contact.findViewById(R.id.layoutMenuWebForms)).getChildAt(0).findViewById(R.id.rowWebForms));
		assertEquals("Grooming Preferences", ((Webform) started(contact, WebFormActivity.class).getSerializableExtra("webform")).getName());
	}

	@Test
	public void refresh() {
		initClient();
		ContactActivity contact = openMenu();
		server.edit(state -> state.getAsJsonArray("businesses").get(0).getAsJsonObject().addProperty("name", "The New Lighthouse"));
		click(contact.findViewById(R.id.btnRefresh));
		// The spinner shows while the refresh runs; the check mark replaces it when the refresh is
		// done.
		assertEquals(View.VISIBLE, contact.findViewById(R.id.spinnerMenu).getVisibility());
		await(() -> contact.findViewById(R.id.imgCheckMenu).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, contact.findViewById(R.id.spinnerMenu).getVisibility());
		assertEquals("The New Lighthouse", text(contact.findViewById(R.id.animation_layout), R.id.txtMenuTitle));
	}

	/** @return the minute of the day as the business writes its hours ("h:mm a"). */
	static String time(int minute) {
		// Minutes 0 to 1439 map to 12-hour text: (minute / 60 + 11) % 12 + 1 turns hour 0 into 12
		// and hour 13 into 1, so 0 gives "12:00 AM", 780 gives "1:00 PM" and 1439 gives "11:59
		// PM".
		return String.format(Locale.US, "%d:%02d %s", (minute / 60 + 11) % 12 + 1, minute % 60, minute < 720 ? "AM" : "PM");
	}

	@Test
	public void openSignFollowsTheBusinessClockOnAPhoneInAnotherZone() {
		// The default zone and the zone of Weekday.timeFormat are saved here and restored in
		// finally, so later tests see neither change.
		TimeZone previous = TimeZone.getDefault(), hours = Weekday.timeFormat.getTimeZone(), business = TimeZone.getTimeZone("America/Chicago");
		// a phone 12 hours ahead of the business, freshly started: it reads the hours in its own zone
		TimeZone.setDefault(new SimpleTimeZone(business.getOffset(System.currentTimeMillis()) + 12 * 3600000, "Phone"));
		Weekday.timeFormat.setTimeZone(TimeZone.getDefault());
		try {
			// open from an hour before to an hour after the business's present time, every day
			Calendar clock = Calendar.getInstance(business);
			// The minute of day is taken from the business clock, not the phone's.
			int minute = clock.get(Calendar.HOUR_OF_DAY) * 60 + clock.get(Calendar.MINUTE);
			server.edit(state -> {
				for (JsonElement day : server.business().getAsJsonArray("hours")) {
					day.getAsJsonObject().addProperty("open", true);
					// The window is clamped to 0 through 1439 so it does not wrap past midnight:
					// at minute 30 it runs from 12:00 AM to 1:30 AM.
					day.getAsJsonObject().addProperty("open_time", time(Math.max(0, minute - 60)));
					day.getAsJsonObject().addProperty("close_time", time(Math.min(24 * 60 - 1, minute + 60)));
				}
			});
			initClient();
			ImageView sign = openMenu().findViewById(R.id.imgOpenClose);
			// The window is only two hours wide, so hours read 12 hours off in the phone zone
			// would fall outside it; an open sign therefore shows they were read in the business
			// zone.
			assertEquals(R.drawable.sign_open, shadowOf(sign.getDrawable()).getCreatedFromResId());
		} finally {
			TimeZone.setDefault(previous);
			Weekday.timeFormat.setTimeZone(hours);
		}
	}
}
