/*
 * Tests the content screens: the photo gallery with its swipeable, zoomable viewer, the blog feed,
 * info pages opened from the list, at launch or after the app returns from the background, and web
 * forms behind a login. Helpers build multi-pointer MotionEvents and idle the main looper after
 * each input, so posted layout, scrolling and click work runs before the assertions. pinch leaves
 * both fingers down, which panAfterAPinchFingerLifts relies on to continue one gesture. Tests that
 * hold the server's monitor use it to delay its replies until the activity reaches a chosen
 * lifecycle state.
 */
package com.zensatro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensatro.AppTestCase;
import com.zensatro.Application;
import com.zensatro.R;
import com.zensatro.ui.activities.InfoPagesActivity;
import com.zensatro.ui.activities.LaunchActivity;
import com.zensatro.ui.activities.LoginActivity;
import com.zensatro.ui.activities.PhotoGalleryActivity;
import com.zensatro.ui.activities.RSSActivity;
import com.zensatro.ui.activities.WebFormActivity;
import com.zensatro.ui.components.TouchImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.util.Date;

public class ContentTest extends AppTestCase {

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String text(Activity activity, int id) {
		// Searches from the decor view, so ids anywhere in the window are found, not only those in
		// the content view.
		return text(activity.getWindow().getDecorView(), id);
	}

	private static void tap(AdapterView<?> list, int position) {
		// The row view is built fresh by the adapter, so rows not laid out yet can be clicked;
		// idling the looper then runs what the click posted.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** @return the address the web view was last asked to load, once it was. */
	private static String loaded(WebView webView) {
		// Polls until a load is recorded, since some pages load only after asynchronous work such
		// as fetching a token.
		await(() -> shadowOf(webView).getLastLoadedUrl() != null);
		return shadowOf(webView).getLastLoadedUrl();
	}

	private static void touch(View view, int action, float... xy) {
		// Coordinates come in x,y pairs, one per pointer, with pointer ids 0, 1 and so on; an odd
		// trailing value is dropped.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same instant; the view handles the event synchronously
		// before the looper is idled.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the photo gallery once its three photos are in. */
	private static AdapterView<?> openGallery() {
		initClient();
		AdapterView<?> grid = show(PhotoGalleryActivity.class).findViewById(R.id.gridView);
		// Photos arrive asynchronously; three items with the last one present means the grid is
		// filled.
		await(() -> grid.getCount() == 3 && grid.getAdapter().getItem(2) != null);
		return grid;
	}

	/** Two fingers on the photo's centre move 150 pixels apart each. */
	private static void pinch(View photo) {
		// Fingers start 100 pixels apart around the centre, and five moves of 30 pixels each leave
		// them at centre ±200, 400 apart. No finger lifts, so callers can continue the gesture.
		float cx = photo.getWidth() / 2f, cy = photo.getHeight() / 2f;
		touch(photo, MotionEvent.ACTION_DOWN, cx - 50, cy);
		// The pointer-down action carries the new finger's index, 1, in its index bits.
		touch(photo, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx - 50, cy, cx + 50, cy);
		for (int i = 1; i <= 5; i++) {
			touch(photo, MotionEvent.ACTION_MOVE, cx - 50 - i * 30, cy, cx + 50 + i * 30, cy);
		}
	}

	@Test
	public void photoGallery() {
		AdapterView<?> grid = openGallery();
		View cell = grid.getAdapter().getView(1, null, grid);
		// The second cell has its bitmap loaded and its progress bar hidden.
		assertNotNull(((BitmapDrawable) ((ImageView) cell.findViewById(R.id.imgPhoto)).getDrawable()).getBitmap());
		assertEquals(View.GONE, cell.findViewById(R.id.progressBar).getVisibility());

		tap(grid, 1);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		ViewPager pager = dialog.findViewById(R.id.vpPhotos);
		// The viewer opens on the tapped photo.
		assertEquals(1, pager.getCurrentItem());

		// let the dialog be laid out, then swipe to the next photo
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		int w = pager.getWidth(), h = pager.getHeight();
		assertTrue(w > 0);
		// Drags from 80% of the width down to 20% in steps of 12% (68, 56, 44, 32, 20), ending
		// where the finger lifts, which moves the pager on by one page.
		touch(pager, MotionEvent.ACTION_DOWN, w * 0.8f, h / 2);
		for (int i = 1; i <= 5; i++) {
			touch(pager, MotionEvent.ACTION_MOVE, w * (0.8f - i * 0.12f), h / 2);
		}
		touch(pager, MotionEvent.ACTION_UP, w * 0.2f, h / 2);
		assertEquals(2, pager.getCurrentItem());

		// once it has scrolled in, pinch the photo shown to zoom it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		TouchImageView photo = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			// Pages sit one pager width apart, so the page starting at 2w is item 2.
			if (page instanceof TouchImageView && page.getLeft() == 2 * w) {
				photo = (TouchImageView) page;
			}
		}
		assertNotNull(photo);
		float[] before = new float[9], after = new float[9];
		// Copied into a new Matrix so the values read are a snapshot.
		new Matrix(photo.getImageMatrix()).getValues(before);
		pinch(photo);
		new Matrix(photo.getImageMatrix()).getValues(after);
		// The fingers end four times as far apart as they began; the test asks only for more than
		// 1.5 times the scale.
		assertTrue(after[Matrix.MSCALE_X] > before[Matrix.MSCALE_X] * 1.5f);
	}

	@Test
	public void panAfterAPinchFingerLifts() {
		AdapterView<?> grid = openGallery();
		tap(grid, 0);
		ViewPager pager = ShadowDialog.getLatestDialog().findViewById(R.id.vpPhotos);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		TouchImageView photo = null;
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The first photo's page starts at x=0.
			if (pager.getChildAt(i).getLeft() == 0) {
				photo = (TouchImageView) pager.getChildAt(i);
			}
		}
		pinch(photo);
		float cx = photo.getWidth() / 2f, cy = photo.getHeight() / 2f;
		// the first finger lifts; the second drags on 10 pixels left, and the photo with it
		touch(photo, MotionEvent.ACTION_POINTER_UP, cx - 200, cy, cx + 200, cy);
		float[] before = new float[9], after = new float[9];
		new Matrix(photo.getImageMatrix()).getValues(before);
		// Only the remaining finger, now pointer 0, moves from +200 to +190.
		touch(photo, MotionEvent.ACTION_MOVE, cx + 190, cy);
		new Matrix(photo.getImageMatrix()).getValues(after);
		// The translation drops by those 10 pixels, within half a pixel.
		assertEquals(before[Matrix.MTRANS_X] - 10, after[Matrix.MTRANS_X], 0.5f);
	}

