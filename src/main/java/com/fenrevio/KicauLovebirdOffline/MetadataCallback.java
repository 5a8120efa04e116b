package com.fenrevio.KicauLovebirdOffline;

/**
 * Receives the tags an AssetInfoTask or StreamMetadataTask read, on the main thread.
 */
public interface MetadataCallback
{
    /**
     * The result is null when the track could not be read.
     */
    void onMetadata(TrackInfoResult result);
}
