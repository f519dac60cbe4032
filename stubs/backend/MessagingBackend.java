/*
 * Replacement for the app's messaging backend (not available here): a small HTTP server on
 * 127.0.0.1 that keeps one account in memory and answers the app's URLs from it. start() sets the
 * system property "fenrebex.backend" to its address, which ApiRequest uses in place of the app's
 * fixed host. The account is a JSON object: credits, numbers, expired, has_claimed, last_number,
 * and messages as {"my number": {"other number": [message, ...]}}; stubs/media/ holds the pictures
 * that messages name in "media".
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class MessagingBackend {

    /** Countries with numbers to claim, and their calling codes. */
    private static final Map<String, String> COUNTRIES = Map.of("US", "1", "CA", "1", "GB", "44");

    public final JSONObject account;
    private final HttpServer server;
    private final String address;
    private int nextId = 1;

    private MessagingBackend(JSONObject account) throws IOException {
        this.account = account;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        address = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("fenrebex.backend", address);
    }

    /** Starts a backend for the given account (a new one when null) and points the app at it. */
    public static MessagingBackend start(JSONObject account) throws IOException, JSONException {
        JSONObject state = account != null ? account : new JSONObject();
        for (String key : new String[]{"numbers", "expired"}) {
            if (!state.has(key)) state.put(key, new JSONArray());
        }
        if (!state.has("messages")) state.put("messages", new JSONObject());
        return new MessagingBackend(state);
    }

    public static MessagingBackend start(File accountFile) throws IOException, JSONException {
        return start(new JSONObject(new String(Files.readAllBytes(accountFile.toPath()), StandardCharsets.UTF_8)));
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
        byte[] body;
        String type = "application/json";
        try {
            if (path[0].equals("media") && path.length == 2) {
                body = Files.readAllBytes(new File("stubs/media", new File(path[1]).getName()).toPath());
                type = "image/png";
            } else {
                Map<String, String> query = new HashMap<>();
                String raw = exchange.getRequestURI().getRawQuery();
                if (raw != null) {
                    for (String pair : raw.split("&")) {
                        String[] kv = pair.split("=", 2);
                        query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                    }
                }
                synchronized (this) {
                    body = answer(exchange.getRequestMethod(), path, query).toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            body = ("{\"status\":\"error\",\"message\":\"" + e.getClass().getSimpleName() + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String method, String[] path, Map<String, String> query) throws JSONException {
        boolean post = method.equals("POST");
        JSONObject messages = account.getJSONObject("messages");
        if (!post && path.length == 1 && path[0].equals("dashboard")) {
            return ok().put("credits", account.optInt("credits"))
                    .put("numbers", account.getJSONArray("numbers"))
                    .put("expired", account.getJSONArray("expired"))
                    .put("has_claimed", account.optBoolean("has_claimed"))
                    .put("last_number", account.optString("last_number"))
                    .put("convos", lastMessages(account.optString("last_number")));
        }
        if (path[0].equals("convos") && path.length >= 2) {
            String mine = path[1];
            if (!contains(account.getJSONArray("numbers"), mine)) {
                return error("This number is not on your account");
            }
            if (!post && path.length == 2) {
                account.put("last_number", mine);
                return ok().put("convos", lastMessages(mine));
            }
            String other = path.length > 2 ? path[2] : "";
            JSONObject mineConvos = messages.optJSONObject(mine);
            JSONArray list = mineConvos == null ? null : mineConvos.optJSONArray(other);
            if (post && path.length == 4 && path[3].equals("delete")) {
                if (list == null) return error("No such conversation");
                mineConvos.remove(other);
                return ok();
            }
            if (!post && path.length == 4 && path[3].equals("messages")) {
                return ok().put("messages", withUrls(list == null ? new JSONArray() : list, other));
            }
            if (post && path.length == 6 && path[3].equals("messages") && path[5].equals("delete")) {
                int index = indexOf(list, path[4]);
                if (index < 0) return error("No such message");
                list.remove(index);
                return ok();
            }
            if (post && path.length == 4 && path[3].equals("send")) {
                return send(mine, other, query.get("text"), query.get("id"));
            }
        }
        if (post && path.length == 3 && path[0].equals("numbers") && path[1].equals("claim")) {
            String code = COUNTRIES.get(path[2]);
            if (code == null) return error("No numbers available in " + path[2]);
            String number = String.format("+%s555%07d", code, 1000 + account.getJSONArray("numbers").length());
            account.getJSONArray("numbers").put(number);
            account.put("last_number", number).put("has_claimed", true);
            return ok().put("number", number);
        }
        if (post && path.length == 1 && path[0].equals("purchase")) {
            JSONObject purchase = new JSONObject(query.getOrDefault("data", "{}"));
            String product = purchase.optString("productId");
            if (!product.matches("\\d+_credits_1") || query.getOrDefault("signature", "").isEmpty()) {
                return error("The purchase could not be verified");
            }
            account.put("credits", account.optInt("credits") + Integer.parseInt(product.split("_")[0]));
            return ok().put("credits", account.getInt("credits"));
        }
        return error("Unknown request " + method + " /" + String.join("/", path));
    }

    /** Sends a text, or resends the failed message with the given id; costs a credit. */
    private JSONObject send(String mine, String other, String text, String id) throws JSONException {
        if (text == null || text.isEmpty()) return error("The message is empty");
        if (account.optInt("credits") < 1) return error("You have no credits left").put("reason", "credits");
        if (other.replaceAll("\\D", "").length() < 10) return error("Cannot deliver to " + other);
        JSONObject mineConvos = account.getJSONObject("messages").optJSONObject(mine);
        if (mineConvos == null) {
            mineConvos = new JSONObject();
            account.getJSONObject("messages").put(mine, mineConvos);
        }
        JSONArray list = mineConvos.optJSONArray(other);
        if (list == null) {
            list = new JSONArray();
            mineConvos.put(other, list);
        }
        int index = indexOf(list, id);
        if (index >= 0) list.remove(index);
        JSONObject message = new JSONObject().put("id", "m" + nextId++).put("other", other)
                .put("created_at", now()).put("text", text).put("is_recv", false)
                .put("state", "delivered").put("media", new JSONArray());
        list.put(message);
        account.put("credits", account.optInt("credits") - 1);
        return ok().put("message", message).put("credits", account.getInt("credits"));
    }

    /** The newest message of each conversation of a number, newest first. */
    private JSONArray lastMessages(String mine) throws JSONException {
        JSONObject mineConvos = account.getJSONObject("messages").optJSONObject(mine);
        List<JSONObject> rows = new ArrayList<>();
        if (mineConvos != null) {
            for (Iterator<String> others = mineConvos.keys(); others.hasNext(); ) {
                String other = others.next();
                JSONArray list = mineConvos.getJSONArray(other);
                if (list.length() > 0) {
                    rows.add(new JSONObject(list.getJSONObject(list.length() - 1).toString()).put("other", other));
                }
            }
        }
        rows.sort((a, b) -> b.optString("created_at").compareTo(a.optString("created_at")));
        return withUrls(new JSONArray(rows), null);
    }

    /** Copies of the messages, with the other number when given and media names as this server's URLs. */
    private JSONArray withUrls(JSONArray list, String other) throws JSONException {
        JSONArray copy = new JSONArray(list.toString());
        for (int i = 0; i < copy.length(); i++) {
            if (other != null) {
                copy.getJSONObject(i).put("other", other);
            }
            JSONArray media = copy.getJSONObject(i).optJSONArray("media");
            for (int k = 0; media != null && k < media.length(); k++) {
                media.put(k, address + "/media/" + media.getString(k));
            }
        }
        return copy;
    }

    private static int indexOf(JSONArray list, String id) {
        for (int i = 0; list != null && id != null && i < list.length(); i++) {
            if (id.equals(list.optJSONObject(i).optString("id"))) return i;
        }
        return -1;
    }

    private static boolean contains(JSONArray list, String value) {
        for (int i = 0; i < list.length(); i++) {
            if (value.equals(list.optString(i))) return true;
        }
        return false;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("status", "ok");
    }

    private static JSONObject error(String message) throws JSONException {
        return new JSONObject().put("status", "error").put("message", message);
    }
}
