/*
 * Lazily builds one Retrofit client for the gray config endpoint and gives GrayManager an
 * asynchronous fetch. The network setup matches the video flow client: a common-parameter header
 * interceptor, body logging only in debug, a 10-second read timeout, the gallery base URL and the
 * default converter. The class is package-private, so only code in this package can reach it.
 */
package com.ralsalia.gallery3d.cloudcontrol.gray;

import com.ralsalia.gallery3d.cloudcontrol.gray.bean.GrayResponseBean;
import com.ralsalia.gallery3d.net.BaseUrlProvider;
import com.ralsalia.gallery3d.net.api.GrayControlApi;
import com.ralsalia.gallery3d.net.converter.ConverterFactoryProvider;
import com.ralsalia.gallery3d.net.header.HeaderInterceptor;
import com.ralsalia.gallery3d.net.security.CommonParams;
import com.ralsalia.gallery3d.util.DebugConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Callback;
import retrofit2.Retrofit;

class GrayApiClient extends BaseUrlProvider {
    /**
     * volatile makes the fully constructed client visible to other threads once the double-checked
     * lock publishes it.
     */
    private static volatile GrayApiClient instance;

    private GrayControlApi api;

    /**
     * The first null check skips locking once the client exists; the second check, inside the
     * lock, stops two racing threads from each building a client.
     */
    static GrayApiClient getInstance() {
        if (instance == null) {
            synchronized (GrayApiClient.class) {
                if (instance == null) {
                    instance = new GrayApiClient();
                }
            }
        }
        return instance;
    }

    private GrayApiClient() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        loggingInterceptor.setLevel(DebugConfig.isEnabled() ?
                HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

        // CommonParams.buildParamMap runs once, at singleton construction, and that map feeds the
        // header interceptor for this client.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HeaderInterceptor(CommonParams.buildParamMap()))
                .addInterceptor(loggingInterceptor)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getGalleryBaseUrl())
                .addConverterFactory(ConverterFactoryProvider.createDefault())
                .client(client)
                .build();
        api = retrofit.create(GrayControlApi.class);
    }

    /**
     * Returns immediately; the callback later receives the parsed GrayResponseBean or the failure.
     */
    void fetchGrayConfig(Callback<GrayResponseBean> callback) {
        api.getGrayValue().enqueue(callback);
    }
}
