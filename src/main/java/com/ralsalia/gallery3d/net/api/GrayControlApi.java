/*
 * Retrofit interface that reads the gray setting with a GET of "gray" under the base URL.
 */
package com.ralsalia.gallery3d.net.api;

import com.ralsalia.gallery3d.cloudcontrol.gray.bean.GrayResponseBean;

import retrofit2.Call;
import retrofit2.http.GET;

public interface GrayControlApi {
    @GET("gray")
    Call<GrayResponseBean> getGrayValue();
}
