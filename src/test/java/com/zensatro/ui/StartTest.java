/*
 * Robolectric tests of the app's launch and its starting screens, run against a local server whose
 * JSON state each test edits through `server.edit` to pick a branch. Most tests build
 * `LaunchActivity`, wait for the `ZensaTroClient` singleton to load, and then assert which
 * activity is started next: Contact, Login, Invoices or NoInternet. Otherwise they assert that the
 * disabled message shows. The client is shared across steps, so a step calls `destroy()` before it
 * relaunches, which makes the next launch load the edited state again. `expectExit` turns the
 * app's `System.exit` into a catchable exception so the exit paths can be tested.
 */
package com.zensatro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zensatro.AppTestCase;
import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.ui.activities.AppointmentsActivity;
import com.zensatro.ui.activities.ContactActivity;
import com.zensatro.ui.activities.InvoicesActivity;
import com.zensatro.ui.activities.LaunchActivity;
import com.zensatro.ui.activities.LoginActivity;
import com.zensatro.ui.activities.NoInternetActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.security.Permission;

public class StartTest extends AppTestCase {

	/** Thrown instead of ending the test JVM when the app calls System.exit. */
	static class ExitCalled extends SecurityException {
	}

	/**
	 * Runs the action under a `SecurityManager` whose `checkExit` throws `ExitCalled`, so an exit
	 * inside the action ends only the action and not the JVM. An action that returns normally
	 * fails the test.
	 */
	static void expectExit(Runnable action) {
		SecurityManager previous = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new ExitCalled();
			}

