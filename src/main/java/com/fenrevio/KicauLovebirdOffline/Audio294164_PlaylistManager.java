/*
 * Runs playlist jobs one at a time on a background worker thread: loading a playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving a playlist.
 * onHandleIntent picks the job from the intent action and reports each result as a local
 * broadcast. setStatus keeps the latest status both in a field and in SharedPreferences, so
 * readStatus and the isExpanding-style helpers can check progress from any context without binding
 * to the service. The loaded or expanded playlist goes into a static field that other code reads
 * through getCurrentPlaylist. Cancel intents are handled in onStartCommand instead of the queue,
 * so they can reach a loader or expander that is already running.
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

public class Audio294164_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX = "com.fenrevio.KicauLovebirdOffline.Audio294164.PlaylistManager.";
	
	private static final String EXTRA_PREFIX = "com.fenrevio.KicauLovebirdOffline.PlaylistManager.";
	
	public static String getActionPrefix() { return ACTION_PREFIX; }

	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";
	
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	
	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	
	/**
	 * Broadcast actions share ACTION_PREFIX, which getActionPrefix exposes; they are sent through
	 * LocalBroadcastManager, so only receivers in this process get them.
	 */
	private static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";

	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	 * Extra keys use EXTRA_PREFIX, which differs from ACTION_PREFIX, so a receiver must use these
	 * constants and not build keys from the action prefix.
	 */
	private static final String EXTRA_FILENAME =
			EXTRA_PREFIX + "extra.FILENAME";

	private static final String EXTRA_PLAYLIST_ID =
			EXTRA_PREFIX + "extra.PLAYLIST_ID";

	private static final String EXTRA_STATUS =
			EXTRA_PREFIX + "extra.STATUS";

	private static final String EXTRA_FILES_RES_ID =
			EXTRA_PREFIX + "extra.FILES_RES_ID";
	
	private static final String EXTRA_TITLES_RES_ID =
			EXTRA_PREFIX + "extra.TITLES_RES_ID";
	
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	/** Maximum age in milliseconds of a playlist file.  If the file is older
	 * than this, it is considered stale and will not be loaded.  A value of
	 * zero or less disables the check. */
	private static final String EXTRA_MAX_AGE_MILLISECS =
			EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	
	/**
	 * Name of the private SharedPreferences file that holds one key, "STATUS", whose value is a
	 * PlaylistStatus enum name.
	 */
	private static final String STATUS_PREFS = "com.fenrevio.KicauLovebirdOffline.Audio294164.PlaylistManager";
	
	/**
	 * Passing 0L as the max age turns off the staleness check, so any file age loads; an intent
	 * with no max-age extra is instead given one day in onHandleIntent.
	 */
	static Intent createLoadIntent(Context creator, String filename)
	{
		Intent loadIntent = new Intent(ACTION_LOAD, null, creator,
			Audio294164_PlaylistManager.class);
		
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		
		return loadIntent;
	}
	
	/**
	 * Assigned in onCreate, which the framework calls before it delivers any intent to
	 * onStartCommand or onHandleIntent.
	 */
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Returns the read playlist only when open succeeded, nothing cancelled it and the age check
	 * passed; otherwise it returns null. The reason for a null result is left in status (STALE,
	 * NOT_FOUND, ERROR_LOADING) for onHandleIntent to broadcast.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist newPlaylist = null;
		
		// Kept in the volatile field so onStartCommand and onDestroy, which run on the main
		// thread, can set its stopMode while open or read runs here.
		playlistLoader = new Playlist.PlaylistLoader();
		
		if (playlistLoader != null)
		{
			try
			{
				// Taken before open, so the file's age is measured from when the load started.
				long now = System.currentTimeMillis();
				playlistLoader.open(this, filename);
				
				// If the loader was cancelled during open, no status is set here, so it stays
				// LOADING and null is returned. A failed open sets ERROR_LOADING.
				if (playlistLoader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
				if (!(playlistLoader.isCancelled() || playlistLoader.hasFailed()))
				{
					// First, check that the playlist file is not too old.
					long fileAge = now - playlistLoader.timestamp;
					if (maxAgeMillisecs <= 0 ||
						(fileAge >= 0 && fileAge <= maxAgeMillisecs))
					{
						newPlaylist = playlistLoader.read(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService is told here, before onHandleIntent checks for
						// cancellation; currentPlaylist is only replaced later, and only if the
						// load was not cancelled.
						AudioService.onPlaylistLoaded(newPlaylist);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
			}
			catch (FileNotFoundException fnf)
			{
				// Playlist file not found.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException ioex) {
				// Error reading playlist file.
				ioex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return newPlaylist;
	}

	/**
	 * Reads the persisted status, so it works from any ContextWrapper even when no service
	 * instance exists. It returns UNKNOWN when the key was never written.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences statusPrefs =
			contextWrapper.getSharedPreferences(STATUS_PREFS,
				ContextWrapper.MODE_PRIVATE);
		
		if (statusPrefs != null && statusPrefs.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(statusPrefs.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	/**
	 * Static, so the playlist outlives each short-lived service instance and is shared with
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	// This is set to true as soon as the cancel Intent is received to
	// interrupt loading and expanding.
	private volatile boolean cancelled;

	/**
	 * Volatile because the worker thread assigns it and the main thread reads it in onStartCommand
	 * and onDestroy to stop it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast send its
	 * name as EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	static Playlist getCurrentPlaylist() { return currentPlaylist; }
	
	public Audio294164_PlaylistManager() {
		super("Audio294164_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist newPlaylist)
	{
		currentPlaylist = newPlaylist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null &&
			!"".equals(filename))
		{
			// While the status is SAVING, onDestroy leaves playlistLoader running, so the save
			// below is not stopped halfway.
			setStatus(PlaylistStatus.SAVING);
			
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			
			if (playlistLoader == null)
			{
				return;
			}
			
			try
			{
				playlistLoader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
		    	// The early return leaves the code below for invalid arguments and IOExceptions
		    	// only.
		    	return;
			}
			catch (IOException playlistSaveError)
			{
				playlistSaveError.printStackTrace();
			}
		}

		// If execution reaches this point, there was an error saving the
		// playlist.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	/**
	 * Updates the field and the preferences together, so the status in broadcasts matches what
	 * readStatus returns.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		persistStatus("STATUS", newStatus);
	}
	
	private void broadcastPlaylistSaved(String filename)
	{
		Intent pls = new Intent();
		pls.setAction(BROADCAST_PLAYLIST_SAVED);
		pls.addCategory(Intent.CATEGORY_DEFAULT);
		pls.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(pls);
	}
	
	private void persistStatus(String which, PlaylistStatus newStatus)
	{
		SharedPreferences statusPrefs =
			getSharedPreferences(STATUS_PREFS, MODE_PRIVATE);
		
		if (statusPrefs != null)
		{
			SharedPreferences.Editor editor = statusPrefs.edit();
			if (editor != null)
			{
				editor.putString(which, newStatus.name());
				// commit writes synchronously on the worker thread, so a readStatus call made
				// after setStatus returns already sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Always carries the current status name, which is how a receiver tells ERROR_LOADING,
	 * CANCELLED_LOADING, ERROR_SAVING, ERROR_EXPANDING and CANCELLED_EXPANDING apart; filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent ple = new Intent();
		ple.setAction(BROADCAST_ERROR);
		ple.addCategory(Intent.CATEGORY_DEFAULT);
		
		ple.putExtra(EXTRA_STATUS, status.name());
		
		if (filename != null)
		{
			ple.putExtra(EXTRA_FILENAME, filename);
		}
		
		if (playlistId != null)
		{
			ple.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(ple);
	}
	
	/**
	 * These helpers read the persisted status, not the instance field, so they are static and need
	 * no running service.
	 */
	static boolean isExpanding(ContextWrapper c)
	{
		return readStatus(c) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus curStatus = readStatus(c);
		return curStatus == PlaylistStatus.LOADING ||
			curStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper c)
	{
		PlaylistStatus curStatus = readStatus(c);
		return curStatus == PlaylistStatus.SAVING ||
			curStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// A loader is only stopped when no save is in progress; a running expander is cancelled in
		// either case.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null &&
				(playlistLoader.isLoading() || playlistLoader.isSaving()))
			{
				playlistLoader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
			}
		}
		
		if (playlistExpander != null)
		{
			if (playlistExpander.isLoading() || playlistExpander.isSaving())
			{
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	/**
	 * IntentService calls this on its single worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent workIntent)
	{
		if (workIntent != null)
		{
			String action = workIntent.getAction();
			
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is written before the filename is checked, so isLoadingOrExpanding
				// reports true for the whole request.
				setStatus(PlaylistStatus.LOADING);
				String filename = workIntent.getStringExtra(EXTRA_FILENAME);
				
				long maxAgeMillisecs = workIntent.getLongExtra(
					EXTRA_MAX_AGE_MILLISECS,
					DateUtils.DAY_IN_MILLIS);

				if (filename != null && !"".equals(filename))
				{
					Playlist newPlaylist =
						loadPlaylist(filename, maxAgeMillisecs);
					
					// Cancellation can come from three sources: the flag set in onStartCommand,
					// the loader, or the expander. If any of them is set, CANCELLED_LOADING
					// replaces the status that loadPlaylist wrote, and currentPlaylist is left
					// unchanged.
					if (!cancelled &&
						!(playlistLoader != null && playlistLoader.isCancelled()) &&
						!(playlistExpander != null && playlistExpander.isCancelled()))
					{
						if (newPlaylist != null)
						{
							if (newPlaylist != null)
							{
								Intent pll = new Intent();
								pll.setAction(BROADCAST_PLAYLIST_LOADED);
								pll.addCategory(Intent.CATEGORY_DEFAULT);
								
								currentPlaylist = newPlaylist;
								pll.putExtra(EXTRA_FILENAME, filename);
								pll.putExtra(EXTRA_PLAYLIST_ID,
										newPlaylist.id);

								broadcastManager.sendBroadcast(pll);
							}
						}
						else
						{
							Intent pnl = new Intent();
							pnl.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							pnl.addCategory(Intent.CATEGORY_DEFAULT);
							pnl.putExtra(EXTRA_STATUS, status.name());
							pnl.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(pnl);
						}
						
						return;
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				int filesResId;
				int titlesResId;
				int descriptionsResId;
				int trackTypesResId;
				// This local shadows the static field; the static field is replaced further down
				// through the class-qualified name.
				Playlist currentPlaylist = getCurrentPlaylist();
				String filename;
				boolean saveAfterExpanding;

				String originalPlaylistId = "";
				
				if (currentPlaylist != null)
				{
					originalPlaylistId = currentPlaylist.id;
					
					// Four string-array resource ids whose arrays are passed to addTracks together
					// as files, titles, descriptions and track types.
					filesResId = workIntent.getIntExtra(EXTRA_FILES_RES_ID,
							0);
					
					titlesResId = workIntent.getIntExtra(EXTRA_TITLES_RES_ID,
							0);
					
					descriptionsResId = workIntent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0);
					
					trackTypesResId = workIntent.getIntExtra(
						EXTRA_TRACK_TYPES_RES_ID, 0);

					filename =
						workIntent.getStringExtra(EXTRA_FILENAME);
					
					// An empty filename forces saveAfterExpanding to false. A missing filename
					// still reads the boolean extra, and savePlaylist then rejects the null name
					// with ERROR_SAVING.
					saveAfterExpanding = "".equals(filename) ? false :
						workIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
								false);
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				Playlist newPlaylist = null;
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, currentPlaylist.id);
					return;
				}
				else
				{
					if (currentPlaylist != null)
					{
						Resources res = getResources();
						if (res != null)
						{
							// Stored in the volatile field so a cancel can reach it. It starts
							// from the current playlist's id and name, and the playback state
							// copied below lets the expanded playlist continue where the current
							// one was.
							playlistExpander = new Playlist.PlaylistExpander(
									currentPlaylist.id,
									currentPlaylist.name);
							
							if (playlistExpander != null)
							{
								String[] files =
										res.getStringArray(filesResId);
								
								String[] titles =
										res.getStringArray(titlesResId);
								
								String[] descriptions =
										res.getStringArray(descriptionsResId);
								
								String[] trackTypes =
										res.getStringArray(trackTypesResId);
								
								playlistExpander.currentIndex =
									currentPlaylist.getCurrentIndex();
								playlistExpander.repeatMode =
									currentPlaylist.repeatMode;
								playlistExpander.shuffleMode =
									currentPlaylist.shuffleMode;
								playlistExpander.resumePosition =
									currentPlaylist.resumePosition;
								
								newPlaylist = playlistExpander.addTracks(files,
										titles, descriptions, trackTypes).build();
								if (newPlaylist != null)
									newPlaylist.ownerClass = currentPlaylist.ownerClass;
							}
						}
					}
				}
				
				// Checked after the build: an expander cancelled during addTracks or build wins,
				// and any playlist it built is discarded.
				if (playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, originalPlaylistId);
				}
				else
				{
					if (newPlaylist != null)
					{
						// Order of steps: the status becomes EXPANDED, AudioService is told, the
						// static playlist is replaced and the broadcast goes out, all before the
						// optional save. The save then moves the status on to SAVING and then
						// SAVED or ERROR_SAVING.
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist);
					
						if (newPlaylist != null)
						{
							Intent ple = new Intent();
							ple.setAction(BROADCAST_PLAYLIST_EXPANDED);
							ple.addCategory(Intent.CATEGORY_DEFAULT);
							
							Audio294164_PlaylistManager.currentPlaylist = newPlaylist;
							ple.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);

							broadcastManager.sendBroadcast(ple);
						}
						
						if (saveAfterExpanding)
						{
							savePlaylist(newPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				}
				
				return;
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Saves the static currentPlaylist; when there is none, savePlaylist reports
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				savePlaylist(currentPlaylist,
					workIntent.getStringExtra(EXTRA_FILENAME));
				return;
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancellation is handled in onStartCommand.
			}
		}
	}

	/**
	 * Runs on the main thread before super queues the intent, so a cancel takes effect while
	 * another job is running on the worker thread. The cancel intent is still queued, and
	 * onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				
				if (playlistLoader != null)
				{
					playlistLoader.stopMode = Playlist.PlaylistLoader.LoaderStopMode.CANCEL;
				}
				
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
