// Part of the stand-in for the business's REST backend: the business's content. Serves info pages (JSON and their
// HTML), web forms (HTML form pages that store submissions), the photo gallery, the blog's RSS 2.0 feed, the blank
// PNG images the application names, and the files uploaded with messages (/media/{n}).
package com.zensatro.standin;

import static com.zensatro.standin.StandInServer.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zensatro.standin.StandInServer.Reply;
import com.zensatro.standin.StandInServer.Req;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Content of the stand-in: the state's "info_pages" ({id, business_id, name, url, html}), "webforms" ({id,
 * business_id, name, url, fields [{name, label}]}), "webform_submissions", "photos" ({id, business_id, name}),
 * "blog" ({id, business_id, title, description, link, pub_date}) and "media" lists.
 */
final class Content {
	private static final DateTimeFormatter RFC822 = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).withZone(ZoneOffset.UTC);

	private Content() {
	}

	static void register(StandInServer s) {
		s.route("GET", "/api/v2/businesses/(\\d+)/info_pages\\.json", r -> json(array(s.ofBusiness("info_pages", r.id(1)), Content::linkJson)));
		s.route("GET", "/api/v2/businesses/(\\d+)/info_pages/(\\d+)\\.json", r -> json(linkJson(s.owned("info_pages", r.id(2), r.id(1), "Info page"))));
		s.route("GET", "/pages/info/(\\d+)", r -> {
			JsonObject page = s.find("info_pages", r.id(1));
			check(page != null, 404, "Info page not found");
			return html(200, str(page, "name"), "<h1>" + esc(str(page, "name")) + "</h1>" + str(page, "html"));
		});
		s.route("GET", "/pages/webforms/(\\d+)", r -> webform(s, r));
		s.route("POST", "/pages/webforms/(\\d+)", r -> webform(s, r));
		s.route("GET", "/api/v2/businesses/(\\d+)/image_gallery_photos\\.json", r -> json(array(s.ofBusiness("photos", r.id(1)), JsonObject::deepCopy)));
		s.route("GET", "/api/v2/businesses/(\\d+)/image_gallery_photos/(\\d+)/download", r -> {
			s.owned("photos", r.id(2), r.id(1), "Photo");
			return new Reply(200, "image/png", s.blankPng(640, 480));
		});
		s.route("GET", "/blog\\.rss", r -> blog(s));
		s.route("GET", "/images/[A-Za-z0-9_.-]+\\.png", r -> new Reply(200, "image/png", s.blankPng(320, 200)));
		s.route("GET", "/media/(\\d+)", r -> media(s, r));
	}

	/** @return {id, name, url} of an info page or a web form. */
	static JsonObject linkJson(JsonObject page) {
		return obj("id", num(page, "id"), "name", str(page, "name"), "url", str(page, "url"));
	}

	/** @return the absolute download URL of a gallery photo. */
	static String photoUrl(StandInServer s, JsonObject photo) {
		return s.baseUrl() + "/api/v2/businesses/" + num(photo, "business_id") + "/image_gallery_photos/" + num(photo, "id") + "/download";
	}

	/**
	 * GET: the web form page; POST (to the same url): store the submission and thank. Both need a live access_token
	 * (or valid Basic credentials), else 401.
	 */
	private static Reply webform(StandInServer s, Req r) {
		JsonObject form = s.find("webforms", r.id(1)), token = r.token(), user = r.user();
		check(form != null, 404, "Web form not found");
		check(token != null || user != null, 401, "A valid access_token is needed");
		if ("POST".equals(r.method)) {
			JsonObject fields = new JsonObject();
			for (Entry<String, List<String>> field : r.form.entrySet()) {
				fields.addProperty(field.getKey(), String.join(", ", field.getValue()));
			}
			s.list("webform_submissions").add(obj("id", s.nextId("webform_submissions"), "webform_id", num(form, "id"), "business_id", num(form, "business_id"),
					"user_id", user == null ? null : num(user.getAsJsonObject("user"), "id"), "fields", fields, "created_at", ts(Instant.now())));
			return html(200, "Thank you", "<h1>Thank you!</h1><p>Your " + esc(str(form, "name")) + " was received.</p>");
		}
		StringBuilder page = new StringBuilder("<h1>" + esc(str(form, "name")) + "</h1><form method=\"post\" action=\"" + esc(r.path)
				+ (token == null ? "" : "?access_token=" + esc(str(token, "access_token"))) + "\">");
		for (JsonElement e : form.getAsJsonArray("fields")) {
			JsonObject field = e.getAsJsonObject();
			page.append("<p><label>").append(esc(str(field, "label"))).append("<br>")
					.append("textarea".equals(str(field, "type")) ? "<textarea name=\"" + esc(str(field, "name")) + "\"></textarea>"
							: "<input type=\"text\" name=\"" + esc(str(field, "name")) + "\">")
					.append("</label></p>");
		}
		return html(200, str(form, "name"), page.append("<p><button type=\"submit\">Send</button></p></form>").toString());
	}

	/** GET /blog.rss: the business's blog items, newest first, as RSS 2.0. */
	private static Reply blog(StandInServer s) {
		JsonObject business = s.business();
		List<JsonObject> items = s.ofBusiness("blog", num(business, "id"));
		items.sort((a, b) -> parseTime(str(b, "pub_date")).compareTo(parseTime(str(a, "pub_date"))));
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\"><channel><title>")
				.append(esc(str(business, "name"))).append("</title><link>").append(esc(str(business, "website_url"))).append("</link><description>")
				.append(esc(str(business, "name") + " news")).append("</description>\n");
		for (JsonObject item : items) {
			rss.append("<item><title>").append(esc(str(item, "title"))).append("</title><description>").append(esc(str(item, "description")))
					.append("</description><link>").append(esc(str(item, "link"))).append("</link><guid>").append(esc(str(item, "link")))
					.append("</guid><pubDate>").append(RFC822.format(parseTime(str(item, "pub_date")))).append("</pubDate></item>\n");
		}
		return new Reply(200, "application/rss+xml; charset=utf-8", rss.append("</channel></rss>\n").toString().getBytes(StandardCharsets.UTF_8));
	}

	/** GET /media/{n}: an uploaded file with its sniffed type; honours a "Range: bytes=a-b" header (for MediaPlayer). */
	private static Reply media(StandInServer s, Req r) {
		byte[] data = s.media.get(r.id(1));
		JsonObject description = s.find("media", r.id(1));
		check(data != null && description != null, 404, "File not found");
		String range = r.ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
		if (m != null && m.matches() && data.length > 0 && !(m.group(1).isEmpty() && m.group(2).isEmpty())) {
			int from = m.group(1).isEmpty() ? Math.max(0, data.length - Integer.parseInt(m.group(2))) : Integer.parseInt(m.group(1));
			int to = m.group(1).isEmpty() || m.group(2).isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(m.group(2)));
			if (from <= to) {
				Reply reply = new Reply(206, str(description, "content_type"), Arrays.copyOfRange(data, from, to + 1));
				reply.headers.put("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
				reply.headers.put("Accept-Ranges", "bytes");
				return reply;
			}
		}
		Reply reply = new Reply(200, str(description, "content_type"), data);
		reply.headers.put("Accept-Ranges", "bytes");
		return reply;
	}
}
