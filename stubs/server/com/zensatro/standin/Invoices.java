// Part of the stand-in for the business's REST backend: invoices and payments. Serves the business's and a
// customer's invoices, one by id, invoice creation, shopping-cart orders (which make invoices), and the PayPal
// express checkout pair with the plain pages that stand in for PayPal itself (/paypal/...).
package com.zensatro.standin;

import static com.zensatro.standin.StandInServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zensatro.standin.StandInServer.Reply;
import com.zensatro.standin.StandInServer.Req;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Invoices of the stand-in: the state's "invoices" list holds {id, business_id, customer_id (0: none),
 * customer_email, amount (total with tax), tax_amount, paid, description, date_of_service, service_ids, created_at,
 * updated_at}; answers add "customer" (an Account or null), "total" and "services". "checkouts" holds the PayPal
 * checkouts {token, invoice_id, approved, completed}.
 */
final class Invoices {
	private Invoices() {
	}

	static void register(StandInServer s) {
		String base = "/api/v2/businesses/(\\d+)/invoices";
		s.route("GET", base + "\\.json", r -> list(s, r, i -> true));
		s.route("POST", base + "\\.json", r -> create(s, r));
		s.route("GET", "/api/v2/businesses/(\\d+)/customers/(\\d+)/invoices\\.json", r -> {
			check(s.account(r.id(2)) != null, 404, "Customer not found");
			return list(s, r, i -> num(i, "customer_id") == r.id(2));
		});
		s.route("GET", base + "/(\\d+)\\.json", r -> json(invoiceJson(s, s.owned("invoices", r.id(2), r.id(1), "Invoice"))));
		s.route("GET", base + "/(\\d+)/start_express_checkout\\.json", r -> startCheckout(s, r));
		s.route("GET", base + "/(\\d+)/complete_express_checkout\\.json", r -> {
			JsonObject invoice = s.owned("invoices", r.id(2), r.id(1), "Invoice");
			List<JsonObject> checkouts = s.where("checkouts", c -> num(c, "invoice_id") == num(invoice, "id"));
			JsonObject latest = checkouts.isEmpty() ? null : checkouts.get(checkouts.size() - 1);
			if (latest != null && bool(latest, "approved") && !bool(invoice, "paid")) {
				invoice.addProperty("paid", true);
				invoice.addProperty("paid_at", ts(Instant.now()));
				invoice.addProperty("updated_at", ts(Instant.now()));
				latest.addProperty("completed", true);
			}
			return json(invoiceJson(s, invoice));
		});
		s.route("POST", "/api/v2/businesses/(\\d+)/cart/buy", r -> buy(s, r));
		// Unlike PayPal's own checkout page, where the payer logs in and approves the payment,
		// this page only shows the invoice's description and total with a cancel link, and it
		// answers 404 for an unknown token. Nothing here sets the checkout's approved flag; only
		// StandInServer.approveCheckout sets it, and until then complete_express_checkout leaves
		// the invoice unpaid.
		s.route("GET", "/paypal/checkout", r -> {
			JsonObject checkout = s.first("checkouts", c -> str(c, "token").equals(r.p("token")));
			JsonObject invoice = checkout == null ? null : s.find("invoices", num(checkout, "invoice_id"));
			return invoice == null ? html(404, "Unknown checkout", "<p>Unknown checkout.</p>") : html(200, "PayPal checkout",
					"<h1>PayPal checkout (stand-in)</h1><p>" + esc(str(invoice, "description")) + "</p><p>Total: <b>"
							+ String.format(Locale.US, "$%.2f", invoice.get("amount").getAsDouble()) + "</b></p><p>This page stands in for PayPal; "
							+ "nothing here approves the payment.</p><p><a href=\"" + s.baseUrl() + "/paypal/cancel\">Cancel and return</a></p>");
		});
		s.route("GET", "/paypal/return", r -> html(200, "Returning", "<p>Thank you. Returning to the app…</p>"));
		s.route("GET", "/paypal/cancel", r -> html(200, "Payment cancelled", "<p>Payment cancelled.</p>"));
	}

	/** The business's invoices that pass the filter, newest service date first. */
	private static Reply list(StandInServer s, Req r, Predicate<JsonObject> filter) {
		int business = num(s.business(r.id(1)), "id");
		List<JsonObject> found = s.where("invoices", i -> num(i, "business_id") == business && filter.test(i));
		found.sort((a, b) -> parseTime(str(b, "date_of_service")).compareTo(parseTime(str(a, "date_of_service"))));
		return json(array(found, i -> invoiceJson(s, i)));
	}

	/** @return the Invoice JSON: the stored fields, "customer", "total" (= amount) and "services" (ServiceExtended[]). */
	static JsonObject invoiceJson(StandInServer s, JsonObject invoice) {
		JsonObject answer = invoice.deepCopy(), business = s.business(num(invoice, "business_id"));
		answer.add("customer", accountJson(s.account(num(invoice, "customer_id"))));
		answer.add("total", invoice.get("amount"));
		JsonArray services = new JsonArray();
		for (JsonElement id : invoice.has("service_ids") ? invoice.getAsJsonArray("service_ids") : new JsonArray()) {
			JsonObject service = Businesses.service(business, id.getAsInt());
			if (service != null) {
				services.add(service.deepCopy());
			}
		}
		answer.add("services", services);
		return answer;
	}

