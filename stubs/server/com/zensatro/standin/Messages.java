// Part of the stand-in for the business's REST backend: messages between the business and its customers. Serves the
// customer's and the business's lists, one by id, marking read, deleting, and the multipart send with photos,
// videos, audio and a location (uploads are served back from /media/{n}).
package com.zensatro.standin;

import static com.zensatro.standin.StandInServer.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.zensatro.standin.StandInServer.Part;
import com.zensatro.standin.StandInServer.Reply;
import com.zensatro.standin.StandInServer.Req;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Messages of the stand-in: the state's "messages" list holds {id, business_id, customer_id (the customer party),
 * from ("customer" or "business"), subject, body, read (by the recipient), created_at, photo, photos, videos, audio,
 * latitude, longitude}; answers add "sender" and "customer" (an Account). Uploaded files are in "media".
 */
final class Messages {
	private Messages() {
	}

	static void register(StandInServer s) {
		s.route("GET", "/api/v2/businesses/(\\d+)/customers/(\\d+)/messages\\.json", r -> {
			check(s.account(r.id(2)) != null, 404, "Customer not found");
			return list(s, r.id(1), r.id(2));
		});
		s.route("GET", "/api/v2/businesses/(\\d+)/messages\\.json", r -> list(s, r.id(1), null));
		s.route("GET", "/api/v2/businesses/(\\d+)/messages/(\\d+)\\.json", r -> {
			JsonObject viewer = r.user();
			String side = viewer == null ? null : "vendor".equals(str(viewer, "account_type")) ? "business" : "customer";
			return json(messageJson(s, s.owned("messages", r.id(2), r.id(1), "Message"), side));
		});
		s.route("PUT", "/api/v2/messages/(\\d+)/update_read\\.json", r -> {
			message(s, r.id(1)).addProperty("read", !"false".equals(r.p("read")));
			return success();
		});
		s.route("DELETE", "/api/v2/messages/(\\d+)\\.json", r -> {
			s.list("messages").remove(message(s, r.id(1)));
			return success();
		});
		s.route("POST", "/api/v2/messages\\.json", r -> send(s, r));
	}

	private static JsonObject message(StandInServer s, int id) {
		JsonObject message = s.find("messages", id);
		check(message != null, 404, "Message not found");
		return message;
	}

	/** The business's messages, newest first; with a customer id, only that customer's (as that customer sees them). */
	private static Reply list(StandInServer s, int businessId, Integer customerId) {
		int business = num(s.business(businessId), "id");
		List<JsonObject> found = s.where("messages", m -> num(m, "business_id") == business && (customerId == null || num(m, "customer_id") == customerId));
		found.sort((a, b) -> {
			int byTime = parseTime(str(b, "created_at")).compareTo(parseTime(str(a, "created_at")));
			return byTime != 0 ? byTime : num(b, "id") - num(a, "id");
		});
		return json(array(found, m -> messageJson(s, m, customerId == null ? "business" : "customer")));
	}

	/**
	 * @param side who looks: "customer", "business" or null; the looker's own messages show as read.
	 * @return the Message JSON with "sender" (the customer's name or the business's) and "customer" (an Account).
	 */
	static JsonObject messageJson(StandInServer s, JsonObject m, String side) {
		JsonObject answer = m.deepCopy(), customer = s.account(num(m, "customer_id"));
		answer.addProperty("sender", !"customer".equals(str(m, "from")) ? str(s.business(num(m, "business_id")), "name")
				: customer == null ? null : name(customer));
		answer.add("customer", accountJson(customer));
		if (side != null && side.equals(str(m, "from"))) {
			answer.addProperty("read", true);
		}
		return answer;
	}

