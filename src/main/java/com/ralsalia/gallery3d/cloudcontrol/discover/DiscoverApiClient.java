/*
 * Builds one shared Retrofit client for the discover endpoint and sends its request
 * asynchronously. The constructor sets up OkHttp with a common-parameter header interceptor, a
 * logging interceptor and a 10-second read timeout. It then binds that client to the gallery base
 * URL and creates the DiscoverControlApi proxy. Callers get the instance through getInstance and
 * call requestDiscover.
 */
package com.ralsalia.gallery3d.cloudcontrol.discover;

import com.ralsalia.gallery3d.cloudcontrol.discover.bean.DiscoverResponseBean;
import com.ralsalia.gallery3d.net.BaseUrlProvider;
import com.ralsalia.gallery3d.net.api.DiscoverControlApi;
import com.ralsalia.gallery3d.net.converter.ConverterFactoryProvider;
import com.ralsalia.gallery3d.net.header.HeaderInterceptor;
import com.ralsalia.gallery3d.net.security.CommonParams;
import com.ralsalia.gallery3d.util.DebugConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

public class DiscoverApiClient extends BaseUrlProvider {
    /**
     * Volatile is needed for the double-checked locking in getInstance, so that other threads
     * never see a partly constructed client.
     */
    private static volatile DiscoverApiClient instance;
    private DiscoverControlApi api;

    static DiscoverApiClient getInstance() {
        if (instance == null) {
            synchronized (DiscoverApiClient.class) {
                if (instance == null) {
                    instance = new DiscoverApiClient();
                }
            }
        }
        return instance;
    }

    private DiscoverApiClient() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Full request and response bodies are logged only when debug is enabled.
        loggingInterceptor.setLevel(DebugConfig.isEnabled() ? HttpLoggingInterceptor.Level.BODY
                : HttpLoggingInterceptor.Level.NONE);
        // Interceptors run in the order they are added, so the logger sees the headers added
        // first. The parameter map is built once, when the singleton is created.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new HeaderInterceptor(CommonParams.buildParamMap()))
                .addInterceptor(loggingInterceptor)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();
        api = new Retrofit.Builder()
                .baseUrl(getGalleryBaseUrl())
                .addConverterFactory(ConverterFactoryProvider.createDefault())
                .client(client)
                .build()
                .create(DiscoverControlApi.class);
    }

    void requestDiscover(Callback<DiscoverResponseBean> callback) {
        // A new Call is created on every request, because a Retrofit Call can be enqueued only
        // once.
        Call<DiscoverResponseBean> call = api.getDiscoverValue();
        // This returns at once, and the outcome arrives later through onResponse or onFailure.
        call.enqueue(callback);
    }
}
