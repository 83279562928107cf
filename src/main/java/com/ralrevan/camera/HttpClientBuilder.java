/*
 * Sends one GET or POST request through HttpURLConnection, built from a base URL, a header map,
 * query pairs and two timeouts that chained setters fill in, each setter returning the same
 * builder. doGet and doPost hold the object's lock and call buildUrl to append the URL-encoded
 * queries, then createConnection to apply the method, timeouts, headers and key-id headers, then
 * getHttpResponse to read the status and body and disconnect. With request encryption the body and
 * query values pass through CryptoV.encrypt first. With response encryption a non-empty 2xx body
 * passes through CryptoV.decrypt. Any exception on the way is logged and becomes a null result.
 */
package com.ralrevan.camera;

import androidx.annotation.Nullable;

import com.ralrevan.common.log.LogUtils;
import com.ralrevan.common.log.Logger;
import com.selrifen.jcp.generated.scp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A simple HttpClient the ElementSDK uses internally.
 * <p>
 * With request encryption the POST body and each query value are sent encrypted (CryptoV, hex),
 * and the header X-Enc-Key-Id names the key id. With response encryption the header
 * X-Res-Enc-Key-Id asks the server to encrypt a successful body with that key id, and it is
 * decrypted here. doGet and doPost return null when no response could be had.
 */
public class HttpClientBuilder {

    /**
     * Assigned in __scpClassInit, which the static block calls, so they are set before any
     * instance method can run.
     */
    private static String HTTP_T_TAG;
    private static String GET, POST;
    private static Logger LOGGER;

    private final String url;
    private final HashMap<String, String> headers, queries;
    /**
     * Integer rather than int so that null means off; only a non-null id adds its header and
     * triggers encryption or decryption.
     */
    private Integer reqEncKeyId, resEncKeyId;
    /**
     * Kept in milliseconds and cast to int in createConnection, so it must stay at or below
     * Integer.MAX_VALUE ms for the cast to keep its value.
     */
    private long connectTimeout;
    private long readTimeout;
    /**
     * Always this; the setters return it to allow chaining, e.g. new
     * HttpClientBuilder(u).addQuery("a","b").doGet().
     */
    private final HttpClientBuilder instance;

    static {
        scp.initialize();
        __scpClassInit();
    }

    /**
     * Starts with no extra headers.
     */
    public HttpClientBuilder(String url) {
        this(url, new HashMap<>());
    }

    /**
     * Both timeouts default to 120 s, stored as 120000 ms. A null header map is replaced with an
     * empty one; a non-null map is kept as given, not copied.
     */
    public HttpClientBuilder(String url, HashMap<String, String> headers) {
        connectTimeout = TimeUnit.SECONDS.toMillis(120L);
        readTimeout = TimeUnit.SECONDS.toMillis(120L);
        this.url = url;
        this.headers = headers != null ? headers : new HashMap<>();
        queries = new HashMap<>();
        this.instance = this;
    }

    /**
     * Builds the URL from its parts through getUrl before delegating.
     */
    public HttpClientBuilder(String domain, String path, int version, String param, HashMap<String, String> headers) {
        this(getUrl(domain, path, version, param), headers);
    }

    /**
     * @param timeout in seconds
     */
    public HttpClientBuilder setConnectTimeout(long timeout) {
        connectTimeout = TimeUnit.SECONDS.toMillis(timeout);
        return instance;
    }

    /**
     * @param timeout in seconds
     */
    public HttpClientBuilder setIOTimeout(long timeout) {
        readTimeout = TimeUnit.SECONDS.toMillis(timeout);
        return instance;
    }

    public HttpClientBuilder addHeader(String key, String val) {
        headers.put(key, val);
        return instance;
    }

    public HttpClientBuilder addQuery(String k, String v) {
        queries.put(k, v);
        return instance;
    }

    public HttpClientBuilder enableRequestEncryption(int encKeyId) {
        reqEncKeyId = encKeyId;
        return instance;
    }

    public HttpClientBuilder enableResponseEncryption(int encKeyId) {
        resEncKeyId = encKeyId;
        return instance;
    }

    /**
     * doGet and doPost share this object's lock, so one builder sends one request at a time.
     */
    public synchronized HttpResponse doGet() {
        try {
            // A GET has no body, so with request encryption on, only the query values are
            // encrypted.
            return getHttpResponse(createConnection(buildUrl(reqEncKeyId), GET));
        } catch (Exception e) {
            LOGGER.error("{} GET {} failed", e, HTTP_T_TAG, url);
            return null;
        }
    }

