/*
 * One callback carries the changed item's key and its new status.
 */
package com.mivorio.dev230101.app308461;

/**
 * Told of every status change of a cache item.
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.CacheItemStatus status);
}
