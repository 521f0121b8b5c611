// Part of the stand-in for the business's REST backend: the application description, the business (its details,
// hours and services catalog) and the dictionary of menu labels.
package com.zensatro.standin;

import static com.zensatro.standin.StandInServer.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.zensatro.standin.StandInServer.Reply;
import com.zensatro.standin.StandInServer.Req;

import java.time.Instant;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

/**
 * The application description and the business of the stand-in: the state's "application" object, "businesses"
 * list (hours are 7 Weekday objects, Monday first; services are ServiceExtended objects) and "dictionary".
 */
final class Businesses {
	private static final String[] EDITABLE = { "name", "street", "city", "state", "zip", "phone", "mobile_number", "fax", "description",
			"facebook_username", "twitter_username", "website_url" };

	private Businesses() {
	}

	static void register(StandInServer s) {
		s.route("GET", "/api/v2/applications/(\\d+)\\.json", r -> {
			JsonObject app = s.state().getAsJsonObject("application").deepCopy(), business = s.business(num(app, "business_id"));
			check(r.id(1) == num(app, "id"), 404, "Application not found");
			app.add("business", businessJson(s, business));
			app.add("services", business.get("services").deepCopy());
			app.add("webforms", array(s.ofBusiness("webforms", num(business, "id")), Content::linkJson));
			return json(app);
		});
		s.route("GET", "/api/v2/businesses/(\\d+)/dictionary\\.json", r -> {
			s.business(r.id(1));
			return json(s.list("dictionary"));
		});
		s.route("PUT", "/api/v2/businesses/(\\d+)\\.json", r -> edit(s, r));
		s.route("PUT", "/api/v2/businesses/(\\d+)/update-hours\\.json", r -> editHours(s, r));
		s.route("GET", "/api/v2/businesses/(\\d+)/services/catalog\\.json", r -> json(s.business(r.id(1)).get("services")));
	}

	/** @return the complete Business JSON, its gallery's image URLs filled in. */
	static JsonObject businessJson(StandInServer s, JsonObject business) {
		JsonObject answer = business.deepCopy();
		answer.add("image_urls", array(s.ofBusiness("photos", num(business, "id")), p -> new JsonPrimitive(Content.photoUrl(s, p))));
		return answer;
	}

	/** PUT businesses/{b}.json: business[...] fields change; answers the complete business. */
	private static Reply edit(StandInServer s, Req r) {
		JsonObject business = vendorsBusiness(s, r);
		check(r.p("business[name]") == null || !blank(r.p("business[name]")), 422, "Name can't be blank");
		for (String field : EDITABLE) {
			if (r.p("business[" + field + "]") != null) {
				business.addProperty(field, r.p("business[" + field + "]").trim());
			}
		}
		business.addProperty("updated_at", ts(Instant.now()));
		return json(businessJson(s, business));
	}

	/** PUT businesses/{b}/update-hours.json: weekday[day] 0-6 (Monday 0), weekday[open], weekday[open_time], weekday[close_time]. */
	private static Reply editHours(StandInServer s, Req r) {
		JsonObject business = vendorsBusiness(s, r);
		String day = String.valueOf(r.p("weekday[day]")).trim();
		check(day.matches("[0-6]"), 422, "Day must be 0 (Monday) to 6 (Sunday)");
		boolean open = "true".equalsIgnoreCase(String.valueOf(r.p("weekday[open]")).trim());
		JsonObject weekday = obj("day", Integer.parseInt(day), "open", open, "open_time", null, "close_time", null);
		if (open) {
			LocalTime opens = parseClock(r.p("weekday[open_time]")), closes = parseClock(r.p("weekday[close_time]"));
			check(opens != null && closes != null, 422, "Times must look like 9:00 AM");
			check(closes.isAfter(opens), 422, "Closing time must be after opening time");
			DateTimeFormatter clock = DateTimeFormatter.ofPattern("h:mm a", Locale.US);
			weekday.addProperty("open_time", clock.format(opens));
			weekday.addProperty("close_time", clock.format(closes));
		}
		business.getAsJsonArray("hours").set(Integer.parseInt(day), weekday);
		business.addProperty("updated_at", ts(Instant.now()));
		return json(weekday);
	}

	/** @return the business of the path, refused with 401 unless the request comes from its vendor. */
	private static JsonObject vendorsBusiness(StandInServer s, Req r) {
		JsonObject business = s.business(r.id(1)), user = r.user();
		check(user != null && "vendor".equals(str(user, "account_type")) && num(user, "business_id") == num(business, "id"), 401,
				"Only the business's vendor may change it");
		return business;
	}

	/** @return the business's service (ServiceExtended JSON), or null. */
	static JsonObject service(JsonObject business, int id) {
		for (JsonElement e : business.getAsJsonArray("services")) {
			if (num(e.getAsJsonObject(), "id") == id) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	/** @return the business's service whose id is the text, or null. */
	static JsonObject service(JsonObject business, String id) {
		return id != null && id.trim().matches("\\d+") ? service(business, Integer.parseInt(id.trim())) : null;
	}
}
