/*
 * Stand-in for Twitter, not Twitter: a small HTTP server on 127.0.0.1 that answers the REST API
 * v1.1 and OAuth 1.0a sign-in requests the app's twitter4j calls make, for the tests and the
 * start command only. Its statuses come from a JSON file in Twitter's v1.1 status format; it
 * signs in one account, and twitter4j is pointed at it with twitter4j's own system properties.
 */
package twitterstub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitterStub {

    /** The account that signs in, and the access token it gets (the same after a restart). */
    public static final long ACCOUNT_ID = 4242;
    public static final String ACCOUNT_SCREEN_NAME = "pie_eater";
    public static final String ACCESS_TOKEN = random();
    public static final String ACCESS_SECRET = random();

    private static final Pattern RETWEET_PATH = Pattern.compile("/1\\.1/statuses/retweet/(\\d+)\\.json");
    private static final Pattern AUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
    private static int port;
    private static TwitterStub running;

    private final HttpServer server;
    /** The home timeline, newest first. */
    private final List<JsonObject> timeline = new ArrayList<>();
    private final Map<String, String> callbacks = new HashMap<>();
    private final Map<String, String> verifiers = new HashMap<>();

    /**
     * Starts a stand-in over the statuses of the given file, on the port of the one started
     * before if any (twitter4j keeps its first configuration), and points twitter4j at it.
     */
    public static synchronized TwitterStub start(File statuses) throws IOException {
        if (running != null) {
            running.stop();
        }
        running = new TwitterStub(statuses);
        port = running.server.getAddress().getPort();
        String base = "http://127.0.0.1:" + port;
        System.setProperty("twitter4j.restBaseURL", base + "/1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "/oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "/oauth/authorize");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "/oauth/access_token");
        return running;
    }

    private TwitterStub(File statuses) throws IOException {
        try (Reader reader = Files.newBufferedReader(statuses.toPath(), StandardCharsets.UTF_8)) {
            for (JsonElement status : JsonParser.parseReader(reader).getAsJsonArray()) {
                timeline.add(status.getAsJsonObject());
            }
        }
        timeline.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The status of that id as the stand-in holds it now, or null. */
    public synchronized JsonObject status(long id) {
        for (JsonObject entry : timeline) {
            for (JsonObject status : withRetweeted(entry)) {
                if (status.get("id").getAsLong() == id) {
                    return status;
                }
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String path = exchange.getRequestURI().getPath();
        Matcher retweet = RETWEET_PATH.matcher(path);
        try {
            if (path.equals("/oauth/request_token")) {
                String token = random();
                callbacks.put(token, params.get("oauth_callback"));
                send(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + random()
                        + "&oauth_callback_confirmed=true");
            } else if (path.equals("/oauth/authorize")) {
                authorize(exchange, params.get("oauth_token"));
            } else if (path.equals("/oauth/access_token")) {
                String verifier = verifiers.remove(params.get("oauth_token"));
                if (verifier == null || !verifier.equals(params.get("oauth_verifier"))) {
                    send(exchange, 401, "Invalid request token or verifier");
                } else {
                    send(exchange, 200, "oauth_token=" + ACCESS_TOKEN + "&oauth_token_secret="
                            + ACCESS_SECRET + "&user_id=" + ACCOUNT_ID + "&screen_name=" + ACCOUNT_SCREEN_NAME);
                }
            } else if (!ACCESS_TOKEN.equals(params.get("oauth_token"))) {
                // Only the oauth_token is compared here and the OAuth signature is never checked,
                // unlike Twitter, which answers a request with a bad signature with a 401.
                sendError(exchange, 401, 89, "Invalid or expired token.");
            } else if (path.equals("/1.1/account/verify_credentials.json")) {
                // The user here has only id, name, screen name and creation date, unlike Twitter,
                // which returns a full user object with counts and profile fields.
                JsonObject user = new JsonObject();
                user.addProperty("id", ACCOUNT_ID);
                user.addProperty("name", "Pie Eater");
                user.addProperty("screen_name", ACCOUNT_SCREEN_NAME);
                user.addProperty("created_at", "Mon Jan 02 10:00:00 +0000 2012");
                send(exchange, 200, user.toString());
            } else if (path.equals("/1.1/statuses/home_timeline.json")) {
                // Any count is served as asked, unlike Twitter, which takes at most 200 statuses
                // per request.
                int count = Integer.parseInt(params.getOrDefault("count", "20"));
                int page = Integer.parseInt(params.getOrDefault("page", "1"));
                int from = Math.min((page - 1) * count, timeline.size());
                send(exchange, 200, new Gson().toJson(timeline.subList(from, Math.min(from + count, timeline.size()))));
            } else if (retweet.matches()) {
                // Twitter answers a retweet with the new retweet status wrapping the original;
                // this stub answers with the original status itself, marked and with its count
                // raised.
                mark(exchange, Long.parseLong(retweet.group(1)), "retweeted", "retweet_count",
                        327, "You have already retweeted this Tweet.");
            } else if (path.equals("/1.1/favorites/create.json")) {
                mark(exchange, Long.parseLong(params.get("id")), "favorited", "favorite_count",
                        139, "You have already favorited this status.");
            } else {
                sendError(exchange, 404, 34, "Sorry, that page does not exist.");
            }
        } catch (RuntimeException e) {
            sendError(exchange, 400, 214, "Bad request: " + e);
        }
    }

    /** Approves at once: back to the request's callback with the token and a new verifier. */
    private void authorize(HttpExchange exchange, String token) throws IOException {
        String callback = callbacks.remove(token);
        if (callback == null) {
            send(exchange, 401, "Unknown request token");
            return;
        }
        String verifier = random();
        verifiers.put(token, verifier);
        exchange.getResponseHeaders().add("Location", callback + (callback.contains("?") ? "&" : "?")
                + "oauth_token=" + token + "&oauth_verifier=" + verifier);
        send(exchange, 302, "");
    }

    /** Retweets or favourites a status once: its count goes up and it is marked. */
    private void mark(HttpExchange exchange, long id, String flag, String count, int refusedCode,
                      String refused) throws IOException {
        JsonObject target = status(id);
        if (target == null) {
            sendError(exchange, 404, 144, "No status found with that ID.");
        } else if (target.has(flag) && target.get(flag).getAsBoolean()) {
            sendError(exchange, 403, refusedCode, refused);
        } else {
            target.addProperty(flag, true);
            target.addProperty(count, target.has(count) ? target.get(count).getAsLong() + 1 : 1);
            send(exchange, 200, target.toString());
        }
    }

    private static List<JsonObject> withRetweeted(JsonObject status) {
        List<JsonObject> statuses = new ArrayList<>();
        statuses.add(status);
        if (status.has("retweeted_status")) {
            statuses.add(status.getAsJsonObject("retweeted_status"));
        }
        return statuses;
    }

    /** Query, form body and OAuth Authorization header parameters together. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), params);
        decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization != null) {
            Matcher matcher = AUTH_PARAM.matcher(authorization);
            while (matcher.find()) {
                params.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void decode(String form, Map<String, String> params) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            String[] parts = pair.split("=", 2);
            params.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static void sendError(HttpExchange exchange, int status, int code, String message) throws IOException {
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonArray errors = new JsonArray();
        errors.add(error);
        JsonObject body = new JsonObject();
        body.add("errors", errors);
        send(exchange, status, body.toString());
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String random() {
        return Long.toHexString(new SecureRandom().nextLong() & Long.MAX_VALUE);
    }
}