	@Test
	public void blog() {
		initClient();
		RSSActivity activity = show(RSSActivity.class);
		ListView list = activity.findViewById(R.id.rss_list);
		// The server's feed has three posts, and the list fills asynchronously.
		await(() -> list.getCount() == 3);
		JsonObject post = server.find("blog", 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals(post.get("title").getAsString(), text(row, R.id.blog_item_headline));
		assertEquals(post.get("description").getAsString(), text(row, R.id.blog_item_content));
		// The expected date is the post's pub_date in the device's short date format.
		Date published = Date.from(OffsetDateTime.parse(post.get("pub_date").getAsString()).toInstant());
		assertEquals(android.text.format.DateFormat.getDateFormat(activity).format(published), text(row, R.id.blog_item_date));

		tap(list, 0);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(post.get("link").getAsString(), browser.getDataString());

		// A fourth post, copied from the third with a new id and title.
		JsonObject newPost = server.find("blog", 3).deepCopy();
		newPost.addProperty("id", 4);
		newPost.addProperty("title", "Lighthouse tours");
		server.add("blog", newPost);
		ViewGroup actions = activity.findViewById(R.id.layoutActionButtons);
		// The last action button reloads the feed, as the count reaching four shows.
		click(actions.getChildAt(actions.getChildCount() - 1));
		await(() -> list.getCount() == 4);
	}

	@Test
	public void aFeedThatCannotBeReadShowsTheParsingError() {
		// Pointing the blog at an image makes the feed unreadable.
		server.edit(state -> state.getAsJsonArray("businesses").get(0).getAsJsonObject().addProperty("blogUrl", server.baseUrl() + "/images/blog.png"));
		initClient();
		RSSActivity activity = show(RSSActivity.class);
		await(() -> activity.getString(R.string.blog_alert_parsing_error_message).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((ListView) activity.findViewById(R.id.rss_list)).getCount());
	}

	@Test
	public void infoPages() {
		logIn(JANE, JANE_PASSWORD);
		InfoPagesActivity activity = show(InfoPagesActivity.class);
		await(() -> activity.findViewById(R.id.info_pages_list) != null
				&& ((ListView) activity.findViewById(R.id.info_pages_list)).getCount() == 2);
		ListView list = activity.findViewById(R.id.info_pages_list);
		// Kept to check that Back restores the list's title.
		String listTitle = text(activity, R.id.txtTitle);
		assertEquals("Cancellation Policy", text(list.getAdapter().getView(1, null, list), R.id.info_page_name));

		tap(list, 0);
		WebView page = activity.findViewById(R.id.info_pages_webview);
		assertEquals(View.VISIBLE, page.getVisibility());
		// Logged in, the page address carries an access_token.
		assertTrue(loaded(page).matches(server.baseUrl() + "/pages/info/1\\?access_token=\\w+"));
		assertEquals("Our Coffee", text(activity, R.id.txtTitle));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.btnBack).getVisibility());

