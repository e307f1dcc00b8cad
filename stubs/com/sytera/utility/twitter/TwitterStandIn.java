/*
 * Records each posted status and followed name in static lists that tests read, and answers the
 * sign-in steps with fresh random UUID tokens.
 */
package com.sytera.utility.twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import twitter4j.JSONObject;

/**
 * Stand-in for the Twitter API server, on 127.0.0.1: the OAuth 1.0a request token, authorize
 * (the browser's page; it redirects to the callback with a verifier) and access token steps, and
 * statuses/update and friendships/create, which it records. Signatures are not checked.
 * start() points twitter4j at it through system properties.
 */
public class TwitterStandIn {
    public static final List<String> posted = new CopyOnWriteArrayList<>();
    public static final List<String> followed = new CopyOnWriteArrayList<>();
    // Handlers run one at a time on the server's thread.
    private static final Map<String, String> callbacks = new HashMap<>();
    private static final Map<String, String> verifiers = new HashMap<>();
    private static HttpServer server;

    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", TwitterStandIn::handle);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("twitter4j.restBaseURL", base + "1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
    }

    /**
     * Query, form body and the OAuth Authorization header's fields, all in one map.
     */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        String all = ex.getRequestURI().getRawQuery() + "&" + new String(ex.getRequestBody().readAllBytes(), "UTF-8")
                + "&" + (auth == null ? "" : auth.substring(6).replace("\"", "").replace(',', '&'));
        Map<String, String> p = new HashMap<>();
        for (String kv : all.split("&")) {
            String[] s = kv.split("=", 2);
            if (s.length == 2) {
                p.put(s[0], URLDecoder.decode(s[1], "UTF-8"));
            }
        }
        return p;
    }

    private static void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = params(ex);
        String path = ex.getRequestURI().getPath();
        String token = p.get("oauth_token");
        String body = null;
        int code = 200;
        if (path.equals("/oauth/request_token")) {
            token = UUID.randomUUID().toString();
            callbacks.put(token, p.get("oauth_callback"));
            body = "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID() + "&oauth_callback_confirmed=true";
        } else if (path.equals("/oauth/authorize") && callbacks.containsKey(token)) {
            String verifier = UUID.randomUUID().toString();
            verifiers.put(token, verifier);
            // Twitter shows a page where the user approves the app; this stub redirects at once to
            // the callback kept for the token.
            ex.getResponseHeaders().add("Location", callbacks.remove(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
            code = 302;
        } else if (path.equals("/oauth/access_token") && verifiers.containsKey(token) && verifiers.remove(token).equals(p.get("oauth_verifier"))) {
            body = "oauth_token=" + UUID.randomUUID() + "&oauth_token_secret=" + UUID.randomUUID();
        } else if (path.equals("/1.1/statuses/update.json")) {
            posted.add(p.get("status"));
            // Twitter answers with a full tweet object; this stub gives only the text and an id
            // equal to the count of posted messages.
            body = new JSONObject().put("id", posted.size()).put("text", p.get("status")).toString();
        } else if (path.equals("/1.1/friendships/create.json")) {
            followed.add(p.get("screen_name"));
            body = new JSONObject().put("id", followed.size()).put("screen_name", p.get("screen_name")).toString();
        } else {
            code = 401;
        }
        byte[] b = body == null ? new byte[0] : body.getBytes("UTF-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }
}
