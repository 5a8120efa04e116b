/*
 * Runs playlist loading, expanding and saving one request at a time on the IntentService worker
 * thread, and reports each outcome through local broadcasts. LOAD reads a saved playlist file,
 * rejects it as stale when it is too old, and makes it the static current playlist. EXPAND builds
 * a new playlist from the current one plus tracks taken from string-array resources, and can then
 * save it. SAVE writes the current playlist to a file. Every step stores a status in shared
 * preferences so other components can check progress through the static helpers, while CANCEL is
 * acted on in onStartCommand, outside the queue.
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

public class Audio294161_PlaylistManager extends IntentService
{
  private static final String ACTION_PREFIX = "com.fenrevio.KicauLovebirdOffline.Audio294161.PlaylistManager.";
  private static final String EXTRA_PREFIX = "com.fenrevio.KicauLovebirdOffline.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
  /**
   * Used only when a LOAD intent carries no max-age extra. createLoadIntent always puts 0, which
   * turns the staleness check off.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
  private static final String NO_FILENAME = "";
  private static final String NO_PLAYLIST_ID = null;
  private static final String SHARED_PREFS_NAME = "com.fenrevio.KicauLovebirdOffline.Audio294161.PlaylistManager";
  private static final String SHARED_PREFS_KEY_STATUS = "STATUS";
  /**
   * Static, so it outlives each service instance. It is set after a successful load or expansion,
   * and read by EXPAND, SAVE and the static accessors.
   */
  private static Playlist currentPlaylist = null;
  private LocalBroadcastManager broadcastManager;
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while the worker thread
   * assigns and uses these objects.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by a CANCEL intent and never reset, so it stays true for the rest of this service
   * instance.
   */
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  public Audio294161_PlaylistManager()
  {
    super("Audio294161_PlaylistManager");
  }

  /**
   * Needs a non-null playlist and a non-empty file name. If either is missing, or the write throws
   * IOException, it ends in ERROR_SAVING and an error broadcast carrying the file name, which may
   * be null.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if (playlist != null && fileName != null && !"".equals(fileName)) {
      this.setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try {
        this.loader.save(this, fileName);
        this.setStatus(PlaylistStatus.SAVED);
        this.broadcastPlaylistSaved(fileName);
        return;
      }
      catch (IOException e) {
        e.printStackTrace();
      }
    }
    this.setStatus(PlaylistStatus.ERROR_SAVING);
    this.broadcastError(fileName, NO_PLAYLIST_ID);
  }

  /**
   * Returns a playlist only when the file opened without failure or cancellation and passed the
   * age check. Every other outcome returns null and leaves the reason in the status.
   */
  private Playlist loadPlaylist(String fileName, long maxAge)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null) {
      PlaylistStatus errorStatus;
      try {
        // Taken before the file is opened. For example, with the default limit of 86,400,000 ms, a
        // timestamp 90,000,000 ms earlier gives STALE and null.
        long now = System.currentTimeMillis();
        this.loader.open(this, fileName);
        if (this.loader.hasFailed())
          this.setStatus(PlaylistStatus.ERROR_LOADING);
        if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
          long age = now - this.loader.timestamp;
          // with a positive maximum age, saved playlists that are too old or dated in the future are stale
          if (maxAge > 0L && (age < 0L || age > maxAge)) {
            this.setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          playlist = this.loader.read(this);
          this.setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        return playlist;
      }
      catch (FileNotFoundException e) {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e) {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      this.setStatus(errorStatus);
    }
    return playlist;
  }

  /**
   * The status extra lets receivers tell which stage failed. The file name and id extras are left
   * out when null.
   */
  private void broadcastError(String fileName, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(Audio294161_PlaylistManager.ACTION_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (fileName != null) {
      intent.putExtra(EXTRA_FILENAME, fileName);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  private void broadcastPlaylistSaved(String fileName) {
    Intent intent = new Intent();
    intent.setAction(Audio294161_PlaylistManager.ACTION_PLAYLIST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, fileName);
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  public static String getActionPrefix() {
    return ACTION_PREFIX;
  }

  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio294161_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Reads the stored status rather than a field, so callers can use it from any component. Returns
   * UNKNOWN if nothing has been written yet.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences sharedPrefs = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    if (sharedPrefs != null && sharedPrefs.contains(SHARED_PREFS_KEY_STATUS)) {
      String statusName = sharedPrefs.getString(SHARED_PREFS_KEY_STATUS, status.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    boolean result = false;
    if (Audio294161_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING) {
      result = true;
    }
    return result;
  }

  /**
   * EXPANDING also counts as loading here.
   */
  static boolean isLoading(ContextWrapper contextWrapper) {
    boolean result = false;
    PlaylistStatus playlistStatus = Audio294161_PlaylistManager.getStatus(contextWrapper);
    if (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING) {
      result = true;
    }
    return result;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    boolean result = false;
    PlaylistStatus playlistStatus = Audio294161_PlaylistManager.getStatus(contextWrapper);
    if (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING) {
      result = true;
    }
    return result;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * commit writes synchronously, so getStatus sees the new value before the worker thread moves
   * on.
   */
  private void saveStatus(String key, PlaylistStatus playlistStatus) {
    SharedPreferences sharedPrefs = this.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
    if (sharedPrefs != null) {
      SharedPreferences.Editor editor = sharedPrefs.edit();
      if (editor != null) {
        editor.putString(key, playlistStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * Every status change goes through here so the field and the stored copy stay in step.
   */
  private void setStatus(PlaylistStatus playlistStatus) {
    status = playlistStatus;
    saveStatus(SHARED_PREFS_KEY_STATUS, playlistStatus);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A running loader is given the CANCEL stop mode unless the status is SAVING, so no stop mode
    // is set while a save is under way.
    if (status != PlaylistStatus.SAVING && (loader != null && (loader.isSaving() || loader.isLoading()))) {
      loader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
    }
    if (expander != null && (expander.isSaving() || expander.isLoading())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is stored first so isLoading reports true while the file is read.
        setStatus(PlaylistStatus.LOADING);
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
      
        if (fileName != null && !NO_FILENAME.equals(fileName)) {
          boolean shouldBroadcastError = true;
          Playlist playlist = loadPlaylist(fileName, maxAge);
      
          // Cancellation from the flag, the loader or the expander overrides the load result. The
          // status becomes CANCELLED_LOADING and an error is broadcast instead of LOADED or
          // NOT_LOADED.
          if (!cancelled && (loader == null || !loader.isCancelled())) {
            if (expander == null || !expander.isCancelled()) {
              shouldBroadcastError = false;
              if (playlist != null) {
                if (playlist != null) {
                  Intent loadedIntent = new Intent();
                  loadedIntent.setAction(Audio294161_PlaylistManager.ACTION_PLAYLIST_LOADED);
                  loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  currentPlaylist = playlist;
                  loadedIntent.putExtra(EXTRA_FILENAME, fileName);
                  loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                  broadcastManager.sendBroadcast(loadedIntent);
                }
              } else {
                // A null playlist here means the file was not found, failed to load or was stale.
                // The receiver reads which one from the status extra.
                Intent notLoadedIntent = new Intent();
                notLoadedIntent.setAction(Audio294161_PlaylistManager.ACTION_PLAYLIST_NOT_LOADED);
                notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                notLoadedIntent.putExtra(EXTRA_FILENAME, fileName);
                broadcastManager.sendBroadcast(notLoadedIntent);
              }
            }
          }
      
          if (shouldBroadcastError) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(fileName, NO_PLAYLIST_ID);
          }
        } else {
          // Reached when the file name extra is null or empty.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(fileName, NO_PLAYLIST_ID);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expandFrom = currentPlaylist;
        if (expandFrom != null) {
          String playlistId = expandFrom.id;
          Playlist expanded = null;
          // Each id must name a string-array resource, and an absent extra gives 0.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
          // Only an empty string turns saving off. A null name still passes this test, and
          // savePlaylist then reports ERROR_SAVING.
          boolean hasSaveFileName = !NO_FILENAME.equals(saveFileName);
          boolean saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) && hasSaveFileName;
      
          boolean shouldBroadcastExpandError = true;
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, expandFrom.id);
            return;
          } else if (expandFrom != null) {
            Resources resources = getResources();
            if (resources != null) {
              // The expander starts from the current playlist's id and name and takes over its
              // description, category, author and language.
              expander = new Playlist.PlaylistExpander(expandFrom.id, expandFrom.name);
              if (expander != null) {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                expander.description = expandFrom.description;
                expander.category = expandFrom.category;
                expander.author = expandFrom.author;
                expander.language = expandFrom.language;
                
                expanded = expander.addTracks(files, titles, descriptions, trackTypes).build();
                // ownerClass is not passed to the expander, so it is copied onto the built
                // playlist afterwards.
                if (expanded != null)
                  expanded.ownerClass = expandFrom.ownerClass;
              }
            }
          }
      
          if (expander == null || !expander.isCancelled()) {
            shouldBroadcastExpandError = false;
          }
          if (shouldBroadcastExpandError) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else if (expanded != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService is told before the static playlist is replaced and the broadcast goes
            // out.
            AudioService.onPlaylistExpanded(expanded);
            if (expanded != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(Audio294161_PlaylistManager.ACTION_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = expanded;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
              broadcastManager.sendBroadcast(expandedIntent);
            }
            // Saving comes last, so its SAVED or ERROR_SAVING status replaces EXPANDED.
            if (saveAfterExpand) {
              savePlaylist(expanded, saveFileName);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, NO_PLAYLIST_ID);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Handled here because the worker thread takes intents one at a time, so a CANCEL queued
    // behind a running load would only be seen after that load finished. The intent is still
    // passed to super and queued, and onHandleIntent then ignores it.
    if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
