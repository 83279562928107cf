package com.ralrevan.camera;

/**
 * The HTTP response as defined by {@link HttpClientBuilder#doGet()} and
 * {@link HttpClientBuilder#doPost(String)}.
 */
public class HttpResponse {
    /**
     * Immutable once built; only code in this package can create one.
     */
    public final String body;
    public final int code;
    HttpResponse(int code, String body) {
        this.code = code;
        this.body = body;
    }
}
