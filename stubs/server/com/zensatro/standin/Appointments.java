// Part of the stand-in for the business's REST backend: appointments. Serves a customer's and a month's lists, one
// by id, the available times (the business hours less booked slots), booking, moving and cancelling, and the
// appointment requests of the alternate scheduling screen.
package com.zensatro.standin;

import static com.zensatro.standin.StandInServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zensatro.standin.StandInServer.Reply;
import com.zensatro.standin.StandInServer.Req;

import java.time.*;
import java.time.temporal.ChronoUnit;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Appointments of the stand-in: the state's "appointments" list holds {id, business_id, customer_id, service_id,
 * start_time, end_time, created_at, updated_at}; answers add the "service" and the "customer" (a Customer).
 * "appointment_requests" holds the requests.
 */
final class Appointments {
	private Appointments() {
	}

	static void register(StandInServer s) {
		String base = "/api/v2/businesses/(\\d+)/appointments";
		s.route("GET", "/api/v2/businesses/(\\d+)/customers/(\\d+)/appointments\\.json", r -> {
			check(s.account(r.id(2)) != null, 404, "Customer not found");
			return list(s, r, a -> num(a, "customer_id") == r.id(2));
		});
		s.route("GET", base + "/month/(\\d{4})/(\\d{1,2})\\.json", r -> {
			check(r.id(3) >= 1 && r.id(3) <= 12, 422, "Month must be 1 to 12");
			ZoneId zone = zone(s.business(r.id(1)));
			return list(s, r, a -> {
				ZonedDateTime start = parseTime(str(a, "start_time")).atZone(zone);
				return start.getYear() == r.id(2) && start.getMonthValue() == r.id(3);
			});
		});
		s.route("GET", base + "/available_times\\.json", r -> availableTimes(s, r));
		s.route("GET", base + "/(\\d+)\\.json", r -> json(appointmentJson(s, s.owned("appointments", r.id(2), r.id(1), "Appointment"))));
		s.route("POST", base + "\\.json", r -> save(s, r, null));
		s.route("PUT", base + "/(\\d+)\\.json", r -> save(s, r, s.owned("appointments", r.id(2), r.id(1), "Appointment")));
		s.route("DELETE", base + "/(\\d+)\\.json", r -> {
			s.list("appointments").remove(s.owned("appointments", r.id(2), r.id(1), "Appointment"));
			return success();
		});
		s.route("POST", base + "/request\\.json", r -> request(s, r));
	}

	/** The business's appointments that pass the filter, by start time. */
	private static Reply list(StandInServer s, Req r, Predicate<JsonObject> filter) {
		int business = num(s.business(r.id(1)), "id");
		List<JsonObject> found = s.where("appointments", a -> num(a, "business_id") == business && filter.test(a));
		found.sort(Comparator.comparing(a -> parseTime(str(a, "start_time"))));
		return json(array(found, a -> appointmentJson(s, a)));
	}

	/** @return the Appointment JSON: the stored fields, the "service" and the "customer". */
	static JsonObject appointmentJson(StandInServer s, JsonObject a) {
		JsonObject answer = a.deepCopy(), service = Businesses.service(s.business(num(a, "business_id")), num(a, "service_id"));
		answer.add("service", service == null ? null
				: obj("id", num(service, "id"), "name", str(service, "name"), "price", service.get("price"), "duration", num(service, "duration")));
		JsonObject account = s.account(num(a, "customer_id")), customer = null;
		if (account != null) {
			customer = obj("email", str(account.getAsJsonObject("user"), "email"));
			for (String field : new String[] { "first_name", "last_name", "phone", "address", "city", "state", "zip" }) {
				customer.addProperty(field, str(account.getAsJsonObject("contact_info"), field));
			}
		}
		answer.add("customer", customer);
		return answer;
	}

	/** GET available_times.json?service_id=S&date=yyyy-M-d: the day's future slots of the service's duration, less booked ones. */
	private static Reply availableTimes(StandInServer s, Req r) {
		JsonObject business = s.business(r.id(1)), service = Businesses.service(business, r.p("service_id"));
		check(service != null, 422, "Service not found");
		String date = String.valueOf(r.p("date")).trim();
		check(date.matches("\\d{4}-\\d{1,2}-\\d{1,2}"), 422, "Date must look like 2024-5-7");
		LocalDate day;
		try {
			String[] parts = date.split("-");
			day = LocalDate.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
		} catch (DateTimeException e) {
			throw new StandInServer.Refusal(422, "Date is invalid");
		}
		JsonObject hours = business.getAsJsonArray("hours").get(day.getDayOfWeek().getValue() - 1).getAsJsonObject();
		LocalTime opens = parseClock(str(hours, "open_time")), closes = parseClock(str(hours, "close_time"));
		JsonArray answer = new JsonArray();
		int minutes = duration(service);
		for (LocalTime t = opens; bool(hours, "open") && t != null && closes != null && !t.plusMinutes(minutes).isAfter(closes)
				&& t.plusMinutes(minutes).isAfter(t); t = t.plusMinutes(minutes)) {
			Instant start = day.atTime(t).atZone(zone(business)).toInstant();
			if (start.isAfter(Instant.now()) && conflict(s, business, start, start.plus(minutes, ChronoUnit.MINUTES), -1) == null) {
				answer.add(ts(start));
			}
		}
		return json(answer);
	}

