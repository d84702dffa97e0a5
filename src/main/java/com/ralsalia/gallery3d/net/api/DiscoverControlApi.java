/*
 * Retrofit interface: a GET of "discover", relative to the base URL, read into the discover bean.
 */
package com.ralsalia.gallery3d.net.api;

import com.ralsalia.gallery3d.cloudcontrol.discover.bean.DiscoverResponseBean;

import retrofit2.Call;
import retrofit2.http.GET;

public interface DiscoverControlApi {
    @GET("discover")
    Call<DiscoverResponseBean> getDiscoverValue();
}
