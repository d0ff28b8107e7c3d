/*
 * Stand-in for the VK API, for tests and the start command; not the real service.
 * It serves on 127.0.0.1 the API methods, the sign-in page and the audio files that the app
 * uses, and computes every reply from the request and the data file (sample-data.json).
 */
package vkapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Loads the data file once, indexes users, groups, audios (flattened from per-owner rows into
 * objects keyed "owner_id_id") and posts (sorted newest first), and then serves three HTTP
 * contexts on a cached thread pool until stop. A client must first fetch /authorize to get a
 * token, because every /method/ call looks its token up in the in-memory token map and fails with
 * error 5 otherwise. Method replies are built per request from the indexed data and paged by
 * offset and count, and audio.setBroadcast is the only call that changes state, which tests can
 * read back through broadcast. The stub grants tokens without any sign-in, runs no scripts, and
 * serves generated bytes and placeholder photo links instead of real media.
 */
public final class VkApiServer {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final SecureRandom random = new SecureRandom();
    private final int userId;
    private final Map<Integer, JSONObject> users = new HashMap<>();
    private final Map<Integer, JSONObject> groups = new HashMap<>();
    private final List<JSONObject> albums;
    private final List<JSONObject> audios = new ArrayList<>(); // data order, as objects
    private final Map<String, JSONObject> audioByKey = new HashMap<>(); // "owner_id_id"
    private final JSONObject lyrics;
    private final List<JSONObject> posts; // newest first
    private final Map<String, JSONObject> postByKey = new HashMap<>();
    private final Map<String, Integer> tokens = new ConcurrentHashMap<>(); // issued token -> user
    private final Map<Integer, String> broadcasts = new ConcurrentHashMap<>(); // user -> audio

    private VkApiServer(int port, JSONObject data) throws IOException, JSONException {
        userId = data.getInt("user_id");
        for (JSONObject u : objects(data.getJSONArray("users"))) users.put(u.getInt("id"), u);
        for (JSONObject g : objects(data.getJSONArray("groups"))) groups.put(g.getInt("id"), g);
        albums = objects(data.getJSONArray("albums"));
        // Audios are rows per owner; the last of audio_columns is an optional object of extra fields.
        JSONArray columns = data.getJSONArray("audio_columns");
        int n = columns.length() - 1;
        JSONObject byOwner = data.getJSONObject("audios");
        for (Iterator<String> it = byOwner.keys(); it.hasNext(); ) {
            String owner = it.next();
            JSONArray rows = byOwner.getJSONArray(owner);
            for (int r = 0; r < rows.length(); r++) {
                JSONArray row = rows.getJSONArray(r);
                JSONObject a = row.length() > n ? row.getJSONObject(n) : new JSONObject();
                for (int i = 0; i < n; i++) a.put(columns.getString(i), row.get(i));
                audios.add(a.put("owner_id", Integer.parseInt(owner)));
                audioByKey.put(owner + "_" + a.getInt("id"), a);
            }
        }
        lyrics = data.getJSONObject("lyrics");
        posts = objects(data.getJSONArray("posts"));
        posts.sort(byDesc("date"));
        for (JSONObject p : posts) postByKey.put(p.getInt("owner_id") + "_" + p.getInt("id"), p);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/method/", wrap(this::api));
        server.createContext("/audio/", wrap(this::audioFile));
        server.createContext("/", wrap(this::page));
        server.setExecutor(executor);
        server.start();
    }

