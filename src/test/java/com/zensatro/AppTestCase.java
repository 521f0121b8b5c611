package com.zensatro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;

import com.zensatro.controller.services.BusinessService;
import com.zensatro.controller.services.AuthenticationService;
import com.zensatro.controller.WsCallBack;
import com.zensatro.model.ResponseModel;
import com.zensatro.model.ZensaTroClient;
import com.zensatro.standin.StandInServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Base of the app's tests: the backend stand-in runs for the test class, each test starts from its seed with
 * the app's static state cleared.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTestCase.NoGeocoder.class)
public abstract class AppTestCase {
	public static final String JANE = "jane.doe@example.com", JANE_PASSWORD = "jane1234";
	public static final String OWNER = "owner@thelighthouse.example", OWNER_PASSWORD = "keeper123";

	protected static StandInServer server;

	/** The platform's geocoding service is not on this host: it finds no address, at once. */
	@Implements(Geocoder.class)
	public static class NoGeocoder {
		@Implementation
		protected List<Address> getFromLocationName(String locationName, int maxResults) {
			return new ArrayList<Address>();
		}
	}

	@BeforeClass
	public static void startServer() throws Exception {
		server = StandInServer.start(StandInServer.PORT);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void resetState() {
		server.reset();
		if (ZensaTroClient.hasBeenInitialized()) {
			ZensaTroClient.getInstance().destroy();
		}
	}

	@After
	public void stopPolling() {
		// The unread service is stopped after each test so its polling does not run on into the
		// next one.
		Application.getInstance().getGetUnreadService().stop();
	}

	/** Idle the main looper until the condition holds, while the app's background tasks run. */
	public static void await(Callable<Boolean> condition) {
		// The wait is bounded at 15 seconds, so a condition that never holds fails with "timed
		// out" instead of hanging.
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				// Queued main-thread work, such as callbacks of finished tasks, runs before each
				// check.
				shadowOf(Looper.getMainLooper()).idle();
				if (condition.call()) {
					return;
				}
				assertTrue("timed out", System.currentTimeMillis() < end);
				// The pause leaves the background threads time to answer.
				Thread.sleep(20);
			}
		} catch (Exception e) {
			// assertTrue's AssertionError is an Error, so it passes this catch unwrapped. Only
			// exceptions from the condition or the sleep are wrapped.
			throw new AssertionError(e);
		}
	}

	/** Load the application description as the launcher does. */
	public static void initClient() {
		BusinessService.requestInitializeApplication(null, Application.getInstance());
		// The wait lasts until the tab labels are there, not just until the client exists.
		await(() -> ZensaTroClient.hasBeenInitialized() && ZensaTroClient.getInstance().getTabsLabels() != null);
	}

	/** Log in as the login screen does, the client initialised first. */
	public static void logIn(final String email, final String password) {
		if (!ZensaTroClient.hasBeenInitialized()) {
			initClient();
		}
		// A one-element array lets the callback store the answer for the wait below.
		final ResponseModel[] answer = new ResponseModel[1];
		AuthenticationService.requestAuthenticate(new WsCallBack() {
			public void setResponse(ResponseModel response) {
				// doAfterAuthenticate runs before the answer is stored, so its effects are in
				// place once the wait returns.
				AuthenticationService.doAfterAuthenticate(response, email, password, "test");
				answer[0] = response;
			}
		}, email, password, Application.getInstance());
		// A refused login ends the wait too; success is not checked here.
		await(() -> answer[0] != null);
	}

	/** Build and show the activity as the system would start it. */
	public static <T extends Activity> T show(Class<T> activityClass, Intent intent) {
		// setup() runs the activity through create, start, resume and making it visible.
		return Robolectric.buildActivity(activityClass, intent).setup().get();
	}

	public static <T extends Activity> T show(Class<T> activityClass) {
		return show(activityClass, new Intent(Application.getInstance(), activityClass));
	}

	/** The intent of the activity that the given one started last, which must be the expected one. */
	public static Intent started(Activity from, Class<? extends Activity> expected) {
		// This takes the intent off Robolectric's queue, so it can be read only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", intent);
		assertTrue(intent.getComponent().getClassName(), intent.getComponent().getClassName().equals(expected.getName()));
		return intent;
	}

	/** Show the activity that the given one started last. */
	public static <T extends Activity> T follow(Activity from, Class<T> expected) {
		return show(expected, started(from, expected));
	}

	/** Click a view the way a person would and let the app react. */
	public static void click(View view) {
		// performClick returns false when the view has no click listener, which fails here.
		assertTrue(view.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Answer the dialog shown last with its positive or negative button. */
	public static void answerDialog(boolean yes) {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull("no dialog", dialog);
		dialog.getButton(yes ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
