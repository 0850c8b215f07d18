// Stand-in for the chat server (http://chat.example:20001/mating/), which can't be had here.
// Form posts with JSON answers on 127.0.0.1, plus the heartbeat socket that login reports as tcpa.
// It keeps sessions, regions, tokens and the chat-start counter, pairs waiting sessions into rooms,
// numbers each room's messages from 1, stores the pictures it is sent and serves them.
package stubs;

import com.sun.net.httpserver.*;
import hn.mayak.freeting.global.Network;
import java.io.*;
import java.net.*;
import java.util.*;
import org.json.*;

public class ChatServer implements HttpHandler {
    static class Session { String sid, sex, intro; int age; Room room; PrintWriter hb; }
    static class Room { String id; Session a, b; List<JSONObject> msgs = new ArrayList<>(); Set<Session> left = new HashSet<>(); }

    /** How long findroom waits for a partner. */
    public long matchWaitMs = 3000;
    /** How long sendm waits before it answers, as a slow network would. */
    public volatile long sendDelayMs = 0;
    /** The tokens that settoken keeps by udid, and the begininstantchat calls. */
    public final Map<String, String> tokens = new HashMap<>();
    public int chatCount = 0;
    private final Map<Integer, String> regions = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Room> rooms = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private Session waiting;
    private HttpServer http;
    private ServerSocket heartbeat;
    private int port = 0;

    public ChatServer() {
        regions.put(1, "서울");
        regions.put(2, "부산");
        regions.put(3, "제주");
    }