		// Back from a page brings the list back and hides the web view.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.info_pages_list).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.info_pages_webview).getVisibility());
		assertEquals(listTitle, text(activity, R.id.txtTitle));
	}

	@Test
	public void aStartingInfoPageOpensDirectly() {
		// Makes info page 2 the start screen, so launch goes straight to it.
		server.edit(state -> {
			state.getAsJsonObject("application").addProperty("starting_screen_feature", "info_pages");
			state.getAsJsonObject("application").addProperty("starting_screen_id", 2);
		});
		LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
		await(() -> launch.isFinishing());
		InfoPagesActivity activity = follow(launch, InfoPagesActivity.class);
		await(() -> activity.findViewById(R.id.info_pages_webview) != null);
		// No login here, so the address has no access_token.
		assertEquals(server.baseUrl() + "/pages/info/2", loaded(activity.findViewById(R.id.info_pages_webview)));
		assertEquals("Cancellation Policy", text(activity, R.id.txtTitle));
	}

	@Test
	public void anInfoPageThatArrivesInTheBackgroundShowsOnReturn() {
		initClient();
		Intent intent = new Intent(Application.getInstance(), InfoPagesActivity.class).putExtra("info_page_id", 2);
		ActivityController<InfoPagesActivity> controller;
		// the stand-in answers once the app has gone to the background
		synchronized (server) {
			controller = Robolectric.buildActivity(InfoPagesActivity.class, intent).setup();
			controller.pause().stop().saveInstanceState(new Bundle());
		}
		InfoPagesActivity activity = controller.get();
		// The extra is removed once the reply is handled, even while the activity is in the
		// background.
		await(() -> !activity.getIntent().hasExtra("info_page_id"));
		// Only after coming back does the page show.
		controller.restart().resume();
		await(() -> activity.findViewById(R.id.info_pages_webview) != null);
		assertEquals(server.baseUrl() + "/pages/info/2", loaded(activity.findViewById(R.id.info_pages_webview)));
		assertEquals("Cancellation Policy", text(activity, R.id.txtTitle));
	}

	@Test
	public void leavingAnInfoPageWhileItsAddressIsMadeKeepsTheApp() {
		logIn(JANE, JANE_PASSWORD);
		InfoPagesActivity activity = show(InfoPagesActivity.class);
		await(() -> activity.findViewById(R.id.info_pages_list) != null
				&& ((ListView) activity.findViewById(R.id.info_pages_list)).getCount() == 2);
		WebView page;
		// the page asks the stand-in for a new token, which answers once the user has gone back to the list
		synchronized (server) {
			// With the token removed, opening the page must fetch a new one, and that reply waits
			// until Back has returned to the list.
			Application.getInstance().removeToken();
			tap(activity.findViewById(R.id.info_pages_list), 0);
			page = activity.findViewById(R.id.info_pages_webview);
			activity.onBackPressed();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The left page still gets its address with the fresh token.
		assertTrue(loaded(page).matches(server.baseUrl() + "/pages/info/1\\?access_token=\\w+"));
		// the left page then fails to load, as it does without a connection
		shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_CONNECT, "net::ERR_CONNECTION_REFUSED", loaded(page));
		// The list keeps both rows and stays visible after the failure.
		await(() -> ((ListView) activity.findViewById(R.id.info_pages_list)).getCount() == 2);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.info_pages_list).getVisibility());
	}

	/** Open the web form from its row in the side menu. */
	private static WebFormActivity webFormFromTheMenu() {
		RSSActivity menu = show(RSSActivity.class);
		// Opens the side menu; its first web-form row then opens the form.
		click(menu.findViewById(R.id.btnMenu));
		ViewGroup forms = menu.findViewById(R.id.layoutMenuWebForms);
		click(forms.getChildAt(0).findViewById(R.id.rowWebForms));
		return follow(menu, WebFormActivity.class);
	}

	@Test
	public void webForms() {
		logIn(JANE, JANE_PASSWORD);
		WebFormActivity activity = webFormFromTheMenu();
		assertEquals("Grooming Preferences", text(activity, R.id.txtTitle));
		assertTrue(loaded(activity.findViewById(R.id.webViewWebForm)).matches(server.baseUrl() + "/pages/webforms/1\\?access_token=\\w+"));
	}

	@Test
	public void aLoggedOutUserLogsInToSeeTheWebForm() {
		initClient();
		WebFormActivity activity = webFormFromTheMenu();
		// A visitor's tap starts the login screen for a result, and the form loads nothing yet.
		IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		WebView form = activity.findViewById(R.id.webViewWebForm);
		assertEquals(null, shadowOf(form).getLastLoadedUrl());

		logIn(JANE, JANE_PASSWORD);
		// The login result is delivered by hand after logging in; the form then loads with a
		// token.
		shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null);
		assertEquals("Grooming Preferences", text(activity, R.id.txtTitle));
		assertTrue(loaded(form).matches(server.baseUrl() + "/pages/webforms/1\\?access_token=\\w+"));
	}
}
