package com.fenrevio.KicauLovebirdOffline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Marks a finished download in a cache file that is not the service's current one (action
 * SET_DOWNLOADED: AUDIO_CACHE_FILENAME, KEY, PATH). The file's registered map is used when there
 * is one, else the file is read (a missing file starts empty); the entry is set downloaded and the
 * file written. SAVED or ERROR goes out with all the request's extras, so KEY, PATH and the
 * autoplay extras come back to AudioCacheService.
 */
public class AudioCacheUpdater extends IntentService
{
    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        AudioCacheSaver.startForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.KEY");
        String path = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.PATH");
        String result = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.read(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.cacheSize(), null);
                }
            }
            map.setPath(key, path);
            map.setDownloaded(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, filename);
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent broadcast = new Intent("com.fenrevio.KicauLovebirdOffline.AudioCacheUpdater.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent.getExtras());
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
