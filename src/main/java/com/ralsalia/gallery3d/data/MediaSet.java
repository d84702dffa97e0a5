/*
 * Models a container of media that holds its own items, child sets, or both, and builds lookup,
 * enumeration, counting and collapse features on the two paging hooks getItemCount/getMediaItems
 * and getSubSetCount/getSubMediaSet that subclasses override. Index lookups probe a window around
 * a hint and then rescan from the start. Enumeration visits a set's own items before recursing
 * depth-first into its children, carrying a running index so visitors see one position for each
 * item across the tree. Subset counts are aggregated by MultiSetSync, which reports once after
 * every child answers. Collapse state lives in the "CollapseAlbumData" preferences, where the mere
 * presence of a key marks a set as collapsed.
 */
package com.ralsalia.gallery3d.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.MediaStore.Files.FileColumns;
import android.provider.MediaStore.Images.ImageColumns;
import android.text.TextUtils;
import android.util.Log;

import com.ralsalia.gallery3d.app.GalleryAppImpl;
import com.ralsalia.gallery3d.drm.AlbumPolicy;
import com.ralsalia.gallery3d.util.AlbumSortConfig;
import com.ralsalia.gallery3d.util.ComponentInitializer;
import com.ralsalia.gallery3d.util.Future;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Base for albums and other item containers. A set may hold items directly, hold child sets
 * (getSubSetCount / getSubMediaSet), or both. Most methods here page through items in batches of
 * 28.
 */
public abstract class MediaSet extends MediaObject {
    /**
     * Content URI of the external MediaStore files table, available to subclasses for their
     * queries.
     */
    protected static final Uri FILES_URI = MediaStore.Files.getContentUri("external");
    protected int flags = 0;
    protected boolean loaded = false;

    public boolean isLoaded() {
        return loaded;
    }

    public int getFlags() {
        return flags;
    }

    /**
     * Columns used when burst is unsupported and AlbumPolicy.MODE is neither 10 nor 20; see
     * getProjection and getProjectionWithExtra.
     */
    private static final String[] BASIC_PROJECTION =
            new String[]{
                    FileColumns._ID,
                    FileColumns.DATA,
                    FileColumns.DATE_MODIFIED,
                    FileColumns.MEDIA_TYPE,
                    ImageColumns.DATE_TAKEN,
            };

    // = BASIC_PROJECTION + EXTRA_COLUMN
    private static final String[] ALBUM_PROJECTION =
            new String[]{
                    FileColumns._ID,
                    FileColumns.DATA,
                    FileColumns.DATE_MODIFIED,
                    FileColumns.MEDIA_TYPE,
                    ImageColumns.DATE_TAKEN,
                    AlbumPolicy.EXTRA_COLUMN
            };
    /**
     * Basic columns plus three burst columns, chosen whenever GalleryAppImpl.sBurstSupported is
     * set.
     */
    private static final String[] BURST_PROJECTION = new String[]{
            FileColumns._ID,
            FileColumns.DATA,
            FileColumns.DATE_MODIFIED,
            FileColumns.MEDIA_TYPE,
            ImageColumns.DATE_TAKEN,
            "gapp_media_type",
            "gapp_burst_id",
            "gapp_burst_index",
    };

    // = BURST_PROJECTION + EXTRA_COLUMN
    private static final String[] BURST_EXTRA_PROJECTION =
            new String[]{
                    FileColumns._ID,
                    FileColumns.DATA,
                    FileColumns.DATE_MODIFIED,
                    FileColumns.MEDIA_TYPE,
                    ImageColumns.DATE_TAKEN,
                    "gapp_media_type",
                    "gapp_burst_id",
                    "gapp_burst_index",
                    AlbumPolicy.EXTRA_COLUMN
            };

    /**
     * Returned by the default countAsync: get yields 0 at once, cancel does nothing and isDone
     * reports false.
     */
    private static final Future<Integer> EMPTY_FUTURE = new Future<Integer>() {
        @Override
        public Integer get() {
            return getResultValue();
        }

        @Override
        public void cancel() {
        }

        @Override
        public boolean isDone() {
            return false;
        }

        public Integer getResultValue() {
            return 0;
        }
    };
    /**
     * Returned by getCount; it is not assigned in this class, so subclasses keep it current.
     */
    protected int count;
    /**
     * Read by the collapse methods as a filesystem path; an existing directory here changes which
     * preference key is used.
     */
    protected String path;
    /**
     * Weak keys let a registered listener be collected without being removed; the values are
     * unused and stored as null.
     */
    private WeakHashMap<ChangeListener, Object> listeners =
            new WeakHashMap<ChangeListener, Object>();

