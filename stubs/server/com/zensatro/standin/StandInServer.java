// Part of the stand-in for the business's REST backend (the ZensaTro API the app calls, see
// shared/notes/server-api.md): the HTTP server itself, its routing, request parsing, Basic/OAuth identification,
// JSON and time helpers, the in-memory state loaded from stubs/server/seed.json, and the Java API tests use.
package com.zensatro.standin;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.Map.Entry;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/**
 * Stand-in for the business's REST backend on localhost: a {@code com.sun.net.httpserver} server whose state is a
 * Gson {@link JsonObject} loaded from {@code stubs/server/seed.json}. Tests start it with {@link #start(int)}, read
 * and change its state with {@link #list(String)}, {@link #find(String, int)}, {@link #add(String, JsonObject)} and
 * {@link #edit(Consumer)}, and approve a PayPal checkout with {@link #approveCheckout(String)}.
 */
public class StandInServer {
	/** The port the app's settings name. */
	public static final int PORT = 18089;
	/** The OAuth client pair of the app (res/values/strings.xml). */
	public static final String CLIENT_ID = "lighthouse-android", CLIENT_SECRET = "lighthouse-secret";
	static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().setPrettyPrinting().create();
	private static final DateTimeFormatter TS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);
	private static final int MAX_BODY = 60 * 1024 * 1024;
	/** A stand-in started by another class loader (another Robolectric sandbox) leaves its stop here. */
	private static final String STOP_KEY = "com.zensatro.standin.stop.";
	private static StandInServer running;

	private final int port;
	private final String base;
	private final List<Object[]> routes = new ArrayList<>();
	private final Runnable stopper = this::stop;
	private HttpServer http;
	private ExecutorService executor;
	private JsonObject state;
	/** Uploaded files by media id; their descriptions are in the state's "media" list. */
	final Map<Integer, byte[]> media = new HashMap<>();
	private final Map<String, byte[]> pngs = new HashMap<>();

	/** A handler of one route. */
	interface Handler {
		Reply handle(Req req) throws Exception;
	}

	/** A refusal: answered with its status and {"error": message}. */
	static final class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		Refusal(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** An answer: status, content type, body and extra headers. */
	static final class Reply {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Reply(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	/** An uploaded file of a multipart request. */
	static final class Part {
		String name, filename, type;
		byte[] data;
	}

	/** A parsed request: path (its "//" collapsed), query, form (urlencoded, multipart or JSON body) and files. */
	final class Req {
		final HttpExchange ex;
		final String method, path;
		final Map<String, List<String>> query = new LinkedHashMap<>(), form = new LinkedHashMap<>();
		final Map<String, List<Part>> files = new LinkedHashMap<>();
		Matcher match;

		Req(HttpExchange ex) throws IOException {
			this.ex = ex;
			method = ex.getRequestMethod().toUpperCase(Locale.US);
			path = ex.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
			parseForm(ex.getRequestURI().getRawQuery(), query, true);
			String length = ex.getRequestHeaders().getFirst("Content-Length");
			check(length == null || Long.parseLong(length.trim()) <= MAX_BODY, 413, "Request too large");
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Matcher boundary = Pattern.compile("(?i)multipart/form-data.*boundary=\"?([^\";]+)").matcher(type);
			if (boundary.find()) {
				parseMultipart(body, boundary.group(1), form, files);
			} else if (type.contains("json") && body.length > 0) {
				try {
					for (Entry<String, JsonElement> e : JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
						add(form, e.getKey(), e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().toString());
					}
				} catch (RuntimeException e) {
					throw new Refusal(400, "Malformed JSON body");
				}
			} else if (body.length > 0) {
				parseForm(new String(body, StandardCharsets.UTF_8), form, false);
			}
		}

		/** @return the path's n-th group as an int. */
		int id(int group) {
			return Integer.parseInt(match.group(group));
		}

		/** @return the form field (body first, then the query), or null. */
		String p(String name) {
			List<String> values = form.containsKey(name) ? form.get(name) : query.get(name);
			return values == null || values.isEmpty() ? null : values.get(0);
		}

		/** @return the [email, password] of an Authorization: Basic header, or null. */
		String[] basic() {
			String header = ex.getRequestHeaders().getFirst("Authorization");
			if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6)) {
				return null;
			}
			try {
				String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
				return pair.contains(":") ? pair.split(":", 2) : null;
			} catch (IllegalArgumentException e) {
				return null;
			}
		}

		/** @return the live issued token of the query's access_token or an Authorization: Bearer header, or null. */
		JsonObject token() {
			String header = ex.getRequestHeaders().getFirst("Authorization");
			String value = header != null && header.regionMatches(true, 0, "Bearer ", 0, 7) ? header.substring(7).trim() : p("access_token");
			return first("tokens", t -> str(t, "access_token").equals(value)
					&& t.get("created_at").getAsLong() + t.get("expires_in").getAsLong() > Instant.now().getEpochSecond());
		}

		/**
		 * @return the account the request identifies: its Basic credentials (checked: wrong ones are refused with 401),
		 *         else the user its access token was issued or bound to, else null.
		 */
		JsonObject user() {
			String[] basic = basic();
			if (basic != null) {
				JsonObject account = login(basic[0], basic[1]);
				check(account != null, 401, "Invalid email or password");
				return account;
			}
			JsonObject token = token();
			return token == null || token.get("user_id").isJsonNull() ? null : account(token.get("user_id").getAsInt());
		}
	}

	/** A server on the port, its state loaded from the seed. Not yet listening: see {@link #start(int)}. */
	public StandInServer(int port) {
		this.port = port;
		this.base = "http://localhost:" + port;
		Accounts.register(this);
		Businesses.register(this);
		Appointments.register(this);
		Messages.register(this);
		Invoices.register(this);
		Specials.register(this);
		Content.register(this);
		reset();
	}

	/**
	 * Start a stand-in on the port (stopping one this JVM already runs there), its state fresh from the seed.
	 *
	 * @return the running server, also given by {@link #get()}.
	 */
	public static synchronized StandInServer start(int port) throws IOException {
		if (running != null) {
			running.stop();
		}
		Object other = System.getProperties().get(STOP_KEY + port);
		if (other instanceof Runnable) {
			((Runnable) other).run();
		}
		StandInServer server = new StandInServer(port);
		server.http = HttpServer.create(new InetSocketAddress(port), 50);
		server.executor = Executors.newCachedThreadPool(r -> {
			Thread thread = new Thread(r, "stand-in-" + port);
			thread.setDaemon(true);
			return thread;
		});
		server.http.setExecutor(server.executor);
		server.http.createContext("/", server::handle);
		server.http.start();
		running = server;
		System.getProperties().put(STOP_KEY + port, server.stopper);
		return server;
	}

	/** @return the server {@link #start(int)} started last, while it runs; else null. */
	public static synchronized StandInServer get() {
		return running;
	}

	/** Stop listening. */
	public void stop() {
		synchronized (StandInServer.class) {
			if (http != null) {
				http.stop(0);
				executor.shutdownNow();
				http = null;
				System.getProperties().remove(STOP_KEY + port, stopper);
			}
			running = running == this ? null : running;
		}
	}

	/** Start on {@link #PORT} (or the port given) for a manual run; stops on Ctrl-C. */
	public static void main(String[] args) throws IOException {
		System.out.println("Stand-in backend on " + start(args.length > 0 ? Integer.parseInt(args[0]) : PORT).baseUrl() + "/api/v2/");
	}

	/** Reload the state from the seed, forgetting every change and upload; issued OAuth tokens stay valid. */
	public synchronized void reset() {
		JsonArray tokens = state == null ? new JsonArray() : list("tokens");
		try {
			String seed = new String(Files.readAllBytes(Paths.get(System.getProperty("standin.seed", "stubs/server/seed.json"))), StandardCharsets.UTF_8);
			state = JsonParser.parseString(seed.replace("{base}", base)).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException("seed not read (run from the project root): " + e, e);
		}
		media.clear();
		state.add("tokens", tokens);
		relativeDates(state, zone(business()));
		Appointments.settle(this);
	}

	/** @return the base of absolute URLs, http://localhost:port. */
	public String baseUrl() {
		return base;
	}

	/** @return the whole live state: "application" (an object) and lists by name (see {@link #list(String)}). */
	public synchronized JsonObject state() {
		return state;
	}

	/**
	 * @return the live list of that name, made if missing: accounts, businesses, dictionary, appointments,
	 *         appointment_requests, messages, media, invoices, checkouts, specials, coupons, info_pages, webforms,
	 *         webform_submissions, photos, blog, tokens, gcm_registrations, password_resets.
	 */
	public synchronized JsonArray list(String name) {
		if (!state.has(name)) {
			state.add(name, new JsonArray());
		}
		return state.getAsJsonArray(name);
	}

	/** @return the live item of the list whose "id" (for accounts, "user.id") is the id, or null. */
	public synchronized JsonObject find(String list, int id) {
		return first(list, item -> (item.has("user") ? num(item.getAsJsonObject("user"), "id") : num(item, "id")) == id);
	}

	/** Add an item to a list, giving it the next id when it has none; @return its id. */
	public synchronized int add(String list, JsonObject item) {
		if (!item.has("id") && !item.has("user")) {
			item.addProperty("id", nextId(list));
		}
		list(list).add(item);
		return item.has("user") ? num(item.getAsJsonObject("user"), "id") : num(item, "id");
	}

	/** Change the state while no request is served. */
	public synchronized void edit(Consumer<JsonObject> change) {
		change.accept(state);
	}

	/** @return the live account with that email (any case), or null. */
	public synchronized JsonObject account(String email) {
		return first("accounts", a -> str(a.getAsJsonObject("user"), "email").equalsIgnoreCase(String.valueOf(email).trim()));
	}

	/** @return the live account with that user id, or null. */
	public synchronized JsonObject account(int id) {
		return find("accounts", id);
	}

	/** @return the live business (the seed has one, id 1). */
	public synchronized JsonObject business() {
		return list("businesses").get(0).getAsJsonObject();
	}

	/**
	 * Approve a PayPal checkout as the payer would on PayPal's site; the app's complete call then marks the invoice
	 * paid. Not reachable over HTTP.
	 *
	 * @return false when no checkout has that token.
	 */
	public synchronized boolean approveCheckout(String token) {
		JsonObject checkout = first("checkouts", c -> str(c, "token").equals(token));
		if (checkout != null) {
			checkout.addProperty("approved", true);
		}
		return checkout != null;
	}

	/** @return the token of the latest checkout of the invoice, or null. */
	public synchronized String latestCheckoutToken(int invoiceId) {
		List<JsonObject> checkouts = where("checkouts", c -> num(c, "invoice_id") == invoiceId);
		return checkouts.isEmpty() ? null : str(checkouts.get(checkouts.size() - 1), "token");
	}

	// ---------------------------------------------------------------------------------------------- routing

	/** Register a handler for a method and a full-path regex (paths have their "//" collapsed). */
	void route(String method, String regex, Handler handler) {
		routes.add(new Object[] { method, Pattern.compile(regex), handler });
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Req req = new Req(ex);
			synchronized (this) {
				reply = dispatch(req);
			}
		} catch (Refusal r) {
			reply = error(r.status, r.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			reply = error(500, "Internal error: " + e);
		}
		if (reply.status == 401) {
			reply.headers.put("WWW-Authenticate", "Basic realm=\"zensatro\"");
		}
		reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
		ex.getResponseHeaders().set("Content-Type", reply.type);
		boolean empty = reply.body.length == 0 || "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
		if (!empty) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(reply.body);
			}
		}
		ex.close();
	}

	private Reply dispatch(Req req) throws Exception {
		boolean pathKnown = false;
		for (Object[] route : routes) {
			Matcher m = ((Pattern) route[1]).matcher(req.path);
			if (m.matches()) {
				pathKnown = true;
				if (route[0].equals(req.method) || ("HEAD".equals(req.method) && "GET".equals(route[0]))) {
					req.match = m;
					return ((Handler) route[2]).handle(req);
				}
			}
		}
		return pathKnown ? error(405, "Method not allowed") : error(404, "Not found: " + req.path);
	}

	// ---------------------------------------------------------------------------------------------- answers

	static Reply json(JsonElement body) {
		return new Reply(200, "application/json; charset=utf-8", GSON.toJson(body).getBytes(StandardCharsets.UTF_8));
	}

	static Reply success() {
		return json(obj("success", true));
	}

	static Reply error(int status, String message) {
		return new Reply(status, "application/json; charset=utf-8", GSON.toJson(obj("error", message)).getBytes(StandardCharsets.UTF_8));
	}

	/** Refuse with the status and message unless ok. */
	static void check(boolean ok, int status, String message) {
		if (!ok) {
			throw new Refusal(status, message);
		}
	}

	static Reply html(int status, String title, String body) {
		String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
				+ esc(title) + "</title></head><body>" + body + "</body></html>";
		return new Reply(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
	}

	static String esc(String text) {
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** @return a blank (transparent) PNG of the size, made once. */
	synchronized byte[] blankPng(int width, int height) {
		return pngs.computeIfAbsent(width + "x" + height, key -> {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", out);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			return out.toByteArray();
		});
	}

	// ---------------------------------------------------------------------------------------------- JSON helpers

	/** @return an object of key, value pairs (values: JsonElement, String, Number, Boolean or null). */
	static JsonObject obj(Object... pairs) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < pairs.length; i += 2) {
			Object v = pairs[i + 1];
			o.add((String) pairs[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
					: v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
		}
		return o;
	}

	/** @return the string member, or null when missing or null. */
	static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? null : e.getAsString();
	}

	/** @return the int member, or 0. */
	static int num(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || e.isJsonNull() ? 0 : e.getAsInt();
	}

	/** @return the boolean member (true or "true"), else false. */
	static boolean bool(JsonObject o, String key) {
		return "true".equals(str(o, key));
	}

	static boolean blank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** @return the items of the list that pass the filter (live). */
	List<JsonObject> where(String list, Predicate<JsonObject> filter) {
		List<JsonObject> found = new ArrayList<>();
		for (JsonElement e : list(list)) {
			if (filter.test(e.getAsJsonObject())) {
				found.add(e.getAsJsonObject());
			}
		}
		return found;
	}

	/** @return the items of the list that belong to the business (a 404 refusal when there is no such business). */
	List<JsonObject> ofBusiness(String list, int businessId) {
		int id = num(business(businessId), "id");
		return where(list, item -> num(item, "business_id") == id);
	}

	/** @return the first item of the list that passes the filter, or null. */
	JsonObject first(String list, Predicate<JsonObject> filter) {
		List<JsonObject> found = where(list, filter);
		return found.isEmpty() ? null : found.get(0);
	}

	/** @return a JSON array of the items, each turned into JSON (null leaves the item out). */
	static JsonArray array(List<JsonObject> items, Function<JsonObject, JsonElement> toJson) {
		JsonArray array = new JsonArray();
		items.stream().map(toJson).filter(Objects::nonNull).forEach(array::add);
		return array;
	}

	/** @return max id of the list + 1. */
	int nextId(String list) {
		int max = 0;
		for (JsonObject item : where(list, i -> true)) {
			max = Math.max(max, item.has("user") ? num(item.getAsJsonObject("user"), "id") : num(item, "id"));
		}
		return max + 1;
	}

	/** @return the business of the path, or a 404 refusal. */
	JsonObject business(int id) {
		JsonObject business = find("businesses", id);
		check(business != null, 404, "Business not found");
		return business;
	}

	/** @return the item, or a 404 refusal when it is missing, deleted or not the business's. */
	JsonObject owned(String list, int id, int businessId, String what) {
		JsonObject item = find(list, id);
		check(item != null && num(item, "business_id") == businessId && !bool(item, "deleted"), 404, what + " not found");
		return item;
	}

	/** @return the account when the password is its own, else null. */
	JsonObject login(String email, String password) {
		JsonObject account = account(email);
		return account != null && str(account, "password").equals(password) ? account : null;
	}

	/** @return the customer account of the id (a number as text) and business, or a 422 refusal. */
	JsonObject customer(String id, int businessId) {
		JsonObject account = id != null && id.trim().matches("\\d+") ? account(Integer.parseInt(id.trim())) : null;
		check(account != null && "customer".equals(str(account, "account_type")) && num(account, "business_id") == businessId, 422, "Customer not found");
		return account;
	}

	/** @return the Account JSON the app reads: user, account_type, contact_info, notifications (no password); null for null. */
	static JsonObject accountJson(JsonObject account) {
		if (account == null) {
			return null;
		}
		JsonObject copy = account.deepCopy();
		copy.remove("password");
		return copy;
	}

	/** @return "First Last" of the account, or its email. */
	static String name(JsonObject account) {
		JsonObject c = account.getAsJsonObject("contact_info");
		String first = str(c, "first_name"), last = str(c, "last_name");
		String name = ((first == null ? "" : first) + " " + (last == null ? "" : last)).trim();
		return name.isEmpty() ? str(account.getAsJsonObject("user"), "email") : name;
	}

	static int userId(JsonObject account) {
		return num(account.getAsJsonObject("user"), "id");
	}

	// ---------------------------------------------------------------------------------------------- times

	/** @return yyyy-MM-dd'T'HH:mm:ss'Z' (UTC). */
	static String ts(Instant instant) {
		return TS.format(instant.truncatedTo(ChronoUnit.SECONDS));
	}

	/** @return the instant of a timestamp such as 2024-05-07T14:00:00Z (fractions and offsets allowed; none = UTC), or null. */
	static Instant parseTime(String value) {
		if (blank(value)) {
			return null;
		}
		String v = value.trim().replace(' ', 'T').replaceAll("([+-]\\d\\d)(\\d\\d)$", "$1:$2");
		try {
			return OffsetDateTime.parse(v.matches(".*(Z|[+-]\\d\\d:\\d\\d)$") ? v : v + "Z").toInstant();
		} catch (RuntimeException e) {
			return null;
		}
	}

	static ZoneId zone(JsonObject business) {
		return ZoneId.of(str(business, "time_zone"));
	}

	/** @return the local time of "h:mm a" (US, any case), or null. */
	static LocalTime parseClock(String value) {
		try {
			return value == null ? null : LocalTime.parse(value.trim().toUpperCase(Locale.US), DateTimeFormatter.ofPattern("h:mm a", Locale.US));
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Turn the seed's relative dates into timestamps: "@+2d 10:00" is 10:00 in the zone two days from today, "@-3d" now less three days. */
	private static void relativeDates(JsonElement e, ZoneId zone) {
		Pattern relative = Pattern.compile("@([+-]?\\d+)d(?: (\\d{1,2}):(\\d{2}))?");
		if (e.isJsonObject()) {
			for (Entry<String, JsonElement> member : e.getAsJsonObject().entrySet()) {
				Matcher m = member.getValue().isJsonPrimitive() ? relative.matcher(member.getValue().getAsString()) : null;
				if (m != null && m.matches()) {
					int days = Integer.parseInt(m.group(1));
					member.setValue(new JsonPrimitive(ts(m.group(2) == null ? Instant.now().plus(days, ChronoUnit.DAYS) : LocalDate.now(zone)
							.plusDays(days).atTime(Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3))).atZone(zone).toInstant())));
				} else {
					relativeDates(member.getValue(), zone);
				}
			}
		} else if (e.isJsonArray()) {
			e.getAsJsonArray().forEach(item -> relativeDates(item, zone));
		}
	}

	// ---------------------------------------------------------------------------------------------- parsing

	private static void add(Map<String, List<String>> map, String key, String value) {
		map.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
	}

	/** Parse a urlencoded string; a query keeps its '+' (the app never encodes queries). */
	private static void parseForm(String text, Map<String, List<String>> into, boolean query) {
		for (String pair : text == null ? new String[0] : text.split("&")) {
			if (!pair.isEmpty()) {
				String[] kv = pair.split("=", 2);
				add(into, decode(kv[0], query), kv.length < 2 ? "" : decode(kv[1], query));
			}
		}
	}

	private static String decode(String s, boolean keepPlus) {
		try {
			return URLDecoder.decode(keepPlus ? s.replace("+", "%2B") : s, "UTF-8");
		} catch (IllegalArgumentException | java.io.UnsupportedEncodingException e) {
			return s;
		}
	}

	private static void parseMultipart(byte[] body, String boundary, Map<String, List<String>> form, Map<String, List<Part>> files) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headerEnd = { '\r', '\n', '\r', '\n' };
		for (int at = indexOf(body, delimiter, 0); at >= 0;) {
			int start = at + delimiter.length + 2, next = indexOf(body, delimiter, start), headersEnd = indexOf(body, headerEnd, start);
			if (next < 0 || headersEnd < 0 || headersEnd > next) {
				break;
			}
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			byte[] data = Arrays.copyOfRange(body, headersEnd + 4, Math.max(headersEnd + 4, next - 2));
			Matcher name = Pattern.compile("(?i)name=\"([^\"]*)\"").matcher(headers), filename = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(headers);
			Matcher type = Pattern.compile("(?im)^content-type:\\s*(\\S+)").matcher(headers);
			if (name.find() && filename.find()) {
				Part part = new Part();
				part.name = name.group(1);
				part.filename = filename.group(1);
				part.type = type.find() ? type.group(1) : null;
				part.data = data;
				files.computeIfAbsent(part.name, k -> new ArrayList<>()).add(part);
			} else if (name.reset().find()) {
				add(form, name.group(1), new String(data, StandardCharsets.UTF_8));
			}
			at = next;
		}
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer: for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	/** @return a fresh random code of lower-case letters and digits (URL-path-safe). */
	static String code(int length) {
		return (UUID.randomUUID().toString() + UUID.randomUUID()).replace("-", "").substring(0, length);
	}
}
