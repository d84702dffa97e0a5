/*
 * Provides one lazily created client that requests icon-and-link entries from IconUrlApi on the
 * gallery base URL. The constructor sets up OkHttp with the common header parameters, body logging
 * only when debug config is enabled, and a ten-second read timeout. It then plugs that client into
 * Retrofit with the default converter. fetchIconAndUrl queues the request asynchronously, so
 * results reach the caller only through its callback.
 */
package com.ralsalia.gallery3d.cloudcontrol.iconurl;

import com.ralsalia.gallery3d.cloudcontrol.iconurl.bean.IconUrlResponseBean;
import com.ralsalia.gallery3d.net.BaseUrlProvider;
import com.ralsalia.gallery3d.net.api.IconUrlApi;
import com.ralsalia.gallery3d.net.converter.ConverterFactoryProvider;
import com.ralsalia.gallery3d.net.header.HeaderInterceptor;
import com.ralsalia.gallery3d.net.security.CommonParams;
import com.ralsalia.gallery3d.util.DebugConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Callback;
import retrofit2.Retrofit;

public class IconUrlApiClient extends BaseUrlProvider {

    /**
     * Marked volatile so the double-checked lock in getInstance hands other threads a fully
     * constructed client.
     */
    private static volatile IconUrlApiClient instance;

    private IconUrlApi iconUrlApi;

    /**
     * Checks before and after taking the lock, so concurrent first calls construct only one
     * client.
     */
    static IconUrlApiClient getInstance() {
        if (instance == null) {
            synchronized (IconUrlApiClient.class) {
                if (instance == null) {
                    instance = new IconUrlApiClient();
                }
            }
        }
        return instance;
    }

    private IconUrlApiClient() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(DebugConfig.isEnabled()
                ? HttpLoggingInterceptor.Level.BODY
                : HttpLoggingInterceptor.Level.NONE);

        // The header interceptor runs before the logger, so logged requests already include the
        // common parameters.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HeaderInterceptor(CommonParams.buildParamMap()))
                .addInterceptor(logging)
                .readTimeout(10, TimeUnit.SECONDS)  //设置读取超时时间10秒
                .build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getGalleryBaseUrl())
                .addConverterFactory(ConverterFactoryProvider.createDefault())
                .client(client)
                .build();

        iconUrlApi = retrofit.create(IconUrlApi.class);
    }

    /**
     * Returns immediately; Retrofit runs the request in the background and reports success or
     * failure to the given callback, which IconUrlManager supplies.
     */
    void fetchIconAndUrl(Callback<IconUrlResponseBean> callback) {
        iconUrlApi.getIconAndUrl().enqueue(callback);
    }

}