    public MediaSet(Path path, long version) {
        super(path, version);
    }

    public int getCount() {
        return count;
    }

    public String getPath() {
        return this.path;
    }

    public abstract String getTitle();

    public String getName() {
        return getTitle();
    }

    public String getFilePath() {
        return getPath();
    }

    public int getItemCount() {
        return 0;
    }

    public ArrayList<MediaItem> getMediaItems(int start, int count) {
        return new ArrayList<MediaItem>();
    }

    /**
     * Returns up to 12 items from this set if it has any, otherwise the first non-null result
     * found depth-first among its subsets. Returns null when no set in the tree yields an item.
     */
    public List<MediaItem> listAllItems() {
        List<MediaItem> items = getMediaItems(0, 12);
        if (items.size() > 0) {
            return items;
        }
        int count = this.getSubSetCount();
        for (int i = 0; i < count; i++) {
            MediaSet newSet = getSubMediaSet(i);
            items = newSet.listAllItems();
            if (items != null) {
                return items;
            }

        }
        return null;
    }

    public int getSubSetCount() {
        return 0;
    }

    /**
     * The default set has no children, so every index is out of range; a subclass that overrides
     * getSubSetCount must override this too.
     */
    public MediaSet getSubMediaSet(int index) {
        throw new IndexOutOfBoundsException();
    }

    public boolean needsReload() {
        return false;
    }

    public abstract long getVersion();

    /**
     * Recursive sum over the whole tree, e.g. 5 own items plus subsets totalling 3 and 4 gives 12.
     */
    public int getTotalCount() {
        int result = getItemCount();
        int count = getSubSetCount();
        for (int i = 0; i < count; i++) {
            MediaSet newSet = getSubMediaSet(i);
            result += newSet.getTotalCount();
        }
        return result;
    }

    /**
     * 获取当前set中图片Item的数量
     */
    public int countImageItems() {
        // Fetches only the first 28 items, so later items are never examined; items whose
        // mMediaType is 1 are counted.
        final int DEFAULT_COUNT = 28;
        int result = 0;
        final List<MediaItem> items = getMediaItems(0, DEFAULT_COUNT);
        for (int i = 0; i < items.size(); i++) {
            int type = items.get(i).mMediaType;
            if (type == 1) {
                result++;
            }
        }
        return result;
    }

    public int indexOfItem(Path path, int hint) {
        // Search a batch around the hint first, then scan all batches from the start.
        int start = Math.max(0, hint - 14);
        // With hint 40, start is 26 and this first probe covers positions 26 to 53.
        ArrayList<MediaItem> list = getMediaItems(start, 28);
        int index = indexOfItemIn(path, list);
        if (index != -1) {
            return start + index;
        }
        // When start is 0 the probe already covered positions 0 to 27, so the full scan resumes at
        // 28 rather than repeating that batch.
        int placeholder = 0;
        if (start == 0) {
            placeholder = 28;
        }

        list = getMediaItems(placeholder, 28);
        while (true) {
            index = indexOfItemIn(path, list);
            if (index != -1) {
                return placeholder + index;
            }
            // A batch shorter than 28 is the last one; if the size is an exact multiple of 28, one
            // extra empty fetch ends the loop.
            if (list.size() < 28) {
                return -1;
            }
            placeholder += 28;
            list = getMediaItems(placeholder, 28);
        }

    }

