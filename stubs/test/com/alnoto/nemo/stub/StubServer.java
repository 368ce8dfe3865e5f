package com.alnoto.nemo.stub;

/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server on loopback with
 * in-memory state seeded from stub-server.json. Tests and the start run it and point
 * ApiConfig.serverUrl at it.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class StubServer {
    public final JSONObject config;
    public final JSONObject categories;
    final int pageSize;
    public final CrbtPlatform crbt;
    public final UserService users;
    private final HttpServer server;

    public StubServer() throws Exception {
        JSONObject data = new JSONObject(read(StubServer.class.getResourceAsStream("/stub-server.json")));
        config = data.getJSONObject("config");
        categories = data.getJSONObject("categories");
        pageSize = data.getInt("pageSize");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        route("/config", q -> config);
        route("/rings", this::page);
        crbt = new CrbtPlatform(this, data.getJSONObject("crbt"));
        users = new UserService(this, data.getJSONObject("users"));
        server.start();
    }

    /** What an endpoint answers to the request's parameters. */
    public interface Endpoint {
        JSONObject answer(Map<String, String> params) throws Exception;
    }

    public void route(String path, Endpoint endpoint) {
        server.createContext(path, ex -> {
            try {
                reply(ex, endpoint.answer(query(ex)));
            } catch (Exception e) {
                ex.sendResponseHeaders(500, -1);
                ex.close();
            }
        });
    }

    /** The base URL that ApiConfig.serverUrl takes. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** One page of a category: its rings, each with the URL of its audio, and whether more follow. */
    JSONObject page(Map<String, String> q) throws Exception {
        JSONArray all = categories.optJSONArray(q.get("category"));
        if (all == null) all = new JSONArray();
        int page = Integer.parseInt(q.getOrDefault("page", "0"));
        JSONArray items = new JSONArray();
        for (int i = page * pageSize; i < all.length() && i < (page + 1) * pageSize; i++) {
            JSONObject ring = new JSONObject(all.getJSONObject(i).toString());
            ring.put("ringUrl", url() + "audio/" + ring.getString("id") + ".mp3");
            items.put(ring);
        }
        return new JSONObject().put("items", items).put("hasMore", (page + 1) * pageSize < all.length());
    }

    static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        String body = read(ex.getRequestBody());
        for (String part : ((raw == null ? "" : raw) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) q.put(URLDecoder.decode(part.substring(0, eq), "UTF-8"), URLDecoder.decode(part.substring(eq + 1), "UTF-8"));
        }
        return q;
    }

    static void reply(HttpExchange ex, JSONObject json) throws IOException {
        byte[] body = json.toString().getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toString("UTF-8");
    }
}
