package com.fenrevio.KicauLovebirdOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file on a worker thread, registers the map it holds with
 * AudioCacheService.setCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the file
 * name. The MERGE_AND_DELETE extra goes back with the result, so the service knows which request
 * it answers.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.FILENAME");
        String result = "LOADED";
        try {
            AudioCacheService.setCacheMap(filename, AudioCacheMap.read(this, filename));
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.fenrevio.KicauLovebirdOffline.AudioCacheLoader.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FILENAME", filename);
        broadcast.putExtra("com.fenrevio.KicauLovebirdOffline.extra.MERGE_AND_DELETE",
            intent.getBooleanExtra("com.fenrevio.KicauLovebirdOffline.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
