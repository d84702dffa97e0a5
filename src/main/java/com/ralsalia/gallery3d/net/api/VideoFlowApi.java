/*
 * Retrofit interface: a GET of "videoflow" under the base URL, read into the video flow bean.
 */
package com.ralsalia.gallery3d.net.api;

import com.ralsalia.gallery3d.cloudcontrol.flow.bean.VideoFlowResponseBean;

import retrofit2.Call;
import retrofit2.http.GET;

public interface VideoFlowApi {
    @GET("videoflow")
    Call<VideoFlowResponseBean> getVideoFlowValue();
}
