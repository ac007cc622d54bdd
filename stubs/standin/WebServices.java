// Stand-in for the web services TeleTune calls, which can't be reached here: the iTunes search API,
// lrclib, Spotify (embed page, anonymous token, playlist API), YouTube Music playlist pages and the
// update host's version.json. One small server on the JDK's com.sun.net.httpserver, on 127.0.0.1,
// answering from data files in a folder that a run or test writes:
//   itunes.json          array of songs (trackName, artistName, collectionName, artworkUrl100, ...)
//   lrclib.json          array of lyrics (id, trackName, artistName, albumName, duration, plainLyrics, syncedLyrics)
//   spotify/<id>.json    a playlist entity (name, description, owner.name, trackList[title, subtitle, duration])
//   youtube/<id>.json    a playlist (title, description, tracks[videoId, title, artist, lengthSeconds])
//   version.json         the update host's answer
// Every answer is computed from those files and the request. Named in README.md ("Stand-ins").
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one HTTP server on the loopback address at a port the system picks, and sends each request
 * by path to a handler that reads the data folder when the request arrives, so the files can
 * change between requests. Any exception in a handler becomes a 500 response carrying the
 * exception text. Call publish after construction so the app's service URL properties point here,
 * and close to stop the server.
 */
public final class WebServices implements AutoCloseable {
    private final File dataDir;
    private final HttpServer server;
    private final Set<String> tokens = new HashSet<>();

    public WebServices(File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try {
                route(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", e.toString());
            }
        });
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Points the app at this server through the system properties that name each service. */
    public void publish() {
        String base = baseUrl();
        System.setProperty("teletune.itunes.url", base);
        System.setProperty("teletune.lrclib.url", base + "/api");
        System.setProperty("teletune.spotify.url", base);
        System.setProperty("teletune.spotify.api.url", base);
        System.setProperty("teletune.youtube.url", base);
        System.setProperty("teletune.update.url", base);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void route(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        if (path.equals("/search")) {
            itunesSearch(exchange, query);
        } else if (path.equals("/api/get")) {
            lyricsGet(exchange, query);
        } else if (path.equals("/api/search")) {
            lyricsSearch(exchange, query);
        } else if (path.startsWith("/embed/playlist/")) {
            spotifyEmbed(exchange, path.substring("/embed/playlist/".length()));
        } else if (path.startsWith("/playlist/")) {
            File entity = spotifyFile(path.substring("/playlist/".length()));
            send(exchange, entity.isFile() ? 200 : 404, "text/html", "<html><body>Spotify</body></html>");
        } else if (path.equals("/get_access_token")) {
            // Tokens issued here stay valid for the server's whole life and never expire, unlike
            // real Spotify access tokens, which lapse after about an hour.
            String token = UUID.randomUUID().toString();
            synchronized (tokens) {
                tokens.add(token);
            }
            send(exchange, 200, "application/json", new JSONObject().put("accessToken", token).put("isAnonymous", true).toString());
        } else if (path.startsWith("/v1/playlists/")) {
            spotifyApi(exchange, path.substring("/v1/playlists/".length()));
        } else if (path.equals("/playlist") && query.containsKey("list")) {
            youtubePlaylist(exchange, query.get("list"));
        } else if (path.equals("/version.json")) {
            File version = new File(dataDir, "version.json");
            if (version.isFile()) send(exchange, 200, "application/json", read(version));
            else send(exchange, 404, "text/plain", "Not found");
        } else {
            send(exchange, 404, "text/plain", "Not found");
        }
    }

    // ---- iTunes search: songs whose artist, title and album hold every word of the term --------

    private static boolean holdsAllWords(String text, String words) {
        String haystack = text.toLowerCase(Locale.ROOT);
        for (String word : words.toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!word.isEmpty() && !haystack.contains(word)) return false;
        }
        return true;
    }

    private void itunesSearch(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        String term = query.getOrDefault("term", "");
        // No upper bound is put on limit here, while the iTunes Search API accepts at most 200; a
        // limit that is not a number makes parseInt throw, which the server turns into a 500.
        int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
        JSONArray results = new JSONArray();
        JSONArray songs = array("itunes.json");
        for (int i = 0; i < songs.length() && results.length() < limit; i++) {
            JSONObject song = songs.getJSONObject(i);
            String text = song.optString("artistName") + " " + song.optString("trackName") + " " + song.optString("collectionName");
            if (!term.trim().isEmpty() && holdsAllWords(text, term)) results.put(song);
        }
        send(exchange, 200, "application/json", new JSONObject().put("resultCount", results.length()).put("results", results).toString());
    }

    // ---- lrclib ------------------------------------------------------------------------------------

