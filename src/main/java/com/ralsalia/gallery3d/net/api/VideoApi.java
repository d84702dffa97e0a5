/*
 * Retrofit interface: a GET of "videos" with the int argument sent as the query parameter count,
 * for example videos?count=2.
 */
package com.ralsalia.gallery3d.net.api;

import com.ralsalia.gallery3d.tubeyeah.video.bean.VideoListResponseBean;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface VideoApi {
    @GET("videos")
    Call<VideoListResponseBean> getVideoList(@Query("count") int refreshOrLoad);
}
