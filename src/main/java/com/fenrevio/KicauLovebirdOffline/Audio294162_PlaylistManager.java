/*
 * Runs playlist work queued as intents on one worker thread: a load reads a saved playlist from a
 * named file, an expand builds a new playlist from the current one plus tracks from string-array
 * resources, and a save writes the current playlist to a file. Each step records a PlaylistStatus
 * in a volatile field and in private shared preferences, so static helpers elsewhere can query
 * progress, and each request ends with a local broadcast carrying the filename, playlist id or
 * status. The static currentPlaylist carries state between requests: a successful load or expand
 * replaces it, and expand and save read it, so those two need a prior load, expand or
 * setCurrentPlaylist. A cancel intent skips the queue in onStartCommand and flags the running
 * loader or expander.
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

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists on a worker thread and reports the
 * results as local broadcasts.
 */
public class Audio294162_PlaylistManager extends IntentService {

    public static final String ACTION_LOAD = "com.fenrevio.KicauLovebirdOffline.Audio294162.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE = "com.fenrevio.KicauLovebirdOffline.Audio294162.PlaylistManager.action.SAVE";
    /**
     * Intercepted in onStartCommand before the intent is queued, so it can stop work already
     * running on the worker thread.
     */
    private static final String ACTION_CANCEL = "com.fenrevio.KicauLovebirdOffline.Audio294162.PlaylistManager.action.CANCEL";
    private static final String ACTION_EXPAND = "com.fenrevio.KicauLovebirdOffline.Audio294162.PlaylistManager.action.EXPAND";

    /**
     * Extra keys shared by requests and result broadcasts: filename and playlist id are echoed
     * back to receivers, and the status extra holds a PlaylistStatus name.
     */
    public static final String EXTRA_FILENAME = "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource ids of four string arrays read together for expansion; an absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID = "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * Honoured only when the filename extra is not the empty string; see withSave.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Sent through LocalBroadcastManager, so only receivers in this app process get them; each
     * carries CATEGORY_DEFAULT.
     */
    public static final String PLAYLIST_LOADED = "com.fenrevio.KicauLovebirdOffline.Audio294162.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = "com.fenrevio.KicauLovebirdOffline.Audio294162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED = "com.fenrevio.KicauLovebirdOffline.Audio294162.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED = "com.fenrevio.KicauLovebirdOffline.Audio294162.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ERROR = "com.fenrevio.KicauLovebirdOffline.Audio294162.PlaylistManager.broadcast.ERROR";

