/*
 * Keeps one map per cache file of downloaded audio items and drives the services that download
 * audio, load and save map files, and update maps for files that are not current. It starts each
 * service by intent and hears back from it through local broadcasts. Commands come in through
 * onStartCommand or through public methods on a bound instance. Each command records what is in
 * flight in loadingFilename, savingFilename or pendingUris, and the matching receiver clears that
 * record when the worker reports back. All registered maps sit in one static map keyed by file
 * name, while cacheMap and currentFilename mark the one in use. Downloads started here raise
 * activeDownloads and keep the service in the foreground, and when the count reaches zero the map
 * is saved if changed and the notification is removed.
 */
package com.fenrevio.KicauLovebirdOffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this instance through the ServiceBinder that onBind returns. The receivers
 * are inner classes that read and write this instance's fields directly, without locking.
 * LocalBroadcastManager delivers their callbacks on the main thread.
 */
public class AudioCacheService extends Service implements CacheBinding {
    /**
     * Passed as the size of every AudioCacheMap this service creates, so all maps share the same
     * capacity.
     */
    static int cacheSize()
    {
        return 1024;
    }
    /**
     * Created on the first setCacheMap call and static, so registrations outlive any one service
     * instance. Until that first call getCacheMap returns null for every name.
     */
    private static Map<String,AudioCacheMap> cacheMaps = null;

    /**
     * Empty until a file is selected. While it is empty, saveCache and saveIfChanged do nothing,
     * because startSaver returns on an empty name.
     */
    private String currentFilename = "";
    /**
     * Name of the file whose save is running. startSaver skips a second save of the same name, and
     * the saver receiver clears the name on any outcome. It is null until onCreate sets it to "".
     */
    private String savingFilename;
    /**
     * Name of the file whose load is running. loadCache skips a repeat request for it, and the
     * loader receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR for that name.
     */
    private String loadingFilename;
    /**
     * A load queued behind a running save. When the saver reports saved, cancelled or error and
     * this is non-empty, loadCache runs for it and the field is cleared.
     */
    private String pendingFilename = "";

    /**
     * A null receiver means it is not registered. onCreate registers each receiver only while it
     * is null, and onDestroy unregisters each one and sets it back to null.
     */
    private AudioCacheService.FileDownloaderReceiver downloaderReceiver;
    private AudioCacheService.AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheService.AudioCacheSaverReceiver saverReceiver;
    private AudioCacheService.AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Add or change cache map for selected file
     *
     * @param filename Cache file name
     * @param map      Map to add, null to remove map
     */
    public static void setCacheMap(String filename, AudioCacheMap map)
    {
        // Null or empty names are ignored, so the registry never holds an empty key.
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            // A null map removes the entry instead of storing it, because ConcurrentHashMap
            // rejects null values.
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    /**
     * Retrieve cache map for selected file
     *
     * @param filename Cache file name
     * @return AudioCacheMap object, null if none is registered
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        // Returns null for a null or empty name and for any name looked up before the registry
        // exists.
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Persists a per-file flag in this service's private SharedPreferences under "notfound_" plus
     * the name. apply() writes asynchronously, but later reads in this process already see the
     * value. mergeAndDeleteCache checks the flag and never requests a flagged file again.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0) return;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * Returns false for null or empty names and for files never flagged by markNotFound.
     */
    private static boolean isNotFound(Context context, String filename)
    {
        if (filename == null || filename.length() <= 0) return false;
        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            return prefs.getBoolean("notfound_" + filename, false);
        }
        return false;
    }

