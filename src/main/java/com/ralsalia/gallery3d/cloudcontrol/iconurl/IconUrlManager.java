/*
 * Fetches the remote list of icon-and-link entries and downloads each entry's icon into an app
 * storage folder. For each entry it records the icon path, plus the two parts parsed from the
 * link, in a private preferences file keyed by locationNum. requestIcons starts the chain, and
 * saveDiversionItem filters and parses each entry, writing only after a download succeeds. The
 * three getters read those keys back and return an empty string until a download for that
 * locationNum has completed, so callers must treat empty as not available.
 */
package com.ralsalia.gallery3d.cloudcontrol.iconurl;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import com.ralsalia.gallery3d.app.GalleryAppImpl;
import com.ralsalia.gallery3d.cloudcontrol.home.HomeManager;
import com.ralsalia.gallery3d.cloudcontrol.iconurl.bean.IconUrlDataBean;
import com.ralsalia.gallery3d.cloudcontrol.iconurl.bean.IconUrlResponseBean;
import com.ralsalia.gallery3d.net.FileDownloader;
import com.ralsalia.gallery3d.ui.Logger;
import com.ralsalia.gallery3d.util.DebugConfig;
import com.ralsalia.gallery3d.util.PlayStoreUtil;

import java.io.File;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 业务管理器
 */
public class IconUrlManager {

    /**
     * Marked volatile so the double-checked lock in getInstance hands other threads a fully
     * constructed manager.
     */
    private static volatile IconUrlManager instance;

    private static final String logTag = IconUrlManager.class.getSimpleName();

    private IconUrlApiClient iconUrlClient = IconUrlApiClient.getInstance();

    /**
     * Checks before and after taking the lock, so concurrent first calls create only one manager.
     */
    public static IconUrlManager getInstance() {
        if (instance == null) {
            synchronized (HomeManager.class) {
                if (instance == null) {
                    instance = new IconUrlManager();
                }
            }
        }
        return instance;
    }



    private IconUrlManager() {

    }


    /**
     * Runs asynchronously. A body is used only when its code is the string "0" and its data list
     * is non-null; each entry is then passed to saveDiversionItem and nothing is logged. Every
     * other outcome is only logged, and only when debug config is enabled.
     */
    public void requestIcons() {
        iconUrlClient.fetchIconAndUrl(new Callback<IconUrlResponseBean>() {
            @Override
            public void onResponse(Call<IconUrlResponseBean> call, Response<IconUrlResponseBean> response) {
                if (response.isSuccessful()) {
                    IconUrlResponseBean body = response.body();

                    if (body != null && "0".equals(body.code)) {
                        List<IconUrlDataBean> data = body.data;

                        if (data != null) {
                            for (IconUrlDataBean iconItem : data) {
                                saveDiversionItem(iconItem);
                            }
                            return;
                        }
                    }
                    // Reached for a successful HTTP status whose body is null, whose code is not
                    // "0", or whose data list is null.
                    logInfo("response.isSuccessful()");
                } else {
                    logInfo("responseCode = " + response.code());
                }
            }

            @Override
            public void onFailure(Call<IconUrlResponseBean> call, Throwable t) {
                logInfo(t.getMessage());
            }
        });
    }

    /**
     * Skips null entries and entries with an empty url or iconUrl. The first element of the parsed
     * url is stored under the pkg key and the second under the ext key. An empty first element
     * counts as a parse failure, and then no download starts.
     */
    private void saveDiversionItem(IconUrlDataBean bean) {
        if (bean == null ||
                TextUtils.isEmpty(bean.url) ||
                TextUtils.isEmpty(bean.iconUrl)) {
            return;
        }

        final String[] urlParts = PlayStoreUtil.parseDetailsUrl(bean.url);
        if (TextUtils.isEmpty(urlParts[0])) {
            if (DebugConfig.isEnabled()) {
                Logger.info(logTag, "-->:: 解析url异常 url: " + bean.url);
            }
        } else {
            FileDownloader.getInstance().download(
                    getStorageDir("icon"), bean.iconUrl, new FileDownloader.DownloadCallback() {
                        @Override
                        public void onSuccess(File file) {
                            // All three keys are written in one edit after the icon file exists,
                            // so they appear together; apply persists them asynchronously. For
                            // example, locationNum "2" writes diversion_icon_2, diversion_pkg_2
                            // and diversion_ext_2, and a later success for "2" overwrites them. A
                            // null locationNum yields keys ending in "null".
                            SharedPreferences.Editor editor = getPrefs().edit();
                            editor.putString("diversion_icon_" + bean.locationNum, file.getAbsolutePath());
                            editor.putString("diversion_pkg_" + bean.locationNum, urlParts[0]);
                            editor.putString("diversion_ext_" + bean.locationNum, urlParts[1]);
                            editor.apply();

                            if (DebugConfig.isEnabled()) {
                                Logger.info(logTag, "-->:: 控制ID为：" + bean.locationNum + " ICON 和 推广链接已经替换成功 ");
                            }
                        }

                        // A failed download writes nothing, so values saved earlier for this
                        // locationNum stay in place.
                        @Override
                        public void onError(String error) {
                        }
                    });
        }
    }

    /**
     * Uses the app-specific external files folder named dirName when external storage is mounted,
     * otherwise a subfolder of the internal files directory with the same name.
     */
    private File getStorageDir(String dirName) {
        File externalFile = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            externalFile = GalleryAppImpl.getInstance().getContext().getExternalFilesDir(dirName);
        } else {
            externalFile = new File(GalleryAppImpl.getInstance().getContext().getFilesDir(), dirName);
        }
        return externalFile;
    }

    private void logInfo(String message) {
        if (DebugConfig.isEnabled()) {
            Logger.info(logTag, "-->::" + message);
        }
    }

    /**
     * Every read and write in this class goes through this one private preferences file.
     */
    private SharedPreferences getPrefs() {
        return GalleryAppImpl.getInstance().getContext().getSharedPreferences(
                "icon_url_manager", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored icon file path, or an empty string if none has been saved for this
     * locationNum.
     */
    public String getIconPath(String locationNum) {
        return getPrefs().getString("diversion_icon_" + locationNum, "");
    }

    /**
     * Returns the first parsed url part saved for this locationNum, or an empty string.
     */
    public String getPackageName(String locationNum) {
        return getPrefs().getString("diversion_pkg_" + locationNum, "");
    }

    /**
     * Returns the second parsed url part saved for this locationNum, or an empty string.
     */
    public String getExtra(String locationNum) {
        return getPrefs().getString("diversion_ext_" + locationNum, "");
    }
}
