/*
 * Sends one configured HTTP call and returns the answer as text or JSON. Fields are set directly,
 * and the chainable methods set the timeouts and cache directory. execute reads either a cached
 * file or the network. The JSON getters parse that text, and both wrap each checked failure in a
 * RuntimeException, so callers handle a single kind. The cache is consulted only when useCache is
 * true and cacheDir has been given.
 */
package ir.pelravik;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request to the ad server: a POST of params when they are set, else a GET. With useCache, the
 * answer is kept in cacheDir under cacheName (or a name made from the url) and read from there.
 * A failed request or an answer that isn't the JSON asked for throws a RuntimeException.
 */
final class HttpRequest {

    String url;
    List<NameValuePair> params;
    String cacheName = "";
    boolean useCache;

    private String cacheDir;
    private int connectTimeout = 10000, readTimeout = 10000;

    HttpRequest cacheDir(String cacheDir) {
        this.cacheDir = cacheDir;
        return this;
    }

    /**
     * Names the cache file after the url when no cacheName is given.
     */
    HttpRequest prepare() {
        // A cacheName that is already set is kept. So a name given by the caller wins, and after
        // the first call the name stays the same even if url changes.
        if (cacheName == null || cacheName.equals(""))
            cacheName = AdUtils.hashName(url);
        return this;
    }

    HttpRequest connectTimeout(int millis) {
        connectTimeout = millis;
        return this;
    }

    HttpRequest readTimeout(int millis) {
        readTimeout = millis;
        return this;
    }

    String execute() {
        try {
            return fetch();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private String fetch() throws IOException {
        // Calling prepare here fills cacheName before the file is named. With useCache off or no
        // cacheDir, cache stays null and every call goes to the network.
        File cache = useCache && cacheDir != null ? new File(cacheDir, prepare().cacheName) : null;
        // A missing or empty file has length 0 and falls through to the network, so only a
        // non-empty stored answer is reused. It is reused however old it is.
        if (cache != null && cache.length() > 0)
            return new String(read(new FileInputStream(cache)), "UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        // When params are present, the request becomes a form POST, because setDoOutput switches
        // HttpURLConnection to POST. Each name and value is URL-encoded; for example, a pair "a b"
        // = "1&2" becomes a+b=1%262. A null value becomes the text "null".
        if (params != null) {
            StringBuilder body = new StringBuilder();
            for (NameValuePair pair : params) {
                if (body.length() > 0)
                    body.append('&');
                body.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(pair.getValue()), "UTF-8"));
            }
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
        }
        // A status other than 200 throws before anything is written, so a failed answer never
        // lands in the cache file.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
        byte[] answer = read(connection.getInputStream());
        // The answer is written only after it was read in full, so the cache file holds the whole
        // body.
        if (cache != null) {
            FileOutputStream out = new FileOutputStream(cache);
            out.write(answer);
            out.close();
        }
        return new String(answer, "UTF-8");
    }

    JSONObject getJsonObject() {
        try {
            return new JSONObject(execute());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    JSONArray getJSONArray() {
        try {
            return new JSONArray(execute());
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads until the end of the stream and then closes the stream itself, so callers of read do
     * not close it.
     */
    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; )
            bytes.write(buffer, 0, n);
        in.close();
        return bytes.toByteArray();
    }
}
