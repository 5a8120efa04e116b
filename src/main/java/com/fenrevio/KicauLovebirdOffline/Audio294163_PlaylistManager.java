/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent's action, and reports each outcome as a local broadcast. Every status
 * change goes through setStatus, which also stores it in a private preferences file. The static
 * getStatus, isLoading, isSaving and isExpanding helpers read it from there, so they work from any
 * component with a ContextWrapper. A static field holds the last loaded or expanded playlist;
 * expand and save read it, so it must first be set by a load, an expand or setCurrentPlaylist.
 * Cancel requests act on the main thread in onStartCommand, setting flags that the worker checks
 * after a load and before an expand.
 */
package com.fenrevio.KicauLovebirdOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.fenrevio.KicauLovebirdOffline.Playlist.PlaylistExpander;
import com.fenrevio.KicauLovebirdOffline.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio294163_PlaylistManager extends IntentService {

    /**
     * Action names handled in onHandleIntent; CANCEL is also intercepted in onStartCommand before
     * the intent is queued.
     */
    private static final String ACTION_LOAD =
            "com.fenrevio.KicauLovebirdOffline.Audio294163.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
            "com.fenrevio.KicauLovebirdOffline.Audio294163.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
            "com.fenrevio.KicauLovebirdOffline.Audio294163.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
            "com.fenrevio.KicauLovebirdOffline.Audio294163.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions sent through the LocalBroadcastManager, so only receivers registered with
     * it in this process get them.
     */
    private static final String ACTION_STATUS_SAVED =
            "com.fenrevio.KicauLovebirdOffline.Audio294163.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_STATUS_ERROR =
            "com.fenrevio.KicauLovebirdOffline.Audio294163.PlaylistManager.broadcast.ERROR";
    private static final String ACTION_PLAYLIST_LOADED =
            "com.fenrevio.KicauLovebirdOffline.Audio294163.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED =
            "com.fenrevio.KicauLovebirdOffline.Audio294163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED =
            "com.fenrevio.KicauLovebirdOffline.Audio294163.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    /**
     * Extra keys use a prefix without Audio294163, unlike the action names.
     */
    private static final String EXTRA_FILENAME =
            "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS =
            "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of the four string arrays handed to the expander; each defaults to 0 when the
     * extra is missing.
     */
    private static final String EXTRA_FILES_RES_ID =
            "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Only honoured when the expand succeeds; the target filename comes from EXTRA_FILENAME.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Name of the private preferences file that holds the last status under KEY_STATUS.
     */
    private static final String PREFS_NAME_PLAYLIST_MANAGER =
            "com.fenrevio.KicauLovebirdOffline.Audio294163.PlaylistManager";
    private static final String KEY_STATUS = "STATUS";

    /** Default maximum playlist age (one day) when the load intent gives none. */
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel request; the worker checks it after a load and before an
     * expand.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; this class replaces it only after a successful
     * load or expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Replaced by each load and save, so a cancel or onDestroy reaches the loader currently in
     * use.
     */
    private volatile PlaylistLoader loader;
    private volatile PlaylistExpander expander;

    /**
     * Set in onCreate, which runs before any onHandleIntent call, so every broadcast method can
     * use it.
     */
    private LocalBroadcastManager broadcaster;

    public Audio294163_PlaylistManager() {
        super("Audio294163_PlaylistManager");
    }
    /**
     * Creates an Intent that, when fired, will cause this to run and load the
     * requested playlist. Use getStatus to discover the success of this operation.
     *
     * The load broadcasts ACTION_PLAYLIST_LOADED if loaded successfully,
     * ACTION_PLAYLIST_NOT_LOADED if not fresh, not found, not loadable.
     * The intent sets no maximum age, so the playlist is never considered stale.
     *
     * @param context The context used to address this service.
     *
     * @param filename The filename of the playlist to be loaded.
     *
     * @return An Intent that can be passed to this.startService().
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD,
                                            null,
                                            context,
                                            Audio294163_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    /**
     * Returns null when the playlist is stale, missing, unreadable, cancelled or in error. On
     * cancel no status is set here and the caller's LOADING stays; a loader error without an
     * exception sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        Playlist playlist = null;
        loader = new PlaylistLoader();
        if (loader != null)
        try {
            // Taken before the file is opened, so the time spent opening is not counted into the
            // age.
            final long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (loader.hasFailed())
                setStatus(PlaylistStatus.ERROR_LOADING);
            if ( ! (loader.isCancelled() || loader.hasFailed())) {
                // Age is measured from the loader's timestamp, and a negative age (a timestamp
                // later than now) also counts as stale. With maxAge of one day (86,400,000 ms) and
                // a file written 25 hours ago, age is 90,000,000 ms, so the status becomes STALE
                // and null is returned.
                long age = now - loader.timestamp;
                if (maxAge > 0 && (age < 0 || age > maxAge))
                     setStatus(PlaylistStatus.STALE);
                else {
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // The audio service gets the playlist before onHandleIntent stores it in
                    // currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException ex) {
            // A missing file is reported as NOT_FOUND, separately from other I/O failures.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A missing playlist or a null or empty filename fails at once without creating a loader,
        // so the error broadcast may carry no filename.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the field so a cancel request can set its stopMode, though onDestroy
            // leaves it alone while the status is SAVING.
            loader = new PlaylistLoader(playlist);
            if (loader == null)
                return;
            else
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }
    /**
     * Every status change passes through here, so the field and the stored copy always agree.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        saveStatus(KEY_STATUS, status);
    }
    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs =
                getSharedPreferences(PREFS_NAME_PLAYLIST_MANAGER,
                        Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor prefsEditor =
                    prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(key, value.name());
                // commit blocks the worker thread until the value is written, rather than writing
                // in the background.
                prefsEditor.commit();
            }
        }
    }
    private void broadcastSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }
    private void broadcastError(final String filename,
                                final String playlistId) {

        final Intent intent = new Intent();
        intent.setAction(ACTION_STATUS_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status name tells receivers which step failed, for example ERROR_SAVING or
        // CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        // A null filename or id is left out of the intent rather than stored as a null extra.
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(final Playlist playList) {
      currentPlaylist = playList;
    }
    static boolean isExpanding(final ContextWrapper context) {
        return PlaylistStatus.EXPANDING == getStatus(context);
    }
    /**
     * Reads preferences, not the field, so it needs no running service instance.
     */
    static PlaylistStatus getStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME_PLAYLIST_MANAGER,
                Context.MODE_PRIVATE);
        // With no stored key the result is UNKNOWN; a stored value must be a PlaylistStatus name,
        // as setStatus writes, for valueOf to accept it.
        if (prefs != null && prefs.contains(KEY_STATUS))
            status = PlaylistStatus.valueOf(
                       prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        // EXPANDING counts here and also in isSaving.
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }
    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }
    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches a loader or
        // expander the worker is still using.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null)
                    loader.stopMode = PlaylistLoader.LoaderStopMode.CANCEL;
                if (expander != null)
                    expander.cancel();
                // stopSelf leads to onDestroy, which again cancels any busy loader or expander.
                stopSelf();
            }
        }
        // The cancel intent is still queued, but onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Cancel a pending load, but never interrupt a save in progress.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null
                    && (loader.isLoading() || loader.isSaving()))
                loader.stopMode = PlaylistLoader.LoaderStopMode.CANCEL;
        }
        // The expander is cancelled whatever the status.
        if (expander != null
                && (expander.isLoading() || expander.isSaving()))
            expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored first, so isLoading reports true for the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives one day; a value of 0 turns the age check off.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DEFAULT_MAX_AGE_MILLISECS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist resultPlaylist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result, so even a playlist that was read is
                    // dropped and CANCELLED_LOADING is broadcast as an error. An expander left
                    // cancelled by an earlier expand also counts.
                    if (cancelled
                            || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (resultPlaylist != null) {
                        if (resultPlaylist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(ACTION_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = resultPlaylist;
                            loadedIntent.putExtra(EXTRA_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    resultPlaylist.id);
                            broadcaster.sendBroadcast(loadedIntent);
                        }
                    } else {
                        final Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status that loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a local copy of the static reference, so a later setCurrentPlaylist
                // cannot swap the playlist mid-expand.
                Playlist originalPlaylist = currentPlaylist;
                Playlist resultPlaylist = null;
                Resources res;
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    final String playlistId = originalPlaylist.id;
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID,
                            0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                            0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                            0);
                    final String saveFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test, so with the flag set savePlaylist is still
                    // called and reports ERROR_SAVING.
                    final boolean saveRequested =
                            ! "".equals(saveFilename) &&
                                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point ends the expand before any resources
                    // are read, returning early.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else if ( originalPlaylist != null
                            && (res = getResources()) != null) {
                        expander =  new PlaylistExpander(originalPlaylist.id,
                                originalPlaylist.name);
                        if (expander != null) {
                            // Each id must name a string array resource; the default 0 names none,
                            // and getStringArray throws Resources.NotFoundException for it.
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypes = res.getStringArray(trackTypesResId);
                            // The expander is given the original playlist's lists before addTracks
                            // receives the resource arrays.
                            expander.files = originalPlaylist.files;
                            expander.titles = originalPlaylist.titles;
                            expander.descriptions = originalPlaylist.descriptions;
                            expander.trackTypes = originalPlaylist.trackTypes;
                            resultPlaylist = expander.addTracks(files,
                                    titles, descriptions, trackTypes)
                                    .build();
                            // ownerClass is not among what the expander receives, so it is copied
                            // onto the result here.
                            if (resultPlaylist != null)
                                resultPlaylist.ownerClass = originalPlaylist.ownerClass;
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (resultPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The audio service learns of the result before currentPlaylist is
                        // replaced and the broadcast goes out. A requested save runs last and
                        // replaces the EXPANDED status with SAVING, then SAVED or ERROR_SAVING.
                        AudioService.onPlaylistExpanded(resultPlaylist);
                        if (resultPlaylist != null) {
                            final Intent expIntent = new Intent();
                            expIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            expIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = resultPlaylist;
                            expIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    resultPlaylist.id);
                            broadcaster.sendBroadcast(expIntent);
                        }
                        if (saveRequested)
                            savePlaylist(resultPlaylist, saveFilename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is stored before the inputs are checked; savePlaylist then ends in either
                // SAVED or ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist was last loaded, expanded or set; if there is none, the
                // result is ERROR_SAVING.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Matches the start of every action and broadcast name above, but not the extra keys, which
     * lack Audio294163.
     */
    public static String getActionPrefix() {
        return "com.fenrevio.KicauLovebirdOffline.Audio294163.PlaylistManager.";
    }
}