	/** POST invoices.json: invoice[description, customer_id?, customer_email, date_of_service, business_id, amount, tax_amount?]. */
	private static Reply create(StandInServer s, Req r) {
		JsonObject business = s.business(r.id(1)), customer = null;
		String description = r.p("invoice[description]"), email = r.p("invoice[customer_email]"), date = r.p("invoice[date_of_service]");
		email = blank(email) || "null".equals(email.trim()) ? null : email.trim();
		check(!blank(description) && !"null".equals(description.trim()), 422, "Description can't be blank");
		double amount = money(r.p("invoice[amount]"), "Amount"), tax = r.p("invoice[tax_amount]") == null ? 0 : money(r.p("invoice[tax_amount]"), "Tax");
		if (!blank(r.p("invoice[customer_id]"))) {
			customer = s.customer(r.p("invoice[customer_id]"), num(business, "id"));
		} else if (email != null) {
			JsonObject match = s.account(email);
			customer = match != null && "customer".equals(str(match, "account_type")) && num(match, "business_id") == num(business, "id") ? match : null;
		}
		email = email != null || customer == null ? email : str(customer.getAsJsonObject("user"), "email");
		check(email != null, 422, "Customer email can't be blank");
		Instant when = blank(date) ? Instant.now() : parseTime(date);
		check(when != null, 422, "Date of service is invalid");
		return json(invoiceJson(s, newInvoice(s, business, customer, email, description.trim(), amount, tax, when, new JsonArray())));
	}

	private static double money(String text, String what) {
		try {
			double value = Double.parseDouble(String.valueOf(text).trim());
			check(value >= 0 && !Double.isInfinite(value), 422, what + " is not a number");
			return Math.round(value * 100) / 100.0;
		} catch (NumberFormatException e) {
			throw new StandInServer.Refusal(422, what + " is not a number");
		}
	}

	private static JsonObject newInvoice(StandInServer s, JsonObject business, JsonObject customer, String email, String description,
			double amount, double tax, Instant date, JsonArray serviceIds) {
		JsonObject invoice = obj("id", s.nextId("invoices"), "business_id", num(business, "id"), "customer_id", customer == null ? 0 : userId(customer),
				"customer_email", email, "amount", amount, "tax_amount", tax, "paid", false, "description", description, "date_of_service", ts(date),
				"service_ids", serviceIds, "created_at", ts(Instant.now()), "updated_at", ts(Instant.now()));
		s.list("invoices").add(invoice);
		return invoice;
	}

	/** POST /api/v2//businesses/{b}/cart/buy: services[] (ids, repeated per unit) → an unpaid invoice of the identified customer. */
	private static Reply buy(StandInServer s, Req r) {
		JsonObject business = s.business(r.id(1)), customer = r.user();
		check(customer != null, 401, "Please log in");
		check("customer".equals(str(customer, "account_type")) && num(customer, "business_id") == num(business, "id"), 403,
				"Only the business's customers can order");
		List<String> ids = r.form.getOrDefault("services[]", r.form.getOrDefault("services", new java.util.ArrayList<String>()));
		check(!ids.isEmpty(), 422, "The cart is empty");
		Map<String, Integer> counts = new LinkedHashMap<>();
		JsonArray serviceIds = new JsonArray();
		double amount = 0;
		for (String id : ids) {
			JsonObject service = Businesses.service(business, id);
			check(service != null && bool(service, "shopping_cart_enabled"), 422, "Service " + id.trim() + " can't be ordered");
			serviceIds.add(num(service, "id"));
			amount += service.get("price").getAsDouble();
			counts.merge(str(service, "name"), 1, Integer::sum);
		}
		StringBuilder description = new StringBuilder();
		counts.forEach((name, n) -> description.append(description.length() > 0 ? ", " : "Order: ").append(name).append(n > 1 ? " x" + n : ""));
		JsonObject invoice = newInvoice(s, business, customer, str(customer.getAsJsonObject("user"), "email"), description.toString(),
				Math.round(amount * 100) / 100.0, 0, Instant.now(), serviceIds);
		return json(obj("invoice_id", num(invoice, "id")));
	}

	/** GET start_express_checkout.json: a new checkout token and the PayPal stand-in's URLs; 422 for a paid or empty invoice. */
	private static Reply startCheckout(StandInServer s, Req r) {
		JsonObject invoice = s.owned("invoices", r.id(2), r.id(1), "Invoice");
		check(!bool(invoice, "paid"), 422, "Invoice is already paid");
		check(invoice.get("amount").getAsDouble() > 0, 422, "Nothing to pay");
		String token = "EC-" + code(17).toUpperCase(Locale.US);
		s.list("checkouts").add(obj("token", token, "invoice_id", num(invoice, "id"), "business_id", num(invoice, "business_id"),
				"amount", invoice.get("amount"), "approved", false, "completed", false, "created_at", ts(Instant.now())));
		return json(obj("token", token, "paypal_purchase_url", s.baseUrl() + "/paypal/checkout?token=" + token,
				"success_redirect_url", s.baseUrl() + "/paypal/return", "cancel_redirect_url", s.baseUrl() + "/paypal/cancel"));
	}
}
