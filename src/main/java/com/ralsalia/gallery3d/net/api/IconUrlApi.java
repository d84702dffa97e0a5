/*
 * Retrofit interface: one GET of "iconurl" under the base URL gives the icon-and-link bean.
 */
package com.ralsalia.gallery3d.net.api;

import com.ralsalia.gallery3d.cloudcontrol.iconurl.bean.IconUrlResponseBean;

import retrofit2.Call;
import retrofit2.http.GET;

public interface IconUrlApi {
    @GET("iconurl")
    Call<IconUrlResponseBean> getIconAndUrl();
}
