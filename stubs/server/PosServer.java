/*
 * Stand-in for the shop's web server, which can't be had here: a small in-memory /api/v1 JSON API
 * on the JDK's HTTP server, bound to 127.0.0.1, written from the calls MainActivity makes. The
 * tests start it in their JVM and point the app's pos.api setting at it. Not part of the app.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PosServer {
    /** An answer other than 200: the status and the Indonesian message the app shows. */
    private static final class Refusal extends Exception {
        final int status;
        Refusal(int status, String message) { super(message); this.status = status; }
    }
    private static final int PRODUCT_PAGE = 5, HISTORY_PAGE = 5;

    private final HttpServer http;
    private final JSONObject tenant = new JSONObject(), entitlements = new JSONObject();
    private final List<JSONObject> users = new ArrayList<>(), outlets = new ArrayList<>(), products = new ArrayList<>(), devices = new ArrayList<>(), sales = new ArrayList<>();
    private final Map<String, JSONObject> tokens = new HashMap<>(), versions = new HashMap<>();
    /** Open cash sessions by branch id. */
    private final Map<Integer, JSONObject> cash = new HashMap<>();

    public PosServer(int port) throws IOException, JSONException {
        tenant.put("name", "Toko Maju Jaya").put("settings", new JSONObject().put("business_name", "Toko Maju Jaya").put("business_address", "Jl. Merdeka 10, Bandung")
                .put("whatsapp_number", "081234567890").put("invoice_footer", "Terima kasih atas kunjungan Anda").put("tax_rate", "11"));
        entitlements.put("plan", "free").put("platform_branding", true);
        users.add(new JSONObject().put("id", 1).put("name", "Sari").put("email", "sari@toko.test").put("password", "rahasia1"));
        users.add(new JSONObject().put("id", 2).put("name", "Budi").put("email", "budi@toko.test").put("password", "rahasia2"));
        outlets.add(new JSONObject().put("id", 1).put("name", "Pusat"));
        outlets.add(new JSONObject().put("id", 2).put("name", "Cabang Timur"));
        String[][] seed = {{"Kopi Susu", "8991001", "18000"}, {"Teh Manis", "8991002", "8000"}, {"Roti Bakar", "8991003", "15000"},
                {"Air Mineral", "8991004", "5000"}, {"Gula Pasir 1 kg", "8991005", "16000"}, {"Kopi Hitam", "8991006", "12000"}};
        for (int i = 0; i < seed.length; i++) products.add(new JSONObject().put("id", i + 1).put("name", seed[i][0]).put("barcode", seed[i][1]).put("selling_price", seed[i][2]));
        versions.put("testing", new JSONObject().put("available", true).put("version_code", 100002).put("version_name", "0.1.1-testing").put("changelog", "Perbaikan cetak struk."));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/v1/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }
    public void stop() { http.stop(0); }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200; JSONObject answer;
        try { answer = route(exchange); }
        catch (Refusal refusal) { status = refusal.status; answer = message(refusal.getMessage()); }
        catch (Exception bad) { status = 400; answer = message("Permintaan tidak valid."); }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private JSONObject route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath().substring("/api/v1".length());
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body = raw.isBlank() ? new JSONObject() : new JSONObject(raw);
        if (method.equals("POST") && path.equals("/auth/login")) return login(body);
        JSONObject session = session(exchange);
        int outlet = session.getInt("outlet_id");
        String[] parts = path.split("/");
        switch (method + " " + path) {
            case "GET /me": return new JSONObject().put("user", publicUser(session.getInt("user_id"))).put("tenant", tenant).put("entitlements", entitlements).put("outlet_id", outlet);
            case "GET /outlets": return new JSONObject().put("data", new JSONArray(outlets));
            case "PATCH /context": {
                int target = body.optInt("outlet_id");
                if (find(outlets, target) == null) throw new Refusal(422, "Cabang tidak ditemukan.");
                session.put("outlet_id", target); return new JSONObject().put("outlet_id", target);
            }
            case "GET /products": return products(query.getOrDefault("q", ""));
            case "POST /pos/quote": return quote(body);
            case "POST /pos/checkout": return checkout(body, exchange.getRequestHeaders().getFirst("Idempotency-Key"), session);
            case "GET /transactions": return history(outlet, Integer.parseInt(query.getOrDefault("page", "1")));
            case "POST /cash-session": {
                if (cash.containsKey(outlet)) throw new Refusal(422, "Sesi kasir cabang ini sudah dibuka.");
                JSONObject opened = new JSONObject().put("outlet_id", outlet).put("opening_cash", amount(body.optString("opening_cash"), "Saldo awal")).put("opened_at", Instant.now().toString());
                cash.put(outlet, opened); return new JSONObject().put("cash_session", opened);
            }
            case "POST /cash-session/close": {
                if (!cash.containsKey(outlet)) throw new Refusal(422, "Belum ada sesi kasir yang dibuka.");
                JSONObject closed = cash.get(outlet).put("closing_cash", amount(body.optString("closing_cash"), "Uang tunai fisik"));
                cash.remove(outlet); return new JSONObject().put("cash_session", closed);
            }
            case "GET /devices": return new JSONObject().put("data", new JSONArray(devices));
            case "GET /app/version": return versions.getOrDefault(query.getOrDefault("channel", "stable"), new JSONObject().put("available", false));
            case "POST /auth/logout": session.put("ended", true); return message("Berhasil keluar.");
            default:
        }
        if (method.equals("GET") && path.startsWith("/transactions/by-key/")) {
            for (JSONObject sale : sales) if (sale.getString("key").equals(path.substring("/transactions/by-key/".length()))) return receipt(sale);
            throw new Refusal(404, "Transaksi dengan kunci ini belum tercatat.");
        }
        if (method.equals("GET") && parts.length == 4 && parts[1].equals("transactions") && parts[3].equals("receipt")) {
            JSONObject sale = find(sales, Integer.parseInt(parts[2]));
            if (sale == null) throw new Refusal(404, "Transaksi tidak ditemukan.");
            return receipt(sale);
        }
        if (method.equals("DELETE") && parts.length == 3 && parts[1].equals("devices")) {
            JSONObject device = find(devices, Integer.parseInt(parts[2]));
            if (device == null) throw new Refusal(404, "Perangkat tidak ditemukan.");
            device.put("revoked_at", Instant.now().toString());
            for (JSONObject token : tokens.values()) if (token.getInt("device_id") == device.getInt("id")) token.put("ended", true);
            return message("Sesi perangkat dicabut.");
        }
        throw new Refusal(404, "Alamat API tidak dikenal.");
    }

    private JSONObject login(JSONObject body) throws Exception {
        JSONObject user = null;
        for (JSONObject candidate : users) if (candidate.getString("email").equalsIgnoreCase(body.optString("email")) && candidate.getString("password").equals(body.optString("password"))) user = candidate;
        if (user == null) throw new Refusal(422, "Email atau password salah.");
        String installation = body.optString("installation_id");
        if (installation.isEmpty()) throw new Refusal(422, "installation_id wajib diisi.");
        JSONObject device = null;
        for (JSONObject candidate : devices) if (candidate.getString("installation_id").equals(installation)) device = candidate;
        if (device == null) { device = new JSONObject().put("id", devices.size() + 1).put("installation_id", installation); devices.add(device); }
        // A new login on a revoked device starts a fresh session on it.
        device.put("name", body.optString("device_name", "Android")).put("apk_version", body.optString("apk_version")).put("last_seen_at", Instant.now().toString()).put("revoked_at", JSONObject.NULL).put("user_id", user.getInt("id"));
        String token = UUID.randomUUID().toString(), expires = Instant.now().plus(12, ChronoUnit.HOURS).toString();
        tokens.put(token, new JSONObject().put("user_id", user.getInt("id")).put("device_id", device.getInt("id")).put("outlet_id", 1).put("expires_at", expires).put("ended", false));
        return new JSONObject().put("token", token).put("expires_at", expires).put("user", publicUser(user.getInt("id")));
    }

    /** The live session behind the Bearer token: unknown, logged out, revoked or expired gives 401. */
    private JSONObject session(HttpExchange exchange) throws Exception {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject session = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
        if (session == null || session.getBoolean("ended") || Instant.parse(session.getString("expires_at")).isBefore(Instant.now())) throw new Refusal(401, "Sesi berakhir atau perangkat dicabut. Masuk kembali.");
        find(devices, session.getInt("device_id")).put("last_seen_at", Instant.now().toString());
        return session;
    }

    private JSONObject products(String q) throws JSONException {
        JSONArray page = new JSONArray(); int total = 0;
        for (JSONObject product : products) {
            if (!product.getString("name").toLowerCase().contains(q.toLowerCase()) && !product.getString("barcode").equals(q)) continue;
            if (total++ < PRODUCT_PAGE) page.put(product);
        }
        return new JSONObject().put("data", page).put("total", total);
    }

    /** Prices every line from the catalogue: price × quantity less its discount, then the store's tax. */
    private JSONObject quote(JSONObject body) throws Exception {
        JSONArray items = body.optJSONArray("items"), lines = new JSONArray();
        if (items == null || items.length() == 0) throw new Refusal(422, "Keranjang kosong.");
        BigDecimal net = BigDecimal.ZERO, discounts = BigDecimal.ZERO;
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i), product = find(products, item.optInt("product_id"));
            if (product == null) throw new Refusal(422, "Produk tidak ditemukan.");
            BigDecimal quantity = number(item.optString("quantity"), "Jumlah"), discount = number(item.optString("discount_amount", "0"), "Diskon");
            if (quantity.signum() <= 0) throw new Refusal(422, "Jumlah " + product.getString("name") + " harus lebih dari 0.");
            BigDecimal gross = new BigDecimal(product.getString("selling_price")).multiply(quantity);
            if (discount.signum() < 0 || discount.compareTo(gross) > 0) throw new Refusal(422, "Diskon " + product.getString("name") + " melebihi nilai baris.");
            BigDecimal total = gross.subtract(discount).setScale(0, RoundingMode.HALF_UP);
            net = net.add(total); discounts = discounts.add(discount);
            lines.put(new JSONObject().put("product_id", product.getInt("id")).put("product_name", product.getString("name")).put("quantity", quantity.stripTrailingZeros().toPlainString()).put("total", total.toPlainString()));
        }
        BigDecimal tax = net.multiply(new BigDecimal(tenant.getJSONObject("settings").getString("tax_rate"))).divide(new BigDecimal(100), 0, RoundingMode.HALF_UP);
        return new JSONObject().put("items", lines).put("subtotal", net.toPlainString()).put("tax_total", tax.toPlainString())
                .put("discount_total", discounts.setScale(0, RoundingMode.HALF_UP).toPlainString()).put("grand_total", net.add(tax).toPlainString());
    }

    private JSONObject checkout(JSONObject body, String key, JSONObject session) throws Exception {
        // A repeated key answers with the sale already recorded, so a retry never sells twice.
        if (key != null) for (JSONObject sale : sales) if (key.equals(sale.getString("key"))) return new JSONObject().put("transaction", sale);
        int outlet = session.getInt("outlet_id");
        JSONObject quote = quote(body);
        if (!cash.containsKey(outlet)) throw new Refusal(422, "Buka sesi kasir sebelum menyimpan transaksi.");
        JSONArray payments = body.optJSONArray("payments");
        if (payments == null || payments.length() == 0) throw new Refusal(422, "Pembayaran wajib diisi.");
        BigDecimal paid = BigDecimal.ZERO, grand = new BigDecimal(quote.getString("grand_total"));
        for (int i = 0; i < payments.length(); i++) paid = paid.add(number(payments.getJSONObject(i).optString("amount"), "Pembayaran"));
        if (paid.compareTo(grand) < 0) throw new Refusal(422, "Pembayaran kurang dari total Rp " + grand.toPlainString() + ".");
        int id = sales.size() + 1;
        JSONObject sale = new JSONObject().put("id", id).put("key", key == null ? UUID.randomUUID().toString() : key).put("outlet_id", outlet).put("user_id", session.getInt("user_id"))
                .put("invoice_number", String.format("INV-%d-%05d", outlet, id)).put("status", "paid").put("items", quote.getJSONArray("items"))
                .put("tax_total", quote.getString("tax_total")).put("discount_total", quote.getString("discount_total")).put("grand_total", grand.toPlainString())
                .put("paid_total", paid.toPlainString()).put("change_total", paid.subtract(grand).toPlainString()).put("payments", payments)
                .put("customer_name", body.optString("customer_name")).put("notes", body.optString("notes")).put("created_at", Instant.now().toString());
        sales.add(sale);
        return new JSONObject().put("transaction", sale);
    }

    /** The branch's sales, newest first, one page at a time. */
    private JSONObject history(int outlet, int page) throws JSONException {
        List<JSONObject> mine = new ArrayList<>();
        for (int i = sales.size() - 1; i >= 0; i--) if (sales.get(i).getInt("outlet_id") == outlet) mine.add(sales.get(i));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * HISTORY_PAGE; i >= 0 && i < Math.min(mine.size(), page * HISTORY_PAGE); i++) data.put(mine.get(i));
        return new JSONObject().put("data", data).put("next_page_url", page * HISTORY_PAGE < mine.size() ? "/api/v1/transactions?page=" + (page + 1) : JSONObject.NULL);
    }

    private JSONObject receipt(JSONObject sale) throws JSONException {
        JSONObject settings = tenant.getJSONObject("settings");
        return new JSONObject().put("transaction", sale).put("confirmed", sale.getString("status").equals("paid")).put("platform_credit", entitlements.getBoolean("platform_branding"))
                .put("store", new JSONObject().put("business_name", settings.getString("business_name")).put("business_address", settings.getString("business_address")).put("invoice_footer", settings.getString("invoice_footer")));
    }

    private JSONObject publicUser(int id) throws JSONException { JSONObject user = find(users, id); return new JSONObject().put("id", id).put("name", user.getString("name")).put("email", user.getString("email")); }
    private static JSONObject find(List<JSONObject> rows, int id) { for (JSONObject row : rows) if (row.optInt("id") == id) return row; return null; }
    private static JSONObject message(String text) { try { return new JSONObject().put("message", text); } catch (JSONException e) { throw new IllegalStateException(e); } }
    private static BigDecimal number(String text, String field) throws Refusal {
        try { return new BigDecimal(text.trim()); } catch (NumberFormatException e) { throw new Refusal(422, field + " harus berupa angka."); }
    }
    private static String amount(String text, String field) throws Refusal {
        if (text.isBlank()) throw new Refusal(422, field + " wajib diisi.");
        BigDecimal value = number(text, field);
        if (value.signum() < 0) throw new Refusal(422, field + " tidak boleh negatif.");
        return value.toPlainString();
    }
    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) { int at = pair.indexOf('='); values.put(URLDecoder.decode(at < 0 ? pair : pair.substring(0, at), StandardCharsets.UTF_8), at < 0 ? "" : URLDecoder.decode(pair.substring(at + 1), StandardCharsets.UTF_8)); }
        return values;
    }
}
