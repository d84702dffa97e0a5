/*
 * Sends a GET request on OkHttp's background dispatcher and reports the outcome on the main
 * thread. get() starts a GetBuilder that holds the URL, build() turns it into a Request wrapped in
 * a RequestCall, and execute enqueues that request on one shared client. A non-2xx status or a
 * parse failure takes the same path as a network failure and ends in callback.onError, always with
 * id 0.
 */
package com.eldevan.ad.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.eldevan.ad.okhttp.callback.JsonDataCryptorCallback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP GET in the background: get().url(u).build().execute(callback). The callback runs on the
 * main thread.
 */
public class OkHttpUtils {

    /**
     * One client serves every request, so all calls share its connection pool and dispatcher.
     */
    private static final OkHttpClient client = new OkHttpClient();

    public static GetBuilder get() {
        return new GetBuilder();
    }

    public static class GetBuilder {
        private String url;

        public GetBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestCall build() {
            return new RequestCall(new Request.Builder().url(url).build());
        }
    }

    public static class RequestCall {
        private final Request request;

        RequestCall(Request request) {
            this.request = request;
        }

        public <T> void execute(final JsonDataCryptorCallback<T> callback) {
            // The handler is bound to the main looper, so both callbacks reach the main thread
            // even when execute is called from a worker thread.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(final Call call, final IOException e) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(call, e, 0);
                        }
                    });
                }

                @Override
                public void onResponse(final Call call, Response response) {
                    try {
                        if (!response.isSuccessful()) {
                            // Turns any status outside 200–299 into an exception, so that it
                            // reaches onError; a 404, for example, reports "responseCode = 404".
                            throw new IOException("responseCode = " + response.code());
                        }
                        // The body is parsed here on the background thread, so only the finished
                        // result is posted to the main thread.
                        final T result = callback.parseNetworkResponse(response);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResponse(result, 0);
                            }
                        });
                    } catch (final Exception e) {
                        // Gson errors and the empty-body error are wrapped, so onError always
                        // receives an IOException.
                        onFailure(call, e instanceof IOException ? (IOException) e : new IOException(e));
                    } finally {
                        // The response is closed on both paths; parsing has already read the whole
                        // body.
                        response.close();
                    }
                }
            });
        }
    }
}