    /**
     * Handles loader results in two modes chosen by the MERGE_AND_DELETE extra. In merge mode
     * another file's map is folded into the current one. In normal mode the completed load becomes
     * the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenrevio.KicauLovebirdOffline.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.FILENAME");
                if (filename == null || filename.length() <= 0) return;
                // In merge mode nothing here touches loadingFilename, matching
                // mergeAndDeleteCache, which never sets it.
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenrevio.KicauLovebirdOffline.extra.MERGE_AND_DELETE", false);
                boolean switchCurrent = false;
                if (mergeAndDelete) {
                    // The current file is never merged into itself. That would delete the current
                    // file's own storage.
                    if (filename.length() > 0 && !filename.equals(currentFilename)) {
                        // If no map is registered under the loaded name, nothing changes and no
                        // LOADED broadcast is sent.
                        AudioCacheMap m = getCacheMap(filename);
                        if (m != null) {
                            m.deleteListener = fileDeleteListener;
                            m.statusListener = statusListener;
                            // merge is called on the loaded map with the in-use map as its
                            // argument. The loaded map then becomes cacheMap and is registered
                            // under currentFilename, so the combined items stay under the current
                            // file's name.
                            if (m != cacheMap && cacheMap != null) {
                                m.merge(cacheMap);
                            }
                            cacheMap = m;
                            setCacheMap(currentFilename, cacheMap);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The delete runs in the background, and its result is
                            // ignored.
                            File f = getFileStreamPath(filename);
                            final String path = f.getAbsolutePath();
                            if (f.exists()) {
                                new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public void onResult(boolean deleted)
                                    {

                                    }
                                }).execute(path);
                            }
                            // Flagging the merged file means later mergeAndDeleteCache calls for
                            // it return at once instead of loading an already merged file.
                            markNotFound(AudioCacheService.this, filename);
                            // Drops the registration under the merged name. The same map object
                            // remains registered under currentFilename.
                            if (filename.length() > 0 && cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            switchCurrent = true;
                        }
                    }
                    // Raising lastChangeTime makes hasChanged true, so the next saveIfChanged
                    // writes the merged map to the current file.
                    if (switchCurrent) {
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                    }
                } else {
                    // A result for a file that is no longer current is dropped. Only a load of the
                    // current file is applied.
                    if (filename.equals(currentFilename)) {
                        // switchCurrent finds the map now registered under this name, attaches
                        // this service's listeners and, because saveAsCurrentFile is true, merges
                        // the in-use map into it when they differ. If nothing is registered, the
                        // loadCache call inside returns at once, because loadingFilename still
                        // equals this name until the line below clears it.
                        switchCurrent(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        // Marks the loaded state as unsaved, so the next saveIfChanged writes it
                        // back.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.fenrevio.KicauLovebirdOffline.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                // Only the load this service is waiting for is reported as cancelled. Stale
                // results are ignored.
                String filename = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.fenrevio.KicauLovebirdOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                // In normal mode a missing file is reported as a generic error for the pending
                // load. In merge mode the name is flagged so it is not requested again, and no
                // broadcast is sent.
                String filename = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenrevio.KicauLovebirdOffline.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                } else {
                    markNotFound(AudioCacheService.this, filename);
                }
            } else if ("com.fenrevio.KicauLovebirdOffline.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors in merge mode are ignored and the name is not flagged, so a later
                // mergeAndDeleteCache call tries again.
                String filename = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.fenrevio.KicauLovebirdOffline.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each outcome that matches savingFilename clears it and then starts any load queued in
     * pendingFilename. A save and a queued load are therefore never in flight together through
     * this path.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
	public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenrevio.KicauLovebirdOffline.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.FILENAME");
                // Results for any file other than the one being saved are ignored.
                if (filename == null || !filename.equals(savingFilename)) return;
                // The save's start time is recorded, not the current time, so a change made while
                // the save was running still counts as unsaved. For example, a save starts at
                // 1000, a change occurs at 1500 and the save finishes at 2000. lastSaveTime
                // becomes 1000, which is less than 1500, so hasChanged stays true.
                lastSaveTime = saveStartTime;
                broadcastSaved(filename);
                savingFilename = "";
                if (pendingFilename != null && pendingFilename.length() > 0) {
                    loadCache(pendingFilename);
                    pendingFilename = "";
                }
            } else if ("com.fenrevio.KicauLovebirdOffline.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.FILENAME");
                // lastSaveTime is left unchanged, so changes made before a cancelled save still
                // count as unsaved.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.fenrevio.KicauLovebirdOffline.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.FILENAME");
                // A failed save leaves lastSaveTime as it was, so the next saveIfChanged retries.
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Turns downloader events into item state changes and AudioCache broadcasts. An event is
     * accepted when the download was started for the current cache file or when the current map
     * already has the URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.AUDIO_CACHE_FILENAME");
            // download() stamps the download with the then-current file name. If the user switches
            // files while a download runs, later events for it are no longer forCurrent.
            final boolean forCurrent = filename != null && filename.equals(currentFilename);
            if ("com.fenrevio.KicauLovebirdOffline.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Returning ends the whole handler. That is harmless because each intent
                    // carries only one action.
                    if (!forCurrent && !cacheMap.hasItem(fromUri)) return;
                    String toPath = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
                    // Also records downloads started elsewhere as pending, so their end events
                    // count down activeDownloads. A URL that is already present stays single in
                    // the set.
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toPath);
                }
            }
            if ("com.fenrevio.KicauLovebirdOffline.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Unlike the other actions, DOWNLOADED does not return early, so the hand-off
                    // below still runs when the current map lacks the URL.
                    if (forCurrent || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.TO_PATH");
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.fenrevio.KicauLovebirdOffline.extra.AUTOPLAY", false);
                        if (autoplay) {
                            // The autoplay PendingIntent is fired once the file is stored.
                            // CanceledException, thrown when it can no longer send, is ignored.
                            PendingIntent piAutoplay = intent.getParcelableExtra("com.fenrevio.KicauLovebirdOffline.extra.AUTOPLAY_INTENT");
                            if (piAutoplay != null) {
                                try {
                                    piAutoplay.send();
                                } catch (PendingIntent.CanceledException ceAutoplay) {
                                }
                            }
                        }
                        // Read before the URL is removed, because isPending checks the same set.
                        boolean wasForeground = forCurrent || isPending(fromUri);
                        // The set is reset to null when it becomes empty. addPending creates a new
                        // one on demand.
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only foreground downloads change the counter. It is clamped at zero, and
                        // when the last one ends the map is saved if changed and
                        // stopForeground(true) removes the notification.
                        if (wasForeground) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Update the cache file the download belongs to if it is not the current one
                    if (!forCurrent) {
                        // Passes all original extras, plus the cache file name, KEY and PATH, to
                        // AudioCacheUpdater so it can record the download in its own file. Its
                        // result comes back to AudioCacheUpdaterReceiver.
                        String toPath = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.TO_PATH");
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && toPath != null && toPath.length() > 0) {
                            final Intent updateIntent = new Intent("com.fenrevio.KicauLovebirdOffline.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null,
                                AudioCacheService.this.getApplicationContext(),
                                AudioCacheUpdater.class);
                            if (intent != null) updateIntent.putExtras(intent.getExtras());
                            updateIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.KEY", fromUri);
                            updateIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PATH", toPath);
                            // startForegroundService requires the started service to call
                            // startForeground soon on newer Android versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            if ("com.fenrevio.KicauLovebirdOffline.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!forCurrent && !cacheMap.hasItem(fromUri)) return;
                    long loaded = intent.getLongExtra("com.fenrevio.KicauLovebirdOffline.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.fenrevio.KicauLovebirdOffline.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.TO_PATH");
                    // Shows only the last path segment. For example, "/files/cache/abc.mp3"
                    // becomes "abc.mp3". If the path has no '/', a '\' is tried, and a path with
                    // neither separator is shown whole.
                    String filenamePart = "";
                    if (toPath != null) {
                        filenamePart = toPath;
                        int p = toPath.lastIndexOf('/');
                        if (p < 0) p = toPath.lastIndexOf('\\');
                        if (p >= 0) {
                            filenamePart = toPath.substring(p + 1);
                        }
                    }
                    // Reuses the shared builder, so the title, icon and ongoing flag stay in
                    // place. The content text set here remains on the builder for later builds.
                    // With both byte counts at their default of 0, setProgress(0, 0, false) shows
                    // no bar.
                    Notification nProgress = getNotificationBuilder()
                            .setContentText(filenamePart)
                            .setProgress((int)total, (int)loaded, false)
                            .build();
                    // Uses the same id as startForeground, so each update replaces the foreground
                    // notification instead of adding another one.
                    notificationManager.notify(R.id.audio_download_notification, nProgress);
                }
            }
            // Follows the same pending and counter handling as DOWNLOADED but sends no AudioCache
            // broadcast. Clients learn of the cancel through the CANCELLED status change from
            // setState.
            if ("com.fenrevio.KicauLovebirdOffline.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!forCurrent && !cacheMap.hasItem(fromUri)) return;
                    cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
                    boolean wasForeground = forCurrent || isPending(fromUri);
                    if (pendingUris != null)
                    {
                        pendingUris.remove(fromUri);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    if (wasForeground) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            if ("com.fenrevio.KicauLovebirdOffline.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (!forCurrent && !cacheMap.hasItem(fromUri)) return;
                    cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);
                    String message = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // A downloader message is forwarded under the AudioCache ERROR action
                        // without a FILE extra. Without a message, broadcastError sends an empty
                        // FILE instead.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.ERROR_MESSAGE", message);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                    boolean wasForeground = forCurrent || isPending(fromUri);
                    if (pendingUris != null) {
                        pendingUris.remove(fromUri);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    if (wasForeground) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from AudioCacheUpdater for downloads handed off above. A URL is still
     * pending here only when the DOWNLOADED branch did not already count it down, which happens
     * when the current map lacked the URL.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.fenrevio.KicauLovebirdOffline.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.KEY");
                if (key == null || key.length() <= 0) return;
                String path = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.PATH");
                // Autoplay is honoured on this path too, because the extras copied from the
                // download intent still carry the flag and the PendingIntent.
                boolean autoplay = intent.getBooleanExtra("com.fenrevio.KicauLovebirdOffline.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent piAutoplay = intent.getParcelableExtra("com.fenrevio.KicauLovebirdOffline.extra.AUTOPLAY_INTENT");
                    if (piAutoplay != null) {
                        try {
                            piAutoplay.send();
                        } catch (PendingIntent.CanceledException ceAutoplay) {
                        }
                    }
                }
                if (isPending(key)) {
                    if (pendingUris != null) {
                        pendingUris.remove(key);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    // Listeners get DOWNLOADED here, since the downloader receiver sent none for a
                    // URL the current map did not have.
                    broadcastDownloaded(key, path);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                } else {
                    // Already counted down by the downloader receiver, so only the broadcast is
                    // repeated.
                    broadcastDownloaded(key, path);
                }
            } else if ("com.fenrevio.KicauLovebirdOffline.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.KEY");
                // A cancelled update only finishes foreground tracking for a still-pending URL.
                // Nothing is broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUris != null) {
                        pendingUris.remove(key);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.fenrevio.KicauLovebirdOffline.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.KEY");
                // As with CANCELLED, an updater error sends no broadcast and only releases the
                // pending URL and its count.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingUris != null) {
                        pendingUris.remove(key);
                        if (pendingUris.isEmpty()) {
                            pendingUris = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Assigned in onCreate. Every broadcast helper uses it, so none of them may run before
     * onCreate.
     */
    LocalBroadcastManager broadcastManager;

