/*
 * Robolectric tests of the specials screen: the list and detail panes in a flipper, a logged-out
 * tap sent to login first, redeeming a coupon as a QR code, and a vendor scanning coupons with an
 * external scanner app. showSpecials sets the shared activity field that every other helper reads,
 * so it must run first in each test. Scans are simulated: scanned takes the scan request the
 * screen started and returns a result to it, and vendorWithScanner registers a scanner activity so
 * the screen finds one. lastMessage reads the latest dialog's text and removes that managed dialog
 * so the next one is prepared again.
 */
package com.zensatro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zensatro.AppTestCase;
import com.zensatro.R;
import com.zensatro.ui.activities.LoginActivity;
import com.zensatro.ui.activities.SpecialsActivity;
import com.zensatro.ui.views.SpecialsListView;
import com.zensatro.util.DateUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URL;

import javax.imageio.ImageIO;

public class SpecialsTest extends AppTestCase {
	/**
	 * The action the screen uses to start the scanner; scanned checks it, and vendorWithScanner
	 * registers a filter for it.
	 */
	private static final String SCAN = "com.google.zxing.client.android.SCAN";

	private SpecialsActivity activity;

	/** The specials screen with its list loaded. */
	private SpecialsListView showSpecials() {
		activity = show(SpecialsActivity.class);
		SpecialsListView list = activity.findViewById(R.id.special_list_view);
		// Both specials must have loaded before any row is tapped.
		await(() -> list.getCount() == 2);
		return list;
	}

	private void tap(SpecialsListView list, int position) {
		// A fresh row view from the adapter is clicked instead of a laid-out child, and idling
		// then runs work the click posted.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private View current() {
		// The flipper's current child tells which pane the screen shows.
		return ((android.widget.ViewFlipper) activity.findViewById(R.id.special_flipper)).getCurrentView();
	}

	private String lastMessage() {
		// The dialog's message is read from its android.R.id.message text view.
		String message = ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString();
		// Robolectric prepares a managed dialog only when it creates it: drop it, so that the next one is prepared anew
		activity.removeDialog(shadowOf(activity).getLastShownDialogId());
		return message;
	}

	/** Hand back the scanner app's answer to the scan the screen asked for. */
	private void scanned(int resultCode, String contents, String format) {
		IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SCAN, scan.intent.getAction());
		// The screen asks the scanner for QR codes only.
		assertEquals("QR_CODE_MODE", scan.intent.getStringExtra("SCAN_MODE"));
		// The answer carries the scanned text and its format, as the scanner app's result does.
		shadowOf(activity).receiveResult(scan.intent, resultCode, new Intent().putExtra("SCAN_RESULT", contents).putExtra("SCAN_RESULT_FORMAT", format));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A vendor's specials screen on a device that has the scanner app. */
	private void vendorWithScanner() throws Exception {
		logIn(OWNER, OWNER_PASSWORD);
		showSpecials();
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		// A capture activity with the SCAN intent filter makes the scan intent resolvable on this
		// device.
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(scanner);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(scanner, new IntentFilter(SCAN));
	}

	@Test
	public void browseTheSpecials() {
		logIn(JANE, JANE_PASSWORD);
		SpecialsListView list = showSpecials();
		// One of the two specials is active.
		assertEquals("Total: 1 active of 2", text(activity.getWindow().getDecorView(), R.id.txtStatusBottomBar));
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Summer latte 2-for-1", text(row, R.id.special_name));
		// The inactive special shows the inactive label where an expiry would go.
		assertEquals(activity.getString(R.string.deals_inactive), text(row, R.id.lineExpire));
		// Customers get no scan button.
		assertEquals(View.GONE, activity.findViewById(R.id.btnScanQrCode).getVisibility());

		tap(list, 0);
		View detail = activity.findViewById(R.id.special_detail_view);
		assertSame(detail, current());
		JsonObject special = server.find("specials", 1);
		assertEquals(special.get("name").getAsString(), text(detail, R.id.special_name));
		assertEquals(special.get("description").getAsString(), text(detail, R.id.special_description));
		assertEquals(special.get("terms").getAsString(), text(detail, R.id.special_terms));
		// The expiry is formatted from end_date with the same DateUtils methods the app uses.
		assertEquals(DateUtils.formatShortDate(DateUtils.parseTimeZoneFormat(special.get("end_date").getAsString())), text(detail, R.id.txtExpiratonDate));
		assertEquals(activity.getString(R.string.deals_details), text(activity.getWindow().getDecorView(), R.id.txtTitle));
		// The footer bar is hidden while the detail shows.
		assertEquals(View.GONE, activity.findViewById(R.id.layout_footer_bar).getVisibility());
	}

	@Test
	public void aLoggedOutTapAsksForTheLoginThenOpensTheSpecial() {
		initClient();
		SpecialsListView list = showSpecials();
		tap(list, 0);
		// A logged-out tap stays on the list and starts the login screen for a result.
		assertSame(list, current());
		IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());

