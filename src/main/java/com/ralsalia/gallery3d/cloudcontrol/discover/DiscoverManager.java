/*
 * Fetches the discover configuration and stores its guide-page switch in private preferences.
 * fetchDiscover sends the request through DiscoverApiClient. Only an HTTP success whose body has
 * code "0" and non-null data reaches saveGuide. Every other outcome is only logged, and only when
 * debug is enabled. getShowState reads the stored switch back.
 */
package com.ralsalia.gallery3d.cloudcontrol.discover;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralsalia.gallery3d.app.GalleryAppImpl;
import com.ralsalia.gallery3d.cloudcontrol.discover.bean.DataBean;
import com.ralsalia.gallery3d.cloudcontrol.discover.bean.DiscoverResponseBean;
import com.ralsalia.gallery3d.ui.Logger;
import com.ralsalia.gallery3d.util.DebugConfig;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DiscoverManager {
    private static final String TAG = DiscoverManager.class.getSimpleName();
    /**
     * Volatile is needed for the double-checked locking in getInstance.
     */
    private static volatile DiscoverManager instance;

    public static DiscoverManager getInstance() {
        if (instance == null) {
            synchronized (DiscoverManager.class) {
                if (instance == null) {
                    instance = new DiscoverManager();
                }
            }
        }
        return instance;
    }

    private DiscoverApiClient apiClient;

    private DiscoverManager() {
        apiClient = DiscoverApiClient.getInstance();
    }

    public void fetchDiscover() {
        apiClient.requestDiscover(new Callback<DiscoverResponseBean>() {
            @Override
            public void onResponse(Call<DiscoverResponseBean> call, Response<DiscoverResponseBean> response) {
                // A non-2xx status saves nothing, so any previously stored value is kept.
                if (!response.isSuccessful()) {
                    logMessage("responseCode = " + response.code());
                } else {
                    DiscoverResponseBean bean = response.body();
                    // Calling equals on the literal means a null code fails the check instead of
                    // throwing.
                    if (bean != null && "0".equals(bean.code)) {
                        DataBean data = bean.data;
                        if (data != null) {
                            saveGuide(data);
                            // Returning here skips the log below. saveGuide may still write
                            // nothing if guide or page is null.
                            return;
                        }
                    }
                    // This is reached when the body is null, the code is not "0", or data is null.
                    logMessage("response.isSuccessful()");
                }
            }

            @Override
            public void onFailure(Call<DiscoverResponseBean> call, Throwable e) {
                // A null message is logged as "-->::null", through string concatenation.
                logMessage(e.getMessage());
            }
        });
    }

    private void saveGuide(DataBean data) {
        // Guide and page must both be present. Otherwise the stored value is left unchanged.
        if (data != null && data.guide != null && data.guide.page != null) {
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putInt("discover_enable", data.guide.page.isOpen);
            // apply writes to disk asynchronously, but getShowState sees the new value at once.
            editor.apply();
        }
    }

    private void logMessage(String msg) {
        if (DebugConfig.isEnabled()) {
            Logger.info(TAG, "-->::" + msg);
        }
    }

    private SharedPreferences getPreferences() {
        return GalleryAppImpl.getInstance().getContext().getSharedPreferences("discover_manager", Context.MODE_PRIVATE);
    }

    public int getShowState() {
        // The default of 1 applies until a successful fetch has stored a value, for example on
        // first launch.
        return getPreferences().getInt("discover_enable", 1);
    }
}
