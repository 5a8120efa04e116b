/*
 * Runs playlist work in the background as an IntentService: LOAD, EXPAND and SAVE intents are
 * handled one at a time on a worker thread, while a CANCEL intent is also caught on the main
 * thread in onStartCommand to stop a running loader or expander. Each step records a
 * PlaylistStatus both in a field and in private SharedPreferences, so the static readStatus and
 * is... helpers can report progress to other components. Results travel through the static
 * currentPlaylist, which a successful load or expansion replaces and SAVE writes out. They also go
 * out as local broadcasts whose STATUS extra carries the status set just before, and AudioService
 * is called directly when a playlist is loaded or expanded.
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

public class Audio294166_PlaylistManager extends IntentService {

    /**
     * Static, so it outlives any one service instance; LOAD and EXPAND replace it only on success,
     * and EXPAND and SAVE read it as their input.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onHandleIntent writes it on the worker thread while onDestroy reads it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the most recent load or save, so onStartCommand and onDestroy can set
     * its stopMode to CANCEL from the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a CANCEL intent on both threads; nothing in this class sets it back to false, so it
     * stays true for the rest of this instance's life.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio294166_PlaylistManager() {
        super("Audio294166_PlaylistManager");
    }

    /********************************************************************
     *  This method loads the via the 'filename' parameter specifed      *
     *  playlist file and returns it as a playlist object or returns     *
     *  null, if the requested playlist file does not exist in the       *
     *  locally stored playlist file directory.                          *
     *******************************************************************/
    private Playlist loadPlaylist(String filename, long maxAgeMillis){
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if(loader != null){
            try {
                // Read before open(), so time spent loading is not added to the file's age.
                long timeNow = System.currentTimeMillis();
                loader.open(this, filename);
                // A cancelled load or download returns without throwing, which leaves playlist
                // null and the status unchanged. A failed one sets ERROR_LOADING.
                if( loader.hasFailed() )
                    setStatus( PlaylistStatus.ERROR_LOADING );
                if( ! loader.isCancelled() && ! loader.hasFailed() ){
                    readFresh:
                    {
                        // timestamp comes from the loader after load, so it describes the file
                        // that was just read.
                        long fileAge = timeNow - loader.timestamp;
                        // Example: with a limit of 86,400,000 and a file 172,800,000 ms old,
                        // fileAge exceeds the limit, status becomes STALE and playlist stays null.
                        // A negative age (timestamp ahead of the clock) also counts as stale, and
                        // a limit of 0 or less skips the check.
                        if (maxAgeMillis > 0
                                && (fileAge < 0 || fileAge > maxAgeMillis)) {
                            setStatus(PlaylistStatus.STALE);
                            break readFresh;
                        }
                        playlist = loader.read(this);
                        setStatus( PlaylistStatus.FRESH );
                        // AudioService hears of the playlist here, before onHandleIntent stores it
                        // as currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded( playlist );
                    }
                }
            } catch (java.io.FileNotFoundException e) {
                // A missing file maps to NOT_FOUND and any other IO error to ERROR_LOADING;
                // onHandleIntent then sends that status in its PLAYLIST_NOT_LOADED broadcast.
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch (java.io.IOException e) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    /**
    returns an Intent which specifies to load the passed in filename
     without a maximum file age
     **/
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent("com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager.action.LOAD", null,
                context, Audio294166_PlaylistManager.class);
        intent.putExtra("com.fenrevio.KicauLovebirdOffline."
                + "PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.fenrevio.KicauLovebirdOffline."
                + "PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * Reads the stored status rather than the field, so it works from any ContextWrapper without a
     * reference to the running service. An absent key yields UNKNOWN, and a stored string that
     * names no constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus( ContextWrapper contextWrapper ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = contextWrapper.getSharedPreferences(
                "com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager", Context.MODE_PRIVATE);
        if(settings != null && settings.contains("STATUS") ){
            status = PlaylistStatus.valueOf(
                    settings.getString("STATUS", PlaylistStatus.UNKNOWN.name() ));
        }
        return status;
    }

    /**
     * Prefix of the action and broadcast strings; the extra keys use
     * "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra." without the Audio294166 segment,
     * so they do not start with it.
     */
    public static String getActionPrefix() {
        return "com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager.";
    }

    /** Sets the current Playlist.
     * package scope
     * @param playlist The Playlist value to set
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio294166_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Any failure (null playlist, null or empty filename, or an IOException from save) ends in
     * ERROR_SAVING and an ERROR broadcast carrying the filename. Success ends in SAVED and a
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename){
        boolean playlistSaved = false;
        if(playlist != null && filename != null && !"".equals(filename) ){
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader( playlist );
            if( loader != null ){
                try {
                    loader.save(this, filename);
                    setStatus( PlaylistStatus.SAVED );
                    playlistSaved = true;
                    broadcastPlaylistSaved( filename );
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if( !playlistSaved ){
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        }
    }

    /**
     * Every status change goes through here, so the field and the stored copy read by readStatus
     * stay equal.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction( "com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager.broadcast.PLAYLIST_SAVED" );
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra( "com.fenrevio.KicauLovebirdOffline."
                        + "PlaylistManager.extra.FILENAME", filename );
        broadcastManager.sendBroadcast(localIntent);
    }

    private void saveStatus(String key, PlaylistStatus state ) {
        SharedPreferences settings = getSharedPreferences(
                "com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager", Context.MODE_PRIVATE);
        if(settings != null){
            SharedPreferences.Editor editor = settings.edit();
            if( editor != null ){
                editor.putString(key, state.name() );
                // commit() writes synchronously, so the status is stored before the next step runs
                // and before any broadcast sent after it.
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra comes from the field, so callers set the status first; filename and id are
     * added only when non-null.
     */
    private void broadcastError(String filename, String id) {
        Intent localIntent = new Intent();
        localIntent.setAction( "com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager.broadcast.ERROR" );
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra( "com.fenrevio.KicauLovebirdOffline."
                + "PlaylistManager.extra.STATUS", status.name() );
        if( filename != null ){
            localIntent.putExtra( "com.fenrevio.KicauLovebirdOffline."
                    + "PlaylistManager.extra.FILENAME", filename );
        }
        if( id != null ){
            localIntent.putExtra( "com.fenrevio.KicauLovebirdOffline."
                    + "PlaylistManager.extra.PLAYLIST_ID", id );
        }
        broadcastManager.sendBroadcast(localIntent);
    }

    /**
     returns the current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding( ContextWrapper contextWrapper ){
        return PlaylistStatus.EXPANDING == readStatus(contextWrapper);
    }

    /**
     * These helpers compare against the stored status, so they reflect the last step recorded by
     * whichever intent ran most recently.
     */
    static boolean isLoadingOrExpanding( ContextWrapper contextWrapper ){
        PlaylistStatus status = readStatus( contextWrapper );
        return PlaylistStatus.LOADING == status
                || PlaylistStatus.EXPANDING == status;
    }

    static boolean isSavingOrExpanding( ContextWrapper contextWrapper ){
        PlaylistStatus status = readStatus( contextWrapper );
        return PlaylistStatus.SAVING == status
                || PlaylistStatus.EXPANDING == status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast in this class goes through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING, the loader is left running so the file write can finish;
        // otherwise a loading or saving loader is told to cancel. The expander is cancelled in
        // either case.
        if( status != PlaylistStatus.SAVING ){
            if( loader != null && ( loader.isLoading() || loader.isSaving() ) ) {
                loader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
            }
        }
        if( expander != null && (expander.isSaving() || expander.isLoading()) ){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager.action.LOAD".equals(action)) {
                // Stored before anything else, so isLoadingOrExpanding returns true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline."
                        + "PlaylistManager.extra.FILENAME");
                // An intent without this extra gets a limit of one day (86,400,000 ms).
                // createLoadIntent always passes 0, which turns the age check off.
                long maxAgeMillis = intent.getLongExtra("com.fenrevio.KicauLovebirdOffline."
                        + "PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if(filename != null && ! "".equals(filename) ) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over any result. The expander here is whatever the last
                    // EXPAND left, so a cancelled expansion also makes this load report
                    // CANCELLED_LOADING.
                    if( cancelled
                            || ( loader != null && loader.isCancelled() )
                            || ( expander != null && expander.isCancelled() ) ){
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError( filename, null );
                    } else {
                        if(playlist != null) {
                            if( playlist != null ){
                                Intent localIntent = new Intent();
                                localIntent.setAction( "com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager.broadcast.PLAYLIST_LOADED" );
                                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                setCurrentPlaylist(playlist);
                                localIntent.putExtra( "com.fenrevio.KicauLovebirdOffline."
                                        + "PlaylistManager.extra.FILENAME", filename );
                                localIntent.putExtra( "com.fenrevio.KicauLovebirdOffline."
                                        + "PlaylistManager.extra.PLAYLIST_ID", playlist.id );
                                broadcastManager.sendBroadcast(localIntent);
                            }
                        } else {
                            // Reached when no playlist came back and nothing was cancelled; STATUS
                            // carries whatever loadPlaylist last set, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            localIntent.putExtra("com.fenrevio.KicauLovebirdOffline."
                                    + "PlaylistManager.extra.STATUS", status.name());
                            localIntent.putExtra("com.fenrevio.KicauLovebirdOffline."
                                    + "PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                    }
                   } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError( filename, null );
                }
            } else if ("com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager.action.EXPAND".equals(action)) {
                // EXPAND builds a new playlist from the current one plus four string-array
                // resources, named by resource-id extras that each default to 0 when absent.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                boolean savePlaylistAfterExpanding = false;
                if(playlist != null) {
                    String id = playlist.id;
                    Resources resources = null;
                    int filesArrayId = intent.getIntExtra("com.fenrevio.KicauLovebirdOffline."
                                    + "PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesArrayId = intent.getIntExtra("com.fenrevio.KicauLovebirdOffline."
                            + "PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsArrayId = intent.getIntExtra("com.fenrevio.KicauLovebirdOffline."
                                    + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesArrayId = intent.getIntExtra("com.fenrevio.KicauLovebirdOffline."
                                    + "PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline."
                            + "PlaylistManager.extra.FILENAME");
                    // A null filename passes this test, so the save flag is still read and
                    // savePlaylist then reports ERROR_SAVING; only an empty string turns the save
                    // off.
                    if(!"".equals(playlistFilename)){
                        savePlaylistAfterExpanding = intent.getBooleanExtra("com.fenrevio."
                                        + "KicauLovebirdOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                false);
                    }
                    // A CANCEL that was handled earlier ends this intent before any resources are
                    // read.
                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, playlist.id );
                        playlist = null;
                        return;
                    }else if(playlist != null){
                        resources = getResources();
                        if(resources != null) {
                            // The expander carries over the id, name, play dates, last listened
                            // track and type. ownerClass is copied after build from
                            // getCurrentPlaylist(), which still returns the old playlist because
                            // it is replaced only further down.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if( expander != null ) {
                                String[] fileNames = resources.getStringArray(filesArrayId);
                                String[] titles = resources.getStringArray(titlesArrayId);
                                String[] descriptions = resources.getStringArray(descriptionsArrayId);
                                String[] trackTypes = resources.getStringArray(trackTypesArrayId);
                                expander.firstPlayDate = playlist.firstPlayDate;
                                expander.lastPlayDate = playlist.lastPlayDate;
                                expander.lastListenedTrackId = playlist.lastListenedTrackId;
                                expander.playlistType = playlist.playlistType;
                                playlist = expander.addTracks(fileNames, titles,
                                        descriptions, trackTypes).build();
                                if (playlist != null)
                                    playlist.ownerClass = getCurrentPlaylist().ownerClass;
                            }
                        } else {
                            playlist = null;
                        }
                    }
                    // Expander cancellation is checked before the null test, so a cancel reports
                    // CANCELLED_EXPANDING even if build produced nothing.
                    if(expander != null && expander.isCancelled()){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, id );
                    } else if(playlist == null){
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError( null, id );
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and before the
                        // PLAYLIST_EXPANDED broadcast goes out.
                        AudioService.onPlaylistExpanded( playlist );
                        if(playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction("com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            localIntent.putExtra("com.fenrevio.KicauLovebirdOffline."
                                    + "PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // Saving runs after the expanded broadcast, so the status moves from
                        // EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if(savePlaylistAfterExpanding){
                            savePlaylist(playlist, playlistFilename);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, null );
                }
            } else if ("com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager.action.SAVE".equals(action)) {
                // Writes out currentPlaylist as it stands; if none is set, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                String filename = intent.getStringExtra( "com.fenrevio.KicauLovebirdOffline."
                        + "PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            }  else if ("com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager.action.CANCEL".equals(action)) {
                // On the worker thread the flag only affects intents handled after this one;
                // stopping work already in progress happens in onStartCommand.
                cancelled = true;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, so a CANCEL can reach the loader and
        // expander while onHandleIntent is still busy with an earlier intent. The intent is still
        // passed to super, which queues it for onHandleIntent as well.
        if( intent != null
                && "com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager.action.CANCEL".equals(intent.getAction() ) ){
            cancelled = true;
            if( loader != null ) {
                loader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL; // cancels downloading or saving of a playlist file.
            }
            if( expander != null ){
                expander.cancel();
            }
            this.stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
