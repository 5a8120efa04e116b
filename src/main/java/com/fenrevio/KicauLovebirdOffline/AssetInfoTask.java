package com.fenrevio.KicauLovebirdOffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of a track in the APK's assets. The task closes the
 * descriptor it is given.
 */
public class AssetInfoTask extends ItemTask<AssetFileDescriptor, TrackInfoResult>
{
    private final MetadataCallback callback;

    public AssetInfoTask(MetadataCallback callback)
    {
        this.callback = callback;
    }

    @Override
    TrackInfoResult load(AssetFileDescriptor asset)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // The retriever throws when it cannot read the file.
            return null;
        }
        finally
        {
            release(retriever);
            try
            {
                asset.close();
            }
            catch (IOException ignored)
            {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfoResult result)
    {
        callback.onMetadata(result);
    }

    /**
     * The tags of the retriever's source; a tag the file lacks is null.
     */
    static TrackInfoResult readTags(MediaMetadataRetriever retriever)
    {
        return new TrackInfoResult(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    static void release(MediaMetadataRetriever retriever)
    {
        try
        {
            retriever.release();
        }
        catch (IOException ignored)
        {
        }
    }
}
