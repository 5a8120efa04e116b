/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by intent action and reporting each outcome through local broadcasts. Each
 * step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so the
 * static readStatus helpers can check progress from any context without holding the service. A
 * successful load or expand stores the playlist in the static loadedPlaylist, which a later expand
 * or save works on, so those two need a prior load or setLoadedPlaylist call. Cancel requests are
 * caught in onStartCommand on the main thread and flag the running loader or expander through
 * volatile fields.
 */
package com.fenrevio.KicauLovebirdOffline;

import static com.fenrevio.KicauLovebirdOffline.PlaylistStatus.*;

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

public class Audio294160_PlaylistManager extends IntentService {
  public Audio294160_PlaylistManager() {
    super("Audio294160_PlaylistManager");
  }

  /**
   * Builds a LOAD request with a max age of 0, which turns off the staleness check in
   * loadPlaylist, so a file of any age is read; without this extra onHandleIntent would use one
   * day.
   */
  static Intent createLoadIntent(Context ownerContext, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null,
        ownerContext, Audio294160_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null when the load is cancelled, fails, is stale, is missing or can't be read. A
   * cancel leaves the status at LOADING; a failure sets ERROR_LOADING.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
    Playlist playlist = null;

    loader = new Playlist.PlaylistLoader();
    if (loader == null)
      return playlist;

    try {
      // The clock is sampled before open, so the age is measured from when the request started.
      final long currentTimeMillisecs = System.currentTimeMillis();
      loader.open(this, filename);
      if (loader.isCancelled())
        return playlist;
      if (loader.hasFailed()) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      // Example: with a max age of 86,400,000 (one day) and a file stamped two days earlier, the
      // age is 172,800,000 and the result is STALE with nothing read; a timestamp in the future
      // gives a negative age and also counts as stale, while a max age of 0 or less skips the
      // check.
      final long fileAgeMillisecs = currentTimeMillisecs - loader.timestamp;
      if ((maxAgeMillisecs > 0) && ((fileAgeMillisecs < 0) || (fileAgeMillisecs > maxAgeMillisecs))) {
        setStatus(PlaylistStatus.STALE);
      } else {
        playlist = loader.read(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService gets the playlist before onHandleIntent checks for a cancel, broadcasts it
        // or stores it.
        AudioService.onPlaylistLoaded(playlist);
      }
    } catch (FileNotFoundException e) {
      setStatus(PlaylistStatus.NOT_FOUND);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  /**
   * Reads the status persisted by setStatus, or UNKNOWN if none was stored yet; the stored text
   * must be a PlaylistStatus constant name, because valueOf accepts nothing else.
   */
  static PlaylistStatus readStatus(ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = cw.getSharedPreferences(PREFERENCES_NAME,
        MODE_PRIVATE);
    if ((preferences != null) && preferences.contains(STATUS)) {
      String statusName = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  /**
   * Static so the constant initializers below can call it; every action and broadcast name in this
   * class starts with this string.
   */
  public static String getActionPrefix() {
    return "com.fenrevio.KicauLovebirdOffline.Audio294160.PlaylistManager.";
  }

  static void setLoadedPlaylist(Playlist loadedPlaylist) {
    Audio294160_PlaylistManager.loadedPlaylist = loadedPlaylist;
  }

  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist == null) || (filename == null) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
      return;
    }
    // Status moves SAVING, then SAVED with a PLAYLIST_SAVED broadcast, or ERROR_SAVING with an
    // error broadcast when the loader throws.
    setStatus(PlaylistStatus.SAVING);
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null)
      return;
    try {
      loader.save(this, filename);
      setStatus(PlaylistStatus.SAVED);
      broadcastPlaylistSaved(filename);
    } catch (IOException e) {
      e.printStackTrace();
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  /**
   * Per-instance copy of the latest status; broadcastError and the PLAYLIST_NOT_LOADED intent read
   * it, so setStatus must be called before them.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Writes both copies so code in this instance and readStatus callers see the same value.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    saveStatusPref(STATUS, status);
  }

  private LocalBroadcastManager broadcastManager;

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void saveStatusPref(String prefName, PlaylistStatus status) {
    SharedPreferences preferences = getSharedPreferences(PREFERENCES_NAME,
        MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(prefName, status.name());
        // commit writes synchronously on the worker thread, so the status is stored before the
        // broadcast that follows a setStatus call.
        editor.commit();
      }
    }
  }

  /**
   * The intent carries the current status name as the reason for the error, and the name or id
   * only when given.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(getActionPrefix() + "broadcast.ERROR");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());

    if (filename != null)
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    if (playlistId != null)
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
   * creates and uses these objects.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private volatile boolean cancelled;

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper cw) {
    return readStatus(cw).equals(EXPANDING);
  }

  static boolean isLoading(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return status.equals(LOADING) || status.equals(EXPANDING);
  }

  /**
   * EXPANDING counts as saving here and as loading in isLoading.
   */
  static boolean isSaving(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return status.equals(SAVING) || status.equals(EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // Must be set before any intent is handled, since every broadcast path uses it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader is not cancelled while this instance's status is SAVING, so a save in progress runs
    // on; a loading or saving expander is always cancelled.
    if ((this.status != SAVING) && (loader != null) &&
        (loader.isLoading() || loader.isSaving()))
      loader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
    if ((expander != null) && (expander.isLoading() || expander.isSaving()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent i) {
    if (i == null)
      return;
    String action = i.getAction();
    if (ACTION_LOAD.equals(action)) {
      setStatus(LOADING);
      String filename = i.getStringExtra(EXTRA_FILENAME);
      // Without the extra, files older than one day count as stale.
      long maxAgeMillisecs = i.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
      // A null or empty name ends the load with ERROR_LOADING and an error broadcast.
      if ((filename == null) || "".equals(filename)) {
        setStatus(ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
      // A cancel wins over any result, so even a playlist already read is neither broadcast nor
      // stored in loadedPlaylist.
      if (cancelled || ((loader != null) && loader.isCancelled()) ||
          ((expander != null) && expander.isCancelled())) {
        setStatus(CANCELLED_LOADING);
        broadcastError(filename, null);
        return;
      }
      if (playlist != null)
        broadcastPlaylistLoaded(playlist, filename);
      else {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status here is what loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
      }
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(EXPANDING);
      // Expansion works on the playlist left by the last load, expand or setLoadedPlaylist call.
      Playlist currentPlaylist = loadedPlaylist;
      if (currentPlaylist == null) {
        setStatus(ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String parentPlaylistId = currentPlaylist.id;
      // The four ids default to 0; the sender must pass string-array resources, which
      // getStringArray reads below.
      int filesResId = i.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResId = i.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descriptionsResId = i.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int trackTypesResId = i.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
      String filename = i.getStringExtra(EXTRA_FILENAME);
      // Only an empty name turns saving off here; a null name with the flag set still reaches
      // savePlaylist, which reports ERROR_SAVING.
      boolean saveAfterExpanding = ((!"".equals(filename)) &&
          i.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
      Playlist expandedPlaylist = null;
      // A cancel that arrived before expansion began stops here, with the parent id in the error.
      if (cancelled) {
        setStatus(CANCELLED_EXPANDING);
        broadcastError(null, currentPlaylist.id);
        return;
      } else if (currentPlaylist != null) {
        Resources resources = getResources();
        if (resources != null) {
          // The expander starts from the parent's id and name and copies its description, version,
          // author and language before the tracks are added.
          expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);
          if (expander != null) {
            String filesArray[] = resources.getStringArray(filesResId);
            String titlesArray[] = resources.getStringArray(titlesResId);
            String descriptionsArray[] = resources.getStringArray(descriptionsResId);
            String trackTypesArray[] = resources.getStringArray(trackTypesResId);
            expander.description = currentPlaylist.description;
            expander.version = currentPlaylist.version;
            expander.author = currentPlaylist.author;
            expander.language = currentPlaylist.language;
            expandedPlaylist = expander.addTracks(filesArray, titlesArray,
                descriptionsArray, trackTypesArray).build();
            if (expandedPlaylist != null)
              expandedPlaylist.ownerClass = currentPlaylist.ownerClass;
          }
        }
      }
      // A cancel during addTracks or build is checked before the result, so any built playlist is
      // dropped.
      if ((expander != null) && expander.isCancelled()) {
        setStatus(CANCELLED_EXPANDING);
        broadcastError(null, parentPlaylistId);
      } else if (expandedPlaylist != null) {
        setStatus(EXPANDED);
        AudioService.onPlaylistExpanded(expandedPlaylist);
        if (expandedPlaylist != null) {
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // The expanded playlist replaces loadedPlaylist, so a following save writes it.
          loadedPlaylist = expandedPlaylist;
          broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        // Saving runs after the EXPANDED broadcast and moves the status on to SAVING and then
        // SAVED or ERROR_SAVING.
        if (saveAfterExpanding) {
          savePlaylist(expandedPlaylist, filename);
        }
      } else {
        setStatus(ERROR_EXPANDING);
        broadcastError(null, parentPlaylistId);
      }
    } else if (ACTION_SAVE.equals(action)) {
      setStatus(SAVING);
      String filename = i.getStringExtra(EXTRA_FILENAME);
      // With no loaded playlist, savePlaylist reports ERROR_SAVING.
      savePlaylist(loadedPlaylist, filename);
    } else if (ACTION_CANCEL.equals(action)) {
      // Cancelling is handled in onStartCommand.
    }
  }
  /**
   * Runs on the main thread before the intent is queued, which lets a cancel reach work already
   * running on the worker thread; the cancel intent still goes to the queue, where onHandleIntent
   * ignores it. Once set, cancelled stays true for this instance, so later LOAD and EXPAND intents
   * it handles end cancelled.
   */
  @Override
  public int onStartCommand(Intent i, int flags, int startId) {
    if ((i != null) && ACTION_CANCEL.equals(i.getAction())) {
      cancelled = true;
      if (loader != null)
        loader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
      if (expander != null)
        expander.cancel();
      stopSelf();
    }
    return super.onStartCommand(i, flags, startId);
  }

  private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
    if (playlist == null)
      return;
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    // Only a successful, uncancelled load replaces the shared loadedPlaylist.
    loadedPlaylist = playlist;
    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  /**
   * Static, so it outlives each service instance and is shared with the static getter and setter.
   */
  private static Playlist loadedPlaylist;
  /**
   * Preferences file that holds only the STATUS key in this class.
   */
  private static final String PREFERENCES_NAME = "com.fenrevio.KicauLovebirdOffline.Audio294160.PlaylistManager";
  private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
  private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
  private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
  private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
  /**
   * Extra keys use their own prefix, separate from the action prefix, and senders must use these
   * exact strings.
   */
  private static final String EXTRA_FILENAME = "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String EXTRA_FILES_RES_ID = "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.PLAYLIST_ID";
  private static final String STATUS = "STATUS";
}
