/*
 * Stand-in for the game's link server, which the account-link SDK (com.norlanex.link) calls
 * through Retrofit. That server belongs to the game and is not rebuilt here: this class answers
 * each path the SDK calls (AuthAPIsService, IRegistrationAPIsService, PurchaseAPIsService) from
 * in-memory state, on the loopback interface only, following shared/link-server.md. Nothing is
 * canned: every reply is computed from what was stored and what came in.
 */
package linkserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serves the link SDK's HTTP calls from memory, on the loopback interface only. Every handler runs
 * under this object's lock, so the plain HashMaps and each Account in them are touched by one
 * request at a time. A link account is known only by its auth token, which is the key in accounts
 * and the one credential each call must bring.
 */
public class LinkServerStandIn {

    /** One link account, keyed in {@link #accounts} by its link auth token. */
    private static final class Account {
        /**
         * Insertion order keeps GET /auth/connections/ listing providers in first-connected order;
         * a forced reconnect replaces the value but keeps the provider's place.
         */
        final Map<String, String> providers = new LinkedHashMap<>(); // provider -> provider account
        /**
         * email and code are set together by register and cleared together by deregister, so both
         * are null or both are set.
         */
        String email;
        String code;
        YearMonth birthDate;
        /**
         * An order's game_info may be null when newOrder got none; it is sent back as JSON null on
         * delivery.
         */
        final Map<String, String> orders = new HashMap<>();          // link order id -> game_info
        /**
         * Tells a first delivery (200) from a repeat (201); entries are never removed.
         */
        final Set<String> delivered = new HashSet<>();               // order ids already delivered
    }

    /** A reply: status and JSON body. */
    private static final class Reply {
        final int status;
        final JsonObject body;
        Reply(int status, JsonObject body) { this.status = status; this.body = body; }
    }

    /**
     * Guarded by the class lock; startOn reuses it, and stop clears it when the stopped server is
     * the shared one.
     */
    private static LinkServerStandIn shared;

    private final int port;
    private final String basePath;
    /**
     * Only read or changed inside handle's synchronized block.
     */
    private final Map<String, Account> accounts = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    /**
     * Volatile because setPurchaseEnabled runs outside the lock that route runs under.
     */
    private volatile boolean purchaseEnabled = true;
    private HttpServer server;
    private ExecutorService executor;

