// Part of the stand-in for the business's REST backend: accounts and identity. Serves the OAuth token, the login
// (authenticate.json), customer sign-up and contact edits, password-reset requests, the business's customer list
// and the GCM device registrations.
package com.zensatro.standin;

import static com.zensatro.standin.StandInServer.*;

import com.google.gson.JsonObject;
import com.zensatro.standin.StandInServer.Reply;
import com.zensatro.standin.StandInServer.Req;

import java.time.Instant;

/**
 * Accounts of the stand-in: customers and the vendor, in the state's "accounts" list in the app's Account shape
 * plus "password" and "business_id". "tokens", "password_resets" and "gcm_registrations" record the rest.
 */
final class Accounts {
	private static final String[] CONTACT = { "first_name", "last_name", "address", "city", "state", "zip", "phone" };

	private Accounts() {
	}

	static void register(StandInServer s) {
		s.route("POST", "/(?:api/v2/)?oauth/token", r -> token(s, r));
		s.route("POST", "/api/v2/authenticate\\.json", r -> {
			JsonObject account = s.login(String.valueOf(r.p("email")), String.valueOf(r.p("password")));
			String business = r.p("business_id");
			check(account != null && (blank(business) || business.trim().equals("" + num(account, "business_id"))), 401, "Invalid email or password");
			return json(bindToken(r, account));
		});
		s.route("POST", "/api/v2/customers\\.json", r -> create(s, r));
		s.route("PUT", "/api/v2/customers/(\\d+)\\.json", r -> edit(s, r));
		s.route("POST", "/api/v2/users/passwords(?:\\.json)?", r -> {
			JsonObject account = s.account(String.valueOf(r.p("email")));
			check(account != null, 404, "Email not found");
			s.list("password_resets").add(obj("email", str(account.getAsJsonObject("user"), "email"), "user_id", userId(account),
					"reset_token", code(20), "created_at", ts(Instant.now())));
			return success();
		});
		s.route("GET", "/api/v2/businesses/(\\d+)/customers\\.json", r -> json(array(s.ofBusiness("accounts", r.id(1)), a -> "customer".equals(str(a, "account_type")) ? accountJson(a) : null)));
		s.route("POST", "/api/v2/applications/(\\d+)/(vendor|customer)/(\\d+)/pns/android-registration", r -> registerDevice(s, r));
	}

	/** POST /oauth/token: client_credentials, password or refresh_token grants for the app's client pair. */
	private static Reply token(StandInServer s, Req r) {
		String[] client = r.p("client_id") != null ? new String[] { r.p("client_id"), r.p("client_secret") } : r.basic();
		check(client != null && CLIENT_ID.equals(client[0]) && CLIENT_SECRET.equals(client[1]), 401, "invalid_client");
		String grant = String.valueOf(r.p("grant_type"));
		Object userId = null;
		if ("password".equals(grant)) {
			JsonObject account = s.login(String.valueOf(r.p("username")), String.valueOf(r.p("password")));
			check(account != null, 400, "invalid_grant");
			userId = userId(account);
		} else if ("refresh_token".equals(grant)) {
			JsonObject old = s.first("tokens", t -> str(t, "refresh_token").equals(r.p("refresh_token")));
			check(old != null, 400, "invalid_grant");
			userId = old.get("user_id");
		} else {
			check("client_credentials".equals(grant), 400, "unsupported_grant_type");
		}
		JsonObject token = obj("access_token", code(32), "token_type", "bearer", "expires_in", 7200, "refresh_token", code(32), "scope", "public",
				"created_at", Instant.now().getEpochSecond(), "user_id", userId);
		s.list("tokens").add(token);
		JsonObject answer = token.deepCopy();
		answer.remove("user_id");
		return json(answer);
	}

	/** POST customers.json: a new customer of the business from customer[...] fields. */
	private static Reply create(StandInServer s, Req r) {
		String business = String.valueOf(r.p("business_id")).trim(), email = r.p("customer[email]"), password = r.p("customer[password]");
		check(business.matches("\\d+") && s.find("businesses", Integer.parseInt(business)) != null, 422, "Business not found");
		check(email != null && email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), 422, "Email is invalid");
		check(s.account(email) == null, 422, "Email has already been taken");
		check(password != null && password.length() >= 6, 422, "Password is too short (minimum is 6 characters)");
		check(password.equals(r.p("customer[password_confirmation]")), 422, "Password confirmation doesn't match Password");
		JsonObject contact = new JsonObject();
		for (String field : CONTACT) {
			contact.addProperty(field, r.p("customer[" + field + "]"));
		}
		JsonObject account = obj("user", obj("id", s.nextId("accounts"), "email", email.trim()), "account_type", "customer",
				"business_id", Integer.parseInt(business), "password", password, "contact_info", contact,
				"notifications", obj("notification_push", "true".equals(r.p("customer[notification_push]")),
						"notification_mail", "true".equals(r.p("customer[notification_mail]"))), "created_at", ts(Instant.now()));
		s.list("accounts").add(account);
		return json(bindToken(r, account));
	}

	/** PUT customers/{c}.json: contact info and notification choices; first name, last name and phone stay required. */
	private static Reply edit(StandInServer s, Req r) {
		JsonObject account = s.account(r.id(1));
		check(account != null && "customer".equals(str(account, "account_type")), 404, "Customer not found");
		JsonObject contact = account.get("contact_info").isJsonObject() ? account.getAsJsonObject("contact_info").deepCopy() : new JsonObject();
		for (String field : CONTACT) {
			if (r.p("customer[" + field + "]") != null) {
				contact.addProperty(field, r.p("customer[" + field + "]").trim());
			}
		}
		check(!blank(str(contact, "first_name")), 422, "First name can't be blank");
		check(!blank(str(contact, "last_name")), 422, "Last name can't be blank");
		check(!blank(str(contact, "phone")), 422, "Phone can't be blank");
		account.add("contact_info", contact);
		for (String field : new String[] { "notification_push", "notification_mail" }) {
			if (r.p("customer[" + field + "]") != null) {
				account.getAsJsonObject("notifications").addProperty(field, "true".equals(r.p("customer[" + field + "]")));
			}
		}
		return json(accountJson(account));
	}

	/** POST applications/{app}/{vendor|customer}/{user}/pns/android-registration?registration_id=R: records the device. */
	private static Reply registerDevice(StandInServer s, Req r) {
		check(r.id(1) == num(s.state().getAsJsonObject("application"), "id"), 404, "Application not found");
		JsonObject account = s.account(r.id(3));
		check(account != null && r.match.group(2).equals(str(account, "account_type")), 404, "User not found");
		String registration = r.p("registration_id");
		check(!blank(registration), 422, "registration_id is missing");
		if (s.first("gcm_registrations", g -> num(g, "user_id") == r.id(3) && registration.equals(str(g, "registration_id"))) == null) {
			s.list("gcm_registrations").add(obj("application_id", r.id(1), "role", r.match.group(2), "user_id", r.id(3),
					"registration_id", registration, "created_at", ts(Instant.now())));
		}
		return success();
	}

	/** The access token the request carries now identifies the account (the app may log in with a client-credentials token). */
	private static JsonObject bindToken(Req r, JsonObject account) {
		JsonObject token = r.token();
		if (token != null) {
			token.addProperty("user_id", userId(account));
		}
		return accountJson(account);
	}
}
