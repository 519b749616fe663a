/*
 * A mutable record whose defaults describe a stream with no file, not downloaded, READY and at
 * progress 0.
 */
package com.garvedor.ahmad;

/**
 * One stream's entry in an AudioCacheMap: the name of its file in the cache folder ("" when it has
 * none), whether that file is downloaded, its status and its download progress.
 */
public class CacheItem {

    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    public String filename = "";
    public boolean downloaded;
    public Status status = Status.READY;
    public int progress;

    public static CacheItem empty() {
        // A new instance on each call, so callers never share one.
        return new CacheItem();
    }
}
