package br.renlevex.stub;

import br.renlevex.net.api.Crypto;
import br.renlevex.net.api.NetUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the payments server that the app talks to, which can't be had here. Local only: it
 * listens on 127.0.0.1 at a free port. It speaks the app's protocol (a multipart POST to App/action
 * whose "text" field is the Crypto of "method=...&&&key=value...", answered with the Crypto of
 * {"success","error","data"}), keeps a store seeded from stub-seed.json and does the work itself:
 * sessions and tokens, balances, bills, transfers and their history, paging by lastid. It also
 * answers the phone-name look-up GET (ajax.php?n=) and serves the client images.
 */
public class PaymentServer {
    private static final int PAGE = 5;
    private final Crypto crypto = new Crypto();
    /** The data it serves; a test may add rows to it as the server's own work would. */
    public final JSONObject store;
    private final Map<String, JSONObject> sessions = new HashMap<String, JSONObject>();
    private final HttpServer http;
    /** The fields of the last request the app sent. */
    public volatile Map<String, String> received;

    public PaymentServer() throws Exception {
        store = new JSONObject(new String(read(PaymentServer.class.getResourceAsStream("/stub-seed.json")), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** The address the app's NetUtils.baseUrl points at, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    private static byte[] read(InputStream input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = input.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        input.close();
        return bytes.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.equals("/App/action") && exchange.getRequestMethod().equals("POST")) {
                String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
                send(exchange, 200, crypto.encrypt(action(formField(body, "text")).toString()).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/ajax.php")) {
                String number = URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceFirst("^n=", ""), "UTF-8");
                String name = store.getJSONObject("names").optString(number, "لا يوجد اسم لهذا الرقم!");
                send(exchange, 200, new JSONObject().put("Name", name).toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/images/") && PaymentServer.class.getResource(path) != null) {
                send(exchange, 200, read(PaymentServer.class.getResourceAsStream(path)));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String formField(String body, String name) {
        int start = body.indexOf("name=\"" + name + "\"");
        start = body.indexOf("\r\n\r\n", start) + 4;
        return body.substring(start, body.indexOf("\r\n", start));
    }

    private static JSONObject reply(String success, String error, Object data) throws Exception {
        return new JSONObject().put("success", success).put("error", error).put("data", data);
    }

    private static String amount(BigDecimal value) {
        return value.stripTrailingZeros().toPlainString();
    }

    private JSONObject find(String list, String key, String value) throws Exception {
        JSONArray rows = store.getJSONArray(list);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString(key).equals(value)) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    /** The client's rows of a list, newest id first, the page after lastid. */
    private JSONArray page(String list, String idKey, String clientId, String lastId) throws Exception {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        JSONArray all = store.getJSONArray(list);
        for (int i = 0; i < all.length(); i++) {
            JSONObject row = all.getJSONObject(i);
            long id = Long.parseLong(row.getString(idKey));
            if (row.getString("client_id").equals(clientId) && (lastId.isEmpty() || id < Long.parseLong(lastId))) {
                rows.add(row);
            }
        }
        rows.sort((a, b) -> Long.compare(Long.parseLong(b.optString(idKey)), Long.parseLong(a.optString(idKey))));
        return new JSONArray(rows.subList(0, Math.min(PAGE, rows.size())));
    }

    /** Removes the client's row of that id from a list; false when the client has none. */
    private boolean removeOwn(String list, String idKey, String id, String clientId) throws Exception {
        JSONArray rows = store.getJSONArray(list);
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getString(idKey).equals(id) && rows.getJSONObject(i).getString("client_id").equals(clientId)) {
                rows.remove(i);
                return true;
            }
        }
        return false;
    }

    /** Takes the amount off the client's balance, or says why it can't ("" when it did). */
    private static String charge(JSONObject client, String text) throws Exception {
        if (!NetUtils.isValidAmount(text)) {
            return "المبلغ غير صحيح";
        }
        BigDecimal balance = new BigDecimal(client.getString("balance"));
        BigDecimal value = new BigDecimal(text);
        if (balance.compareTo(value) < 0) {
            return "رصيدك غير كاف";
        }
        client.put("balance", amount(balance.subtract(value)));
        return "";
    }

    private void addHistory(JSONObject client, String text, BigDecimal value, String toto) throws Exception {
        JSONArray history = store.getJSONArray("history");
        history.put(new JSONObject().put("id", String.valueOf(1000 + history.length()))
                .put("client_id", client.getString("client_id")).put("date", NetUtils.formatDate("yyyy-MM-dd", 0))
                .put("payan", text).put("balance", amount(value)).put("toto", toto));
    }

    private synchronized JSONObject action(String text) throws Exception {
        String plain = crypto.decrypt(text);
        if (plain.equals(text) || !plain.startsWith("method=")) {
            return reply("", "طلب غير مقروء", "");
        }
        Map<String, String> p = new HashMap<String, String>();
        for (String pair : plain.split("&&&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        received = p;
        String method = p.get("method");
        if (!NetUtils.apiKey.equals(p.get("key"))) {
            return reply("", "مفتاح التطبيق غير صحيح", "");
        }
        if (method.equals("android/login")) {
            JSONObject client = find("clients", "login", p.get("clientlogin"));
            if (client == null || !client.getString("password").equals(p.get("clientpass"))) {
                return reply("", "اسم الدخول او كلمة المرور غير صحيحة", "");
            }
            String session = UUID.randomUUID().toString();
            client.put("token", UUID.randomUUID().toString().replace("-", ""));
            sessions.put(session, client);
            return reply("تم الدخول بنجاح", "", new JSONObject().put("client_id", Integer.parseInt(client.getString("client_id")))
                    .put("name", client.getString("name")).put("path_img", client.getString("path_img"))
                    .put("session", session).put("token", client.getString("token")));
        }
        if (method.equals("android/getPlaces")) {
            return reply("1", "", store.getJSONArray("places"));
        }
        // Every other method needs a live session and the token that RequestTask derives from it.
        JSONObject client = sessions.get(p.get("session"));
        String time = p.get("time");
        if (client == null || time == null || !NetUtils.hash(time.replace("1", "AA").replace("6", "SS").replace("4", "LV")
                + client.getString("token") + time + p.get("session")).equals(p.get("token"))) {
            return reply("", "انتهت الجلسة، قم بالدخول مرة اخرى", "");
        }
        String clientId = client.getString("client_id");
        switch (method) {
            case "android/logout":
                sessions.remove(p.get("session"));
                return reply("تم تسجيل الخروج", "", "");
            case "android/getOpsGroup":
                return reply("1", "", store.getJSONArray("groups"));
            case "android/getAds":
                return reply("1", "", store.getJSONArray("ads"));
            case "android/getSaba":
                return reply("1", "", store.getJSONArray("saba_units"));
            case "android/getOps": {
                JSONArray ops = new JSONArray();
                for (String id : p.get("ids").split(",")) {
                    JSONObject op = find("operations", "operation_id", id.trim());
                    if (op != null) {
                        ops.put(op);
                    }
                }
                return reply("1", "", ops);
            }
            case "android/getData":
                if (p.containsKey("numberversion") && Integer.parseInt(p.get("numberversion")) < store.getInt("min_version")) {
                    return reply("", "expiredversion", "");
                }
                return reply("1", "", page("opitems", "opitem_id", clientId, p.get("lastid")));
            case "android/getDataNotes":
                return reply("1", "", page("notes", "notes_id", clientId, p.get("lastid")));
            case "android/deleteNote":
                return removeOwn("notes", "notes_id", p.get("notes_id"), clientId)
                        ? reply("تم حذف الاشعار", "", "") : reply("", "الاشعار غير موجود", "");
            case "android/deleteItem":
                return removeOwn("opitems", "opitem_id", p.get("opitem_id"), clientId)
                        ? reply("تم حذف العملية", "", "") : reply("", "العملية غير موجودة", "");
            case "android/getBalance":
                return reply(client.getString("balance"), "", "");
            case "android/getClient": {
                JSONObject to = find("clients", "client_id", p.get("tocid"));
                return to == null ? reply("", "رقم العميل غير موجود", "") : reply(to.getString("name"), "", "");
            }
            case "android/daily": {
                JSONObject to = find("clients", "client_id", p.get("tocid"));
                if (to == null || to == client) {
                    return reply("", "رقم العميل غير صحيح", "");
                }
                String refused = charge(client, p.get("amount"));
                if (!refused.isEmpty()) {
                    return reply("", refused, "");
                }
                BigDecimal value = new BigDecimal(p.get("amount"));
                to.put("balance", amount(new BigDecimal(to.getString("balance")).add(value)));
                addHistory(client, "تحويل الى " + to.getString("name"), value, "0");
                addHistory(to, "تحويل من " + client.getString("name"), value, "1");
                return reply("تم تحويل مبلغ " + amount(value) + " الى " + to.getString("name"), "", "")
                        .put("userbalance", client.getString("balance"));
            }
            case "android/telyemen":
            case "android/saba": {
                String kind = method.substring("android/".length());
                JSONObject bills = store.getJSONObject("bills").getJSONObject(kind);
                String mobile = p.get("mobile");
                if (!bills.has(mobile)) {
                    return reply("", "الرقم " + mobile + " غير موجود", "");
                }
                BigDecimal due = new BigDecimal(bills.getString(mobile));
                if (!"bill".equals(p.get("action"))) {
                    return reply("المبلغ المستحق على الرقم " + mobile + ": " + amount(due) + " ريال", "", "");
                }
                String refused = charge(client, p.get("amount"));
                if (!refused.isEmpty()) {
                    return reply("", refused, "");
                }
                BigDecimal value = new BigDecimal(p.get("amount"));
                bills.put(mobile, amount(due.subtract(value).max(BigDecimal.ZERO)));
                addHistory(client, "تسديد " + (kind.equals("saba") ? "سبأفون " : "تيليمن ") + mobile, value, "0");
                return reply("تم تسديد مبلغ " + amount(value) + " ريال للرقم " + mobile, "", "")
                        .put("userbalance", client.getString("balance"));
            }
            case "android/getReport":
            case "android/getReportDetail": {
                JSONArray rows = new JSONArray();
                BigDecimal in = BigDecimal.ZERO;
                BigDecimal out = BigDecimal.ZERO;
                JSONArray history = store.getJSONArray("history");
                for (int i = 0; i < history.length(); i++) {
                    JSONObject row = history.getJSONObject(i);
                    String date = row.getString("date");
                    if (row.getString("client_id").equals(clientId) && (method.equals("android/getReport")
                            || (date.compareTo(p.get("datefrom")) >= 0 && date.compareTo(p.get("dateto")) <= 0))) {
                        rows.put(row);
                        if (row.getString("toto").equals("1")) {
                            in = in.add(new BigDecimal(row.getString("balance")));
                        } else {
                            out = out.add(new BigDecimal(row.getString("balance")));
                        }
                    }
                }
                if (method.equals("android/getReportDetail")) {
                    return reply("1", "", rows);
                }
                return reply("1", "", new JSONObject()
                        .put("summust", "<b>اجمالي الوارد:</b> " + amount(in) + " ريال")
                        .put("sumpaids", "<b>اجمالي المدفوع:</b> " + amount(out) + " ريال"));
            }
            default:
                return reply("", "طلب غير معروف: " + method, "");
        }
    }
}
