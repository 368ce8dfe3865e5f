package com.alnoto.nemo.stub;

/*
 * Stand-in for the app's server, its user part: the signed-in user's info, the user's ring lists
 * ("nemo_host", "nemo_approval") and feedback. The CT sign-in is not rebuilt, so any sign-in token
 * stands for the one user seeded under "users" in stub-server.json; feedback is kept in memory.
 */

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

public class UserService {
    public final JSONObject profile;
    public final JSONObject lists;
    public final JSONArray feedback = new JSONArray();

    UserService(StubServer server, JSONObject data) throws Exception {
        profile = data.getJSONObject("profile");
        lists = data.getJSONObject("lists");
        server.route("/user/info", q -> profile);
        server.route("/user/rings", this::rings);
        server.route("/feedback", this::feedback);
    }

    /** A list of the user's rings; nobody signed in has none. */
    JSONObject rings(Map<String, String> q) throws Exception {
        JSONArray items = q.getOrDefault("token", "").isEmpty() ? null : lists.optJSONArray(q.get("category"));
        return new JSONObject().put("items", items == null ? new JSONArray() : items);
    }

    JSONObject feedback(Map<String, String> q) throws Exception {
        feedback.put(new JSONObject().put("text", q.get("text")).put("contact", q.get("contact")));
        return new JSONObject().put("ok", true);
    }
}
