/*
 * OkHttp interceptor that copies each entry of the given map onto every outgoing request as a
 * header, then passes the rebuilt request down the chain.
 */
package com.ralsalia.gallery3d.net.header;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the common parameters to each request as headers.
 */
public class HeaderInterceptor implements Interceptor {

    private final Map<String, String> params;

    public HeaderInterceptor(Map<String, String> params) {
        this.params = params;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request.Builder builder = chain.request().newBuilder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() != null) {
                // header replaces any header of the same name already on the request; entries with
                // a null value are skipped, because a header needs a value.
                builder.header(entry.getKey(), entry.getValue());
            }
        }
        return chain.proceed(builder.build());
    }
}
