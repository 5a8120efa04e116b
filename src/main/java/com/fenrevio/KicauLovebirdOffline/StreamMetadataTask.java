package com.fenrevio.KicauLovebirdOffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a remote audio file from its URL.
 */
public class StreamMetadataTask extends ItemTask<String, TrackInfoResult>
{
    private final MetadataCallback callback;

    public StreamMetadataTask(MetadataCallback callback)
    {
        this.callback = callback;
    }

    @Override
    TrackInfoResult load(String url)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(url, new HashMap<String, String>());
            return AssetInfoTask.readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // The retriever throws when the URL cannot be read.
            return null;
        }
        finally
        {
            AssetInfoTask.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfoResult result)
    {
        callback.onMetadata(result);
    }
}
