/*
 * Callback receiving either a fetched News list or a failure signal.
 */
package com.ralsalia.gallery3d.tubeyeah.video.callback;

import com.ralsalia.gallery3d.tubeyeah.video.bean.News;

import java.util.List;

public interface NewsCallback {
    void onFailure();

    void onSuccess(List<News> newsList);
}
