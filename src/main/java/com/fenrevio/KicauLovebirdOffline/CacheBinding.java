package com.fenrevio.KicauLovebirdOffline;

/**
 * What a screen holds of the offline cache: AudioCacheService implements it.
 */
public interface CacheBinding
{
}
