// Stand-in for the app's servers, which can't be had here: the gpsservlet backend (Login,
// Livetracking, Historytracking, GCMMessage, GCMRegId, UserPref) and Google's reverse geocoding,
// on the JDK's HttpServer at 127.0.0.1. Every answer is computed from the request and the data file
// standin.json (users, their vehicles with timed positions, messages); times there are minutes
// before the server's start. Registration ids and changed alert switches are kept in memory.
// Alone: java standin.StandInServer PORT (see the README).
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StandInServer implements HttpHandler {
    private final JSONObject data;
    private final long start = System.currentTimeMillis();
    private final HttpServer http;
    /** registration id -> login */
    public final Map<String, String> regIds = new ConcurrentHashMap<String, String>();

    public StandInServer(int port) throws IOException, JSONException {
        InputStream in = StandInServer.class.getResourceAsStream("/standin.json");
        data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.start();
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Integer.parseInt(args[0]));
        System.out.println("stand-in server at " + server.url());
    }

    /** scheme://host:port, as the app's server.url setting takes it */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Map<String, String> p = new HashMap<String, String>();
        parse(exchange.getRequestURI().getRawQuery(), p);
        parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
        String path = exchange.getRequestURI().getPath();
        JSONObject answer;
        try {
            synchronized (this) {
                answer = answer(path, p);
            }
        } catch (JSONException | ParseException | RuntimeException e) {
            answer = null;
        }
        byte[] body = (answer == null ? "{}" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parse(String form, Map<String, String> into) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(String path, Map<String, String> p) throws JSONException, ParseException {
        switch (path) {
            case "/gpsservlet/Login": {
                JSONObject user = user(p.get("username"));
                if (user == null || !user.getString("password").equals(p.get("password"))) {
                    return result("0", "Invalid username or password");
                }
                return result("1", "").put("server", user.getString("server")).put("alerts", user.getJSONObject("alerts"));
            }
            case "/gpsservlet/Livetracking":
                return new JSONObject().put("Livetracking", livetracking(
                        user(p.get("Username"), p.containsKey("server") ? p.get("server") : p.get("Server")),
                        p.get("Orderby"), "desc".equalsIgnoreCase(p.get("Direction"))));
            case "/gpsservlet/Historytracking":
                return new JSONObject().put("Historytracking", history(p));
            case "/gpsservlet/GCMMessage":
                return new JSONObject().put("GCMMessage", messages(user(p.get("Username"), p.get("Server"))));
            case "/gpsservlet/GCMRegId":
                if ("add".equals(p.get("action")) && user(p.get("login"), p.get("server")) != null) {
                    regIds.put(p.get("regId"), p.get("login"));
                    return result("1", "");
                }
                if ("delete".equals(p.get("action")) && regIds.remove(p.get("regId")) != null) {
                    return result("1", "");
                }
                return result("0", "Registration id not " + ("add".equals(p.get("action")) ? "added" : "found"));
            case "/gpsservlet/UserPref": {
                JSONObject user = user(p.get("login"), p.get("server"));
                if (user == null || p.get("pref_key") == null) {
                    return result("0", "Unknown login");
                }
                user.getJSONObject("alerts").put(p.get("pref_key"), p.get("pref_value"));
                return result("1", "");
            }
            case "/maps/api/geocode/json":
                return geocode(p.get("latlng"));
            default:
                return null;
        }
    }

    private static JSONObject result(String result, String error) throws JSONException {
        return new JSONObject().put("result", result).put("error", error);
    }

    /** the user with that login, or null */
    public JSONObject user(String login) {
        JSONArray users = data.optJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (users.optJSONObject(i).optString("login").equals(login)) {
                return users.optJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject user(String login, String server) throws JSONException {
        JSONObject user = user(login);
        return user != null && user.getString("server").equals(server) ? user : null;
    }

    private List<JSONObject> vehicles(JSONObject user) throws JSONException {
        List<JSONObject> vehicles = new ArrayList<JSONObject>();
        JSONArray all = data.getJSONArray("vehicles");
        for (int i = 0; user != null && i < all.length(); i++) {
            if (all.getJSONObject(i).getString("login").equals(user.getString("login"))) {
                vehicles.add(all.getJSONObject(i));
            }
        }
        return vehicles;
    }

    private long time(JSONObject o) throws JSONException {
        return start - o.getLong("minutes_before_start") * 60000L;
    }

    private static String format(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    /** a vehicle's fields, with a position's fields and time over them */
    private JSONObject row(JSONObject vehicle, JSONObject position) throws JSONException {
        JSONObject row = new JSONObject();
        for (JSONObject from : new JSONObject[]{vehicle, position}) {
            for (java.util.Iterator<String> keys = from.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("positions") && !key.equals("login") && !key.equals("minutes_before_start")) {
                    row.put(key, from.get(key));
                }
            }
        }
        return row.put("data_date", format(time(position)));
    }

    private JSONArray livetracking(JSONObject user, final String orderBy, boolean descending) throws JSONException {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        long now = System.currentTimeMillis();
        for (JSONObject vehicle : vehicles(user)) {
            JSONArray positions = vehicle.getJSONArray("positions");
            JSONObject latest = positions.getJSONObject(0);
            for (int i = 1; i < positions.length(); i++) {
                if (time(positions.getJSONObject(i)) > time(latest)) {
                    latest = positions.getJSONObject(i);
                }
            }
            rows.add(row(vehicle, latest).put("diff_minute", (now - time(latest)) / 60000L));
        }
        Comparator<JSONObject> order = new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return a.optString(orderBy).compareTo(b.optString(orderBy));
            }
        };
        Collections.sort(rows, descending ? Collections.reverseOrder(order) : order);
        return new JSONArray(rows);
    }

    /** the positions of that imei from date1 time1 to the end of minute date2 time2, in time order */
    private JSONArray history(Map<String, String> p) throws JSONException, ParseException {
        SimpleDateFormat minute = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        long from = minute.parse(p.get("date1") + " " + p.get("time1")).getTime();
        long to = minute.parse(p.get("date2") + " " + p.get("time2")).getTime() + 59999L;
        List<JSONObject> rows = new ArrayList<JSONObject>();
        JSONArray all = data.getJSONArray("vehicles");
        for (int v = 0; v < all.length(); v++) {
            JSONObject vehicle = all.getJSONObject(v);
            if (!vehicle.getString("imei").equals(p.get("imei")) || user(vehicle.getString("login"), p.get("server")) == null) {
                continue;
            }
            JSONArray positions = vehicle.getJSONArray("positions");
            for (int i = 0; i < positions.length(); i++) {
                JSONObject position = positions.getJSONObject(i);
                if (position.has("lat") && time(position) >= from && time(position) <= to) {
                    rows.add(row(vehicle, position));
                }
            }
        }
        Collections.sort(rows, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return a.optString("data_date").compareTo(b.optString("data_date"));
            }
        });
        return new JSONArray(rows);
    }

    private JSONArray messages(JSONObject user) throws JSONException {
        JSONArray rows = new JSONArray();
        JSONArray all = data.getJSONArray("messages");
        for (int i = 0; user != null && i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            if (m.getString("login").equals(user.getString("login"))) {
                JSONObject row = new JSONObject().put("send_date", format(time(m)))
                        .put("msg_type", m.getString("msg_type")).put("msg", m.getString("msg"));
                if (m.has("lat")) {
                    row.put("lat", m.getDouble("lat")).put("lng", m.getDouble("lng"));
                }
                rows.put(row);
            }
        }
        return rows;
    }

    /** the address of the nearest position in the data that has one */
    private JSONObject geocode(String latlng) throws JSONException {
        String[] parts = latlng.split(",");
        double lat = Double.parseDouble(parts[0]), lng = Double.parseDouble(parts[1]);
        String address = null;
        double best = Double.MAX_VALUE;
        JSONArray all = data.getJSONArray("vehicles");
        for (int v = 0; v < all.length(); v++) {
            JSONArray positions = all.getJSONObject(v).getJSONArray("positions");
            for (int i = 0; i < positions.length(); i++) {
                JSONObject position = positions.getJSONObject(i);
                if (position.has("address") && position.has("lat")) {
                    // Unlike Google's service, the stub returns the nearest data position's
                    // address however far away it lies, by plain latitude/longitude distance, so a
                    // query far from every vehicle still gets OK.
                    double d = Math.hypot(position.getDouble("lat") - lat, position.getDouble("lng") - lng);
                    if (d < best) {
                        best = d;
                        address = position.getString("address");
                    }
                }
            }
        }
        JSONArray results = new JSONArray();
        if (address != null) {
            // Each result holds only formatted_address; Google's results also carry
            // address_components, geometry, place_id and types.
            results.put(new JSONObject().put("formatted_address", address));
        }
        return new JSONObject().put("status", address != null ? "OK" : "ZERO_RESULTS").put("results", results);
    }
}
