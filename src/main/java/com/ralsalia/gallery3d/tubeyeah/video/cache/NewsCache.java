/*
 * Singleton that keeps fetched News in a ring and hands them out in batches. fetch requests 10
 * items from VideoListLoader, and storeNews links the result into a ring closed by an empty
 * sentinel node. takeNews walks the ring from head and moves head along, so each call continues
 * where the last one stopped. Passing the sentinel means every item has gone out once, and that
 * starts a new fetch.
 */
package com.ralsalia.gallery3d.tubeyeah.video.cache;

import com.ralsalia.gallery3d.tubeyeah.video.VideoListLoader;
import com.ralsalia.gallery3d.tubeyeah.video.bean.News;
import com.ralsalia.gallery3d.tubeyeah.video.callback.NewsCallback;

import java.util.ArrayList;
import java.util.List;

public class NewsCache {

    private NewsNode head;
    private int size;
    private boolean loading;

    private static class SingletonHolder {
        public static NewsCache INSTANCE = new NewsCache();
    }

    public static NewsCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void prefetch() {
        fetch();
    }

    /**
     * Sizes below 2 are reported as 0 and start a fetch.
     */
    public synchronized int getSize() {
        int size = this.size;
        if (size < 2) {
            fetch();
            size = 0;
        }
        return size;
    }

    /**
     * Example: with ring A, B, C and head at C, takeNews(2) skips the sentinel, returns C and A,
     * leaves head at B and starts a fetch. Because count is capped at size, a call crosses the
     * sentinel at most once.
     */
    public synchronized List<News> takeNews(int count) {
        List<News> newsList = new ArrayList<>();
        if (size >= 2) {
            count = Math.min(count, size);
            int index = 0;
            boolean refetch = false;
            while (index < count) {
                // The empty sentinel node marks one full pass through the ring
                if (head.news == null) {
                    head = head.next;
                    refetch = true;
                    continue;
                }
                index++;
                newsList.add(head.news);
                head = head.next;
            }
            if (refetch) {
                fetch();
            }
        }
        return newsList;
    }

    private synchronized void fetch() {
        // Only one request is in flight at a time; either callback clears the flag.
        if (loading) {
            return;
        }
        loading = true;
        VideoListLoader.getInstance().requestVideoList(new NewsCallback() {
            @Override
            public void onSuccess(List<News> newsList) {
                storeNews(newsList);
                loading = false;
            }

            @Override
            public void onFailure() {
                loading = false;
            }
        }, 10);
    }

    private synchronized void storeNews(List<News> newsList) {
        NewsNode head = null;
        // Null entries are dropped. With fewer than 2 left the current ring stays; otherwise the
        // ring is replaced whole and head restarts at the first new item.
        if (newsList.size() >= 2) {
            int size = 0;
            NewsNode tail = null;
            for (int i = 0; i < newsList.size(); i++) {
                News news = newsList.get(i);
                if (news == null) {
                    continue;
                }
                size++;
                if (head == null) {
                    head = tail = new NewsNode(news);
                } else {
                    tail.next = new NewsNode(news);
                    tail = tail.next;
                }
            }
            if (size >= 2) {
                // Close the list into a ring through an empty sentinel node
                tail.next = new NewsNode(null);
                tail.next.next = head;
                this.head = head;
                this.size = size;
            }
        }
    }

    /**
     * The node whose news is null is the sentinel.
     */
    private class NewsNode {
        private News news;
        private NewsNode next;

        private NewsNode(News news) {
            this.news = news;
        }
    }
}