	/** POST messages.json (multipart): customer → business, business → one customer, or business → every customer (one message each). */
	private static Reply send(StandInServer s, Req r) {
		String subject = r.p("message[subject]"), body = r.p("message[body]"), from = r.p("message[from_customer_id]") != null ? "customer" : "business";
		check(!blank(subject) || !blank(body), 422, "A message needs a subject or a body");
		check(r.p("message[from_customer_id]") != null || r.p("message[from_business_id]") != null, 422, "A message needs a sender");
		JsonObject business = s.business(number(r, "customer".equals(from) ? "message[to_business_id]" : "message[from_business_id]"));
		List<Integer> customers = new ArrayList<>();
		if ("business".equals(from) && "true".equals(r.p("message[to_all_customers]"))) {
			s.ofBusiness("accounts", num(business, "id")).stream().filter(a -> "customer".equals(str(a, "account_type"))).forEach(a -> customers.add(userId(a)));
			check(!customers.isEmpty(), 422, "The business has no customers");
		} else {
			customers.add(userId(s.customer(r.p("customer".equals(from) ? "message[from_customer_id]" : "message[to_customer_id]"), num(business, "id"))));
		}
		String photo = null, audio = null;
		JsonArray photos = new JsonArray(), videos = new JsonArray();
		for (Part part : r.files.getOrDefault("message[photo]", Collections.<Part>emptyList())) {
			photo = store(s, part);
		}
		for (Part part : r.files.getOrDefault("photo_attachments[]", Collections.<Part>emptyList())) {
			photos.add(store(s, part));
		}
		for (Part part : r.files.getOrDefault("video_attachments[]", Collections.<Part>emptyList())) {
			videos.add(obj("video_complete_url", store(s, part), "thumb_complete_url", s.baseUrl() + "/images/video-thumb.png"));
		}
		for (Part part : r.files.getOrDefault("message[audio_message]", Collections.<Part>emptyList())) {
			audio = store(s, part);
		}
		JsonObject first = null;
		for (int customer : customers) {
			JsonObject m = obj("id", s.nextId("messages"), "business_id", num(business, "id"), "customer_id", customer, "from", from,
					"subject", subject == null ? "" : subject, "body", body == null ? "" : body, "read", false, "created_at", ts(Instant.now()),
					"photo", photo, "photos", photos.deepCopy(), "videos", videos.deepCopy(), "audio", audio,
					"latitude", coordinate(r, "message[latitude]"), "longitude", coordinate(r, "message[longitude]"));
			s.list("messages").add(m);
			first = first == null ? m : first;
		}
		return json(messageJson(s, first, from));
	}

	private static int number(Req r, String field) {
		String value = String.valueOf(r.p(field)).trim();
		check(value.matches("\\d+"), 422, field + " is missing");
		return Integer.parseInt(value);
	}

	private static Double coordinate(Req r, String field) {
		try {
			return r.p(field) == null ? null : Double.valueOf(r.p(field).trim());
		} catch (NumberFormatException e) {
			throw new StandInServer.Refusal(422, field + " is not a number");
		}
	}

	/** Keep an upload (its real type sniffed) in "media" and @return its absolute URL. */
	static String store(StandInServer s, Part part) {
		int id = s.nextId("media");
		s.media.put(id, part.data);
		s.list("media").add(obj("id", id, "filename", part.filename, "declared_type", part.type, "content_type", sniff(part.data, part.type),
				"size", part.data.length, "created_at", ts(Instant.now())));
		return s.baseUrl() + "/media/" + id;
	}

	/** @return the type the bytes show (JPEG, PNG, GIF, MP4 video or M4A audio, MP3), else the declared one. */
	static String sniff(byte[] d, String declared) {
		String head = new String(d, 0, Math.min(d.length, 12), StandardCharsets.ISO_8859_1);
		if (head.startsWith("\u00ff\u00d8")) {
			return "image/jpeg";
		} else if (head.startsWith("\u0089PNG")) {
			return "image/png";
		} else if (head.startsWith("GIF8")) {
			return "image/gif";
		} else if (head.length() == 12 && head.startsWith("ftyp", 4)) {
			return head.startsWith("M4A", 8) ? "audio/mp4" : "video/mp4";
		} else if (head.startsWith("ID3")) {
			return "audio/mpeg";
		}
		return declared == null ? "application/octet-stream" : declared;
	}
}