		logIn(JANE, JANE_PASSWORD);
		// An OK result, even with no data, opens the special that was tapped.
		shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertSame(activity.findViewById(R.id.special_detail_view), current());
		assertEquals("Free pastry with any haircut", text(current(), R.id.special_name));
	}

	@Test
	public void redeemShowsTheCustomersQrCode() {
		logIn(JANE, JANE_PASSWORD);
		SpecialsListView list = showSpecials();
		String listTitle = text(activity.getWindow().getDecorView(), R.id.txtTitle);
		tap(list, 0);
		View detail = current();
		// Redeeming shows the QR overlay at once, with a spinner until the code's image arrives.
		click(detail.findViewById(R.id.redeem));
		ImageView qrCode = detail.findViewById(R.id.qrcode);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.qrcode_overlay).getVisibility());
		await(() -> detail.findViewById(R.id.special_spinner).getVisibility() == View.GONE);
		assertNotNull(((BitmapDrawable) qrCode.getDrawable()).getBitmap());
		// The server records one coupon for special 1 and customer 1.
		JsonObject coupon = server.list("coupons").get(0).getAsJsonObject();
		assertEquals(1, coupon.get("special_id").getAsInt());
		assertEquals(1, coupon.get("customer_id").getAsInt());

		// The first back closes only the overlay; the second returns to the list without finishing
		// the activity.
		activity.onBackPressed();
		assertEquals(View.GONE, detail.findViewById(R.id.qrcode_overlay).getVisibility());
		assertSame(detail, current());
		activity.onBackPressed();
		assertSame(list, current());
		assertEquals(listTitle, text(activity.getWindow().getDecorView(), R.id.txtTitle));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_footer_bar).getVisibility());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void vendorWithoutAScannerIsOfferedToInstallIt() {
		logIn(OWNER, OWNER_PASSWORD);
		showSpecials();
		View scan = activity.findViewById(R.id.btnScanQrCode);
		assertEquals(View.VISIBLE, scan.getVisibility());
		click(scan);
		// Without a scanner, the scan button asks to install one.
		assertEquals(activity.getString(R.string.deals_install_scanner_message), lastMessage());
		answerDialog(true);
		// Answering yes opens a market search for the scanner package.
		assertEquals("market://search?q=pname:com.google.zxing.client.android", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void vendorScansACustomersCoupon() throws Exception {
		// The coupon code is read from the QR image served for customer 1, so the scan below
		// returns a real code.
		vendorWithScanner();
		// the code Jane's coupon holds, read off the QR code the stand-in serves her
		String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(
				ImageIO.read(new URL(server.baseUrl() + "/api/v2/businesses/1/specials/1/qrcode.png?customer_id=1")))))).getText();

		click(activity.findViewById(R.id.btnScanQrCode));
		// A valid scan opens the coupon's special in the detail pane and marks the coupon used on
		// the server.
		scanned(Activity.RESULT_OK, code, "QR_CODE");
		await(() -> current() == activity.findViewById(R.id.special_detail_view));
		assertEquals("Free pastry with any haircut", text(current(), R.id.special_name));
		assertTrue(server.list("coupons").get(0).getAsJsonObject().get("used").getAsBoolean());
	}

	@Test
	public void badScansGiveTheirMessages() throws Exception {
		vendorWithScanner();
		// A coupon that is already used, so its scan reaches the server and is refused.
		JsonObject used = new JsonObject();
		used.addProperty("code", "USED1");
		used.addProperty("special_id", 1);
		used.addProperty("customer_id", 2);
		used.addProperty("used", true);
		server.add("coupons", used);

		click(activity.findViewById(R.id.btnScanQrCode));
		// A result in a format other than QR code is rejected on the device, with its contents in
		// the message.
		scanned(Activity.RESULT_OK, "4006381333931", "EAN_13");
		assertEquals("Not a QR code: 4006381333931", lastMessage());

		click(activity.findViewById(R.id.btnScanQrCode));
		// A result code that is neither OK nor cancelled gives the scanning error with its failure
		// reason.
		scanned(Activity.RESULT_FIRST_USER, null, null);
		assertEquals(activity.getString(R.string.deals_qr_scanning_error) + "  [" + activity.getString(R.string.result_failed_why) + "]", lastMessage());

		click(activity.findViewById(R.id.btnScanQrCode));
		scanned(Activity.RESULT_OK, "NOSUCHCODE", "QR_CODE");
		// Unknown codes are refused by the server, so the message is awaited.
		await(() -> lastMessage().equals("Invalid coupon code"));

		click(activity.findViewById(R.id.btnScanQrCode));
		scanned(Activity.RESULT_OK, "USED1", "QR_CODE");
		// The server's reason is shown after the special's name.
		await(() -> lastMessage().equals(activity.getString(R.string.deals_qr_processing_error) + " [Free pastry with any haircut]: Coupon already redeemed"));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.dismiss();
		click(activity.findViewById(R.id.btnScanQrCode));
		scanned(Activity.RESULT_CANCELED, null, null);
		// A cancelled scan shows no new dialog: the latest one is still the dismissed dialog, and
		// the list stays in view.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(dialog.isShowing());
		assertSame(activity.findViewById(R.id.special_list_view), current());
	}
}
