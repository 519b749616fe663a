/*
 * Declares what a bound client can do to the cache by stream uri: start downloads, delete items,
 * change an item's status, flag and progress, and read its state, path and file name.
 */
package com.garvedor.ahmad;

import android.app.PendingIntent;

/**
 * The calls that clients bound to AudioCacheService make on the cache. Item status changes are
 * reported to a StatusListener and as AudioCache.broadcast.STATUS_CHANGE.
 */
public interface AudioCacheProvider {

    interface StatusListener {
        /**
         * Receives the uri and new status of an item whose status changed.
         */
        void onStatusChanged(String uri, CacheItem.Status status);
    }

    String getCacheDirectory();

    boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean downloadItem(String uri);

    boolean deleteItem(String uri);

    void setItemStatus(String uri, CacheItem.Status status);

    void setItemFlag(String uri, boolean flag);

    void setItemProgressStatus(String uri, int progress, CacheItem.Status status);

    void setItemProgress(String uri, int progress);

    CacheItem getItem(String uri);

    boolean isItemLoaded(String uri);

    boolean isItemCached(String uri);

    String getItemPath(String uri);

    String getItemName(String uri);
}