    private void lyricsGet(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        JSONArray all = array("lrclib.json");
        String track = query.getOrDefault("track_name", "");
        String artist = query.get("artist_name");
        String duration = query.get("duration");
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            boolean matches = entry.optString("trackName").equalsIgnoreCase(track)
                    && (artist == null || entry.optString("artistName").equalsIgnoreCase(artist))
                    && (duration == null || !entry.has("duration")
                        || Math.abs(entry.optDouble("duration") - Double.parseDouble(duration)) <= 2);
            if (matches) {
                send(exchange, 200, "application/json", entry.toString());
                return;
            }
        }
        send(exchange, 404, "application/json", new JSONObject().put("code", 404).put("name", "TrackNotFound")
                .put("message", "Failed to find specified track").toString());
    }

    private void lyricsSearch(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        JSONArray all = array("lrclib.json");
        JSONArray found = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject entry = all.getJSONObject(i);
            boolean matches = query.containsKey("q")
                    ? holdsAllWords(entry.optString("trackName") + " " + entry.optString("artistName") + " " + entry.optString("albumName"), query.get("q"))
                    : holdsAllWords(entry.optString("trackName"), query.getOrDefault("track_name", ""))
                        && holdsAllWords(entry.optString("artistName"), query.getOrDefault("artist_name", ""));
            if (matches) found.put(entry);
        }
        send(exchange, 200, "application/json", found.toString());
    }

    // ---- Spotify -----------------------------------------------------------------------------------

    private File spotifyFile(String id) {
        return new File(new File(dataDir, "spotify"), id.replaceAll("[^A-Za-z0-9]", "") + ".json");
    }

    private void spotifyEmbed(HttpExchange exchange, String id) throws IOException, JSONException {
        File file = spotifyFile(id);
        if (!file.isFile()) {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
            return;
        }
        JSONObject data = new JSONObject().put("props", new JSONObject().put("pageProps", new JSONObject()
                .put("state", new JSONObject().put("data", new JSONObject().put("entity", new JSONObject(read(file)))))));
        send(exchange, 200, "text/html", "<html><body><script id=\"__NEXT_DATA__\" type=\"application/json\">"
                + data + "</script></body></html>");
    }

    private void spotifyApi(HttpExchange exchange, String id) throws IOException, JSONException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        boolean known;
        synchronized (tokens) {
            known = auth != null && auth.startsWith("Bearer ") && tokens.contains(auth.substring(7));
        }
        if (!known) {
            send(exchange, 401, "application/json", new JSONObject().put("error", new JSONObject().put("status", 401)).toString());
            return;
        }
        File file = spotifyFile(id);
        if (!file.isFile()) {
            send(exchange, 404, "application/json", new JSONObject().put("error", new JSONObject().put("status", 404)).toString());
            return;
        }
        JSONObject entity = new JSONObject(read(file));
        JSONArray items = new JSONArray();
        JSONArray list = entity.optJSONArray("trackList");
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject t = list.getJSONObject(i);
            JSONArray artists = new JSONArray();
            for (String name : t.optString("subtitle").split(",\\s*")) artists.put(new JSONObject().put("name", name));
            items.put(new JSONObject().put("track", new JSONObject().put("name", t.optString("title"))
                    .put("artists", artists).put("duration_ms", t.optLong("duration"))
                    .put("album", new JSONObject().put("name", t.optString("album")))));
        }
        // All tracks come back in one tracks.items list with no next link or total, unlike the
        // Spotify Web API, which pages playlist tracks at most 100 at a time.
        JSONObject playlist = new JSONObject().put("name", entity.optString("name"))
                .put("description", entity.optString("description"))
                .put("owner", new JSONObject().put("display_name", entity.optJSONObject("owner") == null ? "" : entity.getJSONObject("owner").optString("name")))
                .put("tracks", new JSONObject().put("items", items));
        send(exchange, 200, "application/json", playlist.toString());
    }

    // ---- YouTube Music -----------------------------------------------------------------------------

    private void youtubePlaylist(HttpExchange exchange, String listId) throws IOException, JSONException {
        File file = new File(new File(dataDir, "youtube"), listId.replaceAll("[^A-Za-z0-9_-]", "") + ".json");
        if (!file.isFile()) {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>");
            return;
        }
        JSONObject playlist = new JSONObject(read(file));
        JSONArray contents = new JSONArray();
        JSONArray tracks = playlist.optJSONArray("tracks");
        for (int i = 0; tracks != null && i < tracks.length(); i++) {
            JSONObject t = tracks.getJSONObject(i);
            contents.put(new JSONObject().put("playlistVideoRenderer", new JSONObject()
                    .put("videoId", t.optString("videoId"))
                    .put("title", new JSONObject().put("runs", new JSONArray().put(new JSONObject().put("text", t.optString("title")))))
                    .put("shortBylineText", new JSONObject().put("runs", new JSONArray().put(new JSONObject().put("text", t.optString("artist")))))
                    .put("lengthSeconds", String.valueOf(t.optLong("lengthSeconds")))));
        }
        JSONObject initialData = new JSONObject()
                .put("metadata", new JSONObject().put("playlistMetadataRenderer", new JSONObject()
                        .put("title", playlist.optString("title")).put("description", playlist.optString("description"))))
                .put("contents", new JSONObject().put("playlistVideoListRenderer", new JSONObject().put("contents", contents)));
        send(exchange, 200, "text/html", "<html><body><script>var ytInitialData = " + initialData + ";</script></body></html>");
    }

    // ---- helpers -----------------------------------------------------------------------------------

    private JSONArray array(String name) throws IOException, JSONException {
        File file = new File(dataDir, name);
        return file.isFile() ? new JSONArray(read(file)) : new JSONArray();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