    /** Starts (or, after stop, restarts on the same port) the HTTP side; the heartbeat socket starts once. */
    public ChatServer start() throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        http = HttpServer.create(new InetSocketAddress(local, port), 0);
        http.createContext("/mating/", this);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        port = http.getAddress().getPort();
        if (heartbeat == null) {
            heartbeat = new ServerSocket(0, 50, local);
            Thread t = new Thread(this::accept);
            t.setDaemon(true);
            t.start();
        }
        return this;
    }

    public void stop() { http.stop(0); }

    public String url(String page) { return "http://127.0.0.1:" + port + "/mating/" + page; }

    /** Points Network's chat URL fields at this server. */
    public ChatServer pointNetwork() {
        Network.URL_AUTH = url("login.jsp");
        Network.URL_TOKEN = url("settoken.jsp");
        Network.URL_SENDMSG = url("sendm.jsp");
        Network.URL_RECEIVE = url("rcv.jsp");
        Network.URL_UPLOAD_IMAGE = url("sendi.jsp");
        Network.URL_EXITROOM = url("out.jsp");
        Network.URL_LOCAL = url("mlist.jsp");
        Network.URL_COUNT = url("begininstantchat.jsp");
        Network.URL_FINDROOM = url("findroom.jsp");
        return this;
    }

    public void handle(HttpExchange x) throws IOException {
        String page = x.getRequestURI().getPath().substring("/mating/".length());
        byte[] body;
        String type = "application/json; charset=utf-8";
        synchronized (this) { body = images.get(page); }
        if (body != null) {
            type = "image/jpeg";
        } else {
            Scanner in = new Scanner(x.getRequestBody(), "UTF-8").useDelimiter("\\A");
            Map<String, String> f = TimelineServer.params(in.hasNext() ? in.next() : null);
            Object out;
            try {
                if (page.equals("sendm.jsp")) Thread.sleep(sendDelayMs);
                out = answer(page, f, x.getRemoteAddress().getAddress().getHostAddress());
            } catch (Exception e) {
                out = new JSONObject().toString();
            }
            body = (out == null ? "" : out.toString()).getBytes("UTF-8");
        }
        x.getResponseHeaders().set("Content-Type", type);
        x.sendResponseHeaders(body.length == 0 ? 404 : 200, body.length == 0 ? -1 : body.length);
        x.getResponseBody().write(body);
        x.close();
    }

    private synchronized Object answer(String page, Map<String, String> f, String caller) throws Exception {
        JSONObject res = new JSONObject().put("res", 0);
        Session s = sessions.get(f.get("sid"));
        Room r = rooms.get(f.get("room"));
        switch (page) {
        case "mlist.jsp":
            JSONArray list = new JSONArray();
            for (Map.Entry<Integer, String> e : regions.entrySet()) list.put(new JSONObject().put("name", e.getValue()).put("cid", e.getKey()));
            return list;
        case "login.jsp":
            String udid = f.get("udid");
            if (udid == null || udid.isEmpty() || !regions.containsKey(Integer.parseInt(f.get("cid")))) return res.put("res", -1);
            s = new Session();
            s.sid = UUID.randomUUID().toString().replace("-", "");
            s.sex = f.get("sex");
            s.age = Integer.parseInt(f.get("age"));
            s.intro = f.get("intro");
            sessions.put(s.sid, s);
            return res.put("sid", s.sid).put("hb", caller).put("channel", "127.0.0.1:" + port)
                    .put("tcpa", "127.0.0.1:" + heartbeat.getLocalPort());
        case "settoken.jsp":
            tokens.put(f.get("udid"), f.get("token"));
            return res;
        case "begininstantchat.jsp":
            chatCount++;
            return res;
        case "findroom.jsp":
            return s == null ? res.put("res", -1) : findRoom(s);
        case "sendm.jsp":
        case "sendi.jsp":
            if (s == null || r == null || s.room != r) return res.put("res", -1);
            int idx = r.msgs.size() + 1;
            JSONObject m = new JSONObject().put("mid", f.get("mid")).put("date", Long.toString(System.currentTimeMillis()))
                    .put("idx", idx).put("from", s.sid).put("msg", page.equals("sendm.jsp") ? f.get("msg") : "");
            if (page.equals("sendi.jsp")) {
                String key = "img/" + r.id + "/" + idx + ".jpg";
                images.put(key, Base64.getMimeDecoder().decode(f.get("img")));
                m.put("ty", "i").put("img", url(key)).put("w", Integer.parseInt(f.get("w"))).put("h", Integer.parseInt(f.get("h")));
            } else {
                m.put("ty", "t");
            }
            r.msgs.add(m);
            nudge(r.a);
            nudge(r.b);
            return res.put("idx", idx);
        case "rcv.jsp":
            JSONArray news = new JSONArray();
            int after = Integer.parseInt(f.get("idx"));
            if (s != null && r != null && (r.a == s || r.b == s)) {
                for (JSONObject o : r.msgs) {
                    if (o.getInt("idx") <= after) continue;
                    JSONObject c = new JSONObject(o.toString());
                    c.put("who", s.sid.equals(c.remove("from")) ? "me" : "you");
                    news.put(c);
                }
                if (news.length() == 0 && r.left.contains(r.a == s ? r.b : r.a)) return res.put("res", -77);
            }
            return news;
        case "out.jsp":
            if (s != null && r != null && (r.a == s || r.b == s)) {
                r.left.add(s);
                if (s.room == r) s.room = null;
                nudge(r.a == s ? r.b : r.a);
            }
            return res;
        }
        return null;
    }

    /** Pairs s with the session already waiting, or waits a while for one to come. */
    private JSONObject findRoom(Session s) throws Exception {
        s.room = null;
        if (waiting != null && waiting != s) {
            Room r = new Room();
            r.id = Integer.toString(rooms.size() + 1);
            r.a = waiting;
            r.b = s;
            waiting = null;
            r.a.room = r;
            s.room = r;
            rooms.put(r.id, r);
            notifyAll();
        } else {
            waiting = s;
            long end = System.currentTimeMillis() + matchWaitMs;
            while (s.room == null && System.currentTimeMillis() < end) wait(Math.max(1, end - System.currentTimeMillis()));
            if (waiting == s) waiting = null;
            if (s.room == null) return new JSONObject().put("res", -1);
        }
        Session p = s.room.a == s ? s.room.b : s.room.a;
        return new JSONObject().put("res", 0).put("room", s.room.id).put("sex", p.sex).put("age", p.age).put("intro", p.intro);
    }

    private void nudge(Session s) {
        if (s != null && s.hb != null) s.hb.println("{\"p\":\"msg\"}");
    }

    private void accept() {
        while (true) {
            try {
                Socket c = heartbeat.accept();
                new Thread(() -> listen(c)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Binds the socket to the session named by its login line; hb lines only keep it open. */
    private void listen(Socket c) {
        try {
            PrintWriter out = new PrintWriter(new OutputStreamWriter(c.getOutputStream(), "UTF-8"), true);
            BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), "UTF-8"));
            for (String line; (line = in.readLine()) != null; ) {
                JSONObject o = new JSONObject(line);
                if (o.getString("p").equals("login")) {
                    synchronized (this) {
                        Session s = sessions.get(o.getString("sid"));
                        if (s != null) s.hb = out;
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