    /** baseUrl as AimingLinkGlobal holds it, e.g. "http://127.0.0.1:18080". */
    public LinkServerStandIn(String baseUrl) {
        URI uri = URI.create(baseUrl);
        int p = uri.getPort();
        this.port = p != -1 ? p : ("https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80);
        String path = uri.getPath() == null ? "" : uri.getPath();
        // One trailing slash is dropped so that stripping basePath in handle leaves a path that
        // starts with "/".
        this.basePath = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }

    /** The one running instance for this process on baseUrl's port; started on first call. */
    public static synchronized LinkServerStandIn startOn(String baseUrl) throws IOException {
        LinkServerStandIn wanted = new LinkServerStandIn(baseUrl);
        // Reused only when both port and basePath match; any other baseUrl stops the old server
        // first, freeing its port before the new one binds.
        if (shared != null && shared.port == wanted.port && shared.basePath.equals(wanted.basePath)) {
            return shared;
        }
        if (shared != null) {
            // stop takes this instance's lock and then the class lock, which startOn already
            // holds; the lock is reentrant, so this does not block.
            shared.stop();
        }
        wanted.start();
        shared = wanted;
        return shared;
    }

    public synchronized void start() throws IOException {
        // Calling start twice does nothing; server is set only at the end, once the dispatcher is
        // running.
        if (server != null) {
            return;
        }
        // Backlog 0 lets the system pick its default queue length.
        final HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Four daemon threads, so open exchanges never keep the JVM alive; handle's lock still
        // serializes the actual work.
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "link-server-stand-in");
            t.setDaemon(true);
            return t;
        });
        s.createContext("/", this::handle);
        s.setExecutor(executor);
        // HttpServer's dispatcher thread takes the daemon flag of the thread that starts it.
        Thread starter = new Thread(s::start, "link-server-stand-in-start");
        starter.setDaemon(true);
        starter.start();
        try {
            // Waiting here means the dispatcher has been started before start returns. If
            // interrupted, the flag is restored and the server is kept anyway.
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        server = s;
    }

    public void stop() {
        synchronized (this) {
            if (server != null) {
                // A delay of 0 stops at once, without waiting for exchanges in progress.
                server.stop(0);
                executor.shutdownNow();
                server = null;
            }
        }
        // Takes the class lock only after this instance's lock is released, so the two are never
        // held in the opposite order to startOn.
        synchronized (LinkServerStandIn.class) {
            if (shared == this) {
                shared = null;
            }
        }
    }

    /** The switch GET /purchase/status reports; when off, order calls answer 503 purchase/disabled. */
    public void setPurchaseEnabled(boolean enabled) {
        purchaseEnabled = enabled;
    }

    public int getPort() {
        return port;
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath();
            // Example: with basePath "/api", "/api/auth/accounts" becomes "/auth/accounts"; a path
            // that lacks the prefix is routed as it stands.
            if (!basePath.isEmpty() && path.startsWith(basePath)) {
                path = path.substring(basePath.length());
            }
            Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
            // Query and body are read before taking the lock, so a slow client does not hold up
            // other requests.
            JsonObject body = readBody(ex.getRequestBody());
            synchronized (this) {
                // A body that is not a JSON object gives 400 bad_request for any method. An empty
                // body reads as {}, so GET and DELETE calls pass.
                reply = body == null
                        ? error(400, "bad_request")
                        : route(ex.getRequestMethod().toUpperCase(), path, query, body);
            }
        } catch (RuntimeException e) {
            // Any runtime failure in parsing or routing still answers with a JSON body,
            // {"error":"internal_error"}.
            reply = error(500, "internal_error");
        }
        byte[] bytes = reply.body.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        // The exact byte count is sent as the length, so the response is not chunked.
        ex.sendResponseHeaders(reply.status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(String method, String path, Map<String, String> q, JsonObject b) {
        // The method and path must match a case exactly, trailing slash included. GET and DELETE
        // take their fields from the query, POST from the body.
        String call = method + " " + path;
        switch (call) {
            case "POST /auth/accounts":                return createAccount();
            case "GET /auth/connections/":             return connectedProviders(q.get("link_auth_token"));
            case "POST /auth/connections":             return connect(b);
            case "GET /auth/connections/lookup":       return lookup(q.get("provider"), q.get("provider_access_token"));
            case "DELETE /auth/accounts/delete":       return deleteAccount(q.get("link_auth_token"));
            case "GET /auth/registration":             return getRegistration(q.get("link_auth_token"));
            case "POST /auth/registration":            return register(str(b, "link_auth_token"), str(b, "email"));
            case "POST /auth/registration/regenerate": return regenerate(str(b, "link_auth_token"));
            case "POST /auth/registration/delete":     return deregister(str(b, "link_auth_token"));
            case "POST /auth/registration/restore":    return restore(str(b, "email"), str(b, "passcode"));
            // The status call is not gated by purchaseEnabled; only the two order calls are.
            case "GET /purchase/status":               return ok(obj("enabled", purchaseEnabled));
            case "GET /purchase/ages/child":           return ageChild(q.get("link_auth_token"));
            case "POST /purchase/ages":                return storeAge(b);
            case "GET /purchase/ages/birth_date":      return birthDate(q.get("link_auth_token"));
            case "POST /purchase/orders/identifier":   return newOrder(str(b, "link_auth_token"), str(b, "game_info"));
            case "POST /purchase/orders":              return deliverOrder(b);
            default:                                   return error(404, "not_found");
        }
    }

    // ---------------------------------------------------------------- auth

    private Reply createAccount() {
        // Two random UUIDs without dashes give a 64-character hex token. Nothing else identifies
        // the account.
        String token = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
        accounts.put(token, new Account());
        return ok(obj("link_auth_token", token));
    }

    private Reply connectedProviders(String token) {
        Account acc = accounts.get(token);
        if (acc == null) return userNotFound();
        JsonArray names = new JsonArray();
        for (String provider : acc.providers.keySet()) names.add(provider);
        JsonObject o = new JsonObject();
        o.add("providers", names);
        return ok(o);
    }

    private Reply connect(JsonObject b) {
        String token = str(b, "link_auth_token");
        String provider = str(b, "provider");
        String providerAccount = str(b, "provider_access_token");
        Account acc = accounts.get(token);
        if (acc == null) return userNotFound();
        // The checks run in this order: an unknown token gives 404 before blank fields give 400.
        if (isBlank(provider) || isBlank(providerAccount)) return error(400, "auth/invalid_parameter");
        String holder = holderOf(provider, providerAccount);
        // A provider account belongs to at most one link account. This check comes before force,
        // so force cannot take it from another account.
        if (holder != null && !holder.equals(token)) return error(409, "auth/account_already_used");
        String current = acc.providers.get(provider);
        // Connecting the same pair again succeeds unchanged. Replacing a different account of the
        // same provider needs force, given as true or "true" in any case.
        if (current != null && !current.equals(providerAccount) && !bool(b, "force")) {
            return error(409, "auth/provider_already_connected");
        }
        acc.providers.put(provider, providerAccount);
        return ok(obj("link_auth_token", token));
    }

    private Reply lookup(String provider, String providerAccount) {
        // Blank input answers 404, the same as an unknown pair, not 400.
        String holder = (isBlank(provider) || isBlank(providerAccount)) ? null : holderOf(provider, providerAccount);
        return holder == null ? userNotFound() : ok(obj("link_auth_token", holder));
    }

    private String holderOf(String provider, String providerAccount) {
        for (Map.Entry<String, Account> e : accounts.entrySet()) {
            // A linear scan. connect lets at most one account hold a given provider account, so
            // the first match is the only one.
            if (providerAccount.equals(e.getValue().providers.get(provider))) return e.getKey();
        }
        return null;
    }

    private Reply deleteAccount(String token) {
        if (accounts.remove(token) == null) return userNotFound();
        return ok(new JsonObject());
    }

    // ---------------------------------------------------------------- registration (restore code)

    private Reply getRegistration(String token) {
        Account acc = accounts.get(token);
        if (acc == null) return userNotFound();
        return ok(registration(acc));
    }

    private Reply register(String token, String email) {
        Account acc = accounts.get(token);
        if (acc == null) return userNotFound();
        // An account already registered gets 409 before its new email is even checked.
        if (acc.email != null) return error(409, "auth/already_code_generated");
        if (email == null || !email.contains("@")) return error(400, "auth/invalid_email_format");
        // The email is trimmed only after the "@" check. Uniqueness below ignores case and skips
        // this account itself.
        email = email.trim();
        for (Account other : accounts.values()) {
            if (other != acc && email.equalsIgnoreCase(other.email)) return error(400, "auth/email_already_used");
        }
        acc.email = email;
        acc.code = newCode();
        return ok(registration(acc));
    }

    private Reply regenerate(String token) {
        Account acc = accounts.get(token);
        if (acc == null) return userNotFound();
        if (acc.email == null) return error(404, "not_found");
        // The old code stops working, since restore compares against the current code only.
        acc.code = newCode();
        return ok(registration(acc));
    }

    private Reply deregister(String token) {
        Account acc = accounts.get(token);
        if (acc == null) return userNotFound();
        if (acc.email == null) return error(404, "not_found");
        acc.email = null;
        acc.code = null;
        return ok(new JsonObject());
    }

    private Reply restore(String email, String passcode) {
        if (email != null && passcode != null) {
            for (Map.Entry<String, Account> e : accounts.entrySet()) {
                Account acc = e.getValue();
                // Both inputs are trimmed. The email match ignores case, but the code must match
                // exactly. A deregistered account has a null email, which never matches.
                if (email.trim().equalsIgnoreCase(acc.email) && passcode.trim().equals(acc.code)) {
                    return ok(obj("link_auth_token", e.getKey()));
                }
            }
        }
        // Missing fields, an unknown email and a wrong code all give the same 400, so the reply
        // does not tell which one failed.
        return error(400, "auth/authentication_failed");
    }

    private static JsonObject registration(Account acc) {
        JsonObject o = new JsonObject();
        o.add("email", nullable(acc.email));
        o.add("code", nullable(acc.code));
        return o;
    }

    private String newCode() {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder sb = new StringBuilder();
        // Eight independent draws from 32 symbols give 32^8, about 1.1 trillion, possible codes.
        for (int i = 0; i < 8; i++) sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return sb.toString();
    }

    // ---------------------------------------------------------------- purchase: ages

    private Reply ageChild(String token) {
        Account acc = accounts.get(token);
        if (acc == null) return userNotFound();
        if (acc.birthDate == null) return error(400, "purchase/birth_date_not_registered");
        return ok(obj("child", isChild(acc.birthDate)));
    }

    private Reply storeAge(JsonObject b) {
        String token = str(b, "link_auth_token");
        Account acc = accounts.get(token);
        if (acc == null) return userNotFound();
        // integer gives -1 for a missing or unreadable field, so the year < 1 check below rejects
        // it.
        int year = integer(b, "year");
        int month = integer(b, "month");
        // A month outside 1 to 12, or one later than the current month, is refused. The current
        // month itself is accepted.
        if (year < 1 || month < 1 || month > 12 || YearMonth.of(year, month).isAfter(YearMonth.now())) {
            return error(400, "purchase/invalid_birth_date");
        }
        acc.birthDate = YearMonth.of(year, month);
        return ok(obj("child", isChild(acc.birthDate)));
    }

    private Reply birthDate(String token) {
        Account acc = accounts.get(token);
        if (acc == null) return userNotFound();
        if (acc.birthDate == null) return error(400, "purchase/birth_date_not_registered");
        // The year is zero-padded to four digits, so year 987, month 3 gives "0987-03".
        return ok(obj("birth_date", String.format("%04d-%02d", acc.birthDate.getYear(), acc.birthDate.getMonthValue())));
    }

    /** Under 20 years old today, the birth day taken as the 1st of the stored month. */
    private static boolean isChild(YearMonth birth) {
        // Someone born in a given month counts as a child until the 1st of that month twenty years
        // later, and as an adult from that day on.
        return birth.atDay(1).plusYears(20).isAfter(LocalDate.now());
    }

    // ---------------------------------------------------------------- purchase: orders

    private Reply newOrder(String token, String gameInfo) {
        // The switch is checked first, so even an unknown token gets 503 while purchases are off.
        if (!purchaseEnabled) return error(503, "purchase/disabled");
        Account acc = accounts.get(token);
        if (acc == null) return userNotFound();
        String orderId = UUID.randomUUID().toString().replace("-", "");
        acc.orders.put(orderId, gameInfo);
        return ok(obj("link_order_id", orderId));
    }

    private Reply deliverOrder(JsonObject b) {
        if (!purchaseEnabled) return error(503, "purchase/disabled");
        String token = str(b, "link_auth_token");
        Account acc = accounts.get(token);
        if (acc == null) return userNotFound();
        String orderId = str(b, "link_order_id");
        boolean known = false;
        // known is true if any account holds the order id. An order that belongs to another
        // account passes this check but fails the ownership check below with 400.
        for (Account a : accounts.values()) known |= orderId != null && a.orders.containsKey(orderId);
        if (!known) return error(404, "purchase/order_not_found");
        String payload = null;
        try {
            // receipt must be a JSON string that holds a JSON object. A missing receipt becomes
            // the text "null", which parses to JSON null and so carries no payload.
            JsonElement receipt = JsonParser.parseString(String.valueOf(str(b, "receipt")));
            if (receipt.isJsonObject()) payload = str(receipt.getAsJsonObject(), "developerPayload");
        } catch (RuntimeException ignored) {
            // an unreadable receipt carries no payload
        }
        // The receipt's developerPayload must equal link_order_id, and the order must belong to
        // the calling account.
        if (payload == null || !payload.equals(orderId) || !acc.orders.containsKey(payload)) {
            return error(400, "purchase/incorrect");
        }
        boolean first = acc.delivered.add(payload);
        JsonObject o = new JsonObject();
        o.add("game_info", nullable(acc.orders.get(payload)));
        // A repeat delivery still returns the same game_info, only with 201 instead of 200.
        return new Reply(first ? 200 : 201, o);
    }

    // ---------------------------------------------------------------- helpers

    private static Reply ok(JsonObject o) { return new Reply(200, o); }

    private static Reply error(int status, String code) { return new Reply(status, obj("error", code)); }

    private static Reply userNotFound() { return error(404, "auth/link_user_not_found"); }

    private static JsonObject obj(String name, Object value) {
        JsonObject o = new JsonObject();
        // Only Boolean and String values are written; every caller passes one of the two.
        if (value instanceof Boolean) o.addProperty(name, (Boolean) value);
        else o.addProperty(name, (String) value);
        return o;
    }

    private static JsonElement nullable(String s) {
        return s == null ? JsonNull.INSTANCE : new JsonPrimitive(s);
    }

    private static String str(JsonObject o, String name) {
        JsonElement e = o.get(name);
        // Missing, null, array and object fields all give null. Numbers and booleans give their
        // text, so {"year":2001} and {"year":"2001"} read the same.
        return e == null || e.isJsonNull() || !e.isJsonPrimitive() ? null : e.getAsString();
    }

    private static boolean bool(JsonObject o, String name) {
        return "true".equalsIgnoreCase(str(o, name));
    }

    private static int integer(JsonObject o, String name) {
        try {
            // A null field throws NullPointerException, which the catch below also turns into -1.
            return Integer.parseInt(str(o, name).trim());
        } catch (RuntimeException e) {
            return -1;
        }
    }

    private static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }

    /** The body as a JSON object ({} when empty), or null when it is not a JSON object. */
    private static JsonObject readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) != -1; ) buf.write(chunk, 0, n);
        String text = new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
        // A body of only whitespace counts as empty and reads as {}.
        if (text.isEmpty()) return new JsonObject();
        try {
            JsonElement e = JsonParser.parseString(text);
            // A JSON array or primitive, or text that does not parse, gives null, which handle
            // answers with 400.
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        // Example: "a=1&b&&c=x%20y" gives a="1", b="" and c="x y". Empty pairs are skipped, and a
        // repeated key keeps its last value.
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (java.io.UnsupportedEncodingException | IllegalArgumentException e) {
                // A malformed percent escape keeps that key and value undecoded, so the request
                // does not fail.
                q.put(k, v);
            }
        }
        return q;
    }
}
