package com.fenrevio.KicauLovebirdOffline;

/**
 * Told by an AudioCacheMap when one of its entries changes.
 */
public interface CacheStatusListener
{
    /**
     * @param key   URI of the changed entry
     * @param state The entry's state after the change
     */
    void onStatusChanged(String key, CacheItem.CacheState state);
}
