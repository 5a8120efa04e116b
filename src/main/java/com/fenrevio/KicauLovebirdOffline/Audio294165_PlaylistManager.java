/*
 * Runs playlist load, expand and save requests one at a time on the service's worker thread and
 * reports each outcome as a local broadcast. A load reads a stored playlist file if it is fresh
 * enough. An expand rebuilds the current playlist with tracks from string-array resources, and a
 * save writes the current playlist to a file. The loaded or expanded playlist sits in a static
 * field that later requests and outside callers share. Each step records a status in a volatile
 * field and in private shared preferences, where the static query methods read it; cancel requests
 * are handled in onStartCommand and reach the running work through volatile fields.
 */
package com.fenrevio.KicauLovebirdOffline;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.</p>
 */
public class Audio294165_PlaylistManager extends IntentService {
	/**
	 * These initializers call getActionPrefix() before PREFIX is declared. That works only
	 * because PREFIX is a compile-time constant. If it stops being a literal, these actions would
	 * start with "null".
	 */
	private static final String ACTION_BROADCAST_ERROR =
		getActionPrefix() + "broadcast.ERROR";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED =
		getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED =
		getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED =
		getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	/**
	 * The prefix used for the intent actions of this service.
	 */
	private static final String PREFIX = "com.fenrevio.KicauLovebirdOffline.Audio294165.PlaylistManager.";
	/**
	 * Name of the shared preferences file holding the last status.
	 */
	private static final String PREFS_NAME = "com.fenrevio.KicauLovebirdOffline.Audio294165.PlaylistManager";
	/**
	 * Actions handled by this service. CANCEL is acted on in onStartCommand; the other three are
	 * dispatched in onHandleIntent.
	 */
	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	/**
	 * Extras use a prefix different from the action prefix, so senders and receivers must use
	 * these exact keys.
	 */
	private static final String EXTRA_PREFIX = "com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * The only key written to the preferences file; its value is the name of a PlaylistStatus
	 * constant.
	 */
	private static final String STATUS_KEY = "STATUS";
	/**
	 * One day (86,400,000 ms). It applies when a load intent carries no max-age extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;
	// Playlist helpers
	private static Playlist currentPlaylist;
	// Result broadcast helpers
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	// Loading helpers
	private volatile Playlist.PlaylistLoader playlistLoader;
	// Expanding helpers
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only by a cancel intent on the main thread and read on the worker thread, hence
	 * volatile. Nothing here sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Mirrors the persisted status for this instance. It is read in onDestroy and copied into the
	 * status extra of error and not-loaded broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio294165_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Audio294165_PlaylistManager");
	}

	/**
	 * Creates a service intent used to load playlist from local storage.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component targets this service, and the action selects the load branch in
		// onHandleIntent.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio294165_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the age check, so this load accepts the file however old it is.
		// The one-day default applies only when the extra is absent.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}

	/**
	 * Loads playlist from local storage.
	 * @param filename - name of local file where playlist is stored.
	 * @param maxAgeMillisecs - maximum age of playlist in milliseconds. Pass 0 or negative value to load filename as is regardless of age.
	 * @return loaded playlist, if successful.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		// Stored in the field rather than a local so that a cancel in onStartCommand or onDestroy
		// on the main thread can reach this loader while it runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader != null) {
			try {
				// The time is taken before open so that time spent opening does not add to the
				// computed age.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				// A cancelled load sets no status here and returns null; a failed one sets
				// ERROR_LOADING.
				if(playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if(!playlistLoader.hasFailed() && !playlistLoader.isCancelled()) {
					// Age of the stored playlist. A playlist saved one hour ago gives age =
					// 3,600,000, which is fresh under the one-day default. A future timestamp
					// gives age < 0 and counts as stale unless the age check is off.
					long age = now - playlistLoader.timestamp;
					if(maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {	// playlist is not stale
						// The playlist body is read only once the timestamp has passed the age
						// check; a stale file is opened but never read.
						playlist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is notified here, before onHandleIntent sets
						// currentPlaylist and sends the loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}
			} catch(FileNotFoundException fnfEx) {
				// A missing file is reported as NOT_FOUND rather than ERROR_LOADING, so receivers
				// of the not-loaded broadcast can tell the two apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Gets the status of last operation.
	 * @param contextWrapper - Application context.
	 * @return the status of last operation.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs =
			contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS_KEY)) {
			// valueOf throws IllegalArgumentException if the stored string matches no constant
			// name.
			status = PlaylistStatus.valueOf(
				prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Gets the prefix used in constructing intent actions.
	 */
	public static String getActionPrefix() {
		return PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// Replaces the playlist that expand and save requests work on; the field is static, so it
		// outlives any one service instance.
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, final String filename) {
		if((playlist != null) &&
			(filename != null) &&
			!"".equals(filename)) {
			// SAVING is persisted before writing, so isSavingOrExpanding reports true for the
			// whole save.
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch(IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		} else {
			// A null playlist, a null filename or an empty filename all lead here; the error
			// broadcast carries the filename only when it is non-null.
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status rather than the instance field, so it works from any
		// component without a reference to the running service.
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * LOADING does not count.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return
			status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Each change is written to both places, so the field and the preferences stay in step for
	 * every status this service sets.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		saveStatus(STATUS_KEY, playlistStatus);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(i);
	}

	private void saveStatus(final String statusKey, PlaylistStatus value) {
		SharedPreferences prefs =
			getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString(statusKey, value.name());
				// commit writes synchronously, so a status query made right after this call sees
				// the new value.
				editor.commit();
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must run before any intent is handled, since every broadcast method uses this manager;
		// broadcasts stay within the app's process.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While a save is running the loader is left alone, so the file write is not stopped by
		// the service going down; the expander is cancelled either way.
		if(status != PlaylistStatus.SAVING) {
			if(playlistLoader != null &&
				(playlistLoader.isLoading() ||
					playlistLoader.isSaving())) {
				playlistLoader.stopMode =
					Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
			}
		}
		if(playlistExpander != null &&
			(playlistExpander.isSaving() ||
				playlistExpander.isLoading())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist playlist = null;

		if(intent != null) {
			final String action = intent.getAction();
			// LOADING is persisted first, so isLoading reports true during the whole load.
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(
					EXTRA_FILENAME);
				final long maxAgeMillisecs = intent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					DEFAULT_MAX_AGE_MILLISECS);
				if((filename != null) && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					// A cancel from any of the three sources wins over a result: even a playlist
					// that loaded is dropped, and CANCELLED_LOADING is reported through the error
					// broadcast.
					if(cancelled ||
						(playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if(playlist != null) {
						if(playlist != null) {
							Intent i = new Intent();
							i.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// Only a successful, uncancelled load replaces the shared current
							// playlist.
							currentPlaylist = playlist;
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(i);
						}
					} else {
						// Reached when loadPlaylist returned null without a cancel. The status
						// extra tells why; for example, a file saved two days ago under the
						// one-day default yields STALE.
						Intent i = new Intent();
						i.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
						localBroadcastManager.sendBroadcast(i);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				playlist = null;
				// Expansion needs a playlist already set by a load or by setCurrentPlaylist;
				// without one the request ends with ERROR_EXPANDING and an error broadcast
				// carrying neither id.
				final Playlist src = getCurrentPlaylist();
				if(src != null) {
					final String playlistId = src.id;
					// A missing resource-id extra gives 0, which no resource uses, so
					// getStringArray would throw Resources.NotFoundException.
					int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(
						EXTRA_FILENAME);
					// A null filename still passes the empty check, so with the save flag set,
					// savePlaylist runs and reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) &&
						intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, src.id);
						return;
					} else if(src != null) {
						Resources r = getResources();
						if(r != null) {
							// The new playlist keeps the source's id and name, and the copied
							// fields below carry over its title, description, subtitle, sort order
							// and owner class.
							playlistExpander = new Playlist.PlaylistExpander(
								src.id, src.name);
							if(playlistExpander != null) {
								String[] tracks = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								playlistExpander.title = src.title;
								playlistExpander.description = src.description;
								playlistExpander.subtitle = src.subtitle;
								playlistExpander.sortOrder = src.sortOrder;
								playlist = playlistExpander.addTracks(
									tracks, titles, descriptions, trackTypes).build();
								if(playlist != null)
									playlist.ownerClass = src.ownerClass;
							}
						}
					}
					// The cancel check comes after building, so a cancel raised during expansion
					// discards the built playlist.
					if((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService learns of the expanded playlist before the broadcast goes
						// out, and the save, if requested, runs only after the broadcast.
						AudioService.onPlaylistExpanded(playlist);
						if(playlist != null) {
							Intent i = new Intent();
							i.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							localBroadcastManager.sendBroadcast(i);
							if(saveAfterExpanding) {
								savePlaylist(playlist, filename);
							}
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again; setting it here also covers the case where the
				// playlist or filename turns out to be invalid.
				setStatus(PlaylistStatus.SAVING);
				playlist = Audio294165_PlaylistManager.getCurrentPlaylist();
				String filename = intent.getStringExtra(
					EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// Cancel is handled here, on the calling thread, because onHandleIntent may be busy
			// with a load or expand on the worker thread. The intent still goes to super below,
			// and onHandleIntent matches no branch for it.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(playlistLoader != null) {
					playlistLoader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status name tells receivers which failure or cancel produced this broadcast,
		// since all of them share one action.
		i.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			i.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(i);
	}
}
