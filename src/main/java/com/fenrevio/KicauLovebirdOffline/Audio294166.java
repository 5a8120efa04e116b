/*
 * Drives an Android audio player screen: a RecyclerView playlist with play, pause, previous, next,
 * shuffle, repeat and a seek bar, plus per-track context actions for track info, sharing, setting
 * a ringtone, notification or alarm sound, and cache downloads. Playback runs in AudioService and
 * file caching in AudioCacheService. onStart binds both services and registers local broadcast
 * receivers for them, for SetRingtoneService and for Audio294166_PlaylistManager, and onStop
 * undoes all of it, so service calls are guarded by null or bound checks. The playlist is either
 * built from resource arrays or loaded and expanded by the playlist manager, whose broadcasts swap
 * a new Playlist into the activity and hand it to AudioService. Shuffle and repeat modes persist
 * in shared preferences and take precedence over the playlist's own values.
 */
package com.fenrevio.KicauLovebirdOffline;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio294166 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * toolbarColor holds the last swatch colour passed to onToolbarSwatchReady, which paints the
	 * music controls background. defaultNameRes stays -1 until onCreate stores the app title
	 * resource, which is the fallback text for sharing when no track text is available.
	 */
	private int toolbarColor,
			defaultNameRes = -1;
	/**
	 * Starting accent for the play, pause, previous and next icons and the title and time texts;
	 * applyToolbarColors replaces it at the end of onCreate and again whenever a toolbar swatch
	 * arrives.
	 */
	private int accentColor = 0xdfffffff;
	/**
	 * Tint for the shuffle and repeat indicators in their inactive state; applyToolbarColors
	 * derives it from the accent through the toolbar theme's contrast colour.
	 */
	private int iconTint = 0xdfffffff;
	/**
	 * Display rotation recorded in onCreate; it stays -1 when the window manager reports no
	 * default display.
	 */
	private int rotation = -1;

	private static boolean sessionFlag = true;
	/**
	 * One static checker shared by every instance of this activity; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * A no-argument Handler binds to the Looper of the thread that constructs the activity, so the
	 * runnables posted by showTrackInfo and onPrepareDialog run on the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * The activity's own playlist. It is replaced by the service's instance when both describe the
	 * same playlist on connect, and replaced outright when the playlist manager broadcasts a
	 * loaded or expanded list.
	 */
	private Playlist playlist;
	private PlayerType streamType = PlayerType.STREAM;
	/**
	 * Mirror of the last text passed to setTrackTitle, kept even when the title view is missing so
	 * it can be saved and restored; several handlers compare it with the no_track string before
	 * overwriting it.
	 */
	private String statusText;

	/**
	 * Set only in onServiceConnected and cleared in onDestroy; while it is null, the controls that
	 * need the service do nothing.
	 */
	private AudioService audioService;
	/**
	 * The lookup task currently fetching track info for the progress dialog; cancelling that
	 * dialog or destroying the activity cancels it with interruption.
	 */
	ItemTask metadataTask;
	/**
	 * URL compared by isNewHtml: a live item whose URI equals it skips the network lookup and
	 * shows empty info. It is saved and restored with the instance state, and declared volatile so
	 * writes are visible across threads.
	 */
	volatile String lastBadHtml;
	/**
	 * Track whose info is being fetched for dialog 3. It is saved as a Parcelable, so after
	 * recreation onPrepareDialog starts the lookup again for the same item.
	 */
	AudioItem pendingItem;

	/**
	 * Texts shown by the track-info dialog; showTrackInfo fills them and they are saved and
	 * restored with the instance state so the dialog can be rebuilt after recreation.
	 */
	String trackInfoTitle,
			trackInfoAlbum,
			trackInfoArtist,
			trackInfoYear,
			trackInfoShoutcast,
			trackInfoDescription;
	/**
	 * Vertical scroll of the dialog's description; captured in onSaveInstanceState and reapplied
	 * by a posted scrollTo in onPrepareDialog, then reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
	/**
	 * True from showTrackInfo until the dialog's OK button or a cancel clears it; it gates both
	 * filling the dialog and saving its scroll position.
	 */
	boolean trackInfoShowing;
	private View trackInfoView;

	/**
	 * Track index taken from the launch intent's "AutoPlayTrack" extra on first creation; -1 means
	 * none. Whichever of onServiceConnected or refreshAdapter consumes it resets it to -1, so the
	 * auto-play happens once.
	 */
	private int autoPlayTrack = -1;
	/**
	 * autoPlayPending asks for the first track to be played; progressPending remembers a request
	 * to show refresh progress made before the options menu existed; refreshNeeded keeps the
	 * refresh menu entry; playlistExpandable marks a playlist that goes through the playlist
	 * manager; retainingConfig is set when the non-configuration instance is retained and cleared
	 * in onPause.
	 */
	private boolean autoPlayPending, refreshNeeded, progressPending, playlistExpandable,
			retainingConfig;
	/**
	 * Null until onCreateOptionsMenu keeps the refresh entry, and null again when refresh is
	 * removed; showRefreshMenuItem and hideRefreshMenuItem check it before touching the action
	 * view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * One Toast reused by showToast, so a quick series of mode messages replaces the shown text
	 * instead of queueing toasts.
	 */
	private Toast toast = null;

	private CacheBinding cacheRequest;
	private AudioCacheService audioCacheService;
	private boolean cacheBound;
	/**
	 * Process-local broadcast hub used to register all four receivers in onStart and unregister
	 * them in onStop.
	 */
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one cache reconciliation task is tracked; syncCache cancels the previous one before
	 * starting another and onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * serviceBindRequested becomes true as soon as bindService is called, so onStart does not bind
	 * a second time before onServiceConnected arrives; onStop unbinds when either flag is set.
	 */
	private boolean serviceBound = false, serviceBindRequested = false;
	/**
	 * Each receiver field is non-null exactly while that receiver is registered, which lets
	 * onStart and onStop register and unregister once.
	 */
	private AudioServiceReceiver audioReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * Visibility the next blink tick applies to the current-time text; each tick flips it.
	 */
	private boolean blinkVisible = false;

	/**
	 * The pending ringtone request: code 1 is ringtone, 2 notification and 3 alarm, matching the
	 * context-menu groups, and the track index it applies to. Both are -1 when nothing is pending;
	 * they carry the request across the asynchronous permission and settings round trips.
	 */
	private int permissionRequestCode = -1, permissionTrackIndex = -1;
	/**
	 * All start enabled and decide which context-menu entries are offered and acted on;
	 * shareActionEnabled decides whether the toolbar share item is kept.
	 */
	private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true,
			alarmMenuEnabled = true, shareMenuEnabled = true, shareActionEnabled = true;

	/**
	 * Looked up lazily from the inflated controls; updatePlayPauseButtons shows exactly one of the
	 * two at a time.
	 */
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;

	private TextView trackTitleView, currentTimeView, totalTimeView;
	/**
	 * Used by saveListState and restoreListScroll to persist the first fully visible row.
	 */
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Polls the service once a second to move the seek bar and elapsed time. It reposts itself
	 * only while the service is playing, so a pause or stop ends the loop until updateSeekBarState
	 * posts it again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getPosition();
				// A position of -1 means the service has no position yet, so the text shows 0:00
				// instead of a formatted time.
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					// Posting through the seek bar keeps the callback on the UI thread that owns
					// the views.
					seekBar.postDelayed(progressUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Receives the AudioService binding, reconciles the service's playlist with this activity's,
	 * and runs any pending auto-play once the service is available.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// The service object comes out of the binder's serviceRef and is null-checked before
			// each use below.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;

			updateSeekBarState();

			// When the service already holds this playlist in the Paused state, the blinking
			// elapsed time resumes, matching what the Paused broadcast does.
			if (audioService != null && isPlayingThisPlaylist
					(
					) && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (blinker != null)
				{
					blinker.start();
				}
			}

			// If the service has no playlist or an empty one, it adopts this one without
			// auto-play. If it already plays the same playlist, the activity adopts the service's
			// instance so both share current index and state, and the adapter is pointed at it. A
			// different playlist in the service is left alone.
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
				}
				else if (playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
							.getAdapter();
					if (adapter != null)
					{
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// A specific launch track wins over the generic first-track request; both flags
				// are cleared so the play happens once.
				if (autoPlayTrack >= 0)
				{
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrackAt(0);
					autoPlayPending = false;
				}
			}
			// Indicators are refreshed here because getShuffleMode and getRepeatMode can fall back
			// to the service's values.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only serviceBound is cleared; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	/**
	 * The cache index and file names are set as soon as the cache service binds. Disconnecting
	 * drops the pending cache request with the binding.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder)
		{
			// Runs on every connect, before any cache request: the older shared cache file name is
			// handed to mergeAndDeleteCache and then this activity's own cache file is selected,
			// in that order.
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			audioCacheService.mergeAndDeleteCache("audio_cache.dat");
			audioCacheService.selectCacheFile("Audio294166_cache.dat");
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheRequest = null;
		}
	};

	/**
	 * Builds the share text for an item. Example: title "Song", empty album, artist "Ann", year
	 * "1999" gives "Song (Ann, 1999)"; for a remote item a space and the URI follow. With no title
	 * the URI alone is used, and with neither the text is empty. The result is always passed
	 * through the listening_to format string.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String nowPlaying = "";
		if (item != null)
		{
			String text = item.title;
			if (text != null && text.length() > 0)
			{
				boolean albumKnown, artistKnown, yearKnown;
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				albumKnown = album != null && album.length() > 0;
				artistKnown = artist != null && artist.length() > 0;
				yearKnown = year != null && year.length() > 0;

				// The parenthesis is added only when at least one of album, artist or year is
				// non-empty; the first known field opens the list and later ones are
				// comma-separated.
				if (albumKnown || artistKnown || yearKnown)
				{
					text += " (";
					if (albumKnown)
					{
						text += album;
						if (artistKnown)
						{
							text += ", " + artist;
						}
						if (yearKnown)
						{
							text += ", " + year;
						}
					}
					else if (artistKnown)
					{
						text += artist;
						if (yearKnown)
						{
							text += ", " + year;
						}
					}
					else if (yearKnown)
					{
						text += year;
					}
					text += ")";
				}

				if (item.isRemote())
				{
					if (text.length() > 0)
					{
						text += " ";
					}
					text += item.uri;
				}

				nowPlaying = text;
			}
			else
			{
				text = item.uri;
				if (text != null && text.length() > 0)
				{
					nowPlaying = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlaying);
	}

	/**
	 * Stores the request code and track index in fields because the permission answer arrives
	 * later in onRequestPermissionsResult, which reads them. If storage writing is already
	 * granted, codes 1, 2 and 3 go straight to setRingtone and the fields are cleared; other codes
	 * do nothing.
	 */
	private void checkStoragePermissionThenSet(int requestCode, final int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager
				.PERMISSION_GRANTED)
		{
			// When the system says a rationale should be shown, the user confirms first; OK
			// requests the permission with the stored code, while Cancel or dismissal clears the
			// pending request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								switch (which)
								{
									case DialogInterface.BUTTON_POSITIVE:
										ActivityCompat.requestPermissions
												(
														Audio294166.this,
														new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE
												},
														permissionRequestCode
												);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										permissionRequestCode = -1;
										permissionTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						}
				);
			}
			else
			{
				// we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}
			return;
		}
		// Mapping from request code to RingtoneManager type; it must stay in step with the same
		// mapping in onRequestPermissionsResult and with the context-menu group numbers.
		switch (requestCode)
		{
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Handles the control bar. Play, pause and stop are sent to AudioService as start-service
	 * intents, and nothing happens before the service is bound. Previous and next go to the
	 * service only while it holds this playlist; otherwise they just move the activity's own
	 * current index and redraw the list without playing.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();

			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The service gets this activity's playlist before the play intent, and the
					// intent carries the current index, or 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent playIntent = new Intent(audioService.getPlayAction(), null,
							Audio294166.this, audioService.getClass());
					playIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYER_TYPE", 0);
					startService(playIntent);

					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
							Audio294166.this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							Audio294166.this, audioService.getClass());
					startService(stopIntent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingThisPlaylist())
				{
					Intent prevIntent = new Intent(audioService.getPrevAction(), null,
							Audio294166.this, audioService.getClass());
					startService(prevIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent nextIntent = new Intent(audioService.getNextAction(), null,
							Audio294166.this, audioService.getClass());
					startService(nextIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast with the new
				// state.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string
							.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string
							.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();

				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast at
				// each step.
				switch (repeatMode)
				{
					case OFF:

						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string
								.repeating_current_song));
						break;

					case ONE_TRACK:

						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string
								.repeating_all_songs));
						break;

					case ALL_TRACKS:

						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Row taps arrive here; negative indexes, such as RecyclerView.NO_POSITION, are ignored.
	 */
	@Override
	public void onTrackSelected(int index)
	{
		if (index < 0)
		{
			return;
		}
		playTrackAt(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
	 * the item id carries the track index, which onContextItemSelected decodes. The ringtone entry
	 * appears only when the device reports a phone radio, and track info only when the item
	 * exists.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int streamIndex)
	{
		if (playlist != null && playlist.isValidIndex(streamIndex))
		{
			AudioItem item = playlist.getItem(streamIndex);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, streamIndex, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneMenuEnabled && isCellularAvailable())
			{
				menu.add(1, streamIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled)
			{
				menu.add(2, streamIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled)
			{
				menu.add(3, streamIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled)
			{
				menu.add(4, streamIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Dispatches context actions by group id with the track index in the item id; an id of -1 and
	 * unknown groups go to super. Groups 11 to 19 act on the cache or playback: download and play,
	 * download only, cancel a download, play, pause, stop, rewind and delete the cached file.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		if (index != -1)
		{
			int group = item.getGroupId();
			// Track info is asynchronous: the item is parked in pendingItem and dialog 3 is shown,
			// and its onPrepareDialog starts the lookup.
			if (group == 6)
			{
				// track info
				if (playlist != null)
				{
					AudioItem streamItem = playlist.getItem(index);
					if (streamItem != null)
					{
						pendingItem = streamItem;
						showDialog(3);
					}
				}
				return true;
			}
			boolean tracked = false;
			switch (group)
			{
				case 1:
					if (ringtoneMenuEnabled)
					{
						// Ringtone-type actions need two grants in order: system settings write
						// access (checked only on Android M and later), then external storage.
						// Missing settings access sends the user to the system settings page
						// first.
						if (canWriteSettings())
						{
							checkStoragePermissionThenSet(1, index);
						}
						else
						{
							checkWriteSettingsPermissionThenSet(1, index);
						}
					}
					break;
				case 2:
					if (notificationMenuEnabled)
					{
						if (canWriteSettings())
						{
							checkStoragePermissionThenSet(2, index);
						}
						else
						{
							checkWriteSettingsPermissionThenSet(2, index);
						}
					}
					break;
				case 3:
					if (alarmMenuEnabled)
					{
						if (canWriteSettings())
						{
							checkStoragePermissionThenSet(3, index);
						}
						else
						{
							checkWriteSettingsPermissionThenSet(3, index);
						}
					}
					break;
				case 4:
					if (shareMenuEnabled)
					{
						Intent shareIntent = null;
						if (playlist != null)
						{
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null)
							{
								String nowPlaying = getNowPlayingText(selectedItem);
								// Falls back to "listening to" plus the app title when the built
								// text is empty.
								if (nowPlaying.length() == 0)
								{
									nowPlaying = getString(R.string.listening_to,
											AppInfo.getTitle(this, defaultNameRes));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
							}
							else
							{
								Toast.makeText(this,
										R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}
					}
					break;
				case 11:
				{
					// download to the cache and play when done
					if (playlist != null)
					{
						AudioItem streamItem = playlist.getItem(index);
						// Only downloadable, non-live items can be cached; others fall through
						// with nothing done.
						if (streamItem != null && streamItem.isDownloadable() && !streamItem.source.isLive())
						{
							int requestCode;
							Intent downloadIntent;

							// A fresh request code keeps this PendingIntent distinct from earlier
							// ones, since PendingIntents that differ only in extras are treated as
							// the same one.
							requestCode = IdGenerator.next();

							// The title is added as the TITLE extra only when non-empty.
							String title = streamItem.title;
							downloadIntent = new Intent("com.fenrevio.KicauLovebirdOffline.audio.action.PLAY", null,
									this, AudioService.class);
							downloadIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TRACK_INDEX", index);
							downloadIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYER_TYPE", 0);

							if (playlist != null)
							{
								downloadIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYLIST_ID", playlist.ownerClass);
							}
							downloadIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYLIST_MANAGER_PREFIX",
									Audio294166_PlaylistManager
											.getActionPrefix());
							if (title != null && !title.isEmpty())
							{
								downloadIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TITLE", title);
							}

							Intent loadIntent;
							// The playlist manager's load intent for the saved playlist file
							// travels inside the play intent as a separate PendingIntent with its
							// own request code.
							loadIntent = Audio294166_PlaylistManager.createLoadIntent
									(
									this, "Audio294166_playlist.json");
							downloadIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this, IdGenerator
													.next(),
											loadIntent, PendingIntent.FLAG_IMMUTABLE));

							// FLAG_IMMUTABLE stops whoever holds the PendingIntent from filling in
							// or changing its extras.
							PendingIntent pi = PendingIntent.getService(this, requestCode, downloadIntent, PendingIntent.FLAG_IMMUTABLE);
							if (pi != null)
							{
								// With the cache service bound, the download is requested directly
								// with the play intent as its completion action; otherwise the
								// same request goes out as a DOWNLOAD intent carrying the URI, the
								// autoplay flag and that intent.
								if (audioCacheService != null)
								{
									audioCacheService.download(streamItem.uri,
											false, true, pi);
								}
								else
								{
									Intent cacheIntent = new Intent("com.fenrevio.KicauLovebirdOffline.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService
											.class);
									cacheIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI", streamItem.uri);
									cacheIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.AUTOPLAY",
											true);
									cacheIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.AUTOPLAY_INTENT",
											pi);

									startService(cacheIntent);
								}
								// Marks this action for the analytics calls at the end of the
								// method.
								tracked = true;
							}
							else
							{
								Toast.makeText(this, R.string
												.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG)
										.show();
							}
						}
					}
					break;
				}
				case 12:
				{
					// download to the cache without playing
					if (playlist != null)
					{
						AudioItem streamItem = playlist.getItem(index);
						if (streamItem != null && streamItem.isDownloadable() && !streamItem.source.isLive())
						{
							if (audioCacheService != null)
							{
								// Same download path without any autoplay intent; the unbound case
								// sends AUTOPLAY false.
								audioCacheService.downloadFile(streamItem.uri);
							}
							else
							{
								Intent cacheIntent = new Intent("com.fenrevio.KicauLovebirdOffline.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI", streamItem.uri);
								cacheIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.AUTOPLAY", false);

								startService(cacheIntent);
							}
						}
					}
					break;
				}
				case 13:
				{
					// Cancelling needs the bound cache service; when it is not bound the request
					// is dropped.
					if (playlist != null && audioCacheService != null)
					{
						AudioItem streamItem = playlist.getItem(index);
						if (streamItem != null)
						{
							audioCacheService.cancelDownload(streamItem.uri);
						}
					}
					break;
				}
				case 14:
				case 15:
					playTrackAt(index);
					tracked = true;
					break;
				case 16:
					// Pause and stop act only when the service holds this same playlist and the
					// index is playable, and they also clear any pending start position and
					// auto-play.
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlayIndex
							(
									index))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case 17:
					if (audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlayIndex
							(
									index))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
						Intent stopIntent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				case 18:
				{
					// rewind to the start
					if (audioService != null && playlist != null)
					{
						// Rewind: when the service plays this playlist it seeks to 0 and the
						// cached resume position is zeroed too; otherwise only the cached position
						// is zeroed. The list is redrawn only when one of these changed something.
						boolean needsRefresh = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.canPlayIndex
								(
										index))
						{
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
							{
								audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
							}
							needsRefresh = true;
						}
						else if (audioCacheService != null)
						{
							audioCacheService.setPlaybackPosition(playlist.getUri(index), 0);
							needsRefresh = true;
						}
						if (needsRefresh)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19:
				{
					if (playlist != null)
					{
						AudioItem streamItem = playlist.getItem(index);
						if (streamItem != null)
						{
							if (audioCacheService != null)
							{
								// Deletes directly when the cache service is bound, otherwise
								// through a DELETE intent that names the URI.
								audioCacheService.deleteCachedFile(streamItem.uri);
							}
							else
							{
								Intent deleteIntent = new Intent("com.fenrevio.KicauLovebirdOffline.AudioCache.action.DELETE",
										null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI", streamItem.uri);

								startService(deleteIntent);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			// Only download-and-play and plain play actions reach the analytics calls.
			if (tracked)
			{
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Order matters: the controls stub is inflated before buttons are looked up, the RecyclerView
	 * is set up before any playlist is assigned, and the saved state is restored before deciding
	 * how to obtain the playlist. The three playlist paths are: wait for a playlist manager
	 * already busy, ask it to load the saved file, or build the list from resources at once.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio294166_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the id the inflated layout root already has instead of overwriting it
			// with a stub-assigned id.
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size tells the RecyclerView that adapter changes do not alter its own dimensions,
		// so it skips relayout for them.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (defaultNameRes == -1)
		{
			defaultNameRes = AppInfo.getTitleId(this);
		}

		// true while track info is shown or being fetched
		boolean trackInfoPending = false;
		// Restores the dialog texts, status line and refresh flags; a saved pendingItem means a
		// lookup was in flight, which counts as pending track info.
		if (savedInstanceState != null)
		{
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoShowing = trackInfoPending;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// Launch extras are read only on first creation, so a recreation does not repeat the
		// auto-play.
		if (intent != null && savedInstanceState == null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// While the manager is already loading or expanding, no new request is sent; the result
		// arrives through playlistReceiver. On first creation the expandable flag is computed
		// here, and refresh progress is shown if an expansion is running.
		if (Audio294166_PlaylistManager.isLoadingOrExpanding(this))
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array
								.Audio294166_track_types,
						R.array.Audio294166_track_files);
				refreshNeeded = playlistExpandable;
			}
			if (Audio294166_PlaylistManager.isExpanding(this))
			{
				showRefreshMenuItem();
			}
		}
		else
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio294166_track_types,
					R.array.Audio294166_track_files);
			// Expandable playlists are loaded from the saved JSON file. The age limit handed to
			// the manager is 0 while track info is shown or pending, otherwise one day (86,400,000
			// ms).
			if (playlistExpandable)
			{
				refreshNeeded = true;
				loadPlaylist((trackInfoShowing || trackInfoPending) ? 0L : DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				// The id and ownerClass must stay equal to those set in expandPlaylist, so both
				// ways of building the playlist describe the same list.
				builder.id = "Audio294166/playlist_6";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(Audio294166.this,
						R.array.Audio294166_track_files, R.array
								.Audio294166_track_titles,
						R.array.Audio294166_track_descriptions,
						R.array.Audio294166_track_types);
				// The resource-built playlist takes the persisted shuffle and repeat modes, so it
				// matches the indicators.
				resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClass = getClass().getName();
				playlist = resourceBuilder.build();
				// Installs the adapter and performs any pending auto-play that the service is
				// ready for.
				refreshAdapter();
			}
		}

		// Makes the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout ad = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadBanner(this, ad);

		WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			rotation = display.getRotation();
		}
		// Passing -1 applies theme-based colours before any toolbar swatch has been computed.
		applyToolbarColors(-1);
	}

	/**
	 * Share is shown as a toolbar action or removed. The refresh entry is kept only when
	 * refreshNeeded is set; its reference is stored so showRefreshMenuItem can expand it, and a
	 * progress request made before the menu existed is applied now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem share = menu.findItem(R.id.share);
			if (share != null)
			{
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (share != null)
				{
					share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					share.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (refreshNeeded)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showRefreshMenuItem();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Dialog 2 shows track info from a view kept in trackInfoView, which onPrepareDialog fills and
	 * onSaveInstanceState reads. Dialog 3 is an indeterminate progress dialog shown while the
	 * lookup runs.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			case 2:
				trackInfoView = LayoutInflater.from(Audio294166.this).inflate(R.layout
						.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Audio294166.this);
				dialog = builder
						.setTitle(R.string.track_info_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								trackInfoShowing = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								trackInfoShowing = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling the progress dialog cancels the lookup with interruption and
						// removes the dialog, so the next show creates a fresh one and runs
						// onPrepareDialog again.
						if (metadataTask != null)
						{
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Called on every show, including re-shows after recreation, so dialog 2 is refilled from the
	 * fields and dialog 3 starts a new lookup for pendingItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
			{
				// Each of artist, album, year, stream status and description shows its heading,
				// divider and text only when its string is non-empty, and hides all three
				// otherwise; the title falls back to track_has_no_title.
				if (trackInfoShowing && trackInfoView != null)
				{
					TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null)
					{
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
								? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					View header = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}

					header = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (header != null)
						{
							header.setVisibility(View.VISIBLE);
						}
						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}
						if (tv != null)
						{
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);
							final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id
									.scrollview);
							if (sv != null)
							{
								// Posted so the scroll runs after the dialog's layout pass, when
								// the scroll view knows its content height.
								sv.post(new Runnable()
								{
									@Override
									public void run()
									{
										sv.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (header != null)
						{
							header.setVisibility(View.GONE);
						}
						if (line != null)
						{
							line.setVisibility(View.GONE);
						}
						if (tv != null)
						{
							tv.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3:
				if (pendingItem != null)
				{
					final AudioItem item = pendingItem;
					// Live sources use the stream-status lookup unless their URL equals
					// lastBadHtml, in which case empty info is shown without a request.
					if (item.source.isLive())
					{
						if (isNewHtml(item.uri))
						{
							pendingItem = item;
							StreamTrackInfoListener outputListener = new StreamTrackInfoListener(this, item);
							ShoutcastLookupTask htmlFetchTask;
							metadataTask = htmlFetchTask = new ShoutcastLookupTask(outputListener);
							htmlFetchTask.execute(new String[]{item.uri});
						}
						else
						{
							showTrackInfo(item, TrackInfo.empty());
						}
					}
					else
					{
						pendingItem = item;
						MetadataResultCallback outputListener = new MetadataResultCallback(this, item);

						// Bundled assets are read through an asset file descriptor, with the
						// playlist folder prefixed: folder "sounds" and URI "a.mp3" give
						// "sounds/a.mp3". Other items are looked up by URI.
						if (item.isAsset())
						{
							AssetInfoTask assetTask;
							metadataTask = assetTask = new AssetInfoTask(outputListener);
							try
							{
								String uri = item.uri;
								String folder = (playlist != null) ? playlist.folder : null;
								if (folder != null && !"".equals(folder))
								{
									uri = folder + "/" + uri;
								}
								assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
							}
							catch (IOException e)
							{
								e.printStackTrace();
								metadataTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new ShowTrackInfoTask(this, item));
								}
							}
						}
						else
						{
							StreamMetadataTask metaTask;
							metadataTask = metaTask = new StreamMetadataTask(outputListener);
							metaTask.execute(new String[]{item.uri});
						}
					}
				}
				else
				{
					// With no pending item, for example a dialog re-shown with nothing to fetch,
					// TrackInfoErrorTask is posted.
					if (handler != null)
					{
						handler.post(new TrackInfoErrorTask(this));
					}
				}
				break;
		}
	}

	/**
	 * Checks the submenu entry matching the current modes; any repeat mode other than ONE_TRACK or
	 * ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleModes = menu.findItem(R.id.shuffle_mode);

		if (shuffleModes != null)
		{
			SubMenu subMenu = shuffleModes.getSubMenu();
			if (subMenu != null)
			{
				MenuItem modeItem = null;

				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					modeItem = subMenu.findItem(R.id.shuffle_mode_off);
				}
				else
				{
					modeItem = subMenu.findItem(R.id.shuffle_mode_on);
				}
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}

		MenuItem repeatModes = menu.findItem(R.id.repeat_mode);
		if (repeatModes != null)
		{
			SubMenu subMenu = repeatModes.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				MenuItem modeItem = null;

				if (repeatMode == Playlist.RepeatMode.ONE_TRACK)
				{
					modeItem = subMenu.findItem(R.id.repeat_mode_single);
				}
				else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS)
				{
					modeItem = subMenu.findItem(R.id.repeat_mode_all);
				}
				else
				{
					modeItem = subMenu.findItem(R.id.repeat_mode_off);
				}
				if (modeItem != null)
				{
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * goto_current_track only reports that there is no current track. Refresh saves the list
	 * scroll and restarts expansion. Repeat entries act only when a playlist exists. Share prefers
	 * the service's live title and, for remote items, its URI; it then falls back to the
	 * activity's current item and finally to the app title.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;

		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				consumed = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}
			case R.id.refresh:
			{
				consumed = true;
				saveListState();
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					consumed = true;
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					consumed = true;
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					consumed = true;
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				break;
			}
			case R.id.share:
			{
				String nowPlaying = "";
				if (audioService != null && audioService.hasTrack())
				{
					String trackTitle = audioService.getTrackTitle();
					// The no_track placeholder is not shared as a title.
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						nowPlaying = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (nowPlaying.length() > 0)
						{
							nowPlaying += " ";
						}
						nowPlaying += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					nowPlaying = getNowPlayingText(playlist.getCurrentItem());
				}
				if (nowPlaying.length() == 0)
				{
					nowPlaying = getString(R.string.listening_to, AppInfo.getTitle
							(this,
									defaultNameRes));
				}
				Intent share = new Intent(Intent.ACTION_SEND);
				share.setType("text/plain");
				share.putExtra(Intent.EXTRA_TEXT, nowPlaying);

				startActivity(share);
				consumed = true;
				break;
			}
			// The shuffle entries leave consumed false, so super also receives them.
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.stop:
			{
				consumed = true;
				if (audioService != null)
				{
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							Audio294166.this, audioService.getClass());
					startService(stopIntent);
				}
				break;
			}
			default:
			{
				break;
			}
		}
		return consumed || super.onOptionsItemSelected(item);
	}

	/**
	 * Keys written here are the ones onCreate reads back. The dialog's scroll position is captured
	 * from the live view only while the dialog is shown; otherwise no scroll key is written and
	 * onCreate falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);

		if (pendingItem != null)
		{
			savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", trackInfoShowing);
		if (trackInfoShowing && trackInfoView != null)
		{
			View scrollview = trackInfoView.findViewById(R.id.scrollview);
			if (scrollview != null)
			{
				trackInfoScrollY = scrollview.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Saving here persists the list scroll, playback state and current index each time the screen
	 * leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();

		saveListState();
		retainingConfig = false;
	}

	/**
	 * Refreshes the player type, then binds AudioService with BIND_AUTO_CREATE unless a bind is
	 * already done or requested. The cache service is started as well as bound, so it keeps
	 * running after onStop unbinds. Receivers are registered only if not already, and the seek bar
	 * is refreshed, which shows the idle state until the service connects.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		streamType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent startIntent = new Intent("com.fenrevio.KicauLovebirdOffline.audio.action.START", null, this,
					AudioService.class);
			startIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYER_TYPE", 0);
			bindService(startIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound)
		{
			Intent cacheStartIntent = new Intent("com.fenrevio.KicauLovebirdOffline.AudioCache.action.START", null, this,
					AudioCacheService.class);
			startService(cacheStartIntent);
			bindService(cacheStartIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		if (cacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.LOADED");
			filter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.DELETED");
			filter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(cacheReceiver, filter);
		}
		if (audioReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenrevio.KicauLovebirdOffline.broadcast.STATE_CHANGED");
			filter.addAction("com.fenrevio.KicauLovebirdOffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.fenrevio.KicauLovebirdOffline.broadcast.POSITION_CHANGED");
			filter.addAction("com.fenrevio.KicauLovebirdOffline.broadcast.TRACK_CHANGED");
			filter.addAction("com.fenrevio.KicauLovebirdOffline.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updateSeekBarState();
	}

	/**
	 * Undoes onStart: saves an expandable playlist unless the manager is already saving or
	 * expanding, cancels the cache sync, unbinds both services, and unregisters all receivers.
	 * Cached view references are dropped so they are looked up again on return, and refresh
	 * progress is hidden.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio294166_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		if (serviceBound || serviceBindRequested)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			// Only the cache service reference is cleared here; audioService keeps its reference
			// until onDestroy.
			audioCacheService = null;
		}
		if (cacheReceiver != null)
		{
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		trackTitleView = null;
		seekBar = null;
		hideRefreshMenuItem();
	}

	/**
	 * For expandable playlists, the manager's saved status decides what happens on return:
	 * EXPANDED triggers a new expansion and SAVED reloads the file with a one-day limit. Any other
	 * status leaves the current list.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdHelper.resume();
			PlaylistStatus status = Audio294166_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * Cancels a running lookup and stops blinking before the base class tears down the activity.
	 */
	@Override
	public void onDestroy()
	{
		if (metadataTask != null)
		{
			metadataTask.cancel(true);
			metadataTask = null;
		}
		pendingItem = null;
		audioService = null;
		blinker.stop();
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int contrastColor)
	{
		// A swatchColor of -1 means no swatch colour, so the controls background is left
		// unchanged.
		if (swatchColor != -1)
		{
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null)
			{
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyToolbarColors(contrastColor);
	}

	/**
	 * Code 50 is the return from the system write-settings page opened by
	 * checkWriteSettingsPermissionThenSet. If access is now granted and a request is pending, the
	 * flow continues to the storage check; otherwise the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
			case 50:
				if (canWriteSettings())
				{
					if (permissionRequestCode != -1 && permissionTrackIndex != -1)
					{
						checkStoragePermissionThenSet(permissionRequestCode, permissionTrackIndex);
					}
				}
				else
				{
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Codes 1 to 3 come from checkStoragePermissionThenSet; on a grant the stored track index gets
	 * the matching sound type. The pending request is cleared whatever the answer, including
	 * denial and unrelated codes.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Main controls and time texts get accentColor, while the shuffle and repeat icons get
	 * iconTint, which starts equal to the accent and becomes the toolbar theme's contrast colour
	 * for it when a theme resolves.
	 */
	private void applyToolbarColors(int color)
	{
		// A color of -1 means no swatch colour, so the accent is taken from the toolbar theme
		// when one resolves. With no theme, the previous accent is kept. Main controls use the
		// accent, while the shuffle and repeat indicators use the theme tint derived from it.
		if (color == -1)
		{
			int styleRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

			if (styleRes != 0)
			{
				Context context = ThemeUtils.createThemeContext(this, styleRes);
				accentColor = ThemeUtils.getPrimaryColor(context);
			}
		}
		else
		{
			accentColor = color;
		}
		iconTint = accentColor;

		int styleRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);

		if (styleRes != 0)
		{
			Context context = ThemeUtils.createThemeContext(this, styleRes);
			iconTint = ThemeUtils.getContrastColor(context, accentColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView title = (TextView) findViewById(R.id.track_title);
		if (title != null)
		{
			title.setTextColor(accentColor);
		}
		TextView currentTimeText = (TextView) findViewById(R.id.time_current);
		if (currentTimeText != null)
		{
			currentTimeText.setTextColor(accentColor);
		}

		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeText = (TextView) findViewById(R.id.time_total);
		if (totalTimeText != null)
		{
			totalTimeText.setTextColor(accentColor);
		}
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio294166_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	/**
	 * The seek bar is looked up on every call because onStop drops the reference. It is enabled
	 * only while the service holds this playlist, and then shows the service's duration, position
	 * and title and restarts the progress poll if playing; otherwise the controls reset to 0:00,
	 * no_track and no blinking.
	 */
	private void updateSeekBarState()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingThisPlaylist(
					))
			{
				seekBar.setEnabled(true);
				if (audioService.hasTrack())
				{
					seekBar.setMax(audioService.getDuration());
					// The service's title replaces the shown text only when no title view is
					// cached yet, no status exists, or the status is still the no_track
					// placeholder, so a message or error text is not overwritten.
					if (trackTitleView == null || statusText == null || statusText.equals
							(
									getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getTrackTitle());
					}

					String elapsedTime = "0:00";
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						elapsedTime = TimeFormat.format(position);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText(elapsedTime);
					String totalTime = "0:00";

					int duration = audioService.getDuration();
					// A duration of -1 means unknown, shown as 0:00.
					if (duration != -1)
					{
						totalTime = TimeFormat.format(duration);
					}
					setTotalTimeText(totalTime);
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// A fresh listener is installed on each call. User drags seek only while this
				// playlist is active, but the elapsed-time text follows the thumb in both cases.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						if (fromUser && audioService != null)
						{
							if (isPlayingThisPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar)
					{
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar)
					{
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * True when the service holds the same playlist, whether it is playing, paused or stopped.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService
				.getPlaylist());
	}

	private boolean canWriteSettings()
	{
		// Before Android M there is no runtime write-settings grant, so access counts as given.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
	}

	private boolean isCellularAvailable()
	{
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing telephony manager counts as available; only PHONE_TYPE_NONE marks a device
		// without a phone radio.
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * A cached file counts as present only with the cache service bound and a non-empty name whose
	 * cache path exists on disk.
	 */
	private boolean cachedFileExists(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getCachePath(path)).exists();
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// The playing state counts only for this playlist, so another screen's playback shows the
		// play button here.
		playing = playing && isPlayingThisPlaylist();

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SEQUENTIAL shows the plain shuffle icon in iconTint; SHUFFLE keeps the current drawable and
	 * uses accentColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int color;

			switch (shuffleMode)
			{
				case SEQUENTIAL:

					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_shuffle_black_24dp));
					color = iconTint;

					break;

				case SHUFFLE:

					color = accentColor;
					break;

				default:

					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * OFF shows the repeat icon in iconTint, ONE_TRACK the repeat-one icon in accentColor, and
	 * ALL_TRACKS the repeat icon in accentColor; the final setColorFilter sets the tint that
	 * remains.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
	{
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			int color;

			switch (repeatMode)
			{
				case OFF:

					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_black_24dp));
					color = iconTint;
					break;

				case ONE_TRACK:

					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_one_black_24dp));
					color = accentColor;
					break;

				case ALL_TRACKS:

					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_black_24dp));
					repeatButton.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr
							.colorPrimary));
					color = accentColor;
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable
							.ic_repeat_black_24dp));
					repeatButton.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * statusText is recorded even when no title view exists, so the text survives until the view
	 * appears or the state is saved.
	 */
	private void setTrackTitle(final String text)
	{
		statusText = text;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(text);
		}
	}

	/**
	 * The track-info steps of showTrackInfo, for the helper classes: the lookup task is dropped,
	 * the pending item is dropped, and the dialog's scroll position restarts at the top.
	 */
	void clearLookupTask()
	{
		// Called by the lookup helpers when a lookup ends without going through showTrackInfo.
		metadataTask = null;
	}

	void clearPendingTrackInfo()
	{
		pendingItem = null;
	}

	void resetTrackInfoScroll()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Clears the pending lookup at once, then builds the dialog texts on the handler's thread,
	 * removes the progress dialog and shows dialog 2. Only a non-empty TrackInfo, compared by
	 * reference with TrackInfo.empty(), adds the description to the title and fills the status
	 * block.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		pendingItem = null;
		metadataTask = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);
					String trackInfoShoutcast = "";
					if (info != null && info != TrackInfo.empty())
					{
						String sep = System.getProperty("line.separator");
						if (info.getDescription().length() > 0)
						{
							// Example: title "Birds" and description "Morning set" give "Birds",
							// two line separators, then "Morning set", using the platform line
							// separator.
							Audio294166.this.trackInfoTitle = item.title + sep
									+ sep + info.getDescription();
						}
						else
						{
							Audio294166.this.trackInfoTitle = item.title;
						}
						// The status block has one line each for online or offline, current and
						// unique listeners, peak listeners, maximum listeners and bitrate.
						trackInfoShoutcast = getString(info.online != 0
								? R.string.metadata_status_online : R.string
								.metadata_status_offline) + sep
								+ getString(R.string.metadata_current_listeners,
								info.currentListeners, info.uniqueListeners) + sep
								+ getString(R.string.metadata_peak_listeners,
								info.peakListeners) + sep
								+ getString(R.string.metadata_max_listeners,
								info.maxListeners) + sep
								+ getString(R.string.metadata_bitrate, info.bitrate);
					}
					else
					{
						Audio294166.this.trackInfoTitle = item.title;
					}
					Audio294166.this.trackInfoShoutcast = trackInfoShoutcast;

					// Artist, album and year are cleared so the dialog hides those sections, and
					// the scroll restarts at the top.
					Audio294166.this.trackInfoArtist = "";
					Audio294166.this.trackInfoAlbum = "";
					Audio294166.this.trackInfoYear = "";
					Audio294166.this.trackInfoDescription = item.description;
					Audio294166.this.trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Publishes an empty playlist shell through the manager's static setCurrentPlaylist, then asks
	 * the manager service to expand it from the resource arrays and save the result to the JSON
	 * file. The id and ownerClass match those used in onCreate so both build paths describe the
	 * same list. Refresh progress stays shown until the expanded or error broadcast hides it.
	 */
	private void expandPlaylist()
	{
		Intent playlistIntent = new Intent("com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio294166_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio294166/playlist_6";
		builder.loadMode = Playlist.LoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();

		Audio294166_PlaylistManager.setCurrentPlaylist(builder.build());
		playlistIntent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILES_RES_ID", R.array
				.Audio294166_track_files);
		playlistIntent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.TITLES_RES_ID", R.array
				.Audio294166_track_titles);
		playlistIntent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array
				.Audio294166_track_descriptions);
		playlistIntent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio294166_track_types);
		playlistIntent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILENAME", "Audio294166_playlist.json");
		playlistIntent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(playlistIntent);

		showRefreshMenuItem();
	}

	/**
	 * Stores the first fully visible row, 0 when none is fully visible, plus the playlist's
	 * playback state name and current index, in this activity's private preferences; commit writes
	 * synchronously.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", index);
					if (playlist != null)
					{
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void setCurrentTimeText(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	/**
	 * If the refresh entry exists its action view is expanded now; otherwise progressPending
	 * records the request for onCreateOptionsMenu.
	 */
	private void showRefreshMenuItem()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.expandActionView();
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void hideRefreshMenuItem()
	{
		if (refreshMenuItem != null)
		{
			refreshMenuItem.collapseActionView();
		}
		progressPending = false;
	}

	/**
	 * Asks the playlist manager to load the saved JSON playlist, passing the age limit through
	 * unchanged; the answer arrives as a loaded or not-loaded broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent playlistIntent = new Intent("com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager.action.LOAD", null,
				this, Audio294166_PlaylistManager.class);
		playlistIntent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILENAME", "Audio294166_playlist.json");
		playlistIntent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(playlistIntent);
	}

	/**
	 * The playlist is handed to the manager's static slot before the save request starts, so the
	 * save works on the activity's current list.
	 */
	private void savePlaylist()
	{
		Intent playlistIntent =
				new Intent("com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager.action.SAVE",
						null, this, Audio294166_PlaylistManager.class);
		playlistIntent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILENAME", "Audio294166_playlist.json");
		Audio294166_PlaylistManager.setCurrentPlaylist(playlist);
		startService(playlistIntent);
	}

	// Hands the new playlist to the service, keeping the current track where possible.
	private void syncServicePlaylist(Playlist newlist)
	{
		// With no service or no new list nothing happens. When the service has no list, the new
		// one is simply installed. When the service's list is not the activity's current list and
		// not the same playlist as the new one, the service is left untouched.
		if (audioService != null && newlist != null)
		{
			Playlist oldlist = audioService.getPlaylist();
			if (oldlist != null)
			{
				Playlist.prepare();
				if (!oldlist.isSameAs(playlist))
				{
					if (!oldlist.isSamePlaylist(newlist))
					{
						return;
					}
					// This keeps the service's current track selected in the new list. It uses the
					// old index while that slot still holds the service's current item. Otherwise
					// it searches the new list by item, then by URI through indexOf(uri). An index
					// of -1 leaves the new list's current index unchanged.
					int index = oldlist.getCurrentIndex();
					// Example: the service's old list has index 3, but slot 3 no longer holds the
					// playing item, so the item is searched in the new list, say at 5, and 5
					// becomes the new current index.
					if (index == -1 || !AudioItem.isSameTrack(oldlist.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem oldItem = audioService.getCurrentItem();
						if (oldItem != null)
						{
							index = newlist.indexOf(oldItem);
							if (index == -1)
							{
								index = newlist.indexOf(oldItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}
					if (newlist.isValidIndex(index))
					{
						newlist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state so its rows show the same
				// playing or paused status.
				newlist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newlist);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Stores the pending request, then asks the user to open the system write-settings page for
	 * this app; the answer returns to onActivityResult with code 50. Declining or dismissing
	 * clears the pending request.
	 */
	private void checkWriteSettingsPermissionThenSet(int requestCode, final int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionTrackIndex = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.fenrevio.KicauLovebirdOffline"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * Applies the mode to the activity's playlist and to the service's playlist, shuffling each
	 * when switching to SHUFFLE, then updates the indicator and persists the mode name under
	 * PLAYLIST_MODE. The menu path passes a null message, so only the button shows a toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
	{
		Playlist servicePlaylist = null;
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				// When the service's list shares its shuffle order with the activity's playlist, only the activity's
				// playlist is shuffled.
				if (playlist == null || !servicePlaylist.sharesShuffleWith(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	/**
	 * Applies the mode to the service and the activity's playlist, updates the indicator, persists
	 * it under REPEAT_MODE and toasts only for a non-empty message.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (msg != null && msg.length() > 0)
		{
			showToast(msg);
		}
	}

	/**
	 * A missing key reads as OFF; a stored name that is no enum constant makes valueOf throw
	 * IllegalArgumentException. The result is null only when the preferences object is null.
	 */
	private Playlist.RepeatMode loadSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeName);
		}
		return repeatMode;
	}

	/**
	 * A missing key reads as SEQUENTIAL; as with repeat mode, null comes back only without a
	 * preferences object.
	 */
	private Playlist.ShuffleMode loadSavedShuffleMode()
	{
		Playlist.ShuffleMode playlistMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeName = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			playlistMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return playlistMode;
	}

	/**
	 * Both modes live in one named preferences file, separate from the per-activity preferences
	 * used for list scroll.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.fenrevio.KicauLovebirdOffline.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * The persisted mode wins; the playlist, then the service, then SEQUENTIAL are used only when
	 * nothing could be read.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode mode = loadSavedShuffleMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode mode = loadSavedRepeatMode();
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getRepeatMode();
			}
			else
			{
				mode = Playlist.RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * A null URL counts as not new, so it never starts a lookup.
	 */
	private boolean isNewHtml(String url)
	{
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Only the three RingtoneManager types used here are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type)
	{
		String name;

		switch (type)
		{
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, a non-live source, and
	 * a phone radio when the type is ringtone. Each failure shows its own toast; otherwise
	 * SetRingtoneService receives the item, folder and type, and the outcome comes back through
	 * SetRingtoneReceiver.
	 */
	private void setRingtone(int trackIndex, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.source.isLive())
					{
						Toast.makeText(this, getString(R.string
								.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast
								.LENGTH_LONG).show();
					}
					else if (!isCellularAvailable() && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast
								.LENGTH_LONG).show();
					}
					else
					{
						Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
						setRingtoneIntent.putExtra("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.AUDIO_ITEM", item);
						setRingtoneIntent.putExtra("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.AUDIO_FOLDER",
								playlist.folder);
						setRingtoneIntent.putExtra("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.RINGTONE_TYPE", type);
						startService(setRingtoneIntent);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast
							.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	/**
	 * Moves the playlist's current index first, then takes the item from the adapter. Without both
	 * an item and a bound service nothing is played. The dropped title reference makes the next
	 * title update look the view up again.
	 */
	private void playTrackAt(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
				.getAdapter();

		if (adapter != null)
		{
			item = adapter.getItem(index);
		}

		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoPlay(false);
			Intent playIntent = new Intent(audioService
					.getPlayAction(), null,
					Audio294166.this, audioService.getClass());
			playIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TRACK_INDEX", index);
			startService(playIntent);
			trackTitleView = null;

			// If the binding was lost, rebinding lets onServiceConnected refresh the controls;
			// otherwise they are refreshed at once.
			if (!serviceBound)
			{
				serviceBindRequested = true;
				bindService(playIntent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updateSeekBarState();
			}
		}
	}

	private static String getAnalyticsEventName()
	{
		// Evaluates to "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Empty or null messages are skipped; the single Toast is created on first use and then only
	 * has its text replaced.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}

			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then restores the saved scroll
	 * row. A pending auto-play runs only when the service is preparing, or is paused on a
	 * different playlist. autoPlayTrack is cleared once the service is available, whether or not
	 * it played; autoPlayPending is cleared only after one of the two auto-play branches ran.
	 */
	private void refreshAdapter()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				RecyclerView.Adapter adapter = new PlaylistAdapter
						(
								Audio294166.this,
								Audio294166.this, Audio294166
								.this,
								playlist,
								R.layout.audio_list_row_audio294166
						);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				PlaylistAdapter adapter =
						(PlaylistAdapter) recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.setPlaylist(playlist);
				}
			}
			restoreListScroll();
			if (playlist != null && audioService != null)
			{
				if (autoPlayTrack >= 0)
				{
					boolean playlistsChanged = (!playlist.isSamePlaylist(audioService
							.getPlaylist()));
					if (audioService.isPreparing() || (audioService.isPaused() && playlistsChanged))
					{
						playTrackAt(autoPlayTrack);
					}
					autoPlayTrack = -1;
				}
				else if (autoPlayPending)
				{
					boolean playlistsChanged = (!playlist.isSamePlaylist(audioService
							.getPlaylist()));
					if (audioService.isPreparing() || (audioService.isPaused() && playlistsChanged))
					{
						playTrackAt(0);
					}
				}
				else
				{
					return;
				}
				autoPlayPending = false;
			}
		}
	}

	private void restoreListScroll()
	{
		// With no saved row, the list scrolls to position 0.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * An AsyncTask can run only once, so each sync creates a new task after cancelling the
	 * previous one; the owner is set before execute because the background code reads it.
	 */
	private void syncCache()
	{
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}

	/**
	 * A loaded cache file is reconciled with the list, an error is shown, and the rows are redrawn
	 * for every cache broadcast.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.LOADED".equals(action))
			{
				// After the cache index loads, its entries are reconciled with the playlist; every
				// cache broadcast then redraws the rows.
				syncCache();
			}
			else if ("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.ERROR_MESSAGE");
				if (message != null)
				{
					Toast.makeText(Audio294166.this, message, Toast.LENGTH_LONG).show();
				}
			}
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the controls, but ignores all of them while the service
	 * holds a different playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingThisPlaylist())
			{
				return;
			}
			if ("com.fenrevio.KicauLovebirdOffline.broadcast.STATE_CHANGED".equals(action))
			{
				String stateName = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.STATE");
				intent.getIntExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYER_TYPE", 0);

				// Stopped resets the position and shows play; Preparing shows the title and pause
				// at 0:00; Playing refreshes the whole seek bar; Paused shows play and blinks the
				// elapsed time. Each state change then reconciles the cache and redraws the rows.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state)
				{
					case Stopped:

						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}

						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlink();

						// A stop clears the title to empty text unless it already shows the
						// no_track placeholder.
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					case Preparing:

						if (audioService != null)
						{
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayPauseButtons(true);
						stopBlink();

						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Playing:
						updateSeekBarState();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null)
						{
							blinker.start();
						}
						break;
					default:
						break;
				}
				syncCache();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.fenrevio.KicauLovebirdOffline.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.fenrevio.KicauLovebirdOffline.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.fenrevio.KicauLovebirdOffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String title = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text shows the no_track placeholder. A non-empty text
				// arriving while the service is stopped and a real title is shown becomes empty
				// instead.
				if (title == null || title.length() == 0)
				{
					title = getString(R.string.no_track);
				}
				else
				{
					if (audioService != null && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
							&& statusText != null && !statusText.equals(getString(R
							.string.no_track)))
					{
						title = "";
					}
				}
				setTrackTitle(title);
			}
			else if ("com.fenrevio.KicauLovebirdOffline.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.fenrevio.KicauLovebirdOffline.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.ERROR_MESSAGE");
				if (message != null)
				{
					// Playback errors are shown in the title line rather than as toasts.
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Takes playlists published by the playlist manager, loaded or freshly expanded, into the
	 * activity and the service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Computed before the swap, against the activity's old list: true when the service
				// has no list or the same one, and only ever true with a bound service.
				boolean playlistsSame = false;
				if (audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					playlistsSame = (serviceList == null || serviceList.isSamePlaylist(playlist));
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newList = Audio294166_PlaylistManager.getCurrentPlaylist();

				if (newList != null)
				{
					playlist = newList;
					// The persisted modes override whatever the loaded list carried, so indicators
					// and playback agree.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// A loaded list is saved straight back through the manager, and then the
					// service receives it when it was already on this playlist.
					savePlaylist();

					if (playlistsSame)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updateSeekBarState();
					if (audioService != null && isPlayingThisPlaylist(
							) && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (blinker != null)
						{
							blinker.start();
						}
					}
				}
			}
			else if ("com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No saved playlist to load, so expansion from the resource arrays starts instead.
				expandPlaylist();
			}
			else if ("com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean playlistsSame = false;
				if (audioService != null)
				{
					Playlist serviceList = audioService.getPlaylist();
					playlistsSame = (serviceList == null || serviceList.isSamePlaylist(playlist));
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist newList = Audio294166_PlaylistManager.getCurrentPlaylist();

				if (newList != null)
				{
					playlist = newList;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					if (playlistsSame)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// Expansion has finished, so the refresh progress stops whether or not a list
				// arrived.
				hideRefreshMenuItem();
			}
			else if ("com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.fenrevio.KicauLovebirdOffline.Audio294166.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String status = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.STATUS");

				if (status != null)
				{
					// Only ERROR_EXPANDING has a visible effect, stopping the refresh progress;
					// other statuses are ignored.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							hideRefreshMenuItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Turns the ringtone service's result broadcasts into success or failure toasts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				Toast.makeText(Audio294166.this, R.string.sound_set, Toast.LENGTH_LONG).show();
			}
			else if ("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.ERROR".equals(action))
			{
				Toast.makeText(Audio294166.this, R.string.unable_to_set_sound, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Runs in the background to reconcile cache entries with the playlist, the files on disk and
	 * the current playback, and redraws the list only if something changed. The loops stop early
	 * once the task is cancelled.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio294166 owner;

		@Override
		protected Object doInBackground(Object[] params)
		{
			Playlist ownerPlaylist = owner.playlist;
			boolean updated = false;
			if (ownerPlaylist != null && owner.audioCacheService != null)
			{
				// Cached files count as present only on Wi-Fi; queued downloads start only when
				// online.
				boolean isCachingAllowed = NetworkState.isWifi();
				boolean isAutoQueueAllowed = NetworkState.isOnline();

				if (owner.audioService != null)
				{
					boolean isPlaylistPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist
							());
					// When the service plays another playlist, an empty item is compared instead,
					// so no row is treated as active.
					AudioItem nowPlayingItem = isPlaylistPlaying ? owner.audioService
							.getCurrentItem() : AudioItem.empty();

					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							boolean isActiveItem = item.isSameTrack(nowPlayingItem);
							if (owner.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

								// A pinned entry whose file is missing, or found while not on
								// Wi-Fi, is marked not downloaded.
								if (cacheItem.pinned)
								{
									if (!(isCachingAllowed && owner.cachedFileExists(cacheItem.fileName)))
									{
										owner.audioCacheService.setDownloaded(uri, false);
										updated = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									if (isCachingAllowed && owner.cachedFileExists(cacheItem.fileName))
									{
										owner.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
									updated = true;
								}

								CacheItem.CacheState state = cacheItem.state;
								// QUEUED entries start downloading when online, and PLAYING or
								// STREAMING marks left on rows that are not the active track
								// become STOPPED.
								if (isAutoQueueAllowed && state == CacheItem.CacheState.QUEUED)
								{
									if (item.isDownloadable() && !item.source.isLive())
									{
										owner.audioCacheService.downloadFile(item.uri);
									}
								}
								else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState
										.STREAMING) && (!isPlaylistPlaying || !isActiveItem))
								{
									owner.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
									updated = true;
								}
							}

							// The active track gets STREAMING or PLAYING while playing and PAUSED
							// while paused; any other service state leaves its entry unchanged.
							if (isPlaylistPlaying && isActiveItem)
							{
								CacheItem.CacheState newState;
								if (owner.audioService.isPlaying())
								{
									if (owner.audioService.isStreaming())
									{
										newState = CacheItem.CacheState.STREAMING;
									}
									else
									{
										newState = CacheItem.CacheState.PLAYING;
									}
								}
								else if (owner.audioService.isPaused())
								{
									newState = CacheItem.CacheState.PAUSED;
								}
								else
								{
									continue;
								}
								owner.audioCacheService.setState(uri, newState);
								updated = true;
							}
						}
					}
				}
				else
				{
					// Without the audio service only the file-presence reconciliation runs: pinned
					// entries with their file present on Wi-Fi are skipped, and unpinned entries
					// other than DOWNLOADED are left alone.
					int count = owner.playlist.size();
					for (int i = 0; i < count && !isCancelled(); ++i)
					{
						AudioItem item = owner.playlist.getItem(i);
						if (item != null)
						{
							String uri = item.uri;
							if (owner.audioCacheService.hasItem(uri))
							{
								CacheItem cacheItem = owner.audioCacheService.getCacheItem(uri);

								if (cacheItem.pinned)
								{
									if (isCachingAllowed && owner.cachedFileExists(cacheItem.fileName))
									{
										continue;
									}
									owner.audioCacheService.setDownloaded(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									if (isCachingAllowed && owner.cachedFileExists(cacheItem.fileName))
									{
										owner.audioCacheService.setDownloaded(uri, true);
									}
									else
									{
										owner.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
									}
								}
								updated = true;
							}
						}
					}
				}
			}

			return updated;
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * Redraws the rows only when the task was not cancelled, something changed and the list
		 * still exists.
		 */
		@Override
		protected void onPostExecute(Object result)
		{
			Boolean updated = (Boolean) result;

			if (!isCancelled() && updated && owner.recyclerView != null)
			{
				RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Each tick flips the elapsed-time text between visible and invisible, producing the paused
	 * blink; BlinkController decides when ticks happen.
	 */
	private BlinkController blinker = new BlinkController(
			new Runnable()
			{
				@Override
				public void run()
				{
					if (currentTimeView != null)
					{
						if (blinkVisible)
						{
							currentTimeView.setVisibility(View.VISIBLE);
						}
						else
						{
							currentTimeView.setVisibility(View.INVISIBLE);
						}
						blinkVisible = !blinkVisible;
					}
				}
			}
	);

	/**
	 * Stops the blinking and forces the text visible so a stop does not leave it hidden mid-blink;
	 * nothing happens before the time view has been found.
	 */
	private void stopBlink()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the which argument; back or
	 * an outside touch goes to the cancel listener.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener
			clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}
}
