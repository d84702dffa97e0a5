/*
 * Builds one Retrofit client for the video flow endpoint and gives VideoFlowManager a single
 * asynchronous fetch. The constructor sets up OkHttp with a header interceptor built from the
 * common parameter map, a logging interceptor and a 10-second read timeout. It then points
 * Retrofit at the gallery base URL with the default converter and creates the VideoFlowApi proxy.
 */
package com.ralsalia.gallery3d.cloudcontrol.flow;

import com.ralsalia.gallery3d.cloudcontrol.flow.bean.VideoFlowResponseBean;
import com.ralsalia.gallery3d.net.BaseUrlProvider;
import com.ralsalia.gallery3d.net.api.VideoFlowApi;
import com.ralsalia.gallery3d.net.converter.ConverterFactoryProvider;
import com.ralsalia.gallery3d.net.header.HeaderInterceptor;
import com.ralsalia.gallery3d.net.security.CommonParams;
import com.ralsalia.gallery3d.util.DebugConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Callback;
import retrofit2.Retrofit;

public class VideoFlowApiClient extends BaseUrlProvider {
    private VideoFlowApi api;

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class initialization
     * makes sure it is built only once across threads.
     */
    private static class SingletonHolder {
        public static VideoFlowApiClient INSTANCE = new VideoFlowApiClient();
    }

    public static VideoFlowApiClient getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private VideoFlowApiClient() {
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Full bodies are logged only when debug is enabled; NONE keeps response content out of
        // the logs otherwise.
        loggingInterceptor.setLevel(DebugConfig.isEnabled() ?
                HttpLoggingInterceptor.Level.BODY : HttpLoggingInterceptor.Level.NONE);

        // CommonParams.buildParamMap runs once, when the singleton is constructed, and that map
        // feeds the header interceptor for this client.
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
        api = retrofit.create(VideoFlowApi.class);
    }

    /**
     * enqueue returns at once, and the parsed result or the failure reaches the callback later.
     */
    void fetchVideoFlow(Callback<VideoFlowResponseBean> callback) {
        api.getVideoFlowValue().enqueue(callback);
    }
}