    public synchronized HttpResponse doPost(String body) {
        try {
            // The payload is prepared before any connection is opened; without a request key the
            // body is sent as given, UTF-8 encoded.
            String payload = reqEncKeyId != null ? CryptoV.encrypt(body, reqEncKeyId) : body;
            HttpURLConnection connection = createConnection(buildUrl(reqEncKeyId), POST);
            // HttpURLConnection needs output enabled before getOutputStream can send a body.
            connection.setDoOutput(true);
            // The stream is closed before getHttpResponse, so the whole body is sent before the
            // status is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(payload.getBytes(StandardCharsets.UTF_8));
            }
            return getHttpResponse(connection);
        } catch (Exception e) {
            LOGGER.error("{} POST {} failed", e, HTTP_T_TAG, url);
            return null;
        }
    }

    private HttpURLConnection createConnection(URL url, String method) throws IOException {
        if (url == null) {
            // buildUrl returns null on a bad URL; throwing here sends that case into the catch of
            // doGet or doPost, which returns null.
            throw new MalformedURLException(this.url);
        }
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout((int) connectTimeout);
        connection.setReadTimeout((int) readTimeout);
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // User headers go first, so the key-id headers set below replace any user header of
            // the same name.
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        if (reqEncKeyId != null) {
            connection.setRequestProperty("X-Enc-Key-Id", String.valueOf(reqEncKeyId));
        }
        if (resEncKeyId != null) {
            connection.setRequestProperty("X-Res-Enc-Key-Id", String.valueOf(resEncKeyId));
        }
        return connection;
    }

    private HttpResponse getHttpResponse(HttpURLConnection connection) throws Exception {
        try {
            int code = connection.getResponseCode();
            // Only 2xx counts as success, e.g. 204 is ok, while 304 or 404 read the error stream.
            boolean ok = code >= 200 && code < 300;
            InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
            // getErrorStream may return null when the server sent no error body; the body is then
            // the empty string.
            String body = in == null ? "" : readBuffer(new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)));
            // Error bodies and empty bodies are never decrypted; body can be null when readBuffer
            // failed, and that null goes into the response.
            if (ok && resEncKeyId != null && body != null && !body.isEmpty()) {
                body = CryptoV.decrypt(body, resEncKeyId);
            }
            return new HttpResponse(code, body);
        } finally {
            // Runs even when reading or decrypting throws, so the connection is released on every
            // path.
            connection.disconnect();
        }
    }

    @Nullable
    private URL buildUrl(Integer encKeyId) {
        StringBuilder builder = new StringBuilder(url);
        char separator = url.indexOf('?') < 0 ? '?' : '&';
        try {
            // HashMap iteration order, not insertion order, decides the order of the pairs in the
            // URL.
            for (Map.Entry<String, String> query : queries.entrySet()) {
                // Only the value is encrypted, and before URL-encoding, so the ciphertext text is
                // then percent-escaped like any other value; keys stay plain.
                String value = encKeyId != null ? CryptoV.encrypt(query.getValue(), encKeyId) : query.getValue();
                builder.append(separator).append(URLEncoder.encode(query.getKey(), "UTF-8"))
                        .append('=').append(URLEncoder.encode(value, "UTF-8"));
                separator = '&';
            }
            return new URL(builder.toString());
        } catch (MalformedURLException | UnsupportedEncodingException e) {
            LOGGER.error("{} bad url {}", e, HTTP_T_TAG, url);
            return null;
        }
    }

    /**
     * url/path/v{version}/method, e.g. https://host/users/v2/list.
     */
    private static String getUrl(String url, String path, int version, String method) {
        return url + "/" + path + "/v" + version + "/" + method;
    }

    private static String readBuffer(BufferedReader bufferedReader) {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        try {
            // read returns -1 at end of stream; each pass appends just the n characters it read,
            // up to 4096.
            for (int n; (n = bufferedReader.read(buffer)) >= 0; ) {
                builder.append(buffer, 0, n);
            }
            return builder.toString();
        } catch (IOException e) {
            LOGGER.error("{} read failed", e, HTTP_T_TAG);
            // Null instead of a partial body, so a failed read is distinguishable from an empty
            // one.
            return null;
        } finally {
            try {
                // Closing the reader also closes the connection's input stream beneath it.
                bufferedReader.close();
            } catch (IOException ignored) {
            }
        }
    }

    static void __scpClassInit() {
        HTTP_T_TAG = "HttpClientBuilder";
        GET = "GET";
        POST = "POST";
        LOGGER = LogUtils.getLogger();
    }
}
