/*
 * Exercises the business screens through Robolectric: contact actions that hand off to other apps,
 * export to the phone's contacts, other locations with their maps, About Us with its video, and
 * the owner's editing of business details and daily hours. Tests that need other data change it
 * with server.edit before initClient or logIn. They open screens with show or follow and drive
 * them by view id or by visible label. They then check the resulting intents, toasts and server
 * state. Gazetteer's switches are static and shared across the class, so the one test that sets
 * them restores them in a finally block.
 */
package com.zensatro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.gson.JsonObject;
import com.zensatro.AppTestCase;
import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.ui.activities.AboutUsActivity;
import com.zensatro.ui.activities.ContactActivity;
import com.zensatro.ui.activities.EditBusinessActivity;
import com.zensatro.ui.activities.EditBusinessHoursActivity;
import com.zensatro.ui.activities.LocationsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Business information: reaching the business, other locations, About Us, and the vendor's editing of
 * the business and its hours.
 */
@Config(shadows = BusinessTest.Gazetteer.class)
public class BusinessTest extends AppTestCase {

	/**
	 * The platform's geocoding service, which Robolectric leaves unanswered (each lookup waits 15 s, then fails):
	 * it knows the pier kiosk's street and no other address. On a slow network each lookup waits for {@link #slow};
	 * without a service the platform answers null.
	 */
	@Implements(Geocoder.class)
	public static class Gazetteer {
		/**
		 * Null unless a test wants lookups held; while set, each lookup blocks until the test
		 * counts the latch down.
		 */
		static CountDownLatch slow;
		/**
		 * When true, each lookup returns null before any address matching, as the platform does
		 * without a geocoding service.
		 */
		static boolean none;

		@Implementation
		protected List<Address> getFromLocationName(String name, int maxResults) throws InterruptedException {
			if (slow != null) {
				// The wait is capped at 20 seconds and its result ignored, so a latch never
				// counted down only delays the lookup instead of hanging the run.
				slow.await(20, TimeUnit.SECONDS);
			}
			if (none) {
				return null;
			}
			// A name that doesn't begin with the kiosk's street gets an empty list, not null; only
			// none produces null.
			List<Address> found = new ArrayList<>();
			if (name.startsWith("2100 Seawall Blvd")) {
				// One US address whose coordinates surface in the map page as marker=29.28,-94.79,
				// the text the map tests wait for.
				found.add(new Address(Locale.US));
				found.get(0).setLatitude(29.28);
				found.get(0).setLongitude(-94.79);
			}
			return found;
		}
	}

	/** The phone's contacts store as far as the batch needs it: it keeps each inserted row, or refuses them all. */
	public static class Contacts extends ContentProvider {
		/**
		 * Every accepted insert in call order; reachTheBusiness scans it for the postal row.
		 */
		final List<ContentValues> rows = new ArrayList<>();
		/**
		 * Set after setupContentProvider to make each insert return null, which the contact screen
		 * reports with its error toast.
		 */
		boolean refuse;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			if (refuse) {
				return null;
			}
			rows.add(values);
			// Ids count from 1, so the third accepted row is returned as the given uri with /3
			// appended.
			return ContentUris.withAppendedId(uri, rows.size());
		}