    /**
     * Optional extra recipient of item status changes. It is null-checked before each use.
     */
    private CacheStatusListener listener;
    /**
     * URLs that download() started or the downloader reported as downloading, not yet finished. It
     * is null whenever empty.
     */
    private Set<String> pendingUris;
    /**
     * Number of foreground downloads still running. It is raised only by
     * startForegroundNotification and lowered by the end events, never below zero.
     */
    private int activeDownloads;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Both are in milliseconds. hasChanged compares them to decide whether the in-use map needs
     * writing.
     */
    private long lastChangeTime;
    private long lastSaveTime;
    /** When the running save was started: a change after it may be missing from the file. */
    private long saveStartTime;

    /**
     * Handed to every map this service creates or adopts, so deletions a map performs are reported
     * as DELETED or as an error message.
     */
    private AudioCacheMap.FileDeleteListener fileDeleteListener = new AudioCacheMap.FileDeleteListener() {
	@Override
	public void onFileDeleted(String key, String path, boolean result)
	{
            if (result) {
                broadcastDeleted(key, path);
            } else {
                // The error text is built from a string resource with the path filled in.
                String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, path);
                broadcastErrorMessage(key, message);
            }
        }
    };

    /**
     * Created before onCreate without a status listener. onCreate attaches statusListener.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(cacheSize(),fileDeleteListener);

    /**
     * Attached to the in-use map. Every state change marks the map unsaved, is broadcast as
     * STATUS_CHANGE and is passed on to listener when one is set.
     */
    private CacheStatusListener statusListener = new CacheStatusListener() {
	@Override
	public void onStatusChanged(String key, CacheItem.CacheState state)
	{
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, state);
            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Built once and reused for every download notification. It uses the "audio_cache" channel
     * that onCreate creates on Android O and later. Only-alert-once keeps frequent progress
     * updates silent.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * An ArraySet holds each URL once, so a repeated add for the same URL changes nothing.
     */
    private void addPending(String fromUri)
    {
        if (pendingUris == null) {
            pendingUris = new ArraySet<String>();
        }
        pendingUris.add(fromUri);
    }

    /**
     * Strict comparison: a change stamped in the same millisecond as the save start counts as
     * saved.
     */
    private boolean hasChanged()
    {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * Registers the in-use map under the current name, then saves it under that name.
     */
    private void saveCurrent()
    {
        setCacheMap(currentFilename, cacheMap);
        saveCache(currentFilename);
    }

    /**
     * Always writes the in-use map, whatever name is given. SAVE_CACHE with another name stores
     * the current items under that name and registers the map there.
     */
    private void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }

    /**
     * Save current cache map to disk if it has changed since last save
     */
    private void saveIfChanged()
    {
        // Runs only while changes are newer than the last finished save. With no current file,
        // startSaver ignores the empty name.
        if (hasChanged()) {
            saveCache(currentFilename);
        }
    }

    /**
     * Switch to different media cache file
     *
     * @param filename          Cache file name
     * @param saveAsCurrentFile Merge the previous cache map into the selected one if true
     */
    private void switchCurrent(String filename, boolean saveAsCurrentFile)
    {
        // Retrieve cache map
        AudioCacheMap registeredMap = getCacheMap(filename);
        // With no registered map, an empty one is registered and used at once, so calls made
        // before the load finishes go to a live map. The loaded data is applied later by the
        // loader receiver.
        if (registeredMap == null) {
            cacheMap = new AudioCacheMap(cacheSize(), fileDeleteListener);
            cacheMap.statusListener = statusListener;
            setCacheMap(filename, cacheMap);
            loadCache(filename);
        } else {
            registeredMap.deleteListener = fileDeleteListener;
            registeredMap.statusListener = statusListener;
            // Merges only when asked and when the two maps differ. It adds the outgoing map's
            // items into the registered map that becomes current.
            if (saveAsCurrentFile && cacheMap != null && registeredMap != cacheMap) {
                registeredMap.merge(cacheMap);
            }
            cacheMap = registeredMap;
        }
        // Set last. The loader receiver checks this name when LOADED arrives, and the load result
        // is asynchronous, so it cannot arrive first.
        currentFilename = filename;
    }

    /**
     * Load cached data from file
     *
     * @param filename Cache file name
     */
    final void loadCache(String filename)
    {
        // Null and empty names are ignored, and a repeat request for the file already loading is
        // dropped.
        if (filename == null || filename.length() <= 0) return;
        if (filename.equals(loadingFilename)) return;
        Intent loadCache = new Intent(this, AudioCacheLoader.class);
        loadCache.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loadCache);
        // A direct load makes a queued load of the same file redundant.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    /**
     * Start cache saver on background thread
     *
     * @param filename    Cache file name
     * @param cacheToSave Cache map to save
     */
    private void startSaver(String filename, AudioCacheMap cacheToSave)
    {
        // Does nothing for an empty name, a null map, or a file already being saved. In that last
        // case later changes wait for the next saveIfChanged.
        if (filename == null || filename.length() <= 0) return;
        if (cacheToSave == null) return;
        if (filename.equals(savingFilename)) return;
        Intent saveCache = new Intent(this, AudioCacheSaver.class);
        // The saver intent carries only the file name. The map to write is the one registered
        // under it here.
        setCacheMap(filename, cacheToSave);
        saveCache.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FILENAME", filename);
        savingFilename = filename;
        // Stamped before the saver starts, so any change from this moment on is newer than the
        // eventual lastSaveTime.
        saveStartTime = System.currentTimeMillis();
        // Started as a foreground service, so the save can continue while the app is in the
        // background.
        ContextCompat.startForegroundService(this, saveCache);
    }

    /**
     * Start download of media file
     *
     * @param fromUri           Remote url to download from
     * @param overwrite         Download file from remote host even if already in cache
     * @param autoplay          Automatically play file after download
     * @param autoplayIntent    Play activity on autoplay
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        // A URL already in flight reports success without a second download or a second count.
        if (isPending(fromUri)) return true;

        if (cacheMap == null) return false;
        if (fromUri == null || fromUri.length() <= 0) return false;
        // Without overwrite, a cached URL whose file still exists is only marked READY. If the map
        // says cached but the file is gone, it falls through and downloads again.
        if (!overwrite && cacheMap.isCached(fromUri)) {
            String toPath = cacheMap.getPath(fromUri);
            File f = new File(toPath);
            if (f.exists()) {
                cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, toPath);
                return true;
            }
        }
        // Without a network the call fails before any state or path changes.
        if (!NetworkState.isAvailable()) return false;
        cacheMap.setState(fromUri, CacheItem.CacheState.QUEUED);
        // Creates the map's directory if needed. The result of mkdirs is not checked.
        File f = new File(cacheMap.getDirectory());
        f.mkdirs();
        // The destination path is stored in the map first and read back for the intent, so both
        // hold the same value.
        String toPath = cacheMap.createPath(fromUri);
        cacheMap.setPath(fromUri, toPath);
        Intent downloadIntent = new Intent(this, FileDownloader.class);
        downloadIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI", fromUri);
        downloadIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TO_PATH", cacheMap.getPath(fromUri));
        downloadIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.ACCEPT_HEADER", "audio/*");
        downloadIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.AUTOPLAY", autoplay);
        // Lets the receivers tell whether the download still belongs to the current file when its
        // events arrive.
        downloadIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
        downloadIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayIntent != null) {
            downloadIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        downloadIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.OVERWRITE", false); // Overwriting is handled by cache service
        // An HTML response, such as an error page, is listed as unacceptable instead of being
        // saved as audio.
        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");
        downloadIntent.putStringArrayListExtra("com.fenrevio.KicauLovebirdOffline.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
        // Only a download that starts raises activeDownloads by one and shows the notification;
        // its end event counts it down again.
        startForegroundNotification(getNotificationBuilder()
            .setContentText("")
            .build());
        // The notification and counter are in place before the downloader starts, so the matching
        // end event always has a count to lower.
        startService(downloadIntent);
        // Marked pending only after the start, and the early isPending check turns repeat calls
        // into no-ops until an end event removes it.
        addPending(fromUri);
        return true;
    }

    /**
     * <p>Download file from remote url</p>
     *
     * @param fromUri   Remote url to download from
     */
    public final boolean downloadFile(String fromUri)
    {
        // Plain download: keeps a cached copy and has no autoplay.
        return download(fromUri, false, false, null);
    }

    /**
     * Return true if file is pending for download or update
     *
     * @param fromUri   Remote url to track
     */
    final boolean isPending(String fromUri)
    {
        // Returns false before any URL was added and for a null URL.
        if (pendingUris == null || fromUri == null) return false;
        return pendingUris.contains(fromUri);
    }

    /**
     * @param fromUri   Remote url to track
     */
    public final boolean hasItem(String fromUri)
    {
        // Each query below returns a neutral value (false, "" or an empty item) when no map is in
        // use, as after onDestroy.
        return (cacheMap != null ? cacheMap.hasItem(fromUri) : false);
    }

    /**
     * @param fromUri   Remote url to track
     */
    public final boolean isCached(String fromUri)
    {
        return (cacheMap != null ? cacheMap.isCached(fromUri) : false);
    }

    /**
     * Return cached file path
     *
     * @param fromUri   Remote url to track
     */
    public final String getCachedPath(String fromUri)
    {
        return (cacheMap != null ? cacheMap.getPath(fromUri) : "");
    }

    /**
     * Return path of a file in the cache directory
     *
     * @param fileName  File name of a cache item
     */
    public final String getCachePath(String fileName)
    {
        // Joins the in-use map's directory with the given name and returns the absolute result.
        return new File(getCacheDirectory(), fileName).getAbsolutePath();
    }

    /**
     * @param fromUri   Remote url to track
     */
    public final String getExtendedPath(String fromUri)
    {
        return (cacheMap != null ? cacheMap.getExtendedPath(fromUri) : "");
    }

    /**
     * Abort download for selected url
     *
     * @param fromUri   Remote url to track
     */
    public final void cancelDownload(String fromUri)
    {
        // Only a queued or running download is cancelled. The downloader's CANCELLED broadcast
        // then updates the state and the counter through the receiver above.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return;
        CacheItem.CacheState state = cacheMap.getState(fromUri);
        if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent cancelIntent = new Intent("com.fenrevio.KicauLovebirdOffline.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            cancelIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI", fromUri);
            cancelIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TIMESTAMP", System.currentTimeMillis());
            cancelIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.AUDIO_CACHE_FILENAME", currentFilename);
            startService(cancelIntent);
        }
    }

    /**
     * Remove selected file from device
     *
     * @param fromUri   Remote url to track
     */
    public final boolean deleteCachedFile(final String fromUri)
    {
        // Returns false when NetworkState reports no network, as well as for empty input or no
        // map.
        if (cacheMap == null || fromUri == null || fromUri.length() <= 0) return false;
        if (!NetworkState.isAvailable()) return false;
        boolean exists = cacheMap.isCached(fromUri);
        // Returns true as soon as the deletion is started or the record is cleared, before the
        // background delete finishes. It returns false only for an item that is not cached.
        if (exists) {
            final String toPath = cacheMap.getPath(fromUri);
            if (toPath != null && toPath.length() > 0) {
                File f = new File(toPath);
                if (f.exists()) {
                    // On success the item stays in the map, marked not downloaded and READY, and
                    // DELETED is broadcast. On failure an error message naming the path is
                    // broadcast.
                    new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                AudioCacheService.this.cacheMap.setDownloaded(fromUri, false);
                                AudioCacheService.this.cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                                broadcastDeleted(fromUri, toPath);
                            } else {
                                String message = AudioCacheService.this.getString(R.string.unable_to_delete_file, toPath);
                                broadcastErrorMessage(fromUri, message);
                            }
                        }
                    }).execute(toPath);
                } else {
                    // The file is already gone, so only the record is reset, without a DELETED
                    // broadcast.
                    cacheMap.setDownloaded(fromUri, false);
                    cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Track change of cache item play position
     *
     * @param key Remote url to use as lookup key
     * @param position Play position in milliseconds
     */
    public final void setPosition(String key, int position)
    {
        // Each setter forwards to the in-use map and does nothing once onDestroy has cleared it.
        if (cacheMap != null) {
            cacheMap.setPosition(key, position);
        }
    }

    /**
     * Track change of cache item play position and state
     *
     * @param key Remote url to use as lookup key
     * @param position Play position in milliseconds
     * @param state Cache state
     */
    public final void setPositionAndState(final String key, final int position, final CacheItem.CacheState state)
    {
        if (cacheMap != null) {
            cacheMap.setPositionAndState(key, position, state);
        }
    }

    /**
     * Track change of cache item state
     *
     * @param key Remote url to use as lookup key
     * @param state State of cache item
     */
    public final void setState(String key, CacheItem.CacheState state)
    {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    /**
     * Store the play position of a track, kept in its cache item
     *
     * @param key Remote url to use as lookup key
     * @param ms Position in milliseconds
     */
    public final void setPlaybackPosition(String key, int ms)
    {
        // Same as setPosition. It stores the position in the item's cache entry.
        setPosition(key, ms);
    }

    public final void setDownloaded(String key, boolean downloaded)
    {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, downloaded);
        }
    }

    /**
     * Return cache item for the url
     *
     * @param key Remote url to use as lookup key
     */
    public final CacheItem getCacheItem(String key)
    {
        // Returns an empty item instead of null when no map is in use.
        return (cacheMap != null ? cacheMap.getItem(key) : CacheItem.empty());
    }

    /**
     * Return directory of the current cache map
     */  
    public final String getCacheDirectory()
    {
        return (cacheMap != null ? cacheMap.getDirectory() : "");
    }

    /**
     * Select the cache file to use, saving the current one first if one is set
     *
     * @param filename Cache file name
     */
    public final void selectCacheFile(String filename)
    {
        // For the same name, nothing happens. With a current file set, that file is saved first
        // and the switch does not merge. With no current file yet, the switch merges, so items
        // added before any file was chosen carry over. Without a map, it switches without merging.
        if (filename.length() <= 0) return;
        if (cacheMap != null) {
            if (filename.equals(currentFilename)) return;
            if (currentFilename != null && currentFilename.length() > 0) {
                // The save runs asynchronously while the switch below happens at once. The saver
                // writes the map that saveCurrent registered under the old name.
                saveCurrent();
            } else {
                switchCurrent(filename, true);
                return;
            }
        }
        switchCurrent(filename, false);
    }

    /**
     * Load the cache map of the given file to merge it into the current cache and delete the file
     *
     * @param filename Cache file name
     */
    public final void mergeAndDeleteCache(String filename)
    {
        // Skips names flagged as not found and the current file. The result is handled by the
        // loader receiver's merge branch, not through loadingFilename.
        if (filename.length() <= 0) return;
        if (isNotFound(this, filename)) return;
        if (filename.equals(currentFilename)) return;
        Intent loadCache = new Intent(this, AudioCacheLoader.class);
        loadCache.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FILENAME", filename);
        loadCache.putExtra("com.fenrevio.KicauLovebirdOffline.extra.MERGE_AND_DELETE", true);
        startService(loadCache);
    }

    /**
     * Each broadcast helper sends through LocalBroadcastManager, so only receivers in this process
     * registered with it get the intent. CATEGORY_DEFAULT is added to every one.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent i = new Intent();
        i.setAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI", fromUri);
        i.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    void broadcastDownloading(String fromUri, String toPath)
    {
        Intent i = new Intent();
        i.setAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI", fromUri);
        i.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent i = new Intent();
        i.setAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI", fromUri);
        i.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String filename)
    {
        Intent i = new Intent();
        i.setAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent i = new Intent();
        i.setAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI", fromUri);
        i.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastError()
    {
        Intent i = new Intent();
        i.setAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // General errors carry an empty FILE extra. broadcastErrorMessage puts the item key there
        // instead.
        i.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FILE", "");
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastErrorMessage(String fromUri, String message)
    {
        Intent i = new Intent();
        i.setAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fenrevio.KicauLovebirdOffline.extra.ERROR_MESSAGE", message);
        i.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename)
    {
        Intent i = new Intent();
        i.setAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    void broadcastSaved(String filename)
    {
        Intent i = new Intent();
        i.setAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(i);
    }

    void broadcastStatusChange(String key, CacheItem.CacheState state)
    {
        Intent i = new Intent();
        i.setAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The state travels as its enum name. A null state here would throw.
        i.putExtra("com.fenrevio.KicauLovebirdOffline.extra.STATUS", state.name());
        i.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FILE", key);
        broadcastManager.sendBroadcast(i);
    }
    
    /**
     * Each call counts one more foreground download. Repeated startForeground calls with the same
     * id update the single notification.
     */
    private void startForegroundNotification(Notification notification)
    {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     *  ------------------------------------
     *  Override framework service functions
     *  ------------------------------------
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        // Returns a new binder on each bind, wrapping this instance for its CacheBinding methods.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // The broadcast manager must exist before the receivers are registered below.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Android O and later need the channel before the notification can be shown. Low
        // importance, hidden on the lock screen and no badge, lights or vibration keep it quiet.
        // Creating an existing channel again keeps the user's settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                "audio_cache",
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing or shared EMPTY map with a fresh one before listeners are attached to
        // it.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(cacheSize(), fileDeleteListener);
        }
        // The initializer leaves the status listener unset, so it is attached here.
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter("com.fenrevio.KicauLovebirdOffline.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter.addAction("com.fenrevio.KicauLovebirdOffline.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter.addAction("com.fenrevio.KicauLovebirdOffline.FileDownloader.broadcast.PROGRESS");
            downloaderFilter.addAction("com.fenrevio.KicauLovebirdOffline.FileDownloader.broadcast.CANCELLED");
            downloaderFilter.addAction("com.fenrevio.KicauLovebirdOffline.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter("com.fenrevio.KicauLovebirdOffline.AudioCacheSaver.broadcast.SAVED");
            saverFilter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                // Starts with no save in flight, so the first startSaver call is not skipped.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter("com.fenrevio.KicauLovebirdOffline.AudioCacheLoader.broadcast.LOADED");
            loaderFilter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                // Starts with no load in flight, so the first loadCache call is not skipped.
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter("com.fenrevio.KicauLovebirdOffline.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Receivers are removed first, so a final save started below runs without this instance
        // hearing its result.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing the in-flight name lets the final saveIfChanged start even while an earlier
            // save was running.
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // A map registered in the static registry can outlive this instance. Detaching its
        // listeners stops it from calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /**
     * Returning true makes the system call onRebind when clients bind again.
     */
    @Override
    public boolean onUnbind(Intent intent) { return true; }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action. START and SET_ITEM only start the service and change nothing.
        String action = intent.getAction();
        if (action.equals("com.fenrevio.KicauLovebirdOffline.AudioCache.action.START")) {
            // Do nothing
        } else if (action.equals("com.fenrevio.KicauLovebirdOffline.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty name falls back to the current file. If none is set either, the
            // save or load is ignored further down.
            String filename = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.FILENAME");
            if (filename == null || filename.length() <= 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED, the save is skipped while nothing changed since the last
            // finished save. Without it, the file is always written.
            if (!intent.getBooleanExtra("com.fenrevio.KicauLovebirdOffline.extra.ONLY_IF_CHANGED", false) || hasChanged()) {
                saveCache(filename);
            }
        } else if (action.equals("com.fenrevio.KicauLovebirdOffline.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.FILENAME");
            if (filename == null || filename.length() <= 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            loadCache(filename);
        } else if (action.equals("com.fenrevio.KicauLovebirdOffline.AudioCache.action.SET_ITEM")) {
            // Do nothing
        } else if (action.equals("com.fenrevio.KicauLovebirdOffline.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.fenrevio.KicauLovebirdOffline.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.fenrevio.KicauLovebirdOffline.extra.AUTOPLAY", false);
            PendingIntent piAutoplay = intent.getParcelableExtra("com.fenrevio.KicauLovebirdOffline.extra.AUTOPLAY_INTENT");
            // The result of download is not reported to the sender. Its outcome reaches listeners
            // through broadcasts.
            download(fromUri, overwrite, autoplay, piAutoplay);
        } else if (action.equals("com.fenrevio.KicauLovebirdOffline.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI");
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY: after being killed, the service is not restarted until another start
        // or bind.
        return Service.START_NOT_STICKY;
    }
}
