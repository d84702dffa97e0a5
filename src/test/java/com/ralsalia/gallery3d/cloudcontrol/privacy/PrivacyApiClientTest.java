/*
 * Fetches the agreement page URL and the consent data through PrivacyApiClient's Retrofit calls
 * against LocalServer and checks the parsed beans. Both calls are started together, and each
 * callback stores the response body in its own AtomicReference. await polls until both references
 * are set.
 */
package com.ralsalia.gallery3d.cloudcontrol.privacy;

import static localserver.TestData.await;
import static localserver.TestData.write;
import static org.junit.Assert.assertEquals;

import com.ralsalia.gallery3d.cloudcontrol.privacy.bean.AgreementResBean;
import com.ralsalia.gallery3d.cloudcontrol.privacy.bean.AgreementResDataBean;

import java.util.concurrent.atomic.AtomicReference;

import localserver.LocalServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@RunWith(RobolectricTestRunner.class)
public class PrivacyApiClientTest {

    @Rule
    public TemporaryFolder data = new TemporaryFolder();

    /**
     * Adapts an AtomicReference to a Retrofit Callback. A response sets the reference to its body,
     * which Retrofit gives as null for an error response. A failure leaves the reference
     * untouched, so the await keeps waiting.
     */
    static <T> Callback<T> into(final AtomicReference<T> result) {
        return new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {
                result.set(response.body());
            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
            }
        };
    }

    @Test
    public void fetchesAgreementPageAndConsentText() throws Exception {
        String base = LocalServer.start(data.getRoot());
        write(data.getRoot(), "gallery/agreement", "{\"code\":\"0\",\"data\":\"${server}/pages/agreement.html\"}");
        write(data.getRoot(), "gallery/agreement_data", "{\"code\":\"0\",\"data\":"
                + "{\"url\":\"${server}/pages/agreement.html\",\"confirmData\":\"I agree\"}}");
        final AtomicReference<AgreementResBean> page = new AtomicReference<>();
        final AtomicReference<AgreementResDataBean> consent = new AtomicReference<>();
        PrivacyApiClient.getInstance().fetchUserAgreement(into(page));
        PrivacyApiClient.getInstance().fetchUserAgreementData(into(consent));
        await(() -> page.get() != null && consent.get() != null);
        // ${server} becomes the base returned by start, which ends in a slash, so the URL is base
        // + pages/agreement.html.
        assertEquals(base + "pages/agreement.html", page.get().data);
        assertEquals(base + "pages/agreement.html", consent.get().data.url);
        assertEquals("I agree", consent.get().data.confirmData);
    }
}