		@Override
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Queries, type lookups, deletes and updates answer null or zero; the tests only look
			// at inserts.
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	/**
	 * Reads the current text of a TextView found by id; a view of another type throws
	 * ClassCastException.
	 */
	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** @return the view that shows the text, as a person finds a button (its id has no fixed number). */
	private static View labelled(View view, String text) {
		// Depth-first in child order: the first TextView whose whole text equals the label wins,
		// buttons included since Button extends TextView, so a partial label does not match. Null
		// comes back when nothing matches.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return view;
		}
		// The loop condition also fails for non-group views, which ends the search at a leaf.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = labelled(((ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static void click(Activity activity, String label) {
		// Starts from the decor view, so a label anywhere in the window is found.
		click(labelled(activity.getWindow().getDecorView(), label));
	}

	private static String toast() {
		// String.valueOf turns a missing toast into the text "null", so an assertion fails with a
		// mismatch rather than a NullPointerException.
		return String.valueOf(ShadowToast.getTextOfLatestToast());
	}

	/** @return the data of the intent the activity started last to another app, with its action checked. */
	private static String opened(Activity activity, String action) {
		// Robolectric removes the intent it returns, so successive calls check successive starts
		// in order, and each tap must be read before the next.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		return intent.getDataString();
	}

	/** @return the page the map shows, empty while it has none. */
	private static String mapData(Activity activity) {
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) activity.findViewById(R.id.webViewMap)).getLastLoadDataWithBaseURL();
		// Empty until the view receives loadDataWithBaseURL; otherLocations loads an empty page to
		// clear it before checking that the map button reloads.
		return page == null ? "" : page.data;
	}

	private static JsonObject hours(int day) {
		// Day indexes the server's hours array; the tests treat 0 as Monday, 1 as Tuesday and 5 as
		// Saturday.
		return server.business().getAsJsonArray("hours").get(day).getAsJsonObject();
	}

	/**
	 * Sets three spinners by position. In vendorEditsAWeekdaysHours, positions 8, 2, 0 save as
	 * 8:30 AM and 6, 3, 1 as 6:45 PM, so minute position 2 is 30, position 3 is 45, and am/pm
	 * position 1 is PM.
	 */
	private static void select(Activity activity, int hours, int hour, int minutes, int minute, int amPm, int pm) {
		((Spinner) activity.findViewById(hours)).setSelection(hour);
		((Spinner) activity.findViewById(minutes)).setSelection(minute);
		((Spinner) activity.findViewById(amPm)).setSelection(pm);
	}

	private static EditBusinessHoursActivity editHours(int day) {
		// Opens the hours editor for one day directly, without going through the business editor.
		return show(EditBusinessHoursActivity.class, new Intent(Application.getInstance(), EditBusinessHoursActivity.class)
				.putExtra(EditBusinessHoursActivity.EXTRA_DAY_OF_WEEK, day));
	}

	private static void submit(EditBusinessHoursActivity activity) {
		// Saves by the button's label, then blocks until the activity finishes, so callers read
		// the toast and server state only after the save ended.
		click(activity, "Save");
		await(activity::isFinishing);
	}

	@Test
	public void reachTheBusiness() {
		initClient();
		ContactActivity contact = show(ContactActivity.class);
		// Each tap is read with opened before the next one, since opened takes the oldest queued
		// start.
		click(contact.findViewById(R.id.txt_phone));
		assertEquals("tel:(409) 555-0142", opened(contact, Intent.ACTION_DIAL));
		click(contact.findViewById(R.id.txt_mobile));
		assertEquals("sms:(409) 555-0199", opened(contact, Intent.ACTION_SENDTO));
		click(contact.findViewById(R.id.twitter_button));
		assertEquals("https://twitter.com/intent/user?screen_name=lighthousegal", opened(contact, Intent.ACTION_VIEW));
		click(contact.findViewById(R.id.facebook_button));
		assertEquals("https://m.facebook.com/thelighthousegalveston", opened(contact, Intent.ACTION_VIEW));

		// Registered under the contacts authority, so the screen's inserts land in this provider's
		// rows.
		Contacts phoneContacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		click(contact, "Add to contacts");
		assertEquals(contact.getString(R.string.contact_add_contact_success), toast());
		ContentValues postal = null;
		// Keeps the last row whose MIME type is the postal one, ignoring name, phone and other
		// rows of the batch.
		for (ContentValues row : phoneContacts.rows) {
			postal = StructuredPostal.CONTENT_ITEM_TYPE.equals(row.getAsString(StructuredPostal.MIMETYPE)) ? row : postal;
		}
		assertEquals("Galveston", postal.getAsString(StructuredPostal.CITY));
		assertEquals("77550", postal.getAsString(StructuredPostal.POSTCODE));

		// The kiosk's phone is reached from the locations list that the contact screen opens.
		click(contact.findViewById(R.id.btnShowAllLocations));
		LocationsActivity locations = follow(contact, LocationsActivity.class);
		click(locations.findViewById(R.id.location_phone));
		assertEquals("tel:(409) 555-0150", opened(locations, Intent.ACTION_DIAL));
	}

	@Test
	public void offlineOrRefusedReachingToastsWhy() {
		initClient();
		ContactActivity contact = show(ContactActivity.class);
		Contacts phoneContacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// Set before the tap, so each insert of the batch returns null and the error toast
		// follows.
		phoneContacts.refuse = true;
		click(contact, "Add to contacts");
		assertEquals(contact.getString(R.string.contact_add_contact_error), toast());

		LocationsActivity locations = show(LocationsActivity.class);
		// With no active network, the social buttons and the map button each toast the
		// no-connection message instead of starting anything.
		shadowOf((ConnectivityManager) Application.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		String offline = contact.getString(R.string.loading_screen_no_connection_message);
		for (int id : new int[] { R.id.twitter_button, R.id.facebook_button }) {
			// Cleared per button, so a toast from the previous tap can't satisfy the assertion.
			ShadowToast.reset();
			click(contact.findViewById(id));
			assertEquals(offline, toast());
		}
		// Neither social tap queued a start.
		assertNull(shadowOf(contact).getNextStartedActivity());
		ShadowToast.reset();
		click(locations.findViewById(R.id.btnViewOnMap));
		assertEquals(offline, toast());
	}

	@Test
	public void otherLocations() {
		initClient();
		LocationsActivity locations = show(LocationsActivity.class);
		// One child, for the single additional location in the server data.
		assertEquals(1, ((ViewGroup) locations.findViewById(R.id.layoutOthersAddress)).getChildCount());
		assertEquals("The Lighthouse Pier Kiosk", text(locations, R.id.location_name));
		assertEquals("2100 Seawall Blvd\nGalveston, TX 77550", text(locations, R.id.location_address));
		assertEquals("(409) 555-0150", text(locations, R.id.location_phone));
		// Fax and its label stay hidden with the default data, unlike
		// locationsHideTheAddressWhenTheBusinessHidesIt, where a fax is set.
		assertEquals(View.GONE, locations.findViewById(R.id.location_fax).getVisibility());
		assertEquals(View.GONE, locations.findViewById(R.id.location_fax_label).getVisibility());
		// The map is filled after an asynchronous geocode, so the test polls for the marker.
		await(() -> mapData(locations).contains("marker=29.28,-94.79"));

		((WebView) locations.findViewById(R.id.webViewMap)).loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
		click(locations.findViewById(R.id.btnViewOnMap));
		await(() -> mapData(locations).contains("marker=29.28,-94.79"));
	}

	@Test
	public void mapsWithASlowOrNoGeocodingService() {
		initClient();
		// A fresh latch holds every lookup until countDown.
		Gazetteer.slow = new CountDownLatch(1);
		try {
			// a slow network: the locations show while their map is still being looked up
			LocationsActivity locations = show(LocationsActivity.class);
			assertEquals("The Lighthouse Pier Kiosk", text(locations, R.id.location_name));
			// The name already shows while the map is empty, so the list does not wait on
			// geocoding.
			assertEquals("", mapData(locations));
			Gazetteer.slow.countDown();
			await(() -> mapData(locations).contains("marker=29.28,-94.79"));

			// the phone has no geocoding service: the screens show, their maps without a place
			Gazetteer.none = true;
			ContactActivity contact = show(ContactActivity.class);
			LocationsActivity other = show(LocationsActivity.class);
			// With none set, each lookup yields null and both screens' maps fall back to
			// marker=0.0,0.0.
			await(() -> mapData(contact).contains("marker=0.0,0.0") && mapData(other).contains("marker=0.0,0.0"));
		} finally {
			// Counting down again frees any lookup still blocked, and resetting both statics lets
			// later tests' lookups answer at once.
			Gazetteer.slow.countDown();
			Gazetteer.slow = null;
			Gazetteer.none = false;
		}
	}

	@Test
	public void locationsHideTheAddressWhenTheBusinessHidesIt() {
		// Hides the address and gives the kiosk a fax but an empty phone, before the client
		// starts.
		server.edit(state -> {
			server.business().addProperty("show_address", false);
			JsonObject location = server.business().getAsJsonArray("additional_locations").get(0).getAsJsonObject();
			location.addProperty("phone", "");
			location.addProperty("fax", "(409) 555-0151");
		});
		initClient();
		// Hiding the address also removes the way to all locations from the contact screen.
		assertEquals(View.GONE, show(ContactActivity.class).findViewById(R.id.btnShowAllLocations).getVisibility());
		LocationsActivity locations = show(LocationsActivity.class);
		assertEquals(View.GONE, locations.findViewById(R.id.location_address).getVisibility());
		assertEquals(View.GONE, locations.findViewById(R.id.btnViewOnMap).getVisibility());
		// An empty phone hides both the number and its label, while the set fax shows.
		assertEquals(View.GONE, locations.findViewById(R.id.location_phone).getVisibility());
		assertEquals(View.GONE, locations.findViewById(R.id.location_phone_label).getVisibility());
		assertEquals("(409) 555-0151", text(locations, R.id.location_fax));
	}

	@Test
	public void aboutUs() {
		// Adds a video whose thumbnail is served from the server's images path.
		server.edit(state -> {
			server.business().addProperty("youtube_video_id", "abc123");
			server.business().addProperty("youtube_video_thumbnail_url", server.baseUrl() + "/images/abc123.png");
			server.business().addProperty("youtube_video_url", "https://www.youtube.com/watch?v=abc123");
		});
		initClient();
		AboutUsActivity about = show(AboutUsActivity.class);
		assertEquals(server.business().get("description").getAsString(), text(about, R.id.textAbout));
		ImageView video = about.findViewById(R.id.video_image);
		// The thumbnail loads asynchronously; the play overlay is checked once it is in.
		await(() -> video.getDrawable() != null);
		assertEquals(View.VISIBLE, about.findViewById(R.id.youtube_play).getVisibility());

		// With no app resolving the vnd.youtube link, the tap opens the web watch address.
		click(video);
		assertEquals("https://www.youtube.com/watch?v=abc123", opened(about, Intent.ACTION_VIEW));
		ResolveInfo youTube = new ResolveInfo();
		youTube.isDefault = true;
		youTube.activityInfo = new ActivityInfo();
		youTube.activityInfo.packageName = "com.google.android.youtube";
		youTube.activityInfo.name = "com.google.android.youtube.WatchActivity";
		// A default resolver for exactly vnd.youtube:abc123 makes the next tap open that link
		// instead.
		shadowOf(about.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:abc123")), youTube);
		click(video);
		assertEquals("vnd.youtube:abc123", opened(about, Intent.ACTION_VIEW));
	}

	@Test
	public void aboutUsWithoutVideoHidesThePlayer() {
		initClient();
		AboutUsActivity about = show(AboutUsActivity.class);
		// Without a video both views are INVISIBLE, not GONE, so they keep their layout space.
		assertEquals(View.INVISIBLE, about.findViewById(R.id.video_image).getVisibility());
		assertEquals(View.INVISIBLE, about.findViewById(R.id.youtube_play).getVisibility());
	}

	@Test
	public void vendorEditsTheBusiness() {
		logIn(OWNER, OWNER_PASSWORD);
		ContactActivity contact = show(ContactActivity.class);
		// For the owner, the first action button opens the business editor.
		click(((ViewGroup) contact.findViewById(R.id.layoutActionButtons)).getChildAt(0));
		EditBusinessActivity edit = follow(contact, EditBusinessActivity.class);
		TabHost tabs = edit.findViewById(android.R.id.tabhost);
		String titles = "";
		for (String tab : new String[] { "edit_about", "edit_contact", "edit_social" }) {
			// Each title is read from its tab's indicator and followed by a space, which is why
			// the expected text ends in one.
			titles += ((TextView) shadowOf(shadowOf(tabs).getSpecByTag(tab)).getIndicatorAsView().findViewById(R.id.tabsText)).getText() + " ";
		}
		assertEquals("About Contact Social ", titles);
		assertEquals(server.business().get("description").getAsString(), text(edit, R.id.edit_about));

		tabs.setCurrentTabByTag("edit_contact");
		((TextView) edit.findViewById(R.id.edit_street)).setText("12 Pier Rd");
		((TextView) edit.findViewById(R.id.edit_zip)).setText("77551");
		tabs.setCurrentTabByTag("edit_social");
		((TextView) edit.findViewById(R.id.edit_social_twitter)).setText("lighthouse_pier");
		// The editor's first action button saves; the test waits for the saved toast before
		// reading the server.
		click(((ViewGroup) edit.findViewById(R.id.layoutActionButtons)).getChildAt(0));
		await(() -> edit.getString(R.string.home_changes_saved).equals(toast()));
		assertEquals("12 Pier Rd", server.business().get("street").getAsString());
		assertEquals("77551", server.business().get("zip").getAsString());
		assertEquals("lighthouse_pier", server.business().get("twitter_username").getAsString());

		click(edit.findViewById(R.id.btnBack));
		assertTrue(edit.isFinishing());
		// Robolectric doesn't deliver activity results itself, so it is handed over by hand. Even
		// RESULT_CANCELED from Back makes the contact screen show the saved address as street,
		// newline, then city, state and zip without a comma.
		shadowOf(contact).receiveResult(edit.getIntent(), Activity.RESULT_CANCELED, null);
		assertEquals("12 Pier Rd\nGalveston TX 77551", text(contact, R.id.txt_address));
		click(contact.findViewById(R.id.twitter_button));
		// The social button now uses the saved username.
		assertEquals("https://twitter.com/intent/user?screen_name=lighthouse_pier", opened(contact, Intent.ACTION_VIEW));
	}

	@Test
	public void onlyVendorsSeeTheEditButton() {
		initClient();
		// Neither a visitor without login nor a non-owner account gets any action button.
		assertEquals(0, ((ViewGroup) show(ContactActivity.class).findViewById(R.id.layoutActionButtons)).getChildCount());
		logIn(JANE, JANE_PASSWORD);
		assertEquals(0, ((ViewGroup) show(ContactActivity.class).findViewById(R.id.layoutActionButtons)).getChildCount());
	}

	@Test
	public void backWithUnsavedChangesAsksBeforeDiscarding() {
		logIn(OWNER, OWNER_PASSWORD);
		EditBusinessActivity edit = show(EditBusinessActivity.class);
		// Without edits, Back finishes at once and shows no dialog.
		click(edit.findViewById(R.id.btnBack));
		assertTrue(edit.isFinishing());
		assertNull(ShadowAlertDialog.getLatestDialog());

		edit = show(EditBusinessActivity.class);
		((TextView) edit.findViewById(R.id.edit_about)).setText("Closed for the season.");
		click(edit.findViewById(R.id.btnBack));
		assertEquals(edit.getString(R.string.home_discard_changes_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// Declining keeps the editor open; a second Back asks again, and accepting closes it
		// without saving.
		answerDialog(false);
		assertFalse(edit.isFinishing());
		click(edit.findViewById(R.id.btnBack));
		answerDialog(true);
		assertTrue(edit.isFinishing());
		assertFalse(server.business().get("description").getAsString().contains("Closed"));
	}

	@Test
	public void refusedBusinessEditToastsTheFailure() {
		logIn(OWNER, OWNER_PASSWORD);
		EditBusinessActivity edit = show(EditBusinessActivity.class);
		// Changing the owner's password on the server after login makes the later save fail.
		server.edit(state -> server.account(OWNER).addProperty("password", "changed-elsewhere"));
		((TextView) edit.findViewById(R.id.edit_about)).setText("Closed for the season.");
		click(((ViewGroup) edit.findViewById(R.id.layoutActionButtons)).getChildAt(0));
		await(() -> edit.getString(R.string.home_edit_business_failed).equals(toast()));
		// The progress spinner is hidden again once the failure is reported.
		assertEquals(View.INVISIBLE, edit.findViewById(R.id.spinner).getVisibility());
		assertFalse(server.business().get("description").getAsString().contains("Closed"));
	}

	@Test
	public void vendorEditsAWeekdaysHours() {
		logIn(OWNER, OWNER_PASSWORD);
		ContactActivity contact = show(ContactActivity.class);
		click(((ViewGroup) contact.findViewById(R.id.layoutActionButtons)).getChildAt(0));
		EditBusinessActivity edit = follow(contact, EditBusinessActivity.class);
		((TabHost) edit.findViewById(android.R.id.tabhost)).setCurrentTabByTag("edit_contact");
		// The Monday row lives on the Contact tab selected just before.
		click(edit.findViewById(R.id.edit_mondayRow));
		EditBusinessHoursActivity hours = follow(edit, EditBusinessHoursActivity.class);
		assertEquals("Monday", text(hours, R.id.editBusinessHours_dayOfWeek));
		select(hours, R.id.editBusinessHours_openHours, 8, R.id.editBusinessHours_openMinutes, 2, R.id.editBusinessHours_openAmPm, 0);
		select(hours, R.id.editBusinessHours_closeHours, 6, R.id.editBusinessHours_closeMinutes, 3, R.id.editBusinessHours_closeAmPm, 1);
		submit(hours);
		assertEquals("Monday " + hours.getString(R.string.home_hours_saved), toast());
		assertEquals("8:30 AM", hours(0).get("open_time").getAsString());
		assertEquals("6:45 PM", hours(0).get("close_time").getAsString());

		// A fresh contact screen lists Monday first in its week, with the new range.
		ViewGroup week = show(ContactActivity.class).findViewById(R.id.contact_hours_layout);
		assertEquals("8:30 AM - 6:45 PM", ((TextView) week.getChildAt(0).findViewById(R.id.hours_time)).getText().toString());
	}

	@Test
	public void closedDayIsSentAndRefusedHoursToastTheError() {
		logIn(OWNER, OWNER_PASSWORD);
		EditBusinessHoursActivity saturday = editHours(5);
		((ToggleButton) saturday.findViewById(R.id.editBusinessHours_openToggle)).performClick();
		assertEquals(View.GONE, saturday.findViewById(R.id.editBusinessHours_openContainer).getVisibility());
		submit(saturday);
		assertFalse(hours(5).get("open").getAsBoolean());

		EditBusinessHoursActivity tuesday = editHours(1);
		// Opening at 5:00 PM and closing at 9:00 AM is refused: the generic error toasts and
		// Tuesday keeps its earlier opening time.
		select(tuesday, R.id.editBusinessHours_openHours, 5, R.id.editBusinessHours_openMinutes, 0, R.id.editBusinessHours_openAmPm, 1);
		select(tuesday, R.id.editBusinessHours_closeHours, 9, R.id.editBusinessHours_closeMinutes, 0, R.id.editBusinessHours_closeAmPm, 0);
		submit(tuesday);
		assertEquals(tuesday.getString(R.string.user_error_occurred), toast());
		assertEquals("9:00 AM", hours(1).get("open_time").getAsString());
	}
}