    /**
     * Matches only the very same Path instance (reference equality), not an equal path; null
     * entries are skipped.
     */
    protected int indexOfItemIn(Path path, ArrayList<MediaItem> list) {
        for (int i = 0, n = list.size(); i < n; i++) {
            MediaObject item = list.get(i);
            if (item != null && item.mPath == path) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Follows the same probe-then-scan strategy as indexOfItem, but matches items by their string
     * key.
     */
    public int indexOfKey(String key, int hint) {
        int start = Math.max(0, hint - 14);
        ArrayList<MediaItem> list = getMediaItems(start, 28);
        int index = indexOfKeyIn(key, list);
        if (index != -1) {
            return start + index;
        }

        int ex = 0;
        if (start == 0) {
            ex = 28;
        }

        list = getMediaItems(ex, 28);

        while (true) {
            index = indexOfKeyIn(key, list);
            if (index != -1) {
                return ex + index;
            }
            if (list.size() < 28) {
                return -1;
            }
            ex += 28;
            list = getMediaItems(ex, 28);
        }

    }

    /**
     * Compares with equals; a null key, or an item whose getKey is null, never matches.
     */
    protected int indexOfKeyIn(String key, ArrayList<MediaItem> list) {
        for (int i = 0, n = list.size(); i < n; i++) {
            MediaObject item = list.get(i);
            if (item != null) {
                if (item.getKey() != null && key != null && item.getKey().equals(key)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * 添加MediaSet的内容改变监听
     */
    public void addListener(ChangeListener listener) {
        // WeakHashMap is not thread-safe, so every access goes through the map's own monitor, the
        // same one notifyListeners holds.
        synchronized (listeners) {
            listeners.put(listener, null);
        }
    }

    /**
     * 移除MediaSet的内容改变监听
     */
    public void removeListener(ChangeListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * 通知MediaSet的内容改变
     */
    public void notifyListeners() {
        // onContentChanged runs while the listener map is locked and its key set is being iterated.
        // A listener must not add or remove listeners from inside that callback.
        synchronized (listeners) {
            for (ChangeListener listener : listeners.keySet()) {
                listener.onContentChanged();
            }
        }
    }

    @Override
    public MediaDetails getMediaDetails() {
        MediaDetails details = super.getMediaDetails();
        // Adds this set's title to the details built by MediaObject, under key 401.
        details.setDetail(401, getTitle());
        return details;
    }

    /**
     * 访问当前对象
     */
    public void enumerateItems(ItemVisitor visitor) {
        // Visits only this set's direct items, numbering them from 0.
        enumerateItemsFrom(visitor, 0);
    }

    /**
     * 访问当前对象以及所有子对象
     */
    public void enumerateAllItems(ItemVisitor visitor) {
        enumerateAllItemsFrom(visitor, 0);
    }

    /**
     * 访问当前对象
     *
     * @param visitor    数据加载完成后的出图调用
     * @param startIndex 已经被访问的对象个数
     * @return 已经被访问的对象总数
     */
    protected int enumerateItemsFrom(ItemVisitor visitor, int startIndex) {
        // Pages through getItemCount items in batches, e.g. a count of 60 is fetched as 28, 28 and
        // 4. Each visit gets startIndex plus the item's position in the set. It returns the
        // reported count even when a fetch yields fewer items, so callers advance their offsets by
        // that count.
        int index = 0;
        final int count = getItemCount();
        while (index < count) {
            final int batch = Math.min(28, count - index);
            final ArrayList<MediaItem> items =
                    getMediaItems(index, batch);
            final int len = items.size();
            for (int i = 0; i < len; i++) {
                visitor.visit(startIndex + index + i, items.get(i));
            }
            index += batch;
        }
        return count;
    }

    /**
     * 访问当前对象以及所有子对象
     *
     * @param startIndex 已经被访问的对象个数
     * @return 已经被访问的对象总数
     */
    protected int enumerateAllItemsFrom(ItemVisitor visitor, int startIndex) {
        // Own items come first, then each subset in order with its indices offset by all items
        // visited so far. With startIndex 0 and 10 own items (0 to 9), the first subset starts at
        // 10; if its tree holds 5, the second subset starts at 15.
        int index = enumerateItemsFrom(visitor, startIndex);
        for (int i = 0, n = getSubSetCount(); i < n; i++) {
            try {
                MediaSet newSet = getSubMediaSet(i);
                index += newSet.enumerateAllItemsFrom(visitor, startIndex + index);
            } catch (NullPointerException e) {
                Log.w("MediaSet", "getSubMediaSet(i) is null!");
            }
        }
        return index;
    }

    /**
     * Reports flag 0 to the callback synchronously, before returning, so callers must be ready for
     * the callback to run inside this call.
     */
    public Future<Integer> countAsync(CountCallback callback) {
        callback.onCountReady(this, 0);
        return EMPTY_FUTURE;
    }

    /**
     * MultiSetSync starts every subset's count at construction and calls callback once after all
     * of them have reported.
     */
    protected Future<Integer> countAllAsync(MediaSet[] subSet, CountCallback callback) {
        return new MultiSetSync(subSet, callback);
    }

    protected String[] getProjection() {
        return GalleryAppImpl.sBurstSupported ? BURST_PROJECTION : BASIC_PROJECTION;
    }

    /**
     * Burst with MODE 10 or 20 gives BURST_EXTRA_PROJECTION, burst with any other mode gives
     * BURST_PROJECTION, no burst with MODE 10 or 20 gives ALBUM_PROJECTION, and anything else
     * gives BASIC_PROJECTION.
     */
    protected String[] getProjectionWithExtra() {
        String[] projection = BASIC_PROJECTION;
        if (GalleryAppImpl.sBurstSupported) {
            projection = AlbumPolicy.MODE != 10 && AlbumPolicy.MODE != 20
                    ? BURST_PROJECTION : BURST_EXTRA_PROJECTION;
        } else if (AlbumPolicy.MODE == 10 || AlbumPolicy.MODE == 20) {
            projection = ALBUM_PROJECTION;
        }
        return projection;
    }

    /**
     * pending counts subsets that have not yet reported. result starts at -1, becomes 2 when any
     * subset reports flag 2, and becomes 1 on cancel if it is still negative. For flags 0, 2, 0
     * the result is 2; for all 0 it stays -1.
     */
    private class MultiSetSync implements CountCallback, Future<Integer> {
        private final Future<Integer>[] futures;
        private final CountCallback callback;
        private boolean done = false;
        private int pending;
        private int result = -1;

        MultiSetSync(MediaSet[] mediaSet, CountCallback callback) {
            this.callback = callback;
            // With an empty array pending starts at 0, so isDone is true immediately and the outer
            // callback is never invoked.
            pending = mediaSet.length;
            @SuppressWarnings("unchecked")
            Future<Integer>[] futures = new Future[mediaSet.length];
            this.futures = futures;
            // Holding the monitor while the futures are filled makes reports from other threads
            // wait in onCountReady until every countAsync call has returned; synchronous reports
            // on this thread pass straight through because the monitor is reentrant.
            synchronized (this) {
                for (int i = 0, n = mediaSet.length; i < n; i++) {
                    futures[i] = mediaSet[i].countAsync(this);
                }
            }
        }

        @Override
        public synchronized void cancel() {
            if (done) {
                return;
            }
            done = true;
            for (Future<Integer> item : futures) {
                item.cancel();
            }
            if (result < 0) {
                result = 1;
            }
        }

        @Override
        public synchronized boolean isDone() {
            return done || pending == 0;
        }

        @Override
        public Integer get() {
            return getResult();
        }

        public synchronized boolean isComplete() {
            return pending == 0;
        }

        public synchronized Integer getResult() {
            waitDone();
            return result;
        }

        /**
         * An interrupt is logged and ends the wait early, so getResult can then return a value
         * from before every subset has reported.
         */
        public synchronized void waitDone() {
            try {

                while (!isComplete()) {
                    wait();
                }
            } catch (InterruptedException e) {
                Log.e("Gallery.MultiSetSync", "waitDone() interrupted");
            }
        }

        @Override
        public void onCountReady(MediaSet set, int flag) {
            CountCallback call = null;
            synchronized (this) {
                if (flag == 2) {
                    result = 2;
                }
                pending--;
                if (pending == 0) {
                    call = callback;
                    this.notifyAll();
                }
            }
            if (call != null) {
                call.onCountReady(MediaSet.this, result);
            }

        }
    }

    //FOR COLLAPSE
    public static synchronized ArrayList<MediaSet> filterCollapsed(Context context,
                                                                   ArrayList<MediaSet> list, boolean isCollapsed) {

        // Locks on the MediaSet class. A null or empty list returns an empty result without
        // sorting anything. Otherwise it keeps the sets whose collapse state equals isCollapsed,
        // sorts both the result and the input list in place, and hands the input list to
        // AlbumListHolder.
        ArrayList<MediaSet> result = new ArrayList<MediaSet>();
        if (list == null || list.size() == 0) {
            return result;
        }
        SharedPreferences settings = context.getSharedPreferences(
                "CollapseAlbumData", Context.MODE_PRIVATE);
        Map<String, ?> data = settings.getAll();
        if (data.size() > 0) {
            for (MediaSet currentSet : list) {
                boolean collapsed = currentSet.isCollapsed(context);
                // True exactly when collapsed equals isCollapsed: true/true gives false ^ true,
                // and false/false gives true ^ false.
                if (!collapsed ^ isCollapsed) {
                    result.add(currentSet);
                }
            }
        } else {
            // With no stored entries nothing is collapsed, so a request for expanded sets gets the
            // whole list and a request for collapsed sets gets none.
            if (!isCollapsed) {
                result.addAll(list);
            }
        }
        AlbumSortConfig.getInstance().sort(result, context);
        AlbumSortConfig.getInstance().sort(list, context);
        AlbumListHolder.getInstance().update(list);
        return result;
    }

    public boolean hasMoreItems(ArrayList<MediaSet> preList, ArrayList<MediaSet> currList) {
        // True only when both lists exist and currList is strictly longer; the state of this set
        // plays no part.
        return preList != null && currList != null && currList.size() > preList.size();
    }

    /**
     * The key is normally the object path string. When getPath names an existing directory, only
     * the path suffix is kept, moved under /local/all; the directory path is stored as the value.
     */
    public void setCollapsed(Context context, boolean isCollapsed) {
        Path p = getObjectPath();
        String collapseKey = p.toString();
        String collapseValue = getPath();
        Log.e("4675663MediaSet", "key:" + collapseKey + "value:" + collapseValue + "time:" + System.currentTimeMillis());
        if (!TextUtils.isEmpty(collapseValue)) {
            File f = new File(collapseValue);
            if (f.exists() && f.isDirectory()) {
                // local/all/1111
                collapseKey = Path.fromString("/local/all").getChild(p.getSuffix()).toString();
            }
        }
        putCollapseState(context, isCollapsed, collapseKey, collapseValue);
    }

    /**
     * Collapsing stores the value, or an empty string when there is none; expanding removes the
     * key. isCollapsed checks only that the key exists, and the value matters only to
     * getCollapsedIds and getCollapsedSets. apply commits asynchronously.
     */
    public void putCollapseState(Context context, boolean isCollapsed, String collapseKey, String collapseValue) {
        SharedPreferences settings = context.getSharedPreferences(
                "CollapseAlbumData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (isCollapsed) {
            editor.putString(collapseKey, TextUtils.isEmpty(collapseValue) ? "" : collapseValue);
        } else {
            editor.remove(collapseKey);
        }
        editor.apply();
    }

    /**
     * Uses the /local/all form whenever collapseValue is non-empty, without the directory check in
     * setCollapsed. If that key exists, its entry moves to /local/all plus the encoded
     * collapseValue; if not, nothing is written.
     */
    public void updateCollapseKey(Context context, String collapseValue) {
        Path p = getObjectPath();
        String newKey = p.toString();
        if (!TextUtils.isEmpty(collapseValue)) {
            newKey = Path.fromString("/local/all").getChild(p.getSuffix()).toString();
        }
        SharedPreferences settings = context.getSharedPreferences(
                "CollapseAlbumData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (settings.contains(newKey)) {
            editor.remove(newKey);
            String encodePath = ComponentInitializer.encode(collapseValue);
            String updateKey = Path.fromString("/local/all").getChild(encodePath).toString();
            editor.putString(updateKey, collapseValue);
            editor.apply();
        }
    }

    /**
     * Derives the key the same way as updateCollapseKey and removes it only if it is present.
     */
    public void removeCollapseKey(Context context, String collapseValue) {
        Path p = getObjectPath();
        String newKey = p.toString();
        if (!TextUtils.isEmpty(collapseValue)) {
            newKey = Path.fromString("/local/all").getChild(p.getSuffix()).toString();
        }
        SharedPreferences settings = context.getSharedPreferences(
                "CollapseAlbumData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        if (settings.contains(newKey)) {
            editor.remove(newKey);
            editor.apply();
        }
    }

    /**
     * Must build its key exactly as setCollapsed does, or a set it marked collapsed would not be
     * found here.
     */
    public boolean isCollapsed(Context context) {
        Path p = getObjectPath();
        String key = p.toString();
        String value = getPath();
        if (!TextUtils.isEmpty(value)) {
            File f = new File(value);
            if (f.exists() && f.isDirectory()) {
                key = Path.fromString("/local/all")
                        .getChild(p.getSuffix()).toString();
            }
        }
        SharedPreferences mPref = context.getSharedPreferences(
                "CollapseAlbumData", Context.MODE_PRIVATE);
        return mPref.contains(key);
    }

    /**
     * Joins the suffixes of entries that have a non-empty String value and an integer suffix, e.g.
     * keys ending 12 and 34 give "12,34" in the map's iteration order. Entries with an empty value
     * or a suffix such as abc are left out.
     */
    public static String getCollapsedIds(Context context) {
        SharedPreferences settings = context.getSharedPreferences(
                "CollapseAlbumData", Context.MODE_PRIVATE);
        Map<String, ?> data = settings.getAll();
        StringBuilder ids = new StringBuilder();
        if (!data.isEmpty()) {
            for (Map.Entry<String, ?> item : data.entrySet()) {
                Class<?> clazz = String.class;
                if (clazz.isInstance(item.getValue())) {
                    String value = (String) item.getValue();
                    if (!TextUtils.isEmpty(value)) {
                        String key = item.getKey();
                        String id = Path.fromString((key)).getSuffix();
                        boolean isDigit;
                        try {
                            Integer.parseInt(id);
                            isDigit = true;
                        } catch (NumberFormatException e) {
                            isDigit = false;
                        }
                        if (isDigit) {
                            ids.append(id).append(',');
                        }
                    }
                }
            }
        }

        // Drops the trailing comma; an empty builder is left as is.
        int i = ids.length();
        if (i > 0) {
            ids.deleteCharAt(i - 1);
        }
        return ids.toString();
    }

    /**
     * Maps each String-valued entry back to a path, using the /local/all form when the value is an
     * existing directory, and resolves it through the DataManager. Only MediaSets with at least
     * one item are kept, and the result is sorted.
     */
    public static List<MediaSet> getCollapsedSets(Context context) {
        ArrayList<MediaSet> result = new ArrayList<MediaSet>();
        SharedPreferences settings = context.getSharedPreferences(
                "CollapseAlbumData", Context.MODE_PRIVATE);
        Map<String, ?> data = settings.getAll();
        if (!data.isEmpty()) {
            Path p = Path.fromString("/local/all");
            for (String key : data.keySet()) {
                Class<?> clazz = String.class;
                Object obj = data.get(key);
                if (clazz.isInstance(obj)) {
                    String value = (String) obj;
                    File f = new File(value);
                    Path p2 = Path.fromString(key);
                    if (!TextUtils.isEmpty(value) && f.exists() && f.isDirectory()) {
                        p2 = p.getChild(p2.getSuffix());
                    }
                    Class<MediaSet> clazzSet = MediaSet.class;
                    MediaObject obj2 = GalleryAppImpl.getInstance().getDataManager().getMediaObject(p2);

                    if (clazzSet.isInstance(obj2)) {
                        MediaSet currentMediaSet2 = (MediaSet) obj2;
                        if (currentMediaSet2.getItemCount() > 0) {
                            result.add(currentMediaSet2);
                        }
                    }
                }
            }
        }
        AlbumSortConfig.getInstance().sort(result, context);
        return result;
    }

    public interface ItemVisitor {
        /**
         * indexInRoot is the running position across the whole tree, as computed by
         * enumerateAllItemsFrom.
         */
        void visit(int indexInRoot, MediaItem item);
    }

    public interface CountCallback {
        /**
         * MultiSetSync treats flag 2 specially and lets it decide the combined result; the default
         * countAsync reports 0.
         */
        public void onCountReady(MediaSet set, int flag);
    }

}
