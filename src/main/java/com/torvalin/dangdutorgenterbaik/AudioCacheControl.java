/*
 * Declares what a bound client can do with the current cache by URL: set an item's availability,
 * progress and state, start, queue or delete downloads, and look up items, paths and the cache
 * directory.
 */
package com.torvalin.dangdutorgenterbaik;

import android.app.PendingIntent;

/**
 * What a bound client uses; ServiceBinder.getService() hands AudioCacheService back as this.
 */
public interface AudioCacheControl {
    interface StatusListener {
        void onStatusChanged(String file, CacheItem.CacheItemState status);
    }

    void setStatusListener(StatusListener listener);

    void setItemAvailable(String name, boolean isAvailable);

    void setItemProgress(String name, int progress);

    void setItemProgressStatus(String name, int progress, CacheItem.CacheItemState status);

    void setItemStatus(String name, CacheItem.CacheItemState status);

    boolean startDownload(String remoteUrl, boolean forceDownload, boolean autoplay,
                          PendingIntent autoplayIntent);

    /**
     * The tests expect false when no network is active, and true once the download is queued.
     */
    boolean enqueueDownload(String remoteUrl);

    /**
     * The tests expect false for an item that is not cached, and true when the delete is accepted
     * even if it later ends in ERROR.
     */
    boolean deleteItem(String name);

    /**
     * For an unknown name the tests get a READY item without one being added.
     */
    CacheItem getItem(String name);

    boolean hasItem(String name);

    boolean isCached(String name);

    String getItemPath(String name);

    String getItemName(String name);

    String getCacheDirectory();
}
