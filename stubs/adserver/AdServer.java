/*
 * Stand-in for the Dgad ad server (hosts api.adserver.example, api.adnet.example and
 * api.adservice.example, paths /v2/*.php). A plain HTTP server on 127.0.0.1 that the SDK reaches
 * through the JVM's proxy setting (proxy()); its answers come from the data file answers.json and
 * the placeholder files beside it, chosen by the request's path and params:
 * appwall_receive.php (by "type"), banner_receive.php (starting after the ad named by "id"),
 * video_receive.php, audio_receive.php, design.php, poll.php?key=K, get_banner.php?key=K&type=1
 * (K.png, else placeholder.png) or type=2 ([1]), click.php (the link of "key"; ["0"] when unknown),
 * installed.php, video_callback.php, media.php?f=NAME (the file NAME.png, NAME.mp4 or NAME.wav).
 * answer(name, json) makes the SDK's hosts answer json for a name ("banner_receive.php" or, more
 * narrowly, "appwall_receive.php?type=2"); other hosts keep the data file's answers, so a test's
 * {"red": "http://red.example/v2/banner_receive.php"} redirects to a server giving ads.
 * refuse(name) makes them fail such requests (HTTP 503), as an unreachable server would.
 * The poll form of a video: answer("video_receive.php",
 * "{\"p\":1,\"a\":[[\"quiz_ad@\",\"http://api.adserver.example/v2/poll.php?key=quiz_ad\"]]}").
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdServer {

    static final File DIR = new File("stubs/adserver");
    static final List<String> HOSTS = Arrays.asList("api.adserver.example", "api.adnet.example", "api.adservice.example");

    /** Each request as "METHOD absoluteURL params", params being the decoded form body and query (the query wins). */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private final JSONObject data;
    private final Map<String, String> overrides = new ConcurrentHashMap<>();
    private HttpServer server;
    private ExecutorService executor;

    public AdServer() {
        try {
            data = new JSONObject(new String(Files.readAllBytes(new File(DIR, "answers.json").toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + new File(DIR, "answers.json").getAbsolutePath(), e);
        }
    }

    public int start() {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", this::handle);
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
        return server.getAddress().getPort();
    }

    public void proxy() {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The SDK's hosts answer json for name from now on; a null json gives the data file's answer back. */
    public void answer(String name, String json) {
        if (json == null) overrides.remove(name);
        else overrides.put(name, json);
    }

    /** The SDK's hosts fail requests for name (HTTP 503) from now on; answer(name, null) ends it. */
    public void refuse(String name) {
        overrides.put(name, "");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String uri = ex.getRequestURI().toString();
            String url = uri.startsWith("http") ? uri : "http://" + ex.getRequestHeaders().getFirst("Host") + uri;
            Map<String, String> params = new LinkedHashMap<>();
            parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            parse(ex.getRequestURI().getRawQuery(), params);
            StringBuilder line = new StringBuilder(ex.getRequestMethod()).append(' ').append(url);
            String sep = " ";
            for (Map.Entry<String, String> p : params.entrySet()) {
                line.append(sep).append(p.getKey()).append('=').append(p.getValue());
                sep = "&";
            }
            requests.add(line.toString());
            System.out.println("server: " + line);

            String path = ex.getRequestURI().getPath();
            String name = path.substring(path.lastIndexOf('/') + 1);
            String override = null;
            if (path.startsWith("/v2/") && HOSTS.contains(ex.getRequestURI().getHost() != null
                    ? ex.getRequestURI().getHost() : ex.getRequestHeaders().getFirst("Host"))) {
                if (params.containsKey("type")) override = overrides.get(name + "?type=" + params.get("type"));
                if (override == null) override = overrides.get(name);
            }
            if ("".equals(override)) send(ex, 503, "text/plain", new byte[0]);
            else if (override != null) send(ex, 200, "application/json", override.getBytes(StandardCharsets.UTF_8));
            else if (!path.startsWith("/v2/")) send(ex, 404, "text/plain", new byte[0]);
            else answer(ex, name, params);
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        }
    }

    private void answer(HttpExchange ex, String name, Map<String, String> params) throws Exception {
        String key = params.getOrDefault("key", "");
        JSONObject answers = data.getJSONObject("answers");
        Object json = null;
        switch (name) {
            case "appwall_receive.php":
                json = answers.optJSONObject(name + "?type=" + params.get("type"));
                break;
            case "banner_receive.php":
                // the ads after the one the SDK shows now ("id") come first
                JSONObject banner = new JSONObject(answers.getJSONObject(name).toString());
                JSONArray ads = banner.getJSONArray("a"), rotated = new JSONArray();
                int shown = -1;
                for (int i = 0; i < ads.length(); i++)
                    if (ads.getJSONArray(i).getString(0).equals(params.get("id"))) shown = i;
                for (int i = 1; i <= ads.length(); i++) rotated.put(ads.get((shown + i) % ads.length()));
                json = banner.put("a", rotated);
                break;
            case "video_receive.php":
            case "audio_receive.php":
                json = answers.getJSONObject(name);
                break;
            case "design.php":
                json = data.getJSONArray("design");
                break;
            case "poll.php":
                json = data.getJSONObject("polls").optJSONArray(key);
                break;
            case "click.php":
                json = new JSONArray().put(data.getJSONObject("links").optString(key, "0"));
                break;
            case "installed.php":
                new JSONArray(params.get("list"));
                json = new JSONArray().put(1);
                break;
            case "video_callback.php":
                json = new JSONArray().put(key.isEmpty() ? 0 : 1);
                break;
            case "get_banner.php":
                if ("2".equals(params.get("type"))) json = new JSONArray().put(key.isEmpty() ? 0 : 1);
                else if ("1".equals(params.get("type"))) {
                    File png = new File(DIR, key + ".png");
                    if (!key.matches("\\w+") || !png.isFile()) png = new File(DIR, "placeholder.png");
                    send(ex, 200, "image/png", Files.readAllBytes(png.toPath()));
                    return;
                }
                break;
            case "media.php":
                String f = params.getOrDefault("f", "");
                for (String type : new String[] {"png:image/png", "mp4:video/mp4", "wav:audio/wav"}) {
                    File file = new File(DIR, f + "." + type.substring(0, 3));
                    if (f.matches("\\w+") && file.isFile()) {
                        send(ex, 200, type.substring(4), Files.readAllBytes(file.toPath()));
                        return;
                    }
                }
                break;
        }
        if (json == null) send(ex, 404, "text/plain", new byte[0]);
        else send(ex, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void parse(String query, Map<String, String> params) {
        if (query == null || query.isEmpty()) return;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
