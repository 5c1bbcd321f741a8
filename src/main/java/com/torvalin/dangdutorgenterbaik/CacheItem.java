/*
 * A mutable record shared by reference: AudioCacheMap hands out the instance it stores, while
 * empty() makes a fresh READY one each call.
 */
package com.torvalin.dangdutorgenterbaik;

/**
 * One cached URL: its download state, the path of its file, whether that file is there, and the
 * download progress.
 */
public class CacheItem {
    public enum CacheItemState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public CacheItemState state = CacheItemState.READY;
    public String path = "";
    public boolean available;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
