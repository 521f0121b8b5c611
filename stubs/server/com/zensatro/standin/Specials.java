// Part of the stand-in for the business's REST backend: specials (deals). Serves the list, one by id, a customer's
// coupon as a real QR code PNG (zxing) and the vendor's scan that redeems the coupon.
package com.zensatro.standin;

import static com.zensatro.standin.StandInServer.*;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zensatro.standin.StandInServer.Reply;

import java.io.ByteArrayOutputStream;
import java.time.Instant;

/**
 * Specials of the stand-in: the state's "specials" list holds {id, business_id, name, description, terms, end_date,
 * deleted?}; "expired" is worked out from end_date on each answer. "coupons" holds the codes issued per (special,
 * customer): {code, special_id, customer_id, used, used_at}.
 */
final class Specials {
	private Specials() {
	}

	static void register(StandInServer s) {
		String base = "/api/v2/businesses/(\\d+)/specials";
		s.route("GET", base + "/active\\.json", r -> json(array(s.ofBusiness("specials", r.id(1)), Specials::specialJson)));
		s.route("GET", base + "/(\\d+)\\.json", r -> json(specialJson(s.owned("specials", r.id(2), r.id(1), "Special"))));
		s.route("GET", base + "/(\\d+)/qrcode\\.png", r -> {
			JsonObject special = s.owned("specials", r.id(2), r.id(1), "Special"), customer = s.customer(r.p("customer_id"), r.id(1));
			JsonObject coupon = s.first("coupons", c -> num(c, "special_id") == num(special, "id") && num(c, "customer_id") == userId(customer));
			if (coupon == null) {
				coupon = obj("code", code(16), "special_id", num(special, "id"), "customer_id", userId(customer), "used", false, "used_at", null,
						"created_at", ts(Instant.now()));
				s.list("coupons").add(coupon);
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			MatrixToImageWriter.writeToStream(new QRCodeWriter().encode(str(coupon, "code"), BarcodeFormat.QR_CODE, 300, 300), "PNG", png);
			return new Reply(200, "image/png", png.toByteArray());
		});
		s.route("POST", base + "/([A-Za-z0-9_-]+)/scan\\.json", r -> {
			JsonObject coupon = s.first("coupons", c -> str(c, "code").equals(r.match.group(2)));
			JsonObject special = coupon == null ? null : s.find("specials", num(coupon, "special_id"));
			check(special != null && num(special, "business_id") == num(s.business(r.id(1)), "id"), 404, "Invalid coupon code");
			JsonObject answer = obj("success", false, "special_id", num(special, "id"), "error", null);
			if (bool(coupon, "used")) {
				answer.addProperty("error", "Coupon already redeemed");
			} else if (bool(special, "deleted") || bool(specialJson(special), "expired")) {
				answer.addProperty("error", "This special has expired");
			} else {
				coupon.addProperty("used", true);
				coupon.addProperty("used_at", ts(Instant.now()));
				answer.addProperty("success", true);
			}
			return json(answer);
		});
	}

	/** @return the Special JSON with "expired" = end_date has passed. */
	static JsonObject specialJson(JsonObject special) {
		JsonObject answer = special.deepCopy();
		Instant end = parseTime(str(special, "end_date"));
		answer.addProperty("expired", end != null && end.isBefore(Instant.now()));
		return answer;
	}
}
