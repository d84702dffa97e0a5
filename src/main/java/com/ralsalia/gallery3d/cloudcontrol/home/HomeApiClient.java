/*
 * Lazily builds one shared Retrofit-backed HomeApi client against the gallery base URL. The
 * constructor builds an OkHttp client that adds the common header parameters to every request. It
 * logs full bodies only when debug config is enabled and allows ten seconds for reads. It then
 * binds HomeApi through the default converter factory.
 */
package com.ralsalia.gallery3d.cloudcontrol.home;

import com.ralsalia.gallery3d.net.BaseUrlProvider;
import com.ralsalia.gallery3d.net.api.HomeApi;
import com.ralsalia.gallery3d.net.converter.ConverterFactoryProvider;
import com.ralsalia.gallery3d.net.header.HeaderInterceptor;
import com.ralsalia.gallery3d.net.security.CommonParams;
import com.ralsalia.gallery3d.util.DebugConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;

class HomeApiClient extends BaseUrlProvider {

    /**
     * Marked volatile so the double-checked lock in getInstance hands other threads a fully
     * constructed client.
     */
    private static volatile HomeApiClient instance;

    private HomeApi homeApi;

    /**
     * Checks once without the lock as the fast path, then again inside it, so two threads racing
     * on the first call still create only one client.
     */
    static HomeApiClient getInstance() {
        if (instance == null) {
            synchronized (HomeApiClient.class) {
                if (instance == null) {
                    instance = new HomeApiClient();
                }
            }
        }
        return instance;
    }

    private HomeApiClient() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(DebugConfig.isEnabled()
                ? HttpLoggingInterceptor.Level.BODY
                : HttpLoggingInterceptor.Level.NONE);

        // The header interceptor is added before the logger, so logged requests already carry the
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

        homeApi = retrofit.create(HomeApi.class);
    }


}
