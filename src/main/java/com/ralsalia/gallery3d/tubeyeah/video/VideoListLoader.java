/*
 * Turns a video-list HTTP response into NewsCallback's success or failure for the feed screen. One
 * shared instance forwards each request to the VideoApiClient singleton and decides the outcome in
 * the Retrofit callback. Callers such as VideoListActivity post the results to the main thread
 * themselves.
 */
package com.ralsalia.gallery3d.tubeyeah.video;

import com.ralsalia.gallery3d.tubeyeah.video.bean.VideoListDataBean;
import com.ralsalia.gallery3d.tubeyeah.video.bean.VideoListResponseBean;
import com.ralsalia.gallery3d.tubeyeah.video.callback.NewsCallback;
import com.ralsalia.gallery3d.ui.Logger;
import com.ralsalia.gallery3d.util.DebugConfig;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class VideoListLoader {

    private static final String TAG = VideoListLoader.class.getSimpleName();
    private VideoApiClient apiClient;

    public static VideoListLoader getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private VideoListLoader() {
        apiClient = VideoApiClient.getInstance();
    }

    /**
     * Each branch ends in one callback call: onSuccess only for an HTTP success whose body has
     * code "200", non-null data and a non-empty newsList, and onFailure for everything else.
     */
    public void requestVideoList(final NewsCallback newsCallback, int refreshOrLoad) {
        apiClient.fetchVideoList(new Callback<VideoListResponseBean>() {
            @Override
            public void onResponse(Call<VideoListResponseBean> call, Response<VideoListResponseBean> response) {
                if (response.isSuccessful()) {
                    VideoListResponseBean responseBean = response.body();
                    if (responseBean != null && "200".equals(responseBean.code)) {
                        VideoListDataBean dataBean = responseBean.data;
                        // An empty list counts as failure, so onSuccess never receives an empty
                        // list, and an empty feed shows as a load error on screen.
                        if (dataBean != null && !dataBean.newsList.isEmpty()) {
                            newsCallback.onSuccess(dataBean.newsList);
                            return;
                        }
                    }
                    logDebug("response.isSuccessful()");
                    newsCallback.onFailure();
                } else {
                    logDebug("responseCode = " + response.code());
                    newsCallback.onFailure();
                }
            }

            @Override
            public void onFailure(Call<VideoListResponseBean> call, Throwable t) {
                // Transport errors, such as no connection or the 10-second read timeout, arrive
                // here rather than in onResponse.
                logDebug(t.getMessage());
                newsCallback.onFailure();
            }
        }, refreshOrLoad);
    }

    /**
     * Writes only while DebugConfig is enabled.
     */
    private void logDebug(String log) {
        if (DebugConfig.isEnabled()) {
            Logger.info(TAG, "-->:: " + log);
        }
    }

    private static class InstanceHolder {
        public static VideoListLoader INSTANCE = new VideoListLoader();
    }
}