    // name of the shared preferences file holding the status
    private static final String PREFS_NAME = "com.fenrevio.KicauLovebirdOffline.Audio294162.PlaylistManager";

    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast helper can use
     * it.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * Static so it outlives one service instance: IntentService stops when its queue empties, and
     * the next instance still sees the playlist loaded or expanded before.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * never reset, so once true it stays true for this instance.
     */
    private volatile boolean cancelled;
    /**
     * Kept so onStartCommand and onDestroy, on the main thread, can stop the load, save or
     * expansion the worker is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * In-memory copy of the last status written; reported in error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio294162_PlaylistManager() {
        super("Audio294162_PlaylistManager");
    }

    /**
     * commit writes synchronously on the calling thread, so readStatus elsewhere sees the new
     * value once this returns.
     */
    private static void saveStatus(ContextWrapper context, String key, PlaylistStatus status) {

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {

                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Max age 0 disables the staleness check in loadPlaylist, which only runs when the max age is
     * above zero, so a saved file is read whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(ACTION_LOAD, null, context, Audio294162_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    /**
     * Returns null when opening fails, is cancelled, the file is stale or missing, or an
     * IOException occurs; the reason is left in status rather than returned.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist result = null;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {

            try {

                // Taken before open, so the age is measured from when the load began.
                final long now = System.currentTimeMillis();

                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // don't read
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    // found

                    // determine age
                    long age = now - loader.timestamp;
                    // Example: max age 86,400,000 and a file stamped 90,000,000 ms ago gives age
                    // above the max, so STALE; a future timestamp gives a negative age, also
                    // STALE.
                    if ((maxAgeMillis > 0) && (age < 0 || age > maxAgeMillis)) {
                        // too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // not too old; read
                        result = loader.read(this);
                        // If read throws an IOException this is never reached and the catch sets
                        // ERROR_LOADING instead.
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told here, before onHandleIntent checks for cancellation
                        // and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                }

            } catch (FileNotFoundException x) {
                // Only this exception sets NOT_FOUND. A load cancelled through isCancelled takes
                // the cancellation branch in onHandleIntent instead.
                setStatus(PlaylistStatus.NOT_FOUND);
                // result is null

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
                // result is null
            }
        }

        return result;
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise maps the stored name back with
     * valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Keeps the field and the persisted copy read by the static helpers in step.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        saveStatus(this, "STATUS", status);
    }

    /**
     * Filename and id are added only when non-null, so receivers must check they are present.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {

        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    /**
     * These helpers read the persisted status, so callers need only a Context, not the service
     * instance.
     */
    static boolean isExpanding(ContextWrapper context) {

        return (readStatus(context) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * While status is SAVING the loader is left alone so a save in progress can finish; an
     * expander that is loading or saving is always cancelled.
     */
    @Override
    public void onDestroy() {

        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isLoading() || loader.isSaving()) {
                    loader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
                }
            }
        }

        if (expander != null) {
            if (expander.isSaving() || expander.isLoading()) {
                expander.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * Handles load, expand and save requests on the worker thread.
     * Work in progress is cancelled by {@link #onStartCommand}.
     *
     * @param intent the intent, if supplied
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                // Persisted before any work so isLoadingOrExpanding reports true while the file is
                // read.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Requests without this extra default to one day; createLoadIntent sets 0.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A null or empty filename skips this block and ends in the ERROR_LOADING
                // broadcast below.
                if ((filename != null) && !("".equals(filename))) {

                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // cancelled?
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {

                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {

                        // notify: loaded
                        if (playlist != null) {

                            Intent done = new Intent();
                            done.setAction(PLAYLIST_LOADED);
                            done.addCategory(Intent.CATEGORY_DEFAULT);

                            // Stored for the expand and save branches, which take their playlist
                            // from here rather than from their intent.
                            currentPlaylist = playlist; // used in expansion

                            done.putExtra(EXTRA_FILENAME, filename);
                            done.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

                            broadcaster.sendBroadcast(done);
                        }

                        return;

                    } else {

                        // notify: not loaded
                        Intent undone = new Intent();
                        undone.setAction(PLAYLIST_NOT_LOADED);
                        undone.addCategory(Intent.CATEGORY_DEFAULT);

                        // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, so receivers can tell why nothing was loaded.
                        undone.putExtra(EXTRA_STATUS, status.name());
                        undone.putExtra(EXTRA_FILENAME, filename);

                        broadcaster.sendBroadcast(undone);
                        return;
                    }
                }

                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;

            } else if (ACTION_EXPAND.equals(action)) {

                // Persisted so isExpanding and both combined helpers report true during the build.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist result = null;

                // Without a current playlist the request ends with ERROR_EXPANDING and neither
                // filename nor id.
                Playlist playlist = currentPlaylist;
                String playlistId = null;

                if (playlist != null) {

                    playlistId = playlist.id;

                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: filename "" gives false even with the save flag true; a missing
                    // filename (null) passes, and savePlaylist then ends in ERROR_SAVING.
                    final boolean withSave = (!("".equals(filename))) &&
                            (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // Checked before building, so a cancel received earlier skips the resource
                    // reads.
                    if (cancelled) {
                        // too late.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;

                    } else {

                        Resources res = getResources();

                        if (playlist != null && (res != null)) {

                            // Seeded with the current id and name, plus the fields copied below,
                            // so the result keeps the playlist's identity while gaining the
                            // resource tracks.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (expander != null) {

                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);

                                expander.folder = playlist.folder;
                                expander.description = playlist.description;
                                expander.parentId = playlist.parentId;
                                expander.extra = playlist.extra;

                                result = expander.
                                        addTracks(files, titles, descriptions, trackTypes).
                                        build();
                                if (result != null) {
                                    // ownerClass is not given to the expander, so it is copied
                                    // onto the built result here.
                                    result.ownerClass = playlist.ownerClass;
                                }
                            }
                        }
                    }

                    // A cancel during the build discards any result, leaving currentPlaylist
                    // unchanged.
                    if (expander != null && expander.isCancelled()) {
                        // too late.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }

                    if (result != null) {

                        // notify: expanded, before saving

                        setStatus(PlaylistStatus.EXPANDED);
                        // EXPANDED is set and AudioService told before any save, so listeners see
                        // expansion complete even if the save then fails.
                        AudioService.onPlaylistExpanded(result);

                        if (result != null) {

                            Intent done = new Intent();
                            done.setAction(PLAYLIST_EXPANDED);
                            done.addCategory(Intent.CATEGORY_DEFAULT);

                            // The expanded playlist replaces the loaded one, so a later save
                            // writes the expanded version.
                            currentPlaylist = result;   // new current

                            done.putExtra(EXTRA_PLAYLIST_ID, result.id);

                            broadcaster.sendBroadcast(done);
                        }

                        // save
                        if (withSave) {
                            // Runs in the same worker call; savePlaylist moves the status to SAVED
                            // or ERROR_SAVING and sends its own broadcast.
                            savePlaylist(result, filename);

                        } else {
                            return;
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

            } else if (ACTION_SAVE.equals(action)) {

                // savePlaylist sets SAVING again after its checks; with no current playlist or no
                // filename it ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));


            } else if (ACTION_CANCEL.equals(action)) {

                // handled in onStartCommand
            }
        }
    }

    /**
     * Lets other components read or replace the playlist used by the next expand or save.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {

        currentPlaylist = playlist;
    }

    /**
     * The new loader is stored in the field so onDestroy can see it saving; SAVED and its
     * broadcast follow only when save returns without an IOException, otherwise control falls
     * through to ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if ((playlist == null) || (filename == null || "".equals(filename))) {

            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {

                loader.save(this, filename);

                // notify: saved
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);

                return;

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // notify: problem saving
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // cancel intent is handled here, not queued behind the running work.
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {

            // Set first so the worker's next check sees it even when no loader or expander exists
            // yet.
            cancelled = true;

            if (loader != null) {
                loader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Requests the service to stop, which leads to onDestroy stopping the loader or
            // expander again.
            super.stopSelf();
        }

        // Every intent, cancel included, still goes to IntentService and is queued for
        // onHandleIntent, where the cancel branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Matches the start of the action and broadcast names above, not the extra keys, which use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.fenrevio.KicauLovebirdOffline.Audio294162.PlaylistManager.";
    }
}
