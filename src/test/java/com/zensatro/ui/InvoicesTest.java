/*
 * Drives the invoice screens under Robolectric against the AppTestCase server, logged in either as
 * the customer JANE or as the vendor OWNER. Each test checks both the views and the records the
 * server stores, read back with server.find. The helpers chain together: openList waits until the
 * list holds the expected number of rows, tapRow follows the detail activity a row tap starts, and
 * startPayment builds on both to leave a checkout page showing in the web view. reach then calls
 * that web view's client with a server address, which is how a test plays the checkout page
 * sending the user back to the app.
 */
package com.zensatro.ui;

import static com.zensatro.ui.ServicesTest.actionButton;
import static com.zensatro.ui.ServicesTest.list;
import static com.zensatro.ui.ServicesTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.zensatro.AppTestCase;
import com.zensatro.R;
import com.zensatro.ui.activities.CreateInvoiceActivity;
import com.zensatro.ui.activities.InvoicesActivity;
import com.zensatro.ui.activities.PayInvoiceActivity;
import com.zensatro.ui.activities.SelectAccountActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class InvoicesTest extends AppTestCase {

	@Test
	public void seeInvoices() {
		logIn(JANE, JANE_PASSWORD);
		// JANE owns two invoices, and openList(2) waits until both rows are drawn, so the
		// getChildAt calls below always find a row.
		InvoicesActivity invoices = openList(2).get();
		View unpaid = list(invoices, R.id.listInvoices).getChildAt(0);
		assertEquals("Hot Towel Shave", text(unpaid, R.id.textLeft1));
		assertEquals("Amount: $21.65", text(unpaid, R.id.textLeft2));
		// Only emptiness is checked here, so the test does not depend on how this value is
		// formatted.
		assertFalse(text(unpaid, R.id.textRight1).isEmpty());
		// drawable compares the resource id the icon was created from: the unpaid row shows
		// R.drawable.bad and the paid row R.drawable.good.
		assertEquals(R.drawable.bad, drawable(unpaid, R.id.iconPaidUnpaid));
		assertEquals(R.drawable.good, drawable(list(invoices, R.id.listInvoices).getChildAt(1), R.id.iconPaidUnpaid));
		// The bottom bar counts unpaid invoices against all rows: one of JANE's two is unpaid.
		assertEquals("Total: 1 unpaid of 2", text(invoices, R.id.txtStatusBottomBar));

		((EditText) invoices.findViewById(R.id.search_field)).setText("haircut");
		// Filtering is not applied at once, so the test waits for the list to shrink to the single
		// matching row before tapping it.
		await(() -> list(invoices, R.id.listInvoices).getChildCount() == 1);
		PayInvoiceActivity detail = tapRow(invoices, 0);
		assertTrue(text(detail, R.id.invoice_info_customer).startsWith("Jane Doe\njane.doe@example.com"));
		assertEquals("Classic Haircut and Beard Trim", text(detail, R.id.invoice_info_description));
		assertEquals("Classic Haircut - Beard Trim", text(detail, R.id.invoice_info_service));
		assertFalse(text(detail, R.id.invoice_info_date).isEmpty());
		// The total is amount plus tax: 37.00 + 3.05 = 40.05.
		assertEquals("$37.00", text(detail, R.id.invoice_info_amount));
		assertEquals("$3.05", text(detail, R.id.invoice_info_tax));
		assertEquals("$40.05", text(detail, R.id.invoice_info_total));
		assertEquals(R.drawable.paid, drawable(detail, R.id.paid_stamp));
		// A paid invoice shows the paid stamp, and its pay button stays hidden.
		assertEquals(View.INVISIBLE, detail.findViewById(R.id.btnPayPal).getVisibility());
		// The search text is still set, yet the test waits for both of JANE's rows to come back
		// after the detail screen was opened.
		await(() -> list(invoices, R.id.listInvoices).getChildCount() == 2);

		// the vendor sees the business's invoices by customer; an unpaid one has neither stamp nor PayPal
		logIn(OWNER, OWNER_PASSWORD);
		// The vendor sees every invoice of the business, three rows against JANE's two.
		InvoicesActivity all = openList(3).get();
		assertEquals("Jane Doe", text(list(all, R.id.listInvoices).getChildAt(0), R.id.textLeft1));
		// textLeft1 on a row can hold an email address instead of a name.
		assertEquals("walkin@example.com", text(list(all, R.id.listInvoices).getChildAt(2), R.id.textLeft1));
		assertEquals("Total: 1 unpaid of 3", text(all, R.id.txtStatusBottomBar));
		PayInvoiceActivity unpaidDetail = tapRow(all, 0);
		assertEquals(View.INVISIBLE, unpaidDetail.findViewById(R.id.btnPayPal).getVisibility());
		// For the vendor an unpaid invoice has no stamp drawable at all, whereas JANE's view of
		// the same invoice shows R.drawable.unpaid (see startPayment).
		assertNull(((ImageView) unpaidDetail.findViewById(R.id.paid_stamp)).getDrawable());

		// the vendor's search matches the customer names the rows show
		((EditText) all.findViewById(R.id.search_field)).setText("jane");
		// Two of the three rows match "jane", and both of them show the same customer name.
		await(() -> list(all, R.id.listInvoices).getChildCount() == 2);
		assertEquals("Jane Doe", text(list(all, R.id.listInvoices).getChildAt(1), R.id.textLeft1));
	}

	@Test
	public void payWithPayPal() {
		logIn(JANE, JANE_PASSWORD);
		PayInvoiceActivity pay = startPayment();
		WebView web = pay.findViewById(R.id.pay_webview);
		// The checkout URL carries the token the server issued for invoice 2, which shows the
		// button click began a fresh checkout.
		assertEquals(server.baseUrl() + "/paypal/checkout?token=" + server.latestCheckoutToken(2), shadowOf(web).getLastLoadedUrl());
		server.approveCheckout(server.latestCheckoutToken(2));
		// The page is approved on the server first, then sent to the return address with its
		// token.
		reach(web, "/paypal/return?token=" + server.latestCheckoutToken(2));
		await(() -> pay.isFinishing());
		assertEquals("Payment complete", ShadowToast.getTextOfLatestToast());
		// Completing the payment closes the screen and marks the record paid on the server.
		assertTrue(server.find("invoices", 2).get("paid").getAsBoolean());
	}

	@Test
	public void paymentNotApprovedCancelledOrRefused() {
		logIn(JANE, JANE_PASSWORD);
		PayInvoiceActivity pay = startPayment();
		WebView web = pay.findViewById(R.id.pay_webview);
		// A return address without a token, and without approval, must fail.
		reach(web, "/paypal/return");
		await(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("An error occurred, please try again", ShadowToast.getTextOfLatestToast());
		// After a failure the web view is hidden, the screen stays open, the invoice stays unpaid
		// and the button can be pressed again.
		assertEquals(View.INVISIBLE, web.getVisibility());
		assertFalse(pay.isFinishing());
		assertFalse(server.find("invoices", 2).get("paid").getAsBoolean());
		assertTrue(pay.findViewById(R.id.btnPayPal).isEnabled());

		PayInvoiceActivity cancelled = startPayment();
		// The cancel address leaves the screen in the same retryable state as a failure.
		reach(cancelled.findViewById(R.id.pay_webview), "/paypal/cancel");
		assertEquals(View.INVISIBLE, cancelled.findViewById(R.id.pay_webview).getVisibility());
		assertTrue(cancelled.findViewById(R.id.btnPayPal).isEnabled());

		// back hides the page; the payment can start again
		PayInvoiceActivity back = startPayment();
		back.onBackPressed();
		assertEquals(View.INVISIBLE, back.findViewById(R.id.pay_webview).getVisibility());
		assertTrue(back.findViewById(R.id.btnPayPal).isEnabled());

		// paid elsewhere meanwhile: the stand-in refuses a new checkout
		PayInvoiceActivity refused = tapRow(openList(2).get(), 0);
		server.edit(state -> server.find("invoices", 2).addProperty("paid", true));
		click(refused.findViewById(R.id.btnPayPal));
		// The button is enabled again only once the refused begin call has come back, so waiting
		// on it orders the toast check after that call.
		await(() -> refused.findViewById(R.id.btnPayPal).isEnabled());
		assertEquals("Unable to begin payment", ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, refused.findViewById(R.id.pay_webview).getVisibility());
	}

	@Test
	public void paymentFinishRefused() {
		logIn(JANE, JANE_PASSWORD);
		PayInvoiceActivity pay = startPayment();
		// the invoice is withdrawn while its checkout is open: the finish call is refused
		server.edit(state -> server.find("invoices", 2).addProperty("deleted", true));
		reach(pay.findViewById(R.id.pay_webview), "/paypal/return");
		// The hidden progress view marks the end of the finish call.
		await(() -> pay.findViewById(R.id.pay_progress).getVisibility() == View.INVISIBLE);
		assertEquals("An error occurred, please try again", ShadowToast.getTextOfLatestToast());
		assertTrue(pay.findViewById(R.id.btnPayPal).isEnabled());
		assertFalse(pay.isFinishing());
	}

	@Test
	public void vendorNewInvoice() {
		logIn(OWNER, OWNER_PASSWORD);
		ActivityController<InvoicesActivity> invoices = openList(3);
		click(actionButton(invoices.get()));
		// The list's action button opens CreateInvoiceActivity, which follow picks up from the
		// started intents.
		CreateInvoiceActivity create = follow(invoices.get(), CreateInvoiceActivity.class);

		// the pick button beside the customer field
		click(((ViewGroup) create.findViewById(R.id.customer_field).getParent()).getChildAt(1));
		ShadowActivity.IntentForResult pick = shadowOf(create).getNextStartedActivityForResult();
		// The picker is started for a result, so the test builds it from the recorded intent,
		// waits for its two accounts, taps the first one and passes its result intent back to the
		// create screen.
		SelectAccountActivity picker = show(SelectAccountActivity.class, pick.intent);
		ListView accounts = picker.findViewById(android.R.id.list);
		await(() -> accounts.getAdapter().getCount() == 2);
		accounts.performItemClick(null, 0, 0);
		shadowOf(create).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		assertEquals("Jane Doe", text(create, R.id.customer_field));

		((EditText) create.findViewById(R.id.amount_field)).setText("30.50");
		((EditText) create.findViewById(R.id.description_field)).setText("Colour");
		click(create.findViewById(R.id.selectedServiceListTextView));
		// Tapping the selected-service text flips view_flipper to the service list container.
		assertEquals(R.id.newInvoice_serviceListContainer, ((android.widget.ViewFlipper) create.findViewById(R.id.view_flipper)).getCurrentView().getId());
		// a tap on the Beard Trim row's box (the header is row 0)
		list(create, R.id.newInvoice_serviceList).getChildAt(2).findViewById(R.id.invoiceServiceListItem_checkbox).performClick();
		// Back returns from the service list to the form rather than closing the screen, as the
		// next assertion shows.
		create.onBackPressed();
		assertEquals("Beard Trim: $12.00", text(create, R.id.selectedServiceListTextView));
		((DatePicker) create.findViewById(R.id.date_picker)).updateDate(2030, Calendar.JANUARY, 15);
		click(actionButton(create));
		await(() -> create.isFinishing());
		assertEquals("The invoice has been created", ShadowToast.getTextOfLatestToast());

		// The new invoice gets id 4, after the three already stored.
		JsonObject invoice = server.find("invoices", 4);
		// customer_id 1 is the account picked from the list.
		assertEquals(1, invoice.get("customer_id").getAsInt());
		assertEquals(30.5, invoice.get("amount").getAsDouble(), 0.001);
		// The stored description joins the typed text and the selected service line with two
		// spaces: "Colour" + "  " + "Beard Trim: $12.00".
		assertEquals("Colour  Beard Trim: $12.00", invoice.get("description").getAsString());
		// Only the date part is compared, since the stored value may carry more after it.
		assertTrue(invoice.get("date_of_service").getAsString().startsWith(utcDay(2030, Calendar.JANUARY, 15)));
		// The list activity is paused and resumed before the fourth row is awaited.
		invoices.pause().resume();
		await(() -> list(invoices.get(), R.id.listInvoices).getChildCount() == 4);
	}

	@Test
	public void newInvoiceNeedsACustomerAndAnAmount() {
		logIn(OWNER, OWNER_PASSWORD);
		// The create screen is opened directly, with no list behind it.
		CreateInvoiceActivity create = show(CreateInvoiceActivity.class);
		((EditText) create.findViewById(R.id.amount_field)).setText("15");
		((EditText) create.findViewById(R.id.description_field)).setText("Trim");
		click(actionButton(create));
		// Without a customer the form is refused, even though an amount and a description are set.
		assertEquals("Please choose a customer or enter an email", ShadowToast.getTextOfLatestToast());

		((EditText) create.findViewById(R.id.customer_field)).setText("sam.rivera@example.com");
		((EditText) create.findViewById(R.id.amount_field)).setText("");
		click(actionButton(create));
		assertEquals("Please check the amount", ShadowToast.getTextOfLatestToast());
		// Neither refused attempt stored an invoice.
		assertNull(server.find("invoices", 4));

		((EditText) create.findViewById(R.id.amount_field)).setText("15");
		click(actionButton(create));
		await(() -> create.isFinishing());
		JsonObject invoice = server.find("invoices", 4);
		assertEquals("sam.rivera@example.com", invoice.get("customer_email").getAsString());
		// A typed email is stored as given, and the server also links it to account 2.
		assertEquals(2, invoice.get("customer_id").getAsInt());
		assertEquals(15.0, invoice.get("amount").getAsDouble(), 0.001);
	}

	/**
	 * Builds the list with an explicit intent and setup, which runs it through create, start and
	 * resume, then waits for count rows; count must match what the logged-in user can see.
	 */
	private ActivityController<InvoicesActivity> openList(int count) {
		ActivityController<InvoicesActivity> controller = Robolectric.buildActivity(InvoicesActivity.class,
				new Intent(com.zensatro.Application.getInstance(), InvoicesActivity.class)).setup();
		await(() -> list(controller.get(), R.id.listInvoices).getChildCount() == count);
		return controller;
	}

	private static PayInvoiceActivity tapRow(InvoicesActivity invoices, int row) {
		ListView list = list(invoices, R.id.listInvoices);
		// Both position and id are passed as the row index; follow returns the PayInvoiceActivity
		// started by the tap.
		list.performItemClick(list.getChildAt(row), row, row);
		return follow(invoices, PayInvoiceActivity.class);
	}

	/** Jane's unpaid invoice, its PayPal button tapped and the purchase page open. */
	private PayInvoiceActivity startPayment() {
		// Row 0 of JANE's two-row list is her unpaid invoice, which the stamp assertion confirms.
		PayInvoiceActivity pay = tapRow(openList(2).get(), 0);
		assertEquals(R.drawable.unpaid, drawable(pay, R.id.paid_stamp));
		click(pay.findViewById(R.id.btnPayPal));
		// A visible web view means the begin call succeeded and the checkout page was loaded.
		await(() -> pay.findViewById(R.id.pay_webview).getVisibility() == View.VISIBLE);
		return pay;
	}

	/** The PayPal page in the web view goes to an address of the stand-in. */
	private static void reach(WebView web, String path) {
		// Only onPageStarted of the client that the activity installed is called, so what is
		// tested is how that client reacts to the address, not any page content.
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, server.baseUrl() + path, null);
	}

	private static int drawable(Object from, int id) {
		// Accepts an activity or a view as the root the id is searched from.
		View view = from instanceof Activity ? ((Activity) from).findViewById(id) : ((View) from).findViewById(id);
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	private static String utcDay(int year, int month, int day) {
		// The calendar keeps the current time of day in the default zone and is formatted as a UTC
		// date, so near midnight the result can be one day off from the local date passed in.
		Calendar date = Calendar.getInstance();
		date.set(year, month, day);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date.getTime());
	}
}
