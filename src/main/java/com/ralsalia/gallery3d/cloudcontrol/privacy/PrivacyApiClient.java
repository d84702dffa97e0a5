/*
 * Provides one lazily created client for the privacy agreement endpoints on the gallery base URL.
 * It is assembled the same way as the other cloud-control clients: common header parameters, body
 * logging only when debug config is enabled, a ten-second read timeout and the default converter.
 * Each of its two fetch methods queues one asynchronous call and passes the parsed
 * AgreementResBean or AgreementResDataBean to the caller's callback.
 */
package com.ralsalia.gallery3d.cloudcontrol.privacy;

import com.ralsalia.gallery3d.cloudcontrol.iconurl.IconUrlApiClient;
import com.ralsalia.gallery3d.cloudcontrol.privacy.bean.AgreementResBean;
import com.ralsalia.gallery3d.cloudcontrol.privacy.bean.AgreementResDataBean;
import com.ralsalia.gallery3d.net.BaseUrlProvider;
import com.ralsalia.gallery3d.net.api.PrivacyApi;
import com.ralsalia.gallery3d.net.converter.ConverterFactoryProvider;
import com.ralsalia.gallery3d.net.header.HeaderInterceptor;
import com.ralsalia.gallery3d.net.security.CommonParams;
import com.ralsalia.gallery3d.util.DebugConfig;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Callback;
import retrofit2.Retrofit;

public class PrivacyApiClient extends BaseUrlProvider {

    /**
     * Marked volatile so the double-checked lock in getInstance hands other threads a fully
     * constructed client.
     */
    private static volatile PrivacyApiClient instance;

    private PrivacyApi privacyApi;

    /**
     * Checks before and after taking a lock, so concurrent first calls construct only one client.
     */
    public static PrivacyApiClient getInstance() {
        if (instance == null) {
            synchronized (IconUrlApiClient.class) {
                if (instance == null) {
                    instance = new PrivacyApiClient();
                }
            }
        }
        return instance;
    }

    private PrivacyApiClient() {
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

        privacyApi = retrofit.create(PrivacyApi.class);
    }

    /**
     * Returns at once; the parsed agreement or the failure arrives later through the callback.
     */
    public void fetchUserAgreement(Callback<AgreementResBean> callback) {
        privacyApi.getUserAgreement().enqueue(callback);
    }

    /**
     * Same as fetchUserAgreement, but calls the agreement-data endpoint and delivers an
     * AgreementResDataBean.
     */
    public void fetchUserAgreementData(Callback<AgreementResDataBean> callback) {
        privacyApi.getUserAgreementData().enqueue(callback);
    }
}
