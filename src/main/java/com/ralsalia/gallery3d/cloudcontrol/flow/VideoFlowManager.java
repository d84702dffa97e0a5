/*
 * Fetches the video flow cloud config, stores its switches in the private video_flow_manager
 * preferences, and decides whether the video recommendation may be shown. requestVideoFlow gives a
 * callback to VideoFlowApiClient. A successful reply with code "0" and non-null data goes to
 * applyVideoFlow, which writes two booleans, and every other outcome is only logged when debug is
 * enabled. The getters read those preferences with true as the default when nothing is stored, so
 * all switches start on before any fetch. shouldShowVideoFlow combines the remote switch,
 * connectivity, cached item count, user setting, show-once flag and a 24-hour gap since the last
 * recorded display.
 */
package com.ralsalia.gallery3d.cloudcontrol.flow;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import com.ralsalia.gallery3d.app.GalleryAppImpl;
import com.ralsalia.gallery3d.cloudcontrol.flow.bean.VideoFlowBean;
import com.ralsalia.gallery3d.cloudcontrol.flow.bean.VideoFlowDataBean;
import com.ralsalia.gallery3d.cloudcontrol.flow.bean.VideoFlowFunctionBean;
import com.ralsalia.gallery3d.cloudcontrol.flow.bean.VideoFlowResponseBean;
import com.ralsalia.gallery3d.tubeyeah.video.cache.NewsCache;
import com.ralsalia.gallery3d.ui.Logger;
import com.ralsalia.gallery3d.util.DebugConfig;
import com.ralsalia.gallery3d.util.NetworkHelper;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VideoFlowManager {

    private static final String TAG = VideoFlowManager.class.getSimpleName();

    /**
     * Set when the manager is constructed, so the first use of the manager also builds the API
     * client.
     */
    private VideoFlowApiClient apiClient = VideoFlowApiClient.getInstance();

    private static class SingletonHolder {
        public static VideoFlowManager INSTANCE = new VideoFlowManager();
    }

    public static VideoFlowManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private VideoFlowManager() {

    }

    /**
     * 从网络获取视频流数据
     */
    public void requestVideoFlow() {
        apiClient.fetchVideoFlow(new Callback<VideoFlowResponseBean>() {
            @Override
            public void onResponse(Call<VideoFlowResponseBean> call, Response<VideoFlowResponseBean> response) {
                if (response.isSuccessful()) {
                    VideoFlowResponseBean responseBean = response.body();
                    // A missing body, a code other than "0" or missing data leaves the stored
                    // values untouched.
                    if (responseBean != null && "0".equals(responseBean.code) && responseBean.data != null) {
                        VideoFlowDataBean videoFlowDataBean = responseBean.data;
                        applyVideoFlow(videoFlowDataBean);
                    } else {
                        logMessage("response.isSuccessful()");
                    }
                } else {
                    // HTTP error statuses end up here, and only the status code is logged.
                    logMessage("responseCode = " + response.code());
                }
            }

            @Override
            public void onFailure(Call<VideoFlowResponseBean> call, Throwable t) {
                logMessage(t.getMessage());
            }
        });
    }

    /**
     * 将获取到的视频流数据的值应用到Gallery中
     */
    private void applyVideoFlow(VideoFlowDataBean videoFlowDataBean) {
        // A missing videoFlow or function object ends the method without writing, so the earlier
        // stored values stay.
        VideoFlowBean videoFlowBean = videoFlowDataBean.videoFlow;
        if (videoFlowBean == null) {
            return;
        }

        VideoFlowFunctionBean functionBean = videoFlowBean.function;
        if (functionBean == null) {
            return;
        }

        // The server sends integers and only exactly 1 maps to true, so 0, 2 or an absent field
        // (int default 0) all store false; both keys go into one editor.
        SharedPreferences.Editor preferencesEditor = getPreferences().edit();
        // 功能开关
        preferencesEditor.putBoolean("feature_enable", functionBean.featureEnable == 1);
        // 本地视频推荐开关默认值
        preferencesEditor.putBoolean("settings_local_v_recom_def_status",
                functionBean.localVideoRecommend == 1);
        // apply publishes both keys together in memory and writes them to disk asynchronously.
        preferencesEditor.apply();
    }

    private void logMessage(String message) {
        if (DebugConfig.isEnabled()) {
            Logger.info(TAG, "-->::" + message);
        }
    }

    /**
     * The preferences are looked up on every call; each accessor goes through this one file name.
     */
    private SharedPreferences getPreferences() {
        return GalleryAppImpl.getInstance().getContext().getSharedPreferences("video_flow_manager", Context.MODE_PRIVATE);
    }

    /**
     * Returns true until a fetch has stored the server value.
     */
    public boolean isFeatureEnabled() {
        return getPreferences().getBoolean("feature_enable", true);
    }

    private boolean getDefaultLocalVideoRecommend() {
        return getPreferences().getBoolean("settings_local_v_recom_def_status", true);
    }

    /**
     * 获取最终本地视频推荐开关值
     */
    public boolean isLocalVideoRecommendEnabled() {
        // The user's own choice wins once setLocalVideoRecommendEnabled has stored it; until then
        // the server-provided default is used, which is itself true if no fetch has happened.
        return getPreferences().getBoolean("settings_local_v_recom_user_status",
                getDefaultLocalVideoRecommend());
    }

    /**
     * 设置本地视频推荐开关值
     */
    public void setLocalVideoRecommendEnabled(boolean enable) {
        getPreferences().edit().putBoolean("settings_local_v_recom_user_status", enable).apply();
    }

    /**
     * 获取是否只显示一次视频推荐
     */
    public boolean isShowVideoOnce() {
        // Defaults to true when nothing has been stored.
        return getPreferences().getBoolean("settings_show_video_once", true);
    }

    /**
     * 是否只显示一次视频推荐
     */
    public void setShowVideoOnce(boolean enable) {
        getPreferences().edit().putBoolean("settings_show_video_once", enable).apply();
    }

    /**
     * 获得显示过视频推荐的时间
     */
    public long getShowVideoTime() {
        // Returns 0 until set, so the 24-hour check in shouldShowVideoFlow passes on first use.
        return getPreferences().getLong("settings_show_video_time", 0);
    }

    /**
     * 设置显示过视频推荐的时间
     */
    public void setShowVideoTime(long time) {
        getPreferences().edit().putLong("settings_show_video_time", time).apply();
    }

    /**
     * 视频推荐最终入口
     */
    public boolean isEnabled() {
        // Leaves out the user setting, the show-once flag and the time gap that
        // shouldShowVideoFlow also checks.
        return isFeatureEnabled() && NetworkHelper.getInstance().isConnected()
                && isCountThresholdReached();
    }

    public boolean isCountThresholdReached() {
        // The threshold depends on orientation: portrait needs at least 2 cached items and any
        // other orientation needs at least 6. For example, 4 items pass in portrait but fail in
        // landscape.
        int currentOrientation = GalleryAppImpl.getInstance().getResources().getConfiguration().orientation;
        if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            return NewsCache.getInstance().getSize() >= 2;
        }
        return NewsCache.getInstance().getSize() >= 6;
    }

    public boolean shouldShowVideoFlow() {
        // 24 * 60 * 60 * 1000 is 86,400,000 ms, which fits in an int. A display stored at time T
        // allows another only from T + 86,400,000. Short-circuit evaluation skips the later reads
        // once a check is false.
        return isFeatureEnabled() && NetworkHelper.getInstance().isConnected()
                && isCountThresholdReached() && isLocalVideoRecommendEnabled() &&
                isShowVideoOnce() && (System.currentTimeMillis() - getShowVideoTime()) >= 24 * 60 * 60 * 1000;
    }
}