			// Grants every other permission, so ordinary test work and the restore in finally are
			// not refused by the manager installed here.
			@Override
			public void checkPermission(Permission perm) {
			}
		});
		try {
			action.run();
			// `AssertionError` is not a `SecurityException`, so the catch below lets it through
			// and the test fails.
			throw new AssertionError("the app did not exit");
		} catch (ExitCalled expected) {
			// the app closed
		} finally {
			// The finally block restores the previous manager on every path, including the
			// `AssertionError`, so later tests can exit normally again.
			System.setSecurityManager(previous);
		}
	}

	/**
	 * Builds the launch activity and waits until the client is loaded with its tab labels. It then
	 * idles the main looper so posted work, such as starting the next activity, has run before the
	 * caller asserts.
	 */
	static LaunchActivity launch() {
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		await(() -> ZensaTroClient.hasBeenInitialized() && ZensaTroClient.getInstance().getTabsLabels() != null);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		return launch;
	}

	/**
	 * Throws `ClassCastException` if the view with this id is not a `TextView`.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void appStartOpensTheStartingScreen() {
		LaunchActivity launch = launch();
		// A finishing launch activity means it has handed off to the starting screen.
		assertTrue(launch.isFinishing());
		ContactActivity contact = follow(launch, ContactActivity.class);
		assertEquals("Contact", text(contact, R.id.txtTitle));
		assertNotNull(ZensaTroClient.getInstance().getSplashImage());
		assertNotNull(ZensaTroClient.getInstance().getHeaderImage());
		assertNotNull(ZensaTroClient.getInstance().getBusinessImage());
	}

	@Test
	public void appStartBranches() {
		// a disabled application shows its message and goes no further
		server.edit(state -> state.getAsJsonObject("application").addProperty("disabled", true));
		LaunchActivity launch = launch();
		assertEquals(View.VISIBLE, launch.findViewById(R.id.disabled_layout).getVisibility());
		assertEquals("The Lighthouse app is resting for maintenance. Please come back soon.", text(launch, R.id.disabled_text));
		assertNull(shadowOf(launch).getNextStartedActivity());

		// a saved login logs in again silently and opens the starting screen
		server.reset();
		logIn(JANE, JANE_PASSWORD);
		// Drops the loaded client so the next launch must reload it and log in again from the
		// saved login.
		ZensaTroClient.getInstance().destroy();
		launch = launch();
		// The silent login completes asynchronously, so the test waits for the authentication
		// before following.
		await(() -> ZensaTroClient.getInstance().getAuthentication() != null);
		follow(launch, ContactActivity.class);
		assertEquals(JANE, ZensaTroClient.getInstance().getAuthentication().getUser().getEmail());

		// a starting screen that needs a login opens the login first, then the screen
		ZensaTroClient.getInstance().logout();
		ZensaTroClient.getInstance().destroy();
		// An `invoices` starting screen needs a login, so the launch opens Login first.
		server.edit(state -> state.getAsJsonObject("application").addProperty("starting_screen_feature", "invoices"));
		launch = launch();
		// Login is started for a result. After the real login, `RESULT_OK` is fed back with
		// `receiveResult`, and only then does Invoices start.
		ShadowActivity.IntentForResult login = shadowOf(launch).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		logIn(JANE, JANE_PASSWORD);
		shadowOf(launch).receiveResult(login.intent, Activity.RESULT_OK, new Intent());
		started(launch, InvoicesActivity.class);
	}

	@Test
	public void relaunchAsksForTheLoginAndShowsADisabledApp() {
		// the client is loaded already, nobody is logged in, and the starting screen needs a login
		server.edit(state -> state.getAsJsonObject("application").addProperty("starting_screen_feature", "invoices"));
		initClient();
		// Built without `launch()` because the client is already loaded, so the next activity is
		// checked right after setup.
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), shadowOf(launch).getNextStartedActivity().getComponent().getClassName());

		// the loaded client's application is disabled
		ZensaTroClient.getInstance().destroy();
		server.edit(state -> state.getAsJsonObject("application").addProperty("disabled", true));
		initClient();
		launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		assertEquals(View.VISIBLE, launch.findViewById(R.id.disabled_layout).getVisibility());
		assertNull(shadowOf(launch).getNextStartedActivity());
	}

	@Test
	public void exitConfirmationAndLogOut() {
		logIn(JANE, JANE_PASSWORD);
		final ContactActivity contact = show(ContactActivity.class);
		contact.onBackPressed();
		// Answering no keeps the screen open. The second back press, answered yes, exits the app.
		answerDialog(false);
		assertFalse(contact.isFinishing());
		contact.onBackPressed();
		expectExit(() -> answerDialog(true));

		click(contact.findViewById(R.id.btnMenu));
		click(contact.findViewById(R.id.btnLogout));
		// Logging out also exits after confirmation. The later asserts check that authentication,
		// the saved email (now "") and the token were all cleared.
		expectExit(() -> answerDialog(true));
		assertFalse(ZensaTroClient.getInstance().isAuthenticated());
		assertEquals("", ZensaTroClient.getInstance().getEmail());
		assertNull(Application.getInstance().getToken());
	}

	@Test
	public void noInternet() throws Exception {
		// the launch finds no server, then "Try again" starts the launch again
		server.stop();
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		await(() -> shadowOf(launch).peekNextStartedActivity() != null);
		NoInternetActivity noInternet = follow(launch, NoInternetActivity.class);
		// Restarted on the same port so the client's server address stays valid for "Try again".
		server = com.zensatro.standin.StandInServer.start(com.zensatro.standin.StandInServer.PORT);
		click(noInternet.findViewById(R.id.btnTryAgain));
		started(noInternet, LaunchActivity.class);

		// with a page selected, "Try again" refreshes that page
		initClient();
		ContactActivity contact = show(ContactActivity.class);
		// The phone is changed after Contact was shown. Seeing the new number after the retry
		// proves that the retry reloaded the page from the server.
		server.edit(state -> state.getAsJsonArray("businesses").get(0).getAsJsonObject().addProperty("phone", "(409) 555-0000"));
		NoInternetActivity retry = show(NoInternetActivity.class);
		click(retry.findViewById(R.id.btnTryAgain));
		await(retry::isFinishing);
		assertEquals("(409) 555-0000", text(contact, R.id.txt_phone));

		// a vendor on Appointments: "Try again" refreshes that page with the month it shows
		logIn(OWNER, OWNER_PASSWORD);
		AppointmentsActivity appointments = show(AppointmentsActivity.class);
		// Waits for the spinner to go, that is, for the page to finish loading, before NoInternet
		// covers it. Only the retry finishing is asserted.
		await(() -> appointments.findViewById(R.id.spinner).getVisibility() == View.GONE);
		NoInternetActivity vendorRetry = show(NoInternetActivity.class);
		click(vendorRetry.findViewById(R.id.btnTryAgain));
		await(vendorRetry::isFinishing);
	}

	@Test
	public void contactPage() {
		initClient();
		ContactActivity contact = show(ContactActivity.class);
		// The expected values are those of the server's default business state.
		assertEquals("http://www.thelighthouse.example", text(contact, R.id.txt_website));
		assertEquals("1 Harbor Point Rd\nGalveston TX 77550", text(contact, R.id.txt_address));
		assertEquals("Phone:", text(contact, R.id.txt_phone_label));
		assertEquals("(409) 555-0142", text(contact, R.id.txt_phone));
		assertEquals("(409) 555-0143", text(contact, R.id.txt_fax));
		assertEquals("(409) 555-0199", text(contact, R.id.txt_mobile));
		assertEquals(View.VISIBLE, contact.findViewById(R.id.twitter_button).getVisibility());
		assertEquals(View.VISIBLE, contact.findViewById(R.id.btnShowAllLocations).getVisibility());
		ViewGroup hours = contact.findViewById(R.id.contact_hours_layout);
		// One row per weekday: index 0 is Monday with its hours, and index 6 is closed.
		assertEquals(7, hours.getChildCount());
		assertEquals("Monday", ((TextView) hours.getChildAt(0).findViewById(R.id.hours_day)).getText().toString());
		assertEquals("9:00 AM - 5:00 PM", ((TextView) hours.getChildAt(0).findViewById(R.id.hours_time)).getText().toString());
		assertEquals("Closed", ((TextView) hours.getChildAt(6).findViewById(R.id.hours_time)).getText().toString());
		WebView map = contact.findViewById(R.id.webViewMap);
		await(() -> shadowOf(map).getLastLoadDataWithBaseURL() != null);
		assertEquals(View.VISIBLE, map.getVisibility());
		assertTrue(shadowOf(map).getLastLoadDataWithBaseURL().data.contains("marker=0.0,0.0"));
		assertEquals("Version: 1.0", text(contact, R.id.tvVersion));

		// what the business leaves empty is hidden, and no address hides the map
		ZensaTroClient.getInstance().destroy();
		server.edit(state -> {
			com.google.gson.JsonObject business = state.getAsJsonArray("businesses").get(0).getAsJsonObject();
			business.addProperty("fax", "");
			business.addProperty("twitter_username", "");
			business.addProperty("show_address", false);
		});
		initClient();
		contact = show(ContactActivity.class);
		assertEquals(View.GONE, contact.findViewById(R.id.layoutFax).getVisibility());
		assertEquals(View.GONE, contact.findViewById(R.id.twitter_button).getVisibility());
		assertEquals(View.GONE, contact.findViewById(R.id.layoutAddress).getVisibility());
		assertEquals(View.GONE, contact.findViewById(R.id.btnShowAllLocations).getVisibility());
		assertEquals(View.GONE, contact.findViewById(R.id.webViewMap).getVisibility());
	}
}