    /** Serves the data of the JSON file on the port (0 = a free one). */
    public static VkApiServer start(int port, Path dataFile) throws IOException {
        try {
            return new VkApiServer(port, new JSONObject(Files.readString(dataFile)));
        } catch (JSONException e) {
            throw new IOException("Bad data file " + dataFile, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return authUrl() + "method/";
    }

    public String authUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The audio ("owner_id_id") the user last set as status through audio.setBroadcast, or null. */
    public String broadcast(int userId) {
        return broadcasts.get(userId);
    }

    public int userId() {
        return userId;
    }

    // ---- HTTP ----

    private interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    private static HttpHandler wrap(Handler handler) {
        return ex -> {
            try {
                handler.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                ex.close();
            }
        };
    }

    private void api(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> p = form(ex.getRequestURI().getRawQuery());
        p.putAll(form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
        JSONObject reply = new JSONObject();
        try {
            reply.put("response", call(ex.getRequestURI().getPath().substring("/method/".length()), p));
        } catch (ApiError e) {
            reply.put("error", new JSONObject().put("error_code", e.code).put("error_msg", e.getMessage()));
        }
        // The app reads replies in the platform charset, so the JSON goes out as pure ASCII.
        StringBuilder json = new StringBuilder();
        for (char c : reply.toString().toCharArray()) {
            json.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        send(ex, 200, "application/json; charset=utf-8", json.toString());
    }

    /** The sign-in page (/authorize) and the empty page it redirects to (/blank.html). */
    private void page(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.equals("/blank.html")) {
            send(ex, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><title></title></head><body></body></html>");
        } else if (!path.equals("/authorize")) {
            send(ex, 404, "text/plain", "Not found");
        } else {
            Map<String, String> p = form(ex.getRequestURI().getRawQuery());
            String location = p.getOrDefault("redirect_uri", authUrl() + "blank.html");
            // Any all-digit client_id gets a token at once, always for the data file's single
            // user, with no sign-in form, consent step or check that the app exists; the real VK
            // OAuth page first asks the user to sign in and allow access.
            if (p.getOrDefault("client_id", "").matches("\\d+")) {
                byte[] bytes = new byte[32];
                random.nextBytes(bytes);
                String token = HexFormat.of().formatHex(bytes);
                tokens.put(token, userId);
                location += "#access_token=" + token + "&expires_in=0&user_id=" + userId;
            } else {
                location += "#error=invalid_request&error_description="
                        + URLEncoder.encode("client_id is missing or not a number", UTF_8).replace("+", "%20");
            }
            ex.getResponseHeaders().set("Location", location);
            send(ex, 302, "text/plain", "");
        }
    }

    /** /audio/<owner_id>_<id>.mp3: as many filler bytes as the audio's size; 404 if unknown or removed. */
    private void audioFile(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/audio/".length());
        JSONObject a = name.endsWith(".mp3") ? audioByKey.get(name.substring(0, name.length() - 4)) : null;
        if (a == null || a.optBoolean("removed")) {
            send(ex, 404, "text/plain", "Not found");
            return;
        }
        int size = a.optInt("size");
        int seed = a.optInt("id");
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        // The body is a computed byte pattern of the audio's size, not playable MP3 data as the
        // real audio URLs serve.
        ex.sendResponseHeaders(200, size);
        try (OutputStream out = ex.getResponseBody()) {
            byte[] chunk = new byte[8192];
            for (int done = 0, n; done < size; done += n) {
                n = Math.min(chunk.length, size - done);
                for (int i = 0; i < n; i++) chunk[i] = (byte) ((done + i) * 31 + seed);
                out.write(chunk, 0, n);
            }
        }
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The pairs of a URL-encoded "k=v&k2=v2" string. */
    private static Map<String, String> form(String s) {
        Map<String, String> p = new HashMap<>();
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            String[] kv = pair.split("=", 2);
            p.put(URLDecoder.decode(kv[0], UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], UTF_8) : "");
        }
        return p;
    }

    // ---- API methods ----

    private static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static ApiError invalid(String what) {
        return new ApiError(100, "One of the parameters specified was missing or invalid: " + what);
    }

    private Object call(String method, Map<String, String> p) throws ApiError, JSONException {
        Integer me = tokens.get(p.getOrDefault("access_token", ""));
        if (me == null) throw new ApiError(5, "User authorization failed: invalid access_token");
        switch (method) {
            case "execute": {
                // Only the app's one script: up to 2 albums and 26 audios of an owner (0 = me).
                String code = text(p, "code");
                // The real execute method runs the VKScript sent in code; this stub only checks
                // that the script text names audio.getAlbums and audio.get( and then builds its
                // own fixed reply, so any other logic in the script has no effect.
                if (!code.contains("audio.getAlbums") || !code.contains("audio.get(")) throw invalid("code");
                int given = num(p, "owner_id", 0);
                int owner = given == 0 ? me : given;
                List<JSONObject> own = filter(albums, a -> a.optInt("owner_id") == owner);
                return new JSONObject()
                        .put("albums", new JSONObject().put("count", own.size()).put("items", array(own, 0, 2, a -> a)))
                        .put("audios", array(filter(audios, a -> owner(a) == owner), num(p, "offset", 0), 26, this::audioJson));
            }
            case "audio.get": {
                int owner = num(p, "owner_id", me);
                int album = num(p, "album_id", 0);
                return counted(filter(audios, a -> owner(a) == owner && (album == 0 || a.optInt("album_id") == album)),
                        p, 100, this::audioJson);
            }
            case "audio.getById": {
                JSONArray found = new JSONArray();
                for (String key : text(p, "audios").split(",")) {
                    if (audioByKey.containsKey(key.trim())) found.put(audioJson(audioByKey.get(key.trim())));
                }
                return found;
            }
            case "audio.getAlbums": {
                int owner = num(p, "owner_id", me);
                return counted(filter(albums, a -> a.optInt("owner_id") == owner), p, 100, a -> a);
            }
            case "audio.search": {
                String q = text(p, "q").toLowerCase(Locale.ROOT);
                boolean withLyrics = num(p, "lyrics", 0) == 1;
                boolean performerOnly = num(p, "performer_only", 0) == 1;
                int sort = num(p, "sort", 0);
                if (sort < 0 || sort > 2) throw invalid("sort");
                List<JSONObject> found = filter(audios, a -> (!withLyrics || a.has("lyrics_id"))
                        && (lower(a, "artist").contains(q) || !performerOnly && lower(a, "title").contains(q)));
                found.sort(byDesc(new String[] {"added", "duration", "plays"}[sort]));
                return counted(found, p, 100, this::audioJson);
            }
            case "audio.getPopular": {
                List<JSONObject> all = new ArrayList<>(audios);
                all.sort(byDesc("plays"));
                return array(all, num(p, "offset", 0), num(p, "count", 100), this::audioJson);
            }
            case "audio.getRecommendations": {
                // Others' audios, those by artists of the user's own list first, each part by plays.
                int user = num(p, "user_id", me);
                Set<String> artists = new HashSet<>();
                for (JSONObject a : filter(audios, a -> owner(a) == user)) artists.add(lower(a, "artist"));
                List<JSONObject> rest = filter(audios, a -> owner(a) != user);
                rest.sort(Comparator.comparing((JSONObject a) -> !artists.contains(lower(a, "artist"))).thenComparing(byDesc("plays")));
                return counted(rest, p, 50, this::audioJson);
            }
            case "audio.getLyrics": {
                String id = String.valueOf(num(p, "lyrics_id", null));
                if (!lyrics.has(id)) throw new ApiError(15, "Access denied: no lyrics with this id");
                return new JSONObject().put("lyrics_id", Integer.parseInt(id)).put("text", lyrics.getString(id));
            }
            case "audio.setBroadcast":
                broadcasts.put(me, text(p, "audio"));
                return new JSONArray().put(me);
            case "newsfeed.get": {
                // Posts of the user's friends and groups that carry audio, newest first.
                Set<Integer> sources = new HashSet<>();
                for (JSONObject u : members(me, "friends", users)) sources.add(u.optInt("id"));
                for (JSONObject g : members(me, "groups", groups)) sources.add(-g.optInt("id"));
                List<JSONObject> feed = filter(posts, post -> sources.contains(post.optInt("owner_id")) && hasAudio(post));
                int offset = num(p, "offset", 0);
                JSONArray items = array(feed, offset, num(p, "count", 50), this::postJson);
                JSONArray profiles = new JSONArray();
                JSONArray pages = new JSONArray();
                Set<Integer> seen = new HashSet<>();
                for (int i = 0; i < items.length(); i++) {
                    int owner = items.getJSONObject(i).getInt("owner_id");
                    if (seen.add(owner)) {
                        if (owner > 0) profiles.put(userJson(users.get(owner)));
                        else pages.put(groupJson(groups.get(-owner)));
                    }
                }
                int next = offset + items.length();
                return new JSONObject().put("items", items).put("profiles", profiles).put("groups", pages)
                        .put("next_from", next < feed.size() ? String.valueOf(next) : "");
            }
            case "wall.get": {
                int owner = num(p, "owner_id", me);
                return counted(filter(posts, post -> post.optInt("owner_id") == owner), p, 100, this::postJson);
            }
            case "wall.search": {
                int owner = num(p, "owner_id", me);
                String query = text(p, "query").toLowerCase(Locale.ROOT);
                return counted(filter(posts, post -> post.optInt("owner_id") == owner && lower(post, "text").contains(query)),
                        p, 100, this::postJson);
            }
            case "friends.get":
                return counted(members(me, "friends", users), p, 100, this::userJson);
            case "groups.get":
                return counted(members(me, "groups", groups), p, 100, this::groupJson);
            default:
                throw new ApiError(3, "Unknown method passed");
        }
    }

    private static String text(Map<String, String> p, String name) throws ApiError {
        if (!p.containsKey(name)) throw invalid(name + " is missing");
        return p.get(name);
    }

    /** An integer parameter; def when it is absent or empty, and null def makes it required. */
    private static int num(Map<String, String> p, String name, Integer def) throws ApiError {
        if (def != null && p.getOrDefault(name, "").isEmpty()) return def;
        try {
            return Integer.parseInt(text(p, name).trim());
        } catch (NumberFormatException e) {
            throw invalid(name + " is not an integer");
        }
    }

    // ---- lists and objects ----

    private interface Conv {
        Object to(JSONObject o) throws JSONException;
    }

    /** {"count": size of all, "items": the page at the offset and count parameters}. */
    private static JSONObject counted(List<JSONObject> all, Map<String, String> p, int count, Conv conv)
            throws ApiError, JSONException {
        JSONArray items = array(all, num(p, "offset", 0), num(p, "count", count), conv);
        return new JSONObject().put("count", all.size()).put("items", items);
    }

    private static JSONArray array(List<JSONObject> all, int offset, int count, Conv conv) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = Math.max(offset, 0); i < all.size() && i < offset + count; i++) out.put(conv.to(all.get(i)));
        return out;
    }

    private static List<JSONObject> filter(List<JSONObject> from, Predicate<JSONObject> keep) {
        return from.stream().filter(keep).collect(Collectors.toCollection(ArrayList::new));
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    /** The user's friends or groups: the ids in the user's list field, looked up in from. */
    private List<JSONObject> members(int user, String field, Map<Integer, JSONObject> from) {
        JSONArray ids = users.get(user).optJSONArray(field);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length(); i++) {
            if (from.containsKey(ids.optInt(i))) out.add(from.get(ids.optInt(i)));
        }
        return out;
    }

    private static Comparator<JSONObject> byDesc(String key) {
        return Comparator.comparingLong((JSONObject o) -> o.optLong(key)).reversed();
    }

    private static int owner(JSONObject audio) {
        return audio.optInt("owner_id");
    }

    private static String lower(JSONObject o, String key) {
        return o.optString(key).toLowerCase(Locale.ROOT);
    }

    private boolean hasAudio(JSONObject post) {
        JSONArray keys = post.optJSONArray("audios");
        for (int i = 0; keys != null && i < keys.length(); i++) {
            if (audioByKey.containsKey(keys.optString(i))) return true;
        }
        JSONObject original = postByKey.get(post.optString("copy"));
        return original != null && hasAudio(original);
    }

    private JSONObject audioJson(JSONObject a) throws JSONException {
        String key = owner(a) + "_" + a.getInt("id");
        JSONObject o = new JSONObject().put("id", a.getInt("id")).put("owner_id", owner(a))
                .put("artist", a.getString("artist")).put("title", a.getString("title"))
                .put("duration", a.getInt("duration")).put("url", authUrl() + "audio/" + key + ".mp3");
        return a.has("lyrics_id") ? o.put("lyrics_id", a.getInt("lyrics_id")) : o;
    }

    /** A post with its audio and photo attachments and, for a repost, the original in copy_history. */
    private JSONObject postJson(JSONObject post) throws JSONException {
        int owner = post.getInt("owner_id");
        JSONObject o = new JSONObject().put("id", post.getInt("id")).put("owner_id", owner)
                .put("from_id", post.optInt("from_id", owner)).put("date", post.getLong("date"))
                .put("text", post.optString("text"));
        JSONArray attachments = new JSONArray();
        JSONArray keys = post.optJSONArray("audios");
        for (int i = 0; keys != null && i < keys.length(); i++) {
            JSONObject a = audioByKey.get(keys.getString(i));
            if (a != null) attachments.put(new JSONObject().put("type", "audio").put("audio", audioJson(a)));
        }
        if (post.has("photo")) {
            int photo = post.getInt("photo");
            // Photo links point at photos.example and lead to no real image, unlike the photo URLs
            // the real API returns.
            attachments.put(new JSONObject().put("type", "photo").put("photo", new JSONObject().put("id", photo)
                    .put("owner_id", owner).put("photo_604", "https://photos.example/p" + photo + "_604.jpg")));
        }
        if (attachments.length() > 0) o.put("attachments", attachments);
        JSONObject original = postByKey.get(post.optString("copy"));
        return original == null ? o : o.put("copy_history", new JSONArray().put(postJson(original)));
    }

    private JSONObject userJson(JSONObject u) throws JSONException {
        JSONObject o = new JSONObject().put("id", u.getInt("id")).put("first_name", u.getString("first_name"))
                .put("last_name", u.getString("last_name")).put("sex", u.getInt("sex")).put("online", u.optInt("online"));
        if (u.optInt("online") == 0 && u.has("last_seen")) {
            o.put("last_seen", new JSONObject().put("time", u.getLong("last_seen")));
        }
        return photos(o, "u" + u.getInt("id"));
    }

    private JSONObject groupJson(JSONObject g) throws JSONException {
        JSONObject o = new JSONObject().put("id", g.getInt("id")).put("name", g.getString("name"))
                .put("screen_name", g.getString("screen_name")).put("members_count", g.getInt("members_count"));
        return photos(o, "g" + g.getInt("id"));
    }

    private static JSONObject photos(JSONObject o, String name) throws JSONException {
        for (int size : new int[] {50, 100, 200}) o.put("photo_" + size, "https://photos.example/" + name + "_" + size + ".jpg");
        return o;
    }
}
