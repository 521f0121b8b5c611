/*
 * Robolectric tests of the service catalogue screen, which keeps its list, a detail view and a
 * cart view in one activity, toggled by visibility and by its first action button. open waits for
 * the four catalogue entries; tapRow clicks a catalogue row; list measures and lays out a list so
 * that its rows exist as children before they are read. The cart lives on the screen and is sent
 * as an invoice to the test server, which the tests then read back through server.find.
 */
package com.zensatro.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.zensatro.AppTestCase;
import com.zensatro.R;
import com.zensatro.ui.activities.LoginActivity;
import com.zensatro.ui.activities.PayInvoiceActivity;
import com.zensatro.ui.activities.ServicesActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ServicesTest extends AppTestCase {

	@Test
	public void browseTheCatalogue() {
		initClient();
		ServicesActivity services = open();
		View haircut = list(services, R.id.listServices).getChildAt(0);
		assertEquals("Classic Haircut", text(haircut, R.id.service_menu_item_name));
		assertEquals("Scissor and clipper cut, wash and style.", text(haircut, R.id.service_menu_item_description));
		assertEquals("Price:", text(haircut, R.id.txtPrice));
		assertEquals("$25.00", text(haircut, R.id.service_menu_item_price));
		// Entry 3 has no price, so its row hides the whole price line.
		assertEquals(View.GONE, list(services, R.id.listServices).getChildAt(3).findViewById(R.id.layoutPrice).getVisibility());

		// the free consultation has no price; the haircut seen after it shows its own
		tapRow(services, 3);
		// Its detail hides the price block as INVISIBLE, while the row hid it as GONE.
		assertEquals(View.INVISIBLE, services.findViewById(R.id.layoutPriceDetail).getVisibility());
		services.onBackPressed();
		assertEquals(View.VISIBLE, services.findViewById(R.id.layoutList).getVisibility());
		tapRow(services, 0);
		assertEquals(View.VISIBLE, services.findViewById(R.id.layoutDetail).getVisibility());
		assertEquals("Detail", text(services, R.id.txtTitle));
		assertEquals("Classic Haircut", text(services, R.id.txtServiceName));
		assertEquals("$25.00", text(services, R.id.txtServicePrice));
		assertEquals(View.VISIBLE, services.findViewById(R.id.layoutPriceDetail).getVisibility());
		assertEquals(View.VISIBLE, services.findViewById(R.id.linePriceDetail).getVisibility());
	}

	@Test
	public void keepACart() {
		logIn(JANE, JANE_PASSWORD);
		ServicesActivity services = open();
		addToCart(services, 0);
		addToCart(services, 0);
		addToCart(services, 1);
		// The badge counts added items, not distinct services: the haircut twice plus the beard
		// trim gives 3.
		assertEquals("3", text(actionButton(services), R.id.shoppingCartItems));

		// On the list the first action button opens the cart; inside the cart the same button
		// clears it.
		click(actionButton(services));
		ListView cart = list(services, R.id.listServicesShoppingCart);
		// One row per add, duplicates included, in the order added, so the beard trim is row 2.
		assertEquals(3, cart.getChildCount());
		assertEquals("Beard Trim", text(cart.getChildAt(2), R.id.service_menu_item_name));
		// swipe a row open and remove it
		click(cart.getChildAt(2).findViewById(R.id.front));
		click(cart.getChildAt(2).findViewById(R.id.btnDelete));
		assertEquals(2, list(services, R.id.listServicesShoppingCart).getChildCount());
		// Row 1 is now the second haircut.
		assertEquals("Classic Haircut", text(cart.getChildAt(1), R.id.service_menu_item_name));

		// clear asks first; no keeps the cart, yes empties it
		click(actionButton(services));
		answerDialog(false);
		// The cart is checked through its adapter, not its rows.
		assertEquals(2, cart.getAdapter().getCount());
		click(actionButton(services));
		answerDialog(true);
		assertEquals(0, cart.getAdapter().getCount());
		assertEquals(View.VISIBLE, services.findViewById(R.id.layoutList).getVisibility());
		// An empty cart hides the item count and returns to the list.
		assertEquals(View.INVISIBLE, actionButton(services).findViewById(R.id.shoppingCartItems).getVisibility());
	}

	@Test
	public void addingWhileLoggedOutAsksToLogIn() {
		initClient();
		ServicesActivity services = open();
		tapRow(services, 1);
		click(services.findViewById(R.id.btnAddToCart));
		// Adding while logged out starts the login screen for a result, not the cart.
		assertEquals(LoginActivity.class.getName(), shadowOf(services).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// the cart-less Hot Towel Shave offers no Add
		services.onBackPressed();
		tapRow(services, 2);
		// Entry 2 has the cart turned off, so its detail shows no Add button.
		assertEquals(View.GONE, services.findViewById(R.id.btnAddToCart).getVisibility());
	}

	@Test
	public void sendTheOrder() {
		logIn(JANE, JANE_PASSWORD);
		ServicesActivity services = open();
		addToCart(services, 0);
		addToCart(services, 1);
		addToCart(services, 1);
		click(actionButton(services));
		click(services.findViewById(R.id.btnSendOrder));
		// The order is sent over the network; a started activity marks that it has returned.
		await(() -> shadowOf(services).peekNextStartedActivity() != null);

		// The new invoice is found under id 4.
		JsonObject invoice = server.find("invoices", 4);
		assertEquals(1, invoice.get("customer_id").getAsInt());
		// 49.0 = one haircut at 25 + two beard trims at 12 each.
		assertEquals(49.0, invoice.get("amount").getAsDouble(), 0.001);
		assertEquals(false, invoice.get("paid").getAsBoolean());
		// The service ids keep the cart's order and repeats.
		assertEquals("[1,2,2]", invoice.get("service_ids").toString());
		// A sent order empties the cart and returns to the list.
		assertEquals(View.VISIBLE, services.findViewById(R.id.layoutList).getVisibility());
		assertEquals(View.INVISIBLE, actionButton(services).findViewById(R.id.shoppingCartItems).getVisibility());

		PayInvoiceActivity pay = follow(services, PayInvoiceActivity.class);
		assertEquals("$49.00", text(pay, R.id.invoice_info_total));
		// The pay screen joins the service names with " - " in cart order.
		assertEquals("Classic Haircut - Beard Trim - Beard Trim", text(pay, R.id.invoice_info_service));
		assertEquals(View.VISIBLE, pay.findViewById(R.id.btnPayPal).getVisibility());
	}

	@Test
	public void aRefusedOrderShowsTheBuyCartError() {
		logIn(JANE, JANE_PASSWORD);
		ServicesActivity services = open();
		addToCart(services, 0);
		// the business takes the haircut out of the cart meanwhile
		server.edit(state -> server.business().getAsJsonArray("services").get(0).getAsJsonObject().addProperty("shopping_cart_enabled", false));
		click(actionButton(services));
		click(services.findViewById(R.id.btnSendOrder));
		// The error dialog comes after the request has failed, so the test waits for it.
		await(() -> ShadowAlertDialog.getLatestDialog() != null);
		assertEquals("Your order could not be sent", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// A refused order creates no invoice, keeps the cart and opens no pay screen.
		assertNull(server.find("invoices", 4));
		assertEquals(1, list(services, R.id.listServicesShoppingCart).getChildCount());
		assertNull(shadowOf(services).peekNextStartedActivity());
	}

	private ServicesActivity open() {
		ServicesActivity services = show(ServicesActivity.class);
		// Awaited through the adapter, since the catalogue arrives from the server after the
		// screen opens.
		await(() -> ((ListView) services.findViewById(R.id.listServices)).getAdapter().getCount() == 4);
		return services;
	}

	private void addToCart(ServicesActivity services, int row) {
		tapRow(services, row);
		click(services.findViewById(R.id.btnAddToCart));
	}

	private static void tapRow(Activity activity, int row) {
		ListView list = list(activity, R.id.listServices);
		// The item id is read from the list, so the click carries the same id a real tap would.
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
	}

	/** The list laid out as the screen shows it. */
	static ListView list(Activity activity, int id) {
		ListView list = activity.findViewById(id);
		// An exact 480 by 4000 layout is tall enough for every row, so getChildAt reaches all of
		// them.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 4000);
		return list;
	}

	static View actionButton(Activity activity) {
		// The screen's first action button, which is the cart button or the clear button depending
		// on the view shown.
		return ((ViewGroup) activity.findViewById(R.id.layoutActionButtons)).getChildAt(0);
	}

	static String text(Object from, int id) {
		// Takes either an activity or a view, so one helper serves both kinds of lookup.
		View view = from instanceof Activity ? ((Activity) from).findViewById(id) : ((View) from).findViewById(id);
		return ((TextView) view).getText().toString();
	}
}
