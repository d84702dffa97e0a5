/*
 * Holds one Retrofit-backed VideoApi for the video feed and offers a single asynchronous list
 * request on it. The constructor builds an OkHttp client with three settings: a HeaderInterceptor
 * made from CommonParams' parameter map, a logger and a 10-second read timeout. It then points
 * Retrofit at the base URL inherited from BaseUrlProvider.
 */
package com.ralsalia.gallery3d.tubeyeah.video;

import com.ralsalia.gallery3d.net.BaseUrlProvider;
import com.ralsalia.gallery3d.net.api.VideoApi;
import com.ralsalia.gallery3d.net.converter.ConverterFactoryProvider;
import com.ralsalia.gallery3d.net.header.HeaderInterceptor;
import com.ralsalia.gallery3d.net.security.CommonParams;
import com.ralsalia.gallery3d.tubeyeah.video.bean.VideoListResponseBean;
import com.ralsalia.gallery3d.util.DebugConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;

public class VideoApiClient extends BaseUrlProvider {

    private VideoApi videoApi;

    /**
     * INSTANCE is built on the first call, when the JVM initializes InstanceHolder; class
     * initialization runs once, so concurrent first calls still share one client.
     */
    public static VideoApiClient getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private VideoApiClient() {

        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Full bodies are logged only while DebugConfig is enabled; at NONE the interceptor writes
        // nothing.
        loggingInterceptor.setLevel(DebugConfig.isEnabled() ? HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

        // Interceptors run in the order added, so the logger sees any change HeaderInterceptor
        // makes to the request. Only the read timeout is changed from the default.
        OkHttpClient okClient = new OkHttpClient.Builder()
                .addInterceptor(new HeaderInterceptor(CommonParams.buildParamMap()))
                .addInterceptor(loggingInterceptor)
                .readTimeout(10, TimeUnit.SECONDS)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(getTubeyeahBaseUrl())
                .addConverterFactory(ConverterFactoryProvider.createDefault())
                .client(okClient)
                .build();
        videoApi = retrofit.create(VideoApi.class);

    }

    /**
     * Returns at once, and the callback later gets onResponse or onFailure. refreshOrLoad goes to
     * getVideoList unchanged; VideoListLoader always sends 10.
     */
    void fetchVideoList(Callback<VideoListResponseBean> callback, int refreshOrLoad) {
        Call<VideoListResponseBean> call = videoApi.getVideoList(refreshOrLoad);
        call.enqueue(callback);
    }


    private static class InstanceHolder {
        public static VideoApiClient INSTANCE = new VideoApiClient();
    }

}
