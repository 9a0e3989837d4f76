/*
 * Holds one uri's cache state in package-private mutable fields. A new item is not downloaded, has
 * an empty file name, zero progress and status NONE.
 */
package com.mivorio.dev230101.app308461;

/**
 * What the download cache knows of one uri: whether a copy is on the device, its file name in
 * the cache directory, its download progress and its status.
 */
public class CacheItem
{
    /**
     * The one status of a cache item, set by the cache service and read by the screen.
     */
    public enum CacheItemStatus
    {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    /** True when a downloaded copy is in the cache. */
    boolean downloaded;
    /** The copy's name inside the cache directory. */
    String fileName = "";
    int progress;
    CacheItemStatus status = CacheItemStatus.NONE;

    /**
     * Builds a new item with those defaults on every call, so no two callers share an instance.
     */
    static CacheItem empty()
    {
        return new CacheItem();
    }
}
