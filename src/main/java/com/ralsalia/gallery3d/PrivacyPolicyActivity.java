/*
 * Shows the user agreement in a WebView, preferring a URL fetched from PrivacyApiClient and
 * falling back to the bundled UserAgreement.html asset. findViews must run before setupViews,
 * because setupWebView uses the WebView that findViews looks up and then starts fetchAgreement.
 * The fetch callback loads either the remote URL, which it stores in agreementUrl, or the asset.
 * The WebViewClient then toggles the loading layout and replaces a failed page with the asset. The
 * retry button reloads the stored URL or fetches again, and onDestroy releases the WebView, after
 * which the null checks on webView turn late loads into no-ops.
 */
package com.ralsalia.gallery3d;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.zalvilor.android.ui.base.BaseActivity;
import com.ralsalia.gallery3d.cloudcontrol.privacy.PrivacyApiClient;
import com.ralsalia.gallery3d.cloudcontrol.privacy.bean.AgreementResBean;
import com.ralsalia.gallery3d.util.WebViewUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PrivacyPolicyActivity extends BaseActivity {

    private static final String TAG = PrivacyPolicyActivity.class.getSimpleName();
    private WebView webView;
    private WebSettings webSettings;
    private LinearLayout webViewContainer;
    private LinearLayout loadingLayout;
    private LinearLayout loadErrorLayout;
    private ImageButton networkButton;
    /**
     * Last code passed to onReceivedError; 0 means none is pending, and a nonzero value makes
     * onPageFinished load the bundled page once more.
     */
    private int errorCode;
    /**
     * Set only when the fetch returns code "0" with non-empty data; while empty, the retry button
     * requests the agreement again instead of reloading.
     */
    private String agreementUrl = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setupContentView() {
        super.setupContentView();
        setContentView(R.layout.activity_user_agreement);
    }

    @Override
    protected void findViews() {
        super.findViews();
        webViewContainer = (LinearLayout) findViewById(R.id.webViewParent);
        webView = (WebView) findViewById(R.id.webView);

        networkButton = (ImageButton) findViewById(R.id.network_click);
        networkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (webView != null && !TextUtils.isEmpty(agreementUrl)) {
                    // Clearing the code first stops a code left from an earlier failure from
                    // making onPageFinished replace this retry with the bundled page.
                    errorCode = 0;
                    webView.loadUrl(agreementUrl);
                } else {
                    // Reached with no stored URL or after the WebView was released.
                    fetchAgreement();
                }
            }
        });
        loadingLayout = (LinearLayout) findViewById(R.id.loading);
        // The loading indicator starts visible and the error layout hidden until the first page
        // event changes them.
        loadingLayout.setVisibility(View.VISIBLE);
        loadErrorLayout = (LinearLayout) findViewById(R.id.load_error);
        loadErrorLayout.setVisibility(View.GONE);
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        setupWebView();
    }

    private void setupWebView() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Null-checked because releaseWebView sets webView to null while page events may
                // still arrive.
                if (null != webView) {
                    webView.setVisibility(View.VISIBLE);
                }
                if (loadErrorLayout != null) {
                    loadErrorLayout.setVisibility(View.GONE);
                }
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
                if (errorCode != 0){
                    // Fall back to the bundled agreement only once
                    errorCode = 0;
                    if (loadErrorLayout != null) {
                        loadErrorLayout.setVisibility(View.GONE);
                    }
                    if (null != webView) {
                        webView.setVisibility(View.VISIBLE);
                        // Example: a remote load fails with code -2; onReceivedError stores -2 and
                        // loads the asset, the next finish sees -2, resets it to 0 and loads the
                        // asset again, and the finish after that sees 0 and stops.
                        webView.loadUrl("file:///android_asset/privacy/policy_data/UserAgreement.html");
                    }
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // The parameter shadows the field, so the outer instance is named explicitly to
                // record the code for onPageFinished.
                PrivacyPolicyActivity.this.errorCode = errorCode;
                if (null != webView) {
                    webView.setVisibility(View.VISIBLE);
                    webView.loadUrl("file:///android_asset/privacy/policy_data/UserAgreement.html");
                }
            }

        });
        // The shared configuration runs first, so the settings below are applied after it.
        WebViewUtils.configure(webView);
        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setJavaScriptEnabled(true);
        // The agreement is requested only after the client and settings are installed, so the
        // first load already goes through the WebViewClient above.
        fetchAgreement();
    }

    private void fetchAgreement() {
        final Callback<AgreementResBean> callback = new Callback<AgreementResBean>() {
            @Override
            public void onResponse(Call<AgreementResBean> call, Response<AgreementResBean> response) {
                // A non-2xx response, a null body or a code other than "0" all end in the bundled
                // page.
                if (response.isSuccessful()) {
                    AgreementResBean agreementResBean = response.body();
                    // Only code "0" with non-empty data loads the remote page. Code "0" with empty
                    // data loads the bundled page.
                    if (agreementResBean != null && "0".equals(agreementResBean.code)) {
                        String agreementUrl = agreementResBean.data;
                        if (!TextUtils.isEmpty(agreementUrl)) {
                            // The local shadows the field, hence the explicit outer reference;
                            // keeping the URL lets the retry button reload without a new request.
                            PrivacyPolicyActivity.this.agreementUrl = agreementUrl;
                            if (webView != null) {
                                webView.loadUrl(agreementUrl);
                            }
                        } else if (webView != null) {
                            webView.loadUrl("file:///android_asset/privacy/policy_data/UserAgreement.html");
                        }
                    } else {
                        if (webView != null) {
                            webView.loadUrl("file:///android_asset/privacy/policy_data/UserAgreement.html");
                        }
                    }
                } else {
                    if (webView != null) {
                        webView.loadUrl("file:///android_asset/privacy/policy_data/UserAgreement.html");
                    }
                }
            }

            @Override
            public void onFailure(Call<AgreementResBean> call, Throwable t) {
                // On a transport failure the loading indicator is hidden here directly before the
                // bundled page loads.
                if (loadingLayout != null) {
                    loadingLayout.setVisibility(View.GONE);
                }
                if (loadErrorLayout != null) {
                    loadErrorLayout.setVisibility(View.GONE);
                }
                if (webView != null) {
                    webView.loadUrl("file:///android_asset/privacy/policy_data/UserAgreement.html");
                }
            }
        };
        PrivacyApiClient.getInstance().fetchUserAgreement(callback);
    }

    @Override
    protected void onDestroy() {
        releaseWebView();
        super.onDestroy();
    }

    /**
     * 释放WebView
     */
    private void releaseWebView() {
        if (webView != null && webViewContainer != null) {
            // Detached from its parent before destroy; nulling the field makes every later webView
            // null check skip its work.
            webViewContainer.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }
    }

}
