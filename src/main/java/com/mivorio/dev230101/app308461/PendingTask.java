/*
 * Contract for a download cache. Its callers track item progress and status, mark items cached,
 * start or queue downloads, delete files and ask what is held.
 */
package com.mivorio.dev230101.app308461;

import android.app.PendingIntent;

/**
 * The download cache's operations on its items, keyed by uri.
 */
public interface PendingTask
{
    void updateProgressStatus(String key, int progress, CacheItem.CacheItemStatus status);

    void updateProgress(String key, int progress);

    void updateStatus(String key, CacheItem.CacheItemStatus status);

    void setItemFlag(String key, boolean isCached);

    boolean queueDownload(String fromUri);

    boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean deleteCachedFile(String fileName);

    String getCacheDirectory();

    boolean isCached(String itemId);

    boolean hasItem(String itemId);
}
