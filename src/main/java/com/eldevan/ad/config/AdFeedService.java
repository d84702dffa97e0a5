/*
 * Fetches the list of promoted guide entries from a feed endpoint. The last non-empty result is
 * kept in disk cache, together with a JSON array of the entries' package names. getData serves a
 * cached list directly; otherwise it registers the caller as the listener and starts a request.
 * loadData can also run on its own, directly or as a Runnable. Network results reach only the most
 * recently set listener.
 */
package com.eldevan.ad.config;

import android.text.TextUtils;

import com.eldevan.ad.FamilyAD;
import com.eldevan.ad.bean.GuidesBean;
import com.eldevan.ad.bean.GuidesContentResponseBean;
import com.eldevan.ad.okhttp.OkHttpUtils;
import com.eldevan.ad.okhttp.callback.JsonDataCryptorCallback;
import com.eldevan.ad.utils.DiskCache;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ralsalia.gallery3d.net.BaseUrlProvider;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;

import org.json.JSONArray;

public class AdFeedService implements Runnable {
    public static final String GALLERY_PACKAGE_NAME = "com.ralsalia.gallery3d";
    private static final String ALICE_URL_DEBUG = "http://feed-test.example/api/v1/guideAmount";
    private static final String ALICE_URL_RELEASE = "http://feed.example/api/v1/guideAmount";
    private static final String GALLERY_URL_DEBUG = "http://feed-test.example/api/v1/guideAmountXc";
    private static final String GALLERY_URL_RELEASE = "https://photos-feed.example/api/v1/guideAmountXc";
    /**
     * Held weakly, so the listener is called only while something else still references it; it
     * stays null until setJsonDataCallback runs.
     */
    private WeakReference<JsonDataCryptorCallback<List<GuidesBean>>> mWeakJsonDataCallback;

    @Override
    public void run() {
        // Uses whatever listener was set earlier; with none set, the fetch still refreshes the
        // cache.
        loadData();
    }

    /**
     * Keeps order and duplicates; for example, packages a.b and c.d are stored as ["a.b","c.d"]
     * under app_names.
     */
    private void saveAppNames(List<GuidesBean> guidesBeans) {
        ArrayList<String> list = new ArrayList<>();
        for (GuidesBean bean : guidesBeans) {
            list.add(bean.getPackageName());
        }
        if (!list.isEmpty()) {
            JSONArray arr = new JSONArray(list);
            if (FamilyAD.getContext() != null) {
                DiskCache.get(FamilyAD.getContext()).put("app_names", arr.toString());
            }
        }
    }

    public void setJsonDataCallback(JsonDataCryptorCallback<List<GuidesBean>> jsonDataCallback) {
        this.mWeakJsonDataCallback = new WeakReference<>(jsonDataCallback);
    }

    public void getData(JsonDataCryptorCallback<List<GuidesBean>> jsonDataCallback) {
        String content = "";
        if (FamilyAD.getContext() != null) {
            content = DiskCache.get(FamilyAD.getContext()).getAsString("guide_datas");
        }
        // On a cache hit the parsed list goes straight to the given callback with id 0 and no
        // request is made, so this path never refreshes the cache. On a miss, this callback
        // replaces the current listener before the fetch starts.
        if (TextUtils.isEmpty(content)) {
            setJsonDataCallback(jsonDataCallback);
            loadData();
        } else {
            Gson mGson = new Gson();
            Type type = new TypeToken<ArrayList<GuidesBean>>() {
            }.getType();
            List<GuidesBean> guides = mGson.fromJson(content, type);
            if (null != jsonDataCallback) {
                jsonDataCallback.onResponse(guides, 0);
            }
        }
    }

    public void saveCache(List<GuidesBean> guides) {
        Gson gson = new Gson();
        String content = gson.toJson(guides);
        if (FamilyAD.getContext() != null) {
            DiskCache.get(FamilyAD.getContext()).put("guide_datas", content);
        }
    }

    /**
     * The package picks the endpoint pair: the gallery package uses the GALLERY_URL pair and any
     * other package the ALICE pair. The debug flag then picks test over release, so the gallery
     * app in a release build uses GALLERY_URL_RELEASE. Requires FamilyAD.getContext() to be
     * non-null.
     */
    public void loadData() {
        String url;
        String packageName = FamilyAD.getContext().getPackageName();
        if (packageName.equals(GALLERY_PACKAGE_NAME)) {
            url = FamilyAD.isDebug() ? GALLERY_URL_DEBUG : GALLERY_URL_RELEASE;
        } else {
            url = FamilyAD.isDebug() ? ALICE_URL_DEBUG : ALICE_URL_RELEASE;
        }
        OkHttpUtils.get().url(BaseUrlProvider.getPromoUrl(url)).build().execute(new JsonDataCryptorCallback<GuidesContentResponseBean>() {
            @Override
            public void onError(Call call, Exception e, int id) {
                if (mWeakJsonDataCallback != null) {
                    JsonDataCryptorCallback<List<GuidesBean>> callback = mWeakJsonDataCallback.get();
                    if (null != callback) {
                        callback.onError(call, e, id);
                    }
                }
            }

            @Override
            public void onResponse(GuidesContentResponseBean response, int id) {
                // A reply without data is turned into an error that carries the server message and
                // a null call.
                if (response.data == null) {
                    onError(null, new IllegalStateException("no data: " + response.message), id);
                    return;
                }
                List<GuidesBean> list = response.data.guides;

                if (mWeakJsonDataCallback != null) {
                    JsonDataCryptorCallback<List<GuidesBean>> callback = mWeakJsonDataCallback.get();
                    if (null != callback) {
                        // The listener gets the list exactly as received, even if it is null or
                        // empty, with id 0.
                        callback.onResponse(list, 0);
                    }
                }
                // Only a non-empty list overwrites both caches, so an empty reply keeps the
                // entries stored before.
                if (list != null && !list.isEmpty()) {
                    saveCache(list);
                    saveAppNames(list);
                }
            }
        });
    }
}
