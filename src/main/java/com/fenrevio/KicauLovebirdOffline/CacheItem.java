package com.fenrevio.KicauLovebirdOffline;

/**
 * What an AudioCacheMap knows about one track, keyed there by the track's URI. AudioCacheService
 * hands out copies, so changing one does not change the map.
 */
public class CacheItem
{
    /**
     * Where the track stands. The names go out in the service's STATUS_CHANGE broadcast and are
     * stored in the cache file, so they must not be renamed.
     */
    public enum CacheState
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

    /**
     * The downloaded flag: true while the file is kept for offline play.
     */
    public boolean pinned;
    /**
     * Name of the track's file in the cache directory; empty until a download is queued.
     */
    public String fileName = "";
    public CacheState state = CacheState.NONE;
    /**
     * Stored play position in milliseconds; rewinding resets it to 0.
     */
    public int position;

    public static CacheItem empty()
    {
        return new CacheItem();
    }

    /**
     * Text for the track's row: downloaded, queued, downloading or failed; 0 for none.
     */
    public int getStateText()
    {
        if (pinned) return R.string.cache_state_downloaded;
        switch (state) {
            case QUEUED:
                return R.string.cache_state_queued;
            case DOWNLOADING:
                return R.string.cache_state_downloading;
            case ERROR:
                return R.string.cache_state_error;
            default:
                return 0;
        }
    }

    CacheItem copy()
    {
        CacheItem item = new CacheItem();
        item.pinned = pinned;
        item.fileName = fileName;
        item.state = state;
        item.position = position;
        return item;
    }
}
