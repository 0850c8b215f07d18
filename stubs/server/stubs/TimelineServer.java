// Stand-in for the timeline server (http://timeline.example/sol-api/), which can't be had here.
// Serves the users, selfies and replies of a data file (stubs/timeline.json) on 127.0.0.1, ephemeral port.
package stubs;

import com.sun.net.httpserver.*;
import hn.mayak.freeting.global.Network;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import org.json.*;

public class TimelineServer implements HttpHandler {
    private final JSONObject data;
    private final Map<String, JSONObject> users = new HashMap<>(), devices = new HashMap<>();
    private final List<JSONObject> selfies, replies;
    private HttpServer http;

    public TimelineServer(String file) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), "UTF-8"));
        for (JSONObject u : list(data.getJSONArray("users"))) users.put(u.getString("user_no"), u);
        selfies = list(data.getJSONArray("selfies"));
        replies = list(data.getJSONArray("replies"));
    }

    public TimelineServer start() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        http.createContext("/sol-api/", this);
        http.start();
        return this;
    }

    public void stop() { if (http != null) http.stop(0); http = null; }

    public String base() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/sol-api/"; }

    public TimelineServer pointNetwork() {
        String b = base(), t = b + "timeline/", s = b + "selfca/";
        Network.URL_SOL_NEW = t + "list.json";
        Network.URL_SOL_TOP = t + "ranking.json";
        Network.URL_SOL_LOC = t + "distance.json";
        Network.URL_SOL_HOT = t + "hot.json";
        Network.URL_SOL_LEGEND = t + "sol.json";
        Network.URL_LOAD_GALLERY = t + "photo/";
        Network.URL_SELFIE_DETAIL = s;
        Network.URL_UPDATE_SELFIE_TIME = s + "update_sol/";
        Network.URL_LOAD_REPLY = s + "reply_timeline/";
        Network.URL_PROFILE = b + "user/profile/";
        Network.URL_REG_DEVICE = b + "user/device.json";
        return this;
    }

    /** The form fields kept for that device id, or null. */
    public synchronized JSONObject device(String id) { return devices.get(id); }

    public synchronized void handle(HttpExchange x) throws IOException {
        Map<String, String> q = params(x.getRequestURI().getRawQuery());
        Scanner in = new Scanner(x.getRequestBody(), "UTF-8").useDelimiter("\\A");
        q.putAll(params(in.hasNext() ? in.next() : null));
        String[] p = x.getRequestURI().getPath().substring(9).replaceAll("\\.json$", "").split("/");
        String out;
        try {
            JSONObject o = answer(p[0] + "/" + (p.length > 2 ? p[1] : ""), p[p.length - 1], q);
            out = (o == null ? new JSONObject().put("result_code", "404") : o.put("result_code", "200")).toString();
        } catch (Exception e) {
            out = "{\"result_code\":\"500\"}";
        }
        byte[] b = out.getBytes("UTF-8");
        x.sendResponseHeaders(200, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    private JSONObject answer(String a, String id, Map<String, String> q) throws JSONException {
        JSONObject s = null, u = users.get(id);
        for (JSONObject o : selfies) if (o.getString("pid").equals(id)) s = o;
        if (a.equals("timeline/")) return id.matches("list|ranking|distance|hot|sol") ? timeline(id, q) : null;
        if (a.equals("timeline/photo")) return page(ofUser(id), q, 1000);
        if (a.equals("user/profile")) return u == null ? null
                : new JSONObject().put("data", new JSONObject(u.toString()).put("selfie_count", ofUser(id).size()));
        if (a.equals("user/") && id.equals("device") && q.containsKey("device_id")) {
            devices.put(q.get("device_id"), new JSONObject(q));
            return new JSONObject();
        }
        if (s == null) return null;
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject o : replies) if (o.getString("pid").equals(id) && o.getInt("id") > num(q, "last_id", 0)) r.add(o);
        if (a.equals("selfca/"))
            return new JSONObject().put("data", view(s).put("user", users.get(s.getString("user_no"))).put("reply_count", r.size()));
        if (a.equals("selfca/reply_timeline")) return page(r, q, 10);
        if (a.equals("selfca/update_sol")) {
            int t = Integer.parseInt(q.get("viewing_time"));
            s.put("viewing_time", s.getInt("viewing_time") + t).put("score", s.getInt("score") + t);
            return new JSONObject().put("score", s.getInt("score"));
        }
        return null;
    }

    private JSONObject timeline(String kind, Map<String, String> q) throws JSONException {
        JSONArray o = data.getJSONArray("origin"); // distances are from latitude/longitude, else from here
        double lat = Double.parseDouble(q.getOrDefault("latitude", o.getString(0)));
        double lon = Double.parseDouble(q.getOrDefault("longitude", o.getString(1)));
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject s : selfies)
            if (users.get(s.getString("user_no")).getString("gender").equalsIgnoreCase(q.get("gender"))) {
                double dy = (s.getDouble("lat") - lat) * 110.57;
                double dx = (s.getDouble("lon") - lon) * 111.32 * Math.cos(Math.toRadians(lat));
                l.add(view(s).put("distance", Math.round(Math.sqrt(dx * dx + dy * dy) * 10) / 10.0));
            }
        Comparator<JSONObject> c = kind.equals("list") ? newest() : kind.equals("hot") ? desc("viewing_time")
                : kind.equals("distance") ? Comparator.comparingDouble(s -> s.optDouble("distance"))
                : kind.equals("sol") ? desc("score").thenComparing(desc("viewing_time")) : desc("score");
        l.sort(c);
        return page(l, q, 20);
    }

    private static JSONObject page(List<JSONObject> l, Map<String, String> q, int rows) throws JSONException {
        int n = Math.max(1, num(q, "rows_on_page", rows)), from = (Math.max(1, num(q, "page_no", 1)) - 1) * n;
        return from >= l.size() ? null : new JSONObject().put("total", l.size())
                .put("data", new JSONArray(l.subList(from, Math.min(l.size(), from + n))));
    }

    private List<JSONObject> ofUser(String uno) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject s : selfies) if (s.getString("user_no").equals(uno)) l.add(view(s));
        l.sort(newest());
        return l;
    }

    private JSONObject view(JSONObject s) throws JSONException {
        JSONObject u = users.get(s.getString("user_no"));
        return new JSONObject(s.toString()).put("nickname", u.get("nickname")).put("gender", u.get("gender"));
    }

    private static Comparator<JSONObject> newest() { return (a, b) -> b.optString("reg_date").compareTo(a.optString("reg_date")); }

    private static Comparator<JSONObject> desc(String k) { return (a, b) -> Long.compare(b.optLong(k), a.optLong(k)); }

    private static List<JSONObject> list(JSONArray a) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) l.add(a.getJSONObject(i));
        return l;
    }

    private static int num(Map<String, String> q, String k, int d) {
        try { return Integer.parseInt(q.get(k)); } catch (Exception e) { return d; }
    }

    /** The fields of a query string or form body. */
    static Map<String, String> params(String s) throws UnsupportedEncodingException {
        Map<String, String> m = new HashMap<>();
        for (String kv : s == null ? new String[0] : s.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), "UTF-8"), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return m;
    }
}
