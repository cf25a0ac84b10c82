/*
 * A stand-in for the app's market server, account server and push-registration server, and for the
 * outside chart renderer, for runs and tests on this machine. One plain-HTTP port answers the servers:
 * /stock_app/... (market and account paths) and POST /nepse/register; a second port renders /chart...
 * Every answer is computed from the data file (stubs/standin-data.json) and the request. Accounts
 * and push registrations are kept in memory while it runs. It needs only the JDK and org.json.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.*;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer {

	private static final int NEWS_PAGE = 5;
	private static final int TOP_ROWS = 10;
	/** Market paths that take one more path segment (a symbol, an ad kind, an image name). */
	private static final Set<String> WITH_ARG = Set.of("live", "stock", "history", "last_trading", "floorsheet", "get_ads", "ad_image");

	private final HttpServer http;
	private final ServerSocket chart;
	private final JSONObject data;
	private final Map<String, JSONObject> accounts = new LinkedHashMap<>();
	private final Map<String, JSONObject> pushIds = new LinkedHashMap<>();
	private final AtomicLong idSeq = new AtomicLong();

	/** An answer other than 200, thrown from anywhere below a handler. */
	private static class Reply extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int code;

		Reply(int code, String body) {
			super(body);
			this.code = code;
		}
	}

	/** What an answer makes of each stored entry. */
	private interface Each {
		Object of(JSONObject entry) throws JSONException;
	}

	private StandInServer(JSONObject data, String host, int port) throws IOException {
		this.data = data;
		http = HttpServer.create(new InetSocketAddress(host, port), 0);
		http.createContext("/", this::handle);
		http.start();
		chart = new ServerSocket(0, 50, InetAddress.getByName(host));
		Thread renderer = new Thread(this::renderCharts, "stand-in chart renderer");
		renderer.setDaemon(true);
		renderer.start();
	}

	/** Starts on port (0 = any free port), reading the file named by -Dstandin.data. */
	public static StandInServer start(int port) {
		System.setProperty("java.awt.headless", "true");
		Path file = Path.of(System.getProperty("standin.data", "stubs/standin-data.json"));
		try {
			JSONObject data = new JSONObject(Files.readString(file));
			return new StandInServer(data, System.getProperty("standin.host", "127.0.0.1"), port);
		} catch (IOException | JSONException e) {
			throw new IllegalStateException("stand-in server could not start with " + file.toAbsolutePath() + ": " + e, e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** The chart renderer's port. */
	public int chartPort() {
		return chart.getLocalPort();
	}

	public void stop() {
		http.stop(0);
		try {
			chart.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		System.out.println("stand-in server on http://" + server.http.getAddress().getHostString() + ":" + server.port()
				+ " (market and accounts /stock_app/..., push /nepse/register), chart renderer on port " + server.chartPort());
	}

	// ---- dispatch ----

	/** Answers with what route gives: a PNG, JSON, or text (a refusal's text, with its status). */
	private void handle(HttpExchange ex) throws IOException {
		int code = 200;
		Object answer;
		try {
			answer = route(ex);
		} catch (Reply r) {
			code = r.code;
			answer = r.getMessage();
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			answer = "stand-in error: " + e;
		}
		byte[] body = answer instanceof byte[] png ? png : answer.toString().getBytes(StandardCharsets.UTF_8);
		boolean json = !(answer instanceof String text) || text.startsWith("{");
		String type = answer instanceof byte[] ? "image/png" : (json ? "application/json" : "text/plain") + "; charset=utf-8";
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private Object route(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
		String[] seg = path.isEmpty() ? new String[] {""} : path.substring(1).split("/");
		if (path.equals("/nepse/register")) {
			need(ex, "POST");
			return register(jsonBody(ex));
		}
		String arg = seg.length > 2 ? seg[2] : null;
		int most = !seg[0].equals("stock_app") || seg.length < 2 ? 0 : seg[1].equals("get_ads") ? 4 : WITH_ARG.contains(seg[1]) ? 3 : 2;
		if (seg.length > most) {
			throw new Reply(404, "no such path: " + ex.getRequestURI().getPath());
		}
		switch (seg[1]) {
			case "user_add": case "user_login": case "add_to_portfolio": case "edit_portfolio": case "delete_from_portfolio":
			case "change_password": case "buying_history": case "selling_history": case "reset_password":
				need(ex, "POST");
				return account(seg[1], jsonBody(ex));
			case "get_ltp":
				need(ex, "POST");
				return ltp(jsonBody(ex));
			case "get_news_updates":
				need(ex, "POST");
				return news(form(ex).get("current_id"));
			default:
				need(ex, "GET");
		}
		switch (seg[1]) {
			case "nepse": return nepse();
			case "listed_companies": return map(companies(), c -> new JSONObject().put("name", c.getString("name"))
					.put("symbol", c.getString("symbol")).put("category", c.getString("category")));
			case "live": return arg == null ? map(companies(), StandInServer::live) : live(company(arg));
			case "stock": return stock(company(arg));
			case "history": return history(company(arg));
			case "last_trading": return lastTrading(company(arg));
			case "floorsheet": return floorsheet(company(arg));
			case "top_gainers": return top(true, true);
			case "top_losers": return top(false, true);
			case "top_turnovers": return top(true, false);
			case "summary": return summary();
			case "nepse_graph": return png("nepse_graph", new int[] {400, 300});
			case "status": return rows(withIndexRow(objects(data.getJSONArray("status"))));
			case "subindices": return rows(objects(data.getJSONArray("subindices")));
			case "bullion": return new JSONArray().put(asText(data.getJSONObject("bullion")).put("date", data.getString("date")));
			case "fuel": return new JSONArray().put(asText(data.getJSONObject("fuel")).put("date", data.getString("date")));
			case "exchange_rates_new": case "exchange_rates": return new JSONObject().put("date", data.getString("date"))
					.put("data", map(objects(data.getJSONArray("exchange_rates")), StandInServer::asText));
			case "brokers": return data.getJSONArray("brokers");
			case "get_ads": return ads(arg, host(ex));
			case "ad_image": return adImage(arg);
			default: throw new Reply(404, "no such path: " + ex.getRequestURI().getPath());
		}
	}

	private static void need(HttpExchange ex, String method) {
		if (!ex.getRequestMethod().equalsIgnoreCase(method)) {
			throw new Reply(405, "use " + method + " for " + ex.getRequestURI().getPath());
		}
	}

	private static String body(HttpExchange ex) throws IOException {
		return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
	}

	private static JSONObject jsonBody(HttpExchange ex) throws IOException {
		try {
			return new JSONObject(body(ex));
		} catch (JSONException e) {
			throw new Reply(400, "the request body must be a JSON object");
		}
	}

	/** Fields of the query and of an url-encoded body, as Volley posts them. */
	private static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> fields = new HashMap<>();
		String query = ex.getRequestURI().getRawQuery();
		for (String part : ((query == null ? "" : query) + "&" + body(ex)).split("&")) {
			int eq = part.indexOf('=');
			if (eq > 0) {
				fields.put(URLDecoder.decode(part.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	private static String host(HttpExchange ex) {
		String host = ex.getRequestHeaders().getFirst("Host");
		return host != null && !host.isBlank() ? host.trim() : "127.0.0.1:" + ex.getLocalAddress().getPort();
	}

	// ---- numbers and helpers ----

	/** Two decimals; no change is sent as exactly "0", which the client's lists show as unchanged. */
	private static String f2(double x) {
		return Math.abs(x) < 0.005 ? "0" : String.format(Locale.ROOT, "%.2f", x);
	}

	/** Whole numbers without decimals, others with two. */
	private static String plain(double x) {
		return x == Math.rint(x) && Math.abs(x) < 1e15 ? Long.toString((long) x) : f2(x);
	}

	private static double number(Object value, String what) {
		try {
			return Double.parseDouble(String.valueOf(value).replace(",", "").trim());
		} catch (NumberFormatException e) {
			throw new Reply(400, what + " must be a number");
		}
	}

	private static double pct(double now, double before) {
		return before == 0 ? 0 : 100 * (now - before) / before;
	}

	private static double percent(JSONObject today) throws JSONException {
		return pct(today.getDouble("ltp"), today.getDouble("previous_close"));
	}

	private static double turnover(JSONObject today) throws JSONException {
		return today.getDouble("ltp") * today.getDouble("volume");
	}

	/** A copy with every value as text, as the bullion, fuel and exchange-rate feeds send them. */
	private static JSONObject asText(JSONObject o) throws JSONException {
		JSONObject copy = new JSONObject();
		for (Iterator<String> keys = o.keys(); keys.hasNext();) {
			String k = keys.next();
			Object v = o.get(k);
			copy.put(k, v instanceof Number n ? plain(n.doubleValue()) : String.valueOf(v));
		}
		return copy;
	}

	private static List<JSONObject> objects(JSONArray array) throws JSONException {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	private static JSONArray map(List<JSONObject> entries, Each each) throws JSONException {
		JSONArray out = new JSONArray();
		for (JSONObject e : entries) {
			out.put(each.of(e));
		}
		return out;
	}

	private List<JSONObject> companies() throws JSONException {
		return objects(data.getJSONArray("companies"));
	}

	private String stamp() throws JSONException {
		return data.getString("date") + " " + data.getString("time");
	}

	// ---- market ----

	private JSONObject company(String symbol) throws JSONException {
		for (JSONObject c : companies()) {
			if (c.getString("symbol").equalsIgnoreCase(symbol)) {
				return c;
			}
		}
		throw new Reply(404, symbol == null ? "a symbol is needed at the end of the path" : "unknown symbol: " + symbol);
	}

	private JSONObject nepse() throws JSONException {
		JSONObject idx = data.getJSONObject("index");
		double cur = idx.getDouble("current"), prev = idx.getDouble("previous");
		JSONArray row = new JSONArray().put(idx.getString("name")).put(f2(cur)).put(f2(cur - prev)).put(f2(pct(cur, prev)));
		return new JSONObject().put("data", row).put("status", data.getString("market_status")).put("date", stamp());
	}

	/** {"stock", "data":[ltp, lastTradedQty, percentChange, open, low, high, volume, previousClose]} */
	private static JSONObject live(JSONObject c) throws JSONException {
		JSONObject t = c.getJSONObject("today");
		JSONArray row = new JSONArray().put(t.get("ltp")).put(t.get("last_traded_qty")).put(f2(percent(t)))
				.put(t.get("open")).put(t.get("low")).put(t.get("high")).put(t.get("volume")).put(t.get("previous_close"));
		return new JSONObject().put("stock", c.getString("symbol")).put("data", row);
	}

	private JSONObject stock(JSONObject c) throws JSONException {
		double listed = c.getDouble("listed_shares"), paidUp = c.getDouble("paid_up_value");
		String date = data.getString("date");
		return new JSONObject().put("category", c.getString("category")).put("listed_shares", plain(listed))
				.put("name", c.getString("name")).put("paid_up_value", plain(paidUp)).put("symbol", c.getString("symbol"))
				.put("total_paid_up_value", plain(listed * paidUp)).put("last_trade_date", date)
				.put("market_capitalization", f2(listed * c.getJSONObject("today").getDouble("ltp"))).put("market_capitalization_date", date);
	}

	/** Newest first: today's price if it traded today (unless the history already has the day), then the stored history. */
	private JSONObject history(JSONObject c) throws JSONException {
		JSONArray out = new JSONArray(), past = c.getJSONArray("history");
		String today = data.getString("date");
		if (c.getJSONObject("today").getDouble("trades") > 0 && (past.length() == 0 || past.getJSONArray(0).getString(0).compareTo(today) < 0)) {
			out.put(new JSONArray().put(today).put(c.getJSONObject("today").get("ltp")));
		}
		for (int i = 0; i < past.length(); i++) {
			out.put(past.getJSONArray(i));
		}
		return new JSONObject().put("symbol", c.getString("symbol")).put("history", out);
	}

	private JSONObject lastTrading(JSONObject c) throws JSONException {
		JSONObject t = c.getJSONObject("today");
		return new JSONObject().put("symbol", c.getString("symbol")).put("amount", f2(turnover(t)))
				.put("closing_price", t.get("ltp")).put("date", data.getString("date"))
				.put("difference", f2(t.getDouble("ltp") - t.getDouble("previous_close"))).put("max_price", t.get("high"))
				.put("previous_closing", t.get("previous_close")).put("min_price", t.get("low"))
				.put("total_shares", t.get("volume")).put("transactions", t.get("trades"));
	}

	/** Each stored trade [trNo, buyer, seller, qty, rate] gains its amount; the totals are summed. */
	private JSONObject floorsheet(JSONObject c) throws JSONException {
		JSONArray rows = new JSONArray(), sheet = c.getJSONArray("floorsheet");
		double amount = 0, qty = 0;
		for (int i = 0; i < sheet.length(); i++) {
			JSONArray r = sheet.getJSONArray(i);
			double q = r.getDouble(3), a = q * r.getDouble(4);
			amount += a;
			qty += q;
			rows.put(new JSONArray().put(r.getString(0)).put(r.getString(1)).put(r.getString(2)).put(r.get(3)).put(r.get(4)).put(f2(a)));
		}
		return new JSONObject().put("symbol", c.getString("symbol")).put("date", data.getString("date"))
				.put("total_amount", f2(amount)).put("total_quantity", plain(qty)).put("transactions", rows);
	}

	/** Rows [symbol, ltp, percentChange] by percent change or by turnover, which its list adds as a fourth cell. */
	private JSONObject top(boolean descending, boolean byChange) throws JSONException {
		Map<JSONObject, Double> picked = new LinkedHashMap<>();
		for (JSONObject c : companies()) {
			double k = byChange ? percent(c.getJSONObject("today")) : turnover(c.getJSONObject("today"));
			if (byChange ? (descending ? k >= 0.005 : k <= -0.005) : k > 0) {
				picked.put(c, k);
			}
		}
		List<JSONObject> order = new ArrayList<>(picked.keySet());
		order.sort(Comparator.comparingDouble(picked::get));
		if (descending) {
			Collections.reverse(order);
		}
		JSONArray rows = new JSONArray();
		for (JSONObject c : order.subList(0, Math.min(TOP_ROWS, order.size()))) {
			JSONObject t = c.getJSONObject("today");
			JSONArray row = new JSONArray().put(c.getString("symbol")).put(t.get("ltp")).put(f2(percent(t)));
			rows.put(byChange ? row : row.put(f2(turnover(t))));
		}
		return new JSONObject().put("date", stamp()).put("data", rows);
	}

	private JSONObject summary() throws JSONException {
		double trades = 0, scrips = 0, turnover = 0, shares = 0, floated = 0, cap = 0;
		for (JSONObject c : companies()) {
			JSONObject t = c.getJSONObject("today");
			double marketCap = c.getDouble("listed_shares") * t.getDouble("ltp");
			trades += t.getDouble("trades");
			scrips += t.getDouble("volume") > 0 ? 1 : 0;
			turnover += turnover(t);
			shares += t.getDouble("volume");
			cap += marketCap;
			floated += marketCap * c.optDouble("public_float_percent", 100) / 100;
		}
		JSONObject totals = new JSONObject().put("total_transactions", plain(trades)).put("total_scrips_traded", plain(scrips))
				.put("total_turnover", f2(turnover)).put("total_traded_shares", plain(shares))
				.put("floated_market_capitalization", f2(floated)).put("total_market_capitalization", f2(cap));
		return new JSONObject().put("date", stamp()).put("data", totals);
	}

	/** The status list leads with the index itself, so both screens agree on it. */
	private List<JSONObject> withIndexRow(List<JSONObject> status) throws JSONException {
		JSONObject idx = data.getJSONObject("index");
		status.add(0, new JSONObject().put("name", idx.getString("name") + " Index").put("value", idx.get("current")).put("previous", idx.get("previous")));
		return status;
	}

	/** {"date", "data":[[name, value, change, percentChange], …]} from {name, value, previous} entries. */
	private JSONObject rows(List<JSONObject> entries) throws JSONException {
		return new JSONObject().put("date", stamp()).put("data", map(entries, e -> {
			double v = e.getDouble("value"), p = e.getDouble("previous");
			return new JSONArray().put(e.getString("name")).put(f2(v)).put(f2(v - p)).put(f2(pct(v, p)));
		}));
	}

	/** Pages of NEWS_PAGE items, newest first, with ids below current_id; past the end a short body (≤ 50 characters). */
	private JSONObject news(String currentId) throws JSONException {
		long below = currentId == null || currentId.isBlank() ? Long.MAX_VALUE : (long) number(currentId, "current_id");
		List<JSONObject> all = objects(data.getJSONArray("news"));
		all.sort(Comparator.comparingLong((JSONObject n) -> n.optLong("id")).reversed());
		JSONArray page = new JSONArray();
		long last = 0;
		for (JSONObject n : all) {
			if (page.length() < NEWS_PAGE && n.getLong("id") < below) {
				last = n.getLong("id");
				page.put(new JSONObject().put("id", last).put("title", n.getString("title"))
						.put("detail", n.getString("detail")).put("date", n.optString("date")));
			}
		}
		JSONObject answer = new JSONObject().put("news", page);
		return page.length() == 0 ? answer : answer.put("last_id", String.valueOf(last));
	}

	/** {"stocks":"[\"SYM\",…]"}: known symbols only; last = previous close, live = today's price. */
	private JSONArray ltp(JSONObject body) throws JSONException {
		Object stocks = body.opt("stocks");
		JSONArray symbols;
		try {
			symbols = stocks instanceof JSONArray a ? a : new JSONArray(String.valueOf(stocks));
		} catch (JSONException e) {
			throw new Reply(400, "stocks must be a JSON array of symbols (as text)");
		}
		JSONArray out = new JSONArray();
		for (JSONObject c : companies()) {
			for (int i = 0; i < symbols.length(); i++) {
				if (c.getString("symbol").equalsIgnoreCase(symbols.optString(i).trim())) {
					JSONObject t = c.getJSONObject("today");
					out.put(new JSONObject().put("stock", c.getString("symbol")).put("last_trade_price", t.get("previous_close"))
							.put("live_trade_price", t.get("ltp")).put("last_trade_date", data.getString("date")));
					break;
				}
			}
		}
		return out;
	}

	// ---- ads and images ----

	private JSONObject ads(String kind, String host) throws JSONException {
		JSONObject ad = kind == null ? null : data.getJSONObject("ads").optJSONObject(kind);
		if (ad == null) {
			throw new Reply(404, "no ads of kind " + kind);
		}
		JSONArray images = map(objects(ad.getJSONArray("images")), im -> new JSONObject().put("name", im.getString("name"))
				.put("link", im.getString("link")).put("image", "http://" + host + "/stock_app/ad_image/" + baseName(im.getString("name")) + ".png"));
		return new JSONObject().put("kind", kind).put("version", ad.getInt("version")).put("images", images);
	}

	private static String baseName(String name) {
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/** Only images the ads name are served, each in its own colour. */
	private byte[] adImage(String file) throws Exception {
		JSONObject ads = data.getJSONObject("ads");
		for (Iterator<String> kinds = ads.keys(); kinds.hasNext();) {
			for (JSONObject im : objects(ads.getJSONObject(kinds.next()).getJSONArray("images"))) {
				if (file != null && baseName(file).equals(baseName(im.getString("name")))) {
					return png(baseName(file), new int[] {480, 320});
				}
			}
		}
		throw new Reply(404, "no ad image " + file);
	}

	/**
	 * The chart renderer: the app sends its chart addresses with bare '|' characters, which the JDK's
	 * HTTP server refuses, so this port reads each request line itself and answers GET /chart?... with
	 * a placeholder of the asked size.
	 */
	private void renderCharts() {
		while (!chart.isClosed()) {
			try (Socket client = chart.accept()) {
				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
				String[] request = String.valueOf(in.readLine()).split(" ");
				for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
				}
				String target = request.length > 1 ? request[1] : "";
				int query = target.indexOf('?');
				boolean known = request[0].equals("GET") && (query < 0 ? target : target.substring(0, query)).equals("/chart");
				// Only the chs size is read from the query, and every other parameter is ignored,
				// so each chart is one solid colour of that size and shows none of the data a real
				// chart renderer would draw from the request.
				byte[] body = known ? png("chart", chartSize(query < 0 ? null : target.substring(query + 1)))
						: "no such chart".getBytes(StandardCharsets.ISO_8859_1);
				OutputStream out = client.getOutputStream();
				out.write(((known ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found") + "\r\nContent-Type: " + (known ? "image/png" : "text/plain")
						+ "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
				out.write(body);
				out.flush();
			} catch (IOException e) {
				if (!chart.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	/** The renderer's chs=WIDTHxHEIGHT (1 to 1000 each), 400x300 when absent. */
	private static int[] chartSize(String query) {
		Matcher m = Pattern.compile("(?:^|&)chs=([0-9]{1,4})x([0-9]{1,4})(?:&|$)").matcher(query == null ? "" : query);
		return m.find() ? new int[] {Math.max(1, Math.min(1000, Integer.parseInt(m.group(1)))), Math.max(1, Math.min(1000, Integer.parseInt(m.group(2))))}
				: new int[] {400, 300};
	}

	/** A solid placeholder PNG whose colour follows from the name, so each image name has its own. */
	private static byte[] png(String name, int[] size) throws IOException {
		float hue = ((name.hashCode() * 0x9E3779B9) >>> 8) / (float) (1 << 24);
		BufferedImage image = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(new Color(Color.HSBtoRGB(hue, 0.55f, 0.85f)));
		g.fillRect(0, 0, size[0], size[1]);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	// ---- push registration ----

	private synchronized JSONObject register(JSONObject body) throws JSONException {
		String id = body.optString("registration_id", "").trim();
		if (id.isEmpty()) {
			throw new Reply(400, "{\"registered\":false,\"error\":\"registration_id is required\"}");
		}
		pushIds.put(id, new JSONObject().put("os", body.optString("os")).put("project_id", body.optString("project_id")));
		return new JSONObject().put("registered", true).put("count", pushIds.size());
	}

	// ---- accounts ----

	private synchronized Object account(String action, JSONObject body) throws JSONException {
		String email = body.optString("email", "").trim().toLowerCase(Locale.ROOT);
		JSONObject acc = accounts.get(email);
		switch (action) {
			case "user_add":
				// The client looks for "ok", then "Fail", then "already": refusals must not contain "ok".
				if (email.isEmpty() || body.optString("password").isEmpty() || body.optString("name").isBlank()) {
					throw new Reply(400, "Fail: name, email and password are required");
				}
				if (acc != null) {
					throw new Reply(409, "This email is already registered");
				}
				accounts.put(email, new JSONObject().put("name", body.getString("name").trim()).put("email", email)
						.put("phone", body.optString("phone", "")).put("password", body.getString("password"))
						.put("registration_date", LocalDateTime.now().withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME))
						.put("portfolio", new JSONArray()).put("buy_history", new JSONArray()).put("sell_history", new JSONArray()));
				return new JSONObject().put("status", "ok").put("accounts", accounts.size());
			case "change_password":
				if (acc == null || !acc.getString("password").equals(body.optString("old_password"))) {
					throw new Reply(401, "Old password does not match");
				}
				if (body.optString("new_password").isEmpty()) {
					throw new Reply(400, "A new password is required");
				}
				acc.put("password", body.getString("new_password"));
				return "Password changed successfully";
			case "reset_password":
				if (acc == null) {
					throw new Reply(404, new JSONObject().put("msg", "No account is registered with that email").toString());
				}
				return new JSONObject().put("msg", "Password reset instructions have been sent to " + email);
			default:
				if (acc == null || !acc.getString("password").equals(body.optString("password"))) {
					throw new Reply(401, "Invalid email or password");
				}
		}
		switch (action) {
			case "user_login": return details(acc);
			case "buying_history": return new JSONObject().put("buy_history", acc.getJSONArray("buy_history"));
			case "selling_history": return new JSONObject().put("sell_history", acc.getJSONArray("sell_history"));
			case "add_to_portfolio": return addHolding(acc, body);
			case "edit_portfolio": return sell(acc, body);
			default: // delete_from_portfolio
				acc.getJSONArray("portfolio").remove(holdingIndex(acc, body));
				return details(acc);
		}
	}

	/** The account as the client's portfolio screen reads it (no subscription is granted). */
	private static JSONObject details(JSONObject acc) throws JSONException {
		return new JSONObject().put("name", acc.get("name")).put("email", acc.get("email")).put("phone", acc.get("phone"))
				.put("registration_date", acc.get("registration_date")).put("portfolio", acc.getJSONArray("portfolio"));
	}

	/** A whole, positive number of shares. */
	private static double quantity(Object value) {
		double q = number(value, "qty");
		if (q <= 0 || q != Math.rint(q)) {
			throw new Reply(400, "qty must be a whole number above 0");
		}
		return q;
	}

	private JSONObject addHolding(JSONObject acc, JSONObject body) throws JSONException {
		JSONObject s = body.optJSONObject("stock_to_add");
		if (s == null) {
			throw new Reply(400, "stock_to_add is required");
		}
		String symbol = company(s.optString("symbol").trim()).getString("symbol");
		JSONObject holding = new JSONObject().put("_id", String.format("%08x%016x", System.currentTimeMillis() / 1000, idSeq.incrementAndGet()))
				.put("symbol", symbol).put("price", plain(number(s.opt("price"), "price"))).put("qty", plain(quantity(s.opt("qty"))))
				.put("trNo", s.optString("trNo")).put("broker", s.optString("broker")).put("date", s.optString("date"))
				.put("type", s.optString("type")).put("investmentType", s.optString("investmentType")).put("note", s.optString("note"));
		acc.getJSONArray("portfolio").put(holding);
		JSONObject bought = new JSONObject(holding.toString());
		bought.remove("_id");
		acc.getJSONArray("buy_history").put(bought);
		return details(acc);
	}

	private static int holdingIndex(JSONObject acc, JSONObject body) throws JSONException {
		String id = body.optString("unique_id");
		JSONArray portfolio = acc.getJSONArray("portfolio");
		for (int i = 0; i < portfolio.length(); i++) {
			if (portfolio.getJSONObject(i).getString("_id").equals(id)) {
				return i;
			}
		}
		throw new Reply(404, "No holding with unique_id " + id);
	}

	/** Sells part or all of a holding; the sale joins the selling history. */
	private JSONObject sell(JSONObject acc, JSONObject body) throws JSONException {
		int index = holdingIndex(acc, body);
		JSONObject holding = acc.getJSONArray("portfolio").getJSONObject(index);
		double held = number(holding.get("qty"), "qty"), sold = quantity(body.opt("qty"));
		String price = plain(number(body.opt("price"), "price"));
		if (sold > held) {
			throw new Reply(400, "Cannot sell " + plain(sold) + " shares of a holding of " + plain(held));
		} else if (sold == held) {
			acc.getJSONArray("portfolio").remove(index);
		} else {
			holding.put("qty", plain(held - sold));
		}
		acc.getJSONArray("sell_history").put(new JSONObject().put("symbol", holding.getString("symbol")).put("price", price)
				.put("qty", plain(sold)).put("tr_number", body.optString("tr_number")).put("broker", body.optString("broker"))
				.put("date", body.optString("date")).put("note", body.optString("note")));
		return details(acc);
	}
}
