// Stand-in for the app's backend API server, in memory: HTTP and routing over the JDK's HttpServer.
// Paths are relative to getBaseUrl() (e.g. "activities/12/enroll"); answers are JSON.
package com.prirelio.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class BackendServer {

    static final String TOKEN_HEADER = "X-Prirelio-Token";
    static final String TIMEZONE_HEADER = "X-Timezone";

    private final HttpServer server;
    private final ExecutorService executor;
    private final Store store = new Store();

    private BackendServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "backend-stand-in");
                t.setDaemon(true);
                return t;
            }
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. */
    public static BackendServer start(int port) {
        try {
            BackendServer backend = new BackendServer(port);
            backend.server.start();
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException("cannot start the backend stand-in on port " + port, e);
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT/", with the trailing slash the app's relative URLs need. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    /** For tests that really need to look inside; prefer the HTTP API. */
    public Store getStore() {
        return store;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        BackendServer backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on " + backend.getBaseUrl());
        Thread.currentThread().join(); // until killed
    }

    // ---------------------------------------------------------------- HTTP plumbing

    /** One parsed request. */
    static class Request {
        String method;
        List<String> path = new ArrayList<String>();
        Map<String, String> params = new HashMap<String, String>();
        String body = "";
        Store.User caller;
        TimeZone tz;

        String seg(int i) {
            return i < path.size() ? path.get(i) : null;
        }

        JsonObject json() {
            try {
                JsonElement e = body.trim().length() == 0 ? null : new JsonParser().parse(body);
                if (e == null || !e.isJsonObject()) throw new Store.ApiException(400, "bad_request");
                return e.getAsJsonObject();
            } catch (JsonParseException ex) {
                throw new Store.ApiException(400, "bad_request");
            }
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            Request r = new Request();
            r.method = exchange.getRequestMethod().toUpperCase();
            for (String s : exchange.getRequestURI().getRawPath().split("/")) {
                if (s.length() > 0) {
                    r.path.add(URLDecoder.decode(s, "UTF-8"));
                }
            }
            parseForm(exchange.getRequestURI().getRawQuery(), r.params);
            r.body = readBody(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            String trimmed = r.body.trim();
            if ((type != null && type.contains("x-www-form-urlencoded"))
                    || (trimmed.length() > 0 && !trimmed.startsWith("{") && !trimmed.startsWith("["))) {
                parseForm(r.body, r.params);
            }
            r.caller = store.userByToken(exchange.getRequestHeaders().getFirst(TOKEN_HEADER));
            String tz = exchange.getRequestHeaders().getFirst(TIMEZONE_HEADER);
            r.tz = tz == null ? TimeZone.getDefault() : TimeZone.getTimeZone(tz);
            answer = route(r);
        } catch (Store.ApiException e) {
            status = e.status;
            answer = error(e.code);
        } catch (RuntimeException e) {
            // Gson's getAsX on a field of the wrong type throws one of the first four.
            boolean badInput = e instanceof NumberFormatException || e instanceof IllegalStateException
                    || e instanceof ClassCastException || e instanceof UnsupportedOperationException;
            if (!badInput) {
                e.printStackTrace();
            }
            status = badInput ? 422 : 500;
            answer = error(badInput ? "validation_error" : "server_error");
        }
        byte[] bytes = answer.toString().getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static JsonObject error(String code) {
        JsonObject o = new JsonObject();
        o.addProperty("success", false);
        o.addProperty("code", code);
        return o;
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0;) {
            buf.write(chunk, 0, n);
        }
        in.close();
        return buf.toString("UTF-8");
    }

    private static void parseForm(String raw, Map<String, String> into) throws UnsupportedEncodingException {
        if (raw == null || raw.length() == 0) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            if (key.length() > 0) {
                into.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    // ---------------------------------------------------------------- routing

    private JsonElement route(Request r) {
        String root = r.seg(0), id = r.seg(1), sub = r.seg(2);
        int n = r.path.size();
        String m = r.method;
        if ("users".equals(root)) {
            if (n == 1 && is(m, "POST")) {
                return store.signUp(r.params.get("name"), r.params.get("email"), r.params.get("password"));
            } else if (n == 2 && "sign_in".equals(id) && is(m, "POST")) {
                return store.signIn(r.params.get("email"), r.params.get("password"));
            } else if (n == 2 && "facebook".equals(id) && is(m, "POST")) {
                return store.facebook(r.params.get("access_token"), r.params.get("expires"));
            } else if (n == 2 && is(m, "GET")) {
                return store.getUser(r.caller, id);
            } else if (n == 3 && "follow".equals(sub) && (is(m, "POST") || is(m, "DELETE"))) {
                return store.follow(r.caller, id, is(m, "POST"));
            } else if (n == 3 && "followers".equals(sub) && is(m, "GET")) {
                return store.followers(r.caller, id);
            } else if (n == 3 && "following".equals(sub) && is(m, "GET")) {
                return store.following(r.caller, id);
            } else if (n == 3 && "suggested_friends".equals(sub) && is(m, "GET")) {
                return store.suggestedFriends(r.caller, id);
            }
        } else if ("activities".equals(root)) {
            if (n == 1 && is(m, "GET")) {
                return store.searchActivities(r.caller, r.params, r.tz);
            } else if (n == 1 && is(m, "POST")) {
                Store.requireCaller(r.caller);
                return store.createActivity(r.caller, r.json(), r.tz);
            } else if (n == 2 && is(m, "GET")) {
                return store.getActivity(r.caller, id);
            } else if (n == 2 && is(m, "PUT")) {
                Store.requireCaller(r.caller);
                return store.updateActivity(r.caller, id, r.json());
            } else if (n == 2 && is(m, "DELETE")) {
                return store.cancelActivity(r.caller, id);
            } else if (n == 3 && "enroll".equals(sub) && (is(m, "POST") || is(m, "DELETE"))) {
                return store.enroll(r.caller, id, is(m, "POST"));
            } else if (n == 3 && "like".equals(sub) && (is(m, "POST") || is(m, "DELETE"))) {
                return store.like(r.caller, id, is(m, "POST"));
            } else if (n == 3 && "comments".equals(sub) && is(m, "GET")) {
                return store.comments(id);
            } else if (n == 3 && "comments".equals(sub) && is(m, "POST")) {
                Store.requireCaller(r.caller);
                return store.addComment(r.caller, id, r.json());
            }
        } else if ("notifications".equals(root)) {
            if (n == 1 && is(m, "GET")) {
                return store.notifications(r.caller);
            } else if (n == 1 && is(m, "POST")) {
                return store.markNotificationsRead(r.caller);
            } else if (n == 2 && "gcm".equals(id) && is(m, "POST")) {
                return store.registerGcm(r.caller, r.params.get("id"), r.params.get("version"));
            } else if (n == 3 && "gcm".equals(id) && is(m, "DELETE")) {
                return store.unregisterGcm(sub);
            }
        } else if ("settings".equals(root) && n == 1) {
            if (is(m, "GET")) {
                return store.settings(r.caller);
            } else if (is(m, "PUT") || is(m, "POST")) {
                return store.updateSettings(r.caller, r.params);
            }
        } else if ("bookmarks".equals(root)) {
            if (n == 1 && is(m, "GET")) {
                return store.bookmarks(r.caller);
            } else if (n == 1 && is(m, "POST")) {
                Store.requireCaller(r.caller);
                return store.saveBookmark(r.caller, null, r.json());
            } else if (n == 2 && is(m, "GET")) {
                return store.getBookmark(r.caller, id);
            } else if (n == 2 && is(m, "PUT")) {
                Store.requireCaller(r.caller);
                return store.saveBookmark(r.caller, id, r.json());
            } else if (n == 2 && is(m, "DELETE")) {
                return store.deleteBookmark(r.caller, id);
            }
        }
        throw new Store.ApiException(404, "not_found");
    }

    private static boolean is(String method, String expected) {
        return expected.equals(method);
    }
}