	/** POST (book) or PUT (move) from appointment[service_id], appointment[customer_id], appointment[date]; a taken slot is 409. */
	private static Reply save(StandInServer s, Req r, JsonObject appointment) {
		JsonObject business = s.business(r.id(1));
		String serviceId = r.p("appointment[service_id]"), customerId = r.p("appointment[customer_id]"), date = r.p("appointment[date]");
		if (appointment != null) {
			serviceId = serviceId != null ? serviceId : "" + num(appointment, "service_id");
			customerId = customerId != null ? customerId : "" + num(appointment, "customer_id");
			date = date != null ? date : str(appointment, "start_time");
		}
		JsonObject service = Businesses.service(business, serviceId), customer = s.customer(customerId, num(business, "id"));
		check(service != null, 422, "Service not found");
		Instant start = parseTime(date);
		check(start != null, 422, "Date is invalid");
		check(start.isAfter(Instant.now()), 422, "Date must be in the future");
		check(fits(business, start, duration(service)), 422, "The business is closed at that time");
		Instant end = start.plus(duration(service), ChronoUnit.MINUTES);
		check(conflict(s, business, start, end, appointment == null ? -1 : num(appointment, "id")) == null, 409, "That time is already taken");
		if (appointment == null) {
			appointment = obj("id", s.nextId("appointments"), "business_id", num(business, "id"), "created_at", ts(Instant.now()));
			s.list("appointments").add(appointment);
		}
		appointment.addProperty("customer_id", userId(customer));
		appointment.addProperty("service_id", num(service, "id"));
		appointment.addProperty("start_time", date.trim());
		appointment.addProperty("end_time", ts(end));
		appointment.addProperty("updated_at", ts(Instant.now()));
		return json(appointmentJson(s, appointment));
	}

	/** POST request.json: appointment_request[customer_id, type, date?, service_details?, services "1,2"?], stored and answered. */
	private static Reply request(StandInServer s, Req r) {
		JsonObject business = s.business(r.id(1)), customer = s.customer(r.p("appointment_request[customer_id]"), num(business, "id"));
		String type = String.valueOf(r.p("appointment_request[type]")), services = r.p("appointment_request[services]");
		check(type.matches("flexible|urgent|specific"), 422, "Type must be flexible, urgent or specific");
		Instant date = parseTime(r.p("appointment_request[date]"));
		check(date != null || !"specific".equals(type), 422, "A specific request needs a date");
		JsonArray ids = new JsonArray();
		for (String id : blank(services) ? new String[0] : services.split(",")) {
			check(Businesses.service(business, id) != null, 422, "Service not found: " + id.trim());
			ids.add(Integer.parseInt(id.trim()));
		}
		JsonObject request = obj("id", s.nextId("appointment_requests"), "business_id", num(business, "id"), "customer_id", userId(customer),
				"type", type, "date", date == null ? null : ts(date), "service_details", r.p("appointment_request[service_details]"),
				"services", blank(services) ? null : services.trim(), "service_ids", ids, "created_at", ts(Instant.now()));
		s.list("appointment_requests").add(request);
		return json(request);
	}

	/** @return the service's duration in minutes (30 when it has none). */
	static int duration(JsonObject service) {
		return num(service, "duration") > 0 ? num(service, "duration") : 30;
	}

	/** @return true when [start, start + minutes] lies within the business's hours of that day. */
	private static boolean fits(JsonObject business, Instant start, int minutes) {
		ZonedDateTime local = start.atZone(zone(business)), end = local.plusMinutes(minutes);
		JsonObject hours = business.getAsJsonArray("hours").get(local.getDayOfWeek().getValue() - 1).getAsJsonObject();
		LocalTime opens = parseClock(str(hours, "open_time")), closes = parseClock(str(hours, "close_time"));
		return bool(hours, "open") && opens != null && closes != null && end.toLocalDate().equals(local.toLocalDate())
				&& !local.toLocalTime().isBefore(opens) && !end.toLocalTime().isAfter(closes);
	}

	/** @return an appointment of the business (other than exceptId) overlapping [start, end), or null. */
	private static JsonObject conflict(StandInServer s, JsonObject business, Instant start, Instant end, int exceptId) {
		return s.first("appointments", a -> {
			Instant aStart = parseTime(str(a, "start_time")), aEnd = parseTime(str(a, "end_time"));
			aEnd = aEnd != null ? aEnd : aStart.plus(duration(Businesses.service(business, num(a, "service_id"))), ChronoUnit.MINUTES);
			return num(a, "business_id") == num(business, "id") && num(a, "id") != exceptId && aStart.isBefore(end) && start.isBefore(aEnd);
		});
	}

	/** After the seed loads: move each appointment forward to the first day its time fits the hours; set end_time. */
	static void settle(StandInServer s) {
		for (JsonObject a : s.where("appointments", a -> true)) {
			JsonObject business = s.business(num(a, "business_id"));
			int minutes = duration(Businesses.service(business, num(a, "service_id")));
			Instant start = parseTime(str(a, "start_time"));
			for (int i = 0; i < 7 && !fits(business, start, minutes); i++) {
				start = start.atZone(zone(business)).plusDays(1).toInstant();
			}
			a.addProperty("start_time", ts(start));
			a.addProperty("end_time", ts(start.plus(minutes, ChronoUnit.MINUTES)));
		}
	}
}
