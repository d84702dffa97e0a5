/*
 * Fetches the gray config and stores four feature switches (collage, slideshow, similar pictures,
 * picture editing) in the private gray_manager preferences. requestGrayConfig gives a callback to
 * GrayApiClient, and only a body with code "0" and non-null data reaches applyGrayConfig. HTTP
 * errors, rejected bodies and call failures are logged only when debug is enabled. The is...On
 * getters read these keys with a default of true, so each feature stays on until a fetch stores
 * false.
 */
package com.ralsalia.gallery3d.cloudcontrol.gray;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralsalia.gallery3d.app.GalleryAppImpl;
import com.ralsalia.gallery3d.cloudcontrol.gray.bean.GaryDataBean;
import com.ralsalia.gallery3d.cloudcontrol.gray.bean.GrayResponseBean;
import com.ralsalia.gallery3d.ui.Logger;
import com.ralsalia.gallery3d.util.DebugConfig;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GrayManager {

    private static final String TAG = GrayManager.class.getSimpleName();

    /**
     * Set when the manager is constructed, so the first getInstance also creates the API client.
     */
    private GrayApiClient apiClient = GrayApiClient.getInstance();

    /**
     * volatile together with the double-checked lock in getInstance publishes one fully built
     * manager to all threads.
     */
    private static volatile GrayManager instance;

    public static GrayManager getInstance() {
        if (instance == null) {
            synchronized (GrayManager.class) {
                if (instance == null) {
                    instance = new GrayManager();
                }
            }
        }
        return instance;
    }

    private GrayManager() {

    }

    /**
     * 从网络获取灰度配置数据
     */
    public void requestGrayConfig() {
        apiClient.fetchGrayConfig(new Callback<GrayResponseBean>() {
            @Override
            public void onResponse(Call<GrayResponseBean> call, Response<GrayResponseBean> response) {
                if (response.isSuccessful()) {
                    GrayResponseBean responseBean = response.body();
                    // Any other body leaves the switches stored earlier unchanged.
                    if (responseBean != null && "0".equals(responseBean.code) && responseBean.data != null) {
                        GaryDataBean garyDataBean = responseBean.data;
                        applyGrayConfig(garyDataBean);
                    } else {
                        logMessage("response.isSuccessful()");
                    }
                } else {
                    logMessage("responseCode = " + response.code());
                }
            }

            @Override
            public void onFailure(Call<GrayResponseBean> call, Throwable t) {
                logMessage(t.getMessage());
            }
        });
    }

    /**
     * 将获取到的灰度配置数据的值应用到Gallery中
     */
    private void applyGrayConfig(GaryDataBean garyDataBean) {
        if (garyDataBean == null) {
            return;
        }
        // All four values go into one editor, so apply publishes them together and writes them to
        // disk asynchronously.
        SharedPreferences.Editor preferencesEditor = getPreferences().edit();
        preferencesEditor.putBoolean("collage_enable", garyDataBean.collageEnable);
        preferencesEditor.putBoolean("slideshow_enable", garyDataBean.slideshowEnable);
        preferencesEditor.putBoolean("similar_pics_enable", garyDataBean.similarPicsEnable);
        preferencesEditor.putBoolean("edit_pics_enable", garyDataBean.editPicsEnable);
        preferencesEditor.apply();
    }

    private void logMessage(String message) {
        if (DebugConfig.isEnabled()) {
            Logger.info(TAG, "-->::" + message);
        }
    }

    /**
     * The same file is used for writes and reads; renaming it would send every switch back to its
     * true default.
     */
    private SharedPreferences getPreferences() {
        return GalleryAppImpl.getInstance().getContext().getSharedPreferences("gray_manager", Context.MODE_PRIVATE);
    }

    /**
     * 拼图
     */
    public boolean isCollageOn() {
        // Returns true until a fetch has stored the server value, as the other three getters do.
        return getPreferences().getBoolean("collage_enable", true);
    }

    /**
     * 幻灯片
     */
    public boolean isSlideshowOn() {
        return getPreferences().getBoolean("slideshow_enable", true);
    }

    /**
     * 相似图片
     */
    public boolean isSimilarOn() {
        return getPreferences().getBoolean("similar_pics_enable", true);
    }

    /**
     * 编辑图片
     */
    public boolean isEditOn() {
        return getPreferences().getBoolean("edit_pics_enable", true);
    }
}
