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
import android.widget.TextView;

import com.google.gson.JsonPrimitive;
import com.zensatro.AppTestCase;
import com.zensatro.R;
import com.zensatro.model.Webform;
import com.zensatro.ui.activities.AboutUsActivity;
import com.zensatro.ui.activities.AppointmentsActivity;
import com.zensatro.ui.activities.ContactActivity;
import com.zensatro.ui.activities.LoginActivity;
import com.zensatro.ui.activities.WebFormActivity;
import com.zensatro.ui.components.AnimationLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class MenuTest extends AppTestCase {

	static ContactActivity openMenu() {
		ContactActivity contact = show(ContactActivity.class);
		click(contact.findViewById(R.id.btnMenu));
		assertTrue(((AnimationLayout) contact.findViewById(R.id.animation_layout)).isOpening());
		return contact;
	}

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
		initClient();
		ContactActivity contact = openMenu();
		View menu = contact.findViewById(R.id.animation_layout);
		assertEquals("The Lighthouse", text(menu, R.id.txtMenuTitle));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.imgOpenClose).getVisibility());
		assertEquals("Our Menu", text(menu, R.id.txtServices));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.rowPhotos).getVisibility());
		assertEquals(1, ((ViewGroup) menu.findViewById(R.id.layoutMenuWebForms)).getChildCount());

		// each row opens its screen and closes the menu
		click(menu.findViewById(R.id.rowAboutUs));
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
			state.getAsJsonObject("application").getAsJsonArray("enabled_feature_tiers").remove(new JsonPrimitive("GALLERY"));
		});
		logIn(OWNER, OWNER_PASSWORD);
		ContactActivity contact = openMenu();
		assertEquals(View.GONE, contact.findViewById(R.id.rowPhotos).getVisibility());
		assertEquals(0, ((ViewGroup) contact.findViewById(R.id.layoutMenuWebForms)).getChildCount());
		assertEquals(View.VISIBLE, contact.findViewById(R.id.btnLogout).getVisibility());
		assertEquals(View.GONE, contact.findViewById(R.id.btnAccount).getVisibility());
	}

	@Test
	public void loggedOutRowsAskForTheLoginFirst() {
		initClient();
		ContactActivity contact = openMenu();
		click(contact.findViewById(R.id.rowAppointment));
		ShadowActivity.IntentForResult login = shadowOf(contact).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

		logIn(JANE, JANE_PASSWORD);
		shadowOf(contact).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
		started(contact, AppointmentsActivity.class);
		assertEquals(View.VISIBLE, contact.findViewById(R.id.btnAccount).getVisibility());

		contact = openMenu();
		click(((ViewGroup) contact.findViewById(R.id.layoutMenuWebForms)).getChildAt(0).findViewById(R.id.rowWebForms));
		assertEquals("Grooming Preferences", ((Webform) started(contact, WebFormActivity.class).getSerializableExtra("webform")).getName());
	}

	@Test
	public void refresh() {
		initClient();
		ContactActivity contact = openMenu();
		server.edit(state -> state.getAsJsonArray("businesses").get(0).getAsJsonObject().addProperty("name", "The New Lighthouse"));
		click(contact.findViewById(R.id.btnRefresh));
		assertEquals(View.VISIBLE, contact.findViewById(R.id.spinnerMenu).getVisibility());
		final ContactActivity page = contact;
		await(() -> page.findViewById(R.id.imgCheckMenu).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, contact.findViewById(R.id.spinnerMenu).getVisibility());
		assertEquals("The New Lighthouse", text(contact.findViewById(R.id.animation_layout), R.id.txtMenuTitle));
	}
}
