package com.alnoto.nemo.stub;

/*
 * Stand-in for the carriers' ring-back-tone platform (China Mobile's and China Telecom's), which
 * can't be had here: routes on the server stand-in with in-memory state seeded from the "crbt" key
 * of stub-server.json. A number with a province is China Mobile's; any other number asks in the
 * API session that a CT sign-in token opens. Ordering, subscribing and gifting are billing: they
 * are refused as unpaid unless a test has called markPaid for the number.
 */

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CrbtPlatform {
    private final StubServer server;
    private final JSONArray rings;
    private final JSONObject numbers;
    private final Set<String> sessions = new HashSet<String>();

    CrbtPlatform(StubServer server, JSONObject data) throws Exception {
        this.server = server;
        rings = data.getJSONArray("rings");
        numbers = data.getJSONObject("numbers");
        // The online ring-back-tone list pages like the server's other lists.
        server.categories.put("nemo_rbt", rings);
        server.route("/crbt/session", this::session);
        server.route("/crbt/mine", this::mine);
        server.route("/crbt/order", q -> billed(q, true, () -> add(q.get("number"), q.get("ring"))));
        // An order link names its ring in its query.
        server.route("/crbt/link", q -> billed(q, true, () -> add(q.get("number"), q.get("ring"))));
        server.route("/crbt/subscribe", q -> billed(q, false, () -> user(q.get("number")).put("open", true)));
        server.route("/crbt/gift", q -> billed(q, false, () -> add(q.get("friend"), q.get("ring"))));
        server.route("/crbt/delete", q -> signedIn(q, () -> remove(q.get("number"), q.get("ring"))));
    }

    /** Test-only: the number's bills are paid, so its billing requests go through. */
    public void markPaid(String number) throws Exception {
        user(number).put("paid", true);
    }

    /** The number's account: province (China Mobile), open, paid, rings (ids). */
    public JSONObject user(String number) throws Exception {
        if (!numbers.has(number)) {
            numbers.put(number, new JSONObject().put("open", false).put("rings", new JSONArray()));
        }
        return numbers.getJSONObject(number);
    }

    interface Change {
        void run() throws Exception;
    }

    JSONObject session(Map<String, String> q) throws Exception {
        String token = q.getOrDefault("token", "");
        if (token.isEmpty()) return error("token");
        String key = "s" + (sessions.size() + 1);
        sessions.add(key);
        return new JSONObject().put("ok", true).put("sessionKey", key);
    }

    JSONObject mine(Map<String, String> q) throws Exception {
        JSONObject answer = signedIn(q, () -> { });
        if (!answer.getBoolean("ok")) return answer;
        JSONObject user = user(q.get("number"));
        JSONArray list = new JSONArray();
        JSONArray ids = user.getJSONArray("rings");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject ring = new JSONObject(ring(ids.getString(i)).toString());
            list.put(ring.put("ringUrl", server.url() + "audio/" + ring.getString("id") + ".mp3"));
        }
        return answer.put("provinceId", user.optInt("province")).put("open", user.getBoolean("open")).put("rings", list);
    }

    /** China Mobile's numbers need no session; the others need one this platform opened. */
    JSONObject signedIn(Map<String, String> q, Change change) throws Exception {
        if (user(q.get("number")).optInt("province") <= 0 && !sessions.contains(q.get("session"))) return error("session");
        change.run();
        return new JSONObject().put("ok", true);
    }

    /** A billing request: refused unless the number's service is open (for an order) and it is paid. */
    JSONObject billed(Map<String, String> q, boolean needsOpen, Change change) throws Exception {
        JSONObject user = user(q.get("number"));
        if (needsOpen && !user.getBoolean("open")) return error("closed");
        if (!user.optBoolean("paid")) return error("unpaid");
        return signedIn(q, change);
    }

    void add(String number, String id) throws Exception {
        ring(id);
        JSONArray ids = user(number).getJSONArray("rings");
        for (int i = 0; i < ids.length(); i++) if (ids.getString(i).equals(id)) return;
        ids.put(id);
    }

    void remove(String number, String id) throws Exception {
        JSONArray ids = user(number).getJSONArray("rings");
        for (int i = 0; i < ids.length(); i++) if (ids.getString(i).equals(id)) ids.remove(i--);
    }

    JSONObject ring(String id) throws Exception {
        for (int i = 0; i < rings.length(); i++) {
            if (rings.getJSONObject(i).getString("id").equals(id)) return rings.getJSONObject(i);
        }
        throw new IllegalArgumentException("no ring " + id);
    }

    static JSONObject error(String error) throws Exception {
        return new JSONObject().put("ok", false).put("error", error);
    }
}
