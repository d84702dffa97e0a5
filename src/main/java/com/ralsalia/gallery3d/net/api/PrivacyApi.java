/*
 * Retrofit interface with two GETs under the base URL: "agreement" returns the agreement bean, and
 * "agreement_data" returns its data bean.
 */
package com.ralsalia.gallery3d.net.api;

import com.ralsalia.gallery3d.cloudcontrol.privacy.bean.AgreementResBean;
import com.ralsalia.gallery3d.cloudcontrol.privacy.bean.AgreementResDataBean;

import retrofit2.Call;
import retrofit2.http.GET;

public interface PrivacyApi {
    @GET("agreement")
    Call<AgreementResBean> getUserAgreement();

    @GET("agreement_data")
    Call<AgreementResDataBean> getUserAgreementData();
}
