package com.ralrevan.camera;

import androidx.annotation.Nullable;

import com.ralrevan.common.log.Logger;
import com.selrifen.jcp.generated.scp;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * A simple HttpClient the ElementSDK uses internally.
 */
public class HttpClientBuilder {

    private static String HTTP_T_TAG;
    private static String GET, POST;
    private static Logger LOGGER;

    private final String url;
    private final HashMap<String, String> headers, queries;
    private Integer reqEncKeyId, resEncKeyId;
    private long connectTimeout;
    private long readTimeout;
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

    public native HttpClientBuilder setConnectTimeout(long timeout);

    public native HttpClientBuilder setIOTimeout(long timeout);

    public native HttpClientBuilder addHeader(String key, String val);

    public native HttpClientBuilder addQuery(String k, String v);

    public native HttpClientBuilder enableRequestEncryption(int encKeyId);

    public native HttpClientBuilder enableResponseEncryption(int encKeyId);

    /**
     * doGet and doPost share this object's lock, so one builder sends one request at a time.
     */
    public synchronized native HttpResponse doGet();

    public synchronized native HttpResponse doPost(String body);

    private native HttpURLConnection createConnection(URL url, String method) throws IOException;

    private native HttpResponse getHttpResponse(HttpURLConnection url) throws Exception;

    @Nullable
    private native URL buildUrl(Integer encKeyId);

    private static native String getUrl(String url, String path, int version, String method);

    private static native String readBuffer(BufferedReader bufferedReader);

    static native void __scpClassInit();
}
