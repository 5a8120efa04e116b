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

/**
 * Acts as the click listener for the control buttons and as the item and context-menu listener
 * that PlaylistAdapter rows call back into, so row taps arrive in onTrackSelected and long presses
 * in onCreateTrackContextMenu.
 */
public class Audio294165 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * getEventName lowercases this, giving "audio_event".
     */
    private static final String EVENT_TYPE = "Audio";

    private static boolean ready = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Obtained once in onCreate; used to register and unregister the four receivers below.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null from its registration in onStart until onStop unregisters
     * it, and the null checks in onStart stop a second registration of the same receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * At most one sync runs through this field: syncCache cancels the previous task before it
     * starts a new one, and onStop cancels it because the task reads audioCacheService, which
     * onStop then sets to null.
     */
    private CacheSyncTask cacheTask;

    /**
     * The scroll offset and the six strings below hold the content of track-info dialog 2;
     * showTrackInfo fills them, onSaveInstanceState writes them and onCreate reads them back, so
     * onPrepareDialog can refill a dialog that is recreated after a configuration change.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated in onCreateDialog for id 2 and null before that; onSaveInstanceState reads the
     * scroll offset from it.
     */
    private View trackInfoView;

    /**
     * The track whose details are being fetched: set before showDialog(3), read by onPrepareDialog
     * to pick a lookup task, and cleared when the lookup ends, fails or is cancelled; it is saved
     * as a Parcelable so a fetch in progress is known after recreation.
     */
    AudioItem gettingTrackItem;
    /**
     * The running lookup task, kept so that onDestroy and the progress dialog's cancel listener
     * can cancel it.
     */
    ItemTask metadataTask;
    /**
     * volatile makes a write from another thread visible to isNewHtml; a live item whose uri
     * equals this value skips the network lookup and shows empty details.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that the manager must expand; onStop saves
     * the playlist and onRestart reloads it only in that case.
     */
    private boolean playlistExpandable;
    private boolean resumeFromRetain;
    /**
     * When true and no explicit autoPlayTrack is set, track 0 is played once both the playlist and
     * the service are ready; onCreate resets it to false.
     */
    private boolean autoPlayPending;
    /**
     * Non-null only after onCreateOptionsMenu has kept the refresh item, which it does when
     * needRefreshAction is true.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh spinner was asked for before the menu existed, so onCreateOptionsMenu
     * can start it; it is also saved across recreation.
     */
    private boolean startProgressWhenReady;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheBinding cacheRequest;

    /**
     * Looked up again by updatePlaybackUi and resetProgress; onStop sets it to null, which stops
     * progressTicker from rescheduling itself.
     */
    private SeekBar progressBar;
    private TextView totalTimeView;
    /**
     * The current-time text, which is also the view that blinks while playback is paused.
     */
    private TextView blinkView;

    /**
     * These four flags start true and gate both the entries that onCreateTrackContextMenu adds and
     * the handling of those entries in onContextItemSelected.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set in onCreate when the
     * playlist is expandable and saved across recreation.
     */
    private boolean needRefreshAction;

    /**
     * True while track-info dialog 2 is meant to be showing; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * -1 until onCreate resolves it; the share actions use it for the fallback text built from the
     * app title.
     */
    int titleId = -1;

    /**
     * Both pending fields are -1 when no ringtone request is in flight; otherwise they hold a
     * request code from 1 to 3 and the row index, carried across the permission dialog and the
     * settings screen.
     */
    private int pendingTrackIndex = -1;
    private int pendingPermissionRequest = -1;
    private Playlist playlist;
    private String statusText;
    /**
     * ARGB colours for the control strip; applyThemeColor replaces both, with accentColor for
     * buttons and text and iconColor for the shuffle and repeat indicators.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;
    /**
     * Last swatch colour given to onToolbarSwatchReady, used as the control strip background.
     */
    private int toolbarColor;
    private boolean shareMenuVisible = true;
    /**
     * True between the cache service connection and its disconnection or onStop.
     */
    private boolean cacheConnected;
    /**
     * Null until onServiceConnected resolves the binder; most actions check it and do nothing or
     * fall back to local changes while it is null.
     */
    private AudioService audioService;
    /**
     * serviceStarting is set when a bind is issued and serviceBound when it connects; onStart
     * binds only when both are false, and onStop unbinds when either is true, which covers a bind
     * that has not yet connected.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private TextView titleView;
    /**
     * Refreshed from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService audioCacheService;
    /**
     * A single Toast reused by showToast, so a new message replaces the one showing instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * Visibility to apply on the next blink tick; it flips after each tick.
     */
    private boolean blinkOn = false;

    /**
     * Created with the no-argument constructor on the thread that builds the activity, so posted
     * runnables run on that thread's looper, which lets background lookups hand results to UI
     * code.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation captured in onCreate.
     */
    private int rotation = -1;

    /**
     * Looked up lazily by updatePlayPauseButtons and onCreate, then kept.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Row to play once playback is ready: read from the "AutoPlayTrack" extra on a fresh start and
     * reset to -1 by refreshList or onServiceConnected after use.
     */
    private int autoPlayTrack = -1;

    private static String getEventName() {
        // Example: "Audio".toLowerCase() is "audio", so the result is "audio_event".
        return EVENT_TYPE.toLowerCase() + "_event";
    }

    /**
     * This file holds PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        // A named file separate from getPreferences, which holds the list scroll position instead,
        // so the two sets of keys never mix.
        return this.getSharedPreferences("com.fenrevio.KicauLovebirdOffline.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    protected boolean isParentReachable() {
        // Passes this activity and the "material" key to the shared static checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate under the same string, so a renamed key
        // must be changed in both places.
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            // Present only while a track-info fetch is pending; onCreate treats its presence as a
            // reason to load the playlist with a zero maximum age.
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live dialog view only while the dialog shows;
        // otherwise the key is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The save is skipped while the manager reports that it is saving or expanding.
        if (playlistExpandable
                && !Audio294165_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) sets the cancelled flag that the task's loops check before each item.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceStarting) {
            // The same connection object that onStart and playTrack pass to bindService is used
            // here.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Unbinding here while onStart also called startService on the cache service leaves that
        // started service running after this screen stops.
        if (cacheConnected) {
            unbindService(cacheConnection);
            cacheConnected = false;
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Clearing titleView makes the next setTrackTitle look the view up again; clearing
        // progressBar makes progressTicker stop at its next run, since it reschedules only while
        // progressBar is non-null.
        titleView = null;
        progressBar = null;
        // Collapses the refresh spinner and clears startProgressWhenReady, so the spinner does not
        // reappear on its own when the menu is rebuilt later.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Cancels the lookup so its result handler does not post a dialog for a destroyed screen.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        // Stops the blink runnable before the activity is torn down.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause, so restoreListPosition returns the list to its last fully visible
        // row.
        saveListPosition();
        resumeFromRetain = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is recreated for a configuration change; onPause sets it back to
        // false.
        resumeFromRetain = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Asks the playlist manager to load Audio294165_playlist.json, passing maxAgeMillis as the maximum
     * age. Results are handled in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.fenrevio.KicauLovebirdOffline.Audio294165.PlaylistManager.action.LOAD", null,
                this, Audio294165_PlaylistManager.class);
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILENAME",
                "Audio294165_playlist.json");
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        // The manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes
        // PlaylistManagerReceiver call expandPlaylist.
        startService(intent);
    }

    /**
     * Builds a playlist with id, modes and owner, stores it as the manager's current playlist, and
     * asks the manager to fill it from the four resource arrays and save it; the refresh spinner
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.fenrevio.KicauLovebirdOffline.Audio294165.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio294165_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the playlist that onCreate builds from resources.
        builder.id = "Audio294165/playlist_4";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        // getShuffleMode and getRepeatMode prefer the saved preferences, so a refresh keeps the
        // user's modes.
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        // The owner class name is also sent as the PLAYLIST_ID extra in the download-and-play
        // action.
        builder.ownerClass = this.getClass().getName();
        // Set before startService so the manager finds this playlist when it handles the EXPAND
        // intent.
        Audio294165_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio294165_track_files);
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio294165_track_titles);
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio294165_track_descriptions);
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio294165_track_types);
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILENAME",
                "Audio294165_playlist.json");
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * scroll position and handles a pending auto-play; it returns early when onCreate has not yet
     * found the RecyclerView.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio294165);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Auto-play starts only when the service is stopped, or paused on a different
            // playlist, so it never interrupts playing audio. Example: autoPlayTrack 3 while the
            // service plays another list leaves playback alone, yet autoPlayTrack still becomes
            // -1, so the request is dropped rather than retried.
            if (autoPlayTrack >= 0) {
                boolean playingOther = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playingOther)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean playingOther = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && playingOther)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Passes the current playlist through the manager's static current-playlist slot and then
     * starts the SAVE action, so the slot must be set before the intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.fenrevio.KicauLovebirdOffline.Audio294165.PlaylistManager.action.SAVE", null,
                this, Audio294165_PlaylistManager.class);
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILENAME",
                "Audio294165_playlist.json");
        Audio294165_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands the newly loaded playlist to the audio service, keeping the current track where the
     * service already plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newList) {
        // Nothing happens until both the service and the new list exist.
        if (audioService != null && newList != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();
                // When the service list differs from the activity's current playlist but is the
                // same playlist as the new one, the current track position is carried into the new
                // list.
                if (!serviceList.isSameAs(playlist)) {
                    if (!serviceList.isSamePlaylist(newList)) {
                        // A service playing a different playlist keeps that playlist, as this
                        // return skips setPlaylist.
                        return;
                    }
                    // The service list's own index is trusted only when it points at the item the
                    // service reports as current.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSameTrack(serviceList.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        // Look the current track up in the new list by its identifier.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Lookup by item first and by uri second; for example, an item whose
                            // fields changed after a reload but whose uri is unchanged is still
                            // found through the uri.
                            trackIndex = newList.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOf(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // untouched.
                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }
                // Copies the service's playback state so the new list's playbackState matches what
                // is actually playing.
                newList.playbackState = audioService.getPlaybackState();
            }
            // Reached when the service list is null too, so a service without a playlist receives
            // the new one, starting from position 0.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * Reads "listIndex" from getPreferences, the file that saveListPosition writes, with 0 as the
     * default for a first visit.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Returns -1 when no row is fully visible, for example in an empty list or one taller
            // than the screen, which is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // Also records the playlist's playback state name and current index next
                        // to the scroll position.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns SEQUENTIAL when nothing is saved; Enum.valueOf throws IllegalArgumentException if
     * the stored text is not a constant name.
     */
    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    /**
     * Same pattern as loadSavedShuffleMode with OFF as the default when nothing is saved.
     */
    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * The saved preference wins; the playlist, service and SEQUENTIAL fallbacks are reached only
     * when the loader returns null, which happens when getPrefs returns null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = loadSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Resolves the repeat mode in the same order as getShuffleMode, ending with OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = loadSavedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    private boolean isPlayingThisPlaylist() {
        // False while the service is unbound or no playlist has been built, so callers then treat
        // playback as belonging to another screen.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Maps the three RingtoneManager types to their display strings and throws for any other type.
     */
    private String getRingtoneTypeName(int type) {
        String typeName;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private boolean canWriteSettings() {
        boolean retval = true;
        // Before API 23 writing system settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            retval = Settings.System.canWrite(this);
        }
        return retval;
    }

    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager =
                ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
        // A missing TelephonyManager counts as phone-capable; PHONE_TYPE_NONE marks a device
        // without telephony, where a ringtone cannot be set.
        return ((telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();

        // Only MEDIA_MOUNTED counts; a read-only mount is reported as not mounted.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Checks run in order: storage mounted, playlist present, index valid, track not live, and for
     * ringtones a phone-capable device; the first failure shows a toast, otherwise
     * SetRingtoneService does the work and SetRingtoneReceiver reports the outcome.
     */
    private void setRingtone(int locationInList, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(locationInList)) {
                    audioItem = playlist.getItem(locationInList);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.AUDIO_ITEM",
                                audioItem);
                        intent.putExtra("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Saves the request and row before the dialog, since the answer arrives later through
     * onActivityResult with code 50.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int locationInList) {
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = locationInList;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons, so which tells them apart;
                        // negative or any other button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // Opens the system write-settings screen for this package;
                                // onActivityResult checks canWriteSettings again on return.
                                intent.setData(Uri.parse("package:com.fenrevio.KicauLovebirdOffline"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound.
     */
    private void setRingtoneWithPermission(final int requestCode, final int locationInList) {
        // Stored first because the storage request below completes asynchronously in
        // onRequestPermissionsResult, which needs the row index.
        pendingPermissionRequest = requestCode;
        pendingTrackIndex = locationInList;

        int storagePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The storage permission request reuses requestCode, 1 to 3, so onRequestPermissionsResult
        // maps it back to the ringtone type.
        if (storagePermission != PackageManager.PERMISSION_GRANTED) {
            // The explanation dialog is shown only when the platform says a rationale is due;
            // otherwise the system prompt appears directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses pendingPermissionRequest, which was set at the
                                        // start of this method, as the request code.
                                        ActivityCompat.requestPermissions(Audio294165.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    default:
                                        pendingPermissionRequest = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already granted: the sound is set at once and the pending fields are
            // cleared, since no callback will follow.
            switch (requestCode) {
                case 1:
                    setRingtone(locationInList, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(locationInList, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(locationInList, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Builds an OK and Cancel dialog that passes both buttons to one click listener and sends
     * back-press dismissal to the cancel listener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Builds "title (artist, album, year)" from the non-empty parts and appends the uri for remote
     * tracks; with no title the uri alone is used. Example: title "Song", artist "A", empty album,
     * year "2000" gives "Song (A, 2000)", which is then wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String context = "";
        if (audioItem != null) {
            String name = audioItem.title;
            if (name != null && name.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty.
                if (haveArtist || haveAlbum || haveYear) {
                    name += " (";
                    if (haveArtist) {
                        name += artist;
                        if (haveAlbum) {
                            name += ", " + album;
                        }
                        if (haveYear) {
                            name += ", " + year;
                        }
                    } else if (haveAlbum) {
                        name += album;
                        if (haveYear) {
                            name += ", " + year;
                        }
                    } else if (haveYear) {
                        name += year;
                    }
                    name += ")";
                }
                context = name;

                if (audioItem.isRemote()) {
                    if (context.length() > 0) {
                        context += " ";
                    }
                    context += audioItem.uri;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    context = audioItem.uri;
                }
            }
        }
        // The result always goes through the listening_to format, even when context stayed empty.
        return getString(R.string.listening_to, context);
    }

    /**
     * Sets the playlist's current index, then asks the service to play that row; the item comes
     * from the adapter, so recyclerView must already exist.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null ? adapter.getItem(index) : null);
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            // Auto-play is turned off because the TRACK_INDEX in the play intent decides what
            // starts.
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleView makes updatePlaybackUi rewrite the title, since it calls
            // setTrackTitle whenever titleView is null.
            titleView = null;
            // When no binding exists yet, the same play intent is used to bind, and
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Looks the seek bar up afresh and fills it from the service when the service plays this
     * playlist; otherwise it disables the bar, zeroes the times, shows no_track and redraws the
     * rows.
     */
    private void updatePlaybackUi() {
        progressBar = (SeekBar) findViewById(R.id.seekbar);
        if (progressBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                progressBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // The bar's maximum is the track duration, so progress and duration share the
                    // service's position unit.
                    progressBar.setMax(audioService.getDuration());
                    // The title is rewritten only when no view is cached, no status is known, or
                    // the status is the no_track text, so a now-playing text set by a broadcast
                    // survives.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    int position = audioService.getPosition();
                    String currentPosition;
                    // A position of -1 means none is known and is shown as 0 at "0:00".
                    if (position != -1) {
                        progressBar.setProgress(position);
                        currentPosition = TimeFormat.format(position);
                    } else {
                        progressBar.setProgress(0);
                        currentPosition = "0:00";
                    }
                    setCurrentTimeText(currentPosition);
                    int duration = audioService.getDuration();
                    String totalDuration = "0:00";
                    if (duration != -1) {
                        totalDuration = TimeFormat.format(duration);
                    }
                    setTotalTimeText(totalDuration);
                    if (audioService.isPlaying()) {
                        // Starts the once-per-second ticker only while playing; progressTicker
                        // keeps rescheduling itself until playback stops.
                        progressBar.postDelayed(progressTicker, 1000L);
                    }
                } else {
                    progressBar.setProgress(0);
                }
                progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only drags by the user seek, and the seek is sent only when the service
                        // plays this playlist; the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Stops blinking and leaves the time text visible when no track of this playlist
                // is active.
                resetBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when the service plays this playlist; otherwise the play
        // button shows, so exactly one of the two is visible when both exist.
        boolean playingThis = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingThis) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingThis) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Caches the current-time view in blinkView, the view that the blinker toggles while paused.
     */
    private void setCurrentTimeText(String timeText) {
        if (blinkView == null) {
            blinkView = (TextView) findViewById(R.id.time_current);
        }
        if (blinkView != null) {
            blinkView.setText(timeText);
        }
    }

    /**
     * Looked up once and cached like blinkView.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Zeroes the seek bar and the current time but leaves the total time as it is.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * SEQUENTIAL resets the shuffle icon and tints it iconColor; SHUFFLE keeps the current
     * drawable and tints it accentColor; any other value gets the icon with iconColor and returns
     * early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int resId = R.drawable.ic_shuffle_black_24dp;
            int color = accentColor;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(resId));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(resId));
                    color = iconColor;
                    shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, shuffling both
     * when SHUFFLE is chosen, then updates the indicator, saves PLAYLIST_MODE and shows the toast
     * if one is given; the menu passes null, so menu changes are silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean mustShuffle = true;
                if (playlist != null) {
                    // The service list is shuffled again only when sharesShuffleWith reports that
                    // it does not share its shuffle with the activity's list.
                    mustShuffle = !servicePlaylist.sharesShuffleWith(playlist);
                }
                if (mustShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and ALL_TRACKS use the plain repeat icon and ONE_TRACK the repeat-one icon; OFF is
     * tinted iconColor and the other two accentColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service gets the mode first so playback changes at once, then the local playlist,
     * indicator and the REPEAT_MODE preference follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * -1 means no colour was supplied: the accent is then taken from the toolbar theme's primary
     * colour, and if no toolbar theme resolves the previous accent stays; iconColor is a contrast
     * of the accent against that theme.
     */
    private void applyThemeColor(int wantedColor) {
        if (wantedColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemeContext(this, toolbarTheme));
            }
        } else {
            accentColor = wantedColor;
        }
        // iconColor equals the accent unless a toolbar theme exists to compute a contrast colour.
        iconColor = accentColor;

        int toolbarTheme = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            iconColor = ThemeUtils.getContrastColor(ThemeUtils.createThemeContext(this, toolbarTheme), accentColor);
        }

        // Transport buttons and time texts get accentColor, while the shuffle and repeat
        // indicators get iconColor.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView) findViewById(R.id.track_title);
        if (titleTextView != null) {
            titleTextView.setTextColor(accentColor);
        }
        TextView currentTimeTextView = (TextView) findViewById(R.id.time_current);
        if (currentTimeTextView != null) {
            currentTimeTextView.setTextColor(accentColor);
        }
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(accentColor);
        }
    }

    /**
     * Handles the bind issued by onStart or playTrack; the service instance comes from serviceRef
     * in the binder, which may hold nothing, so later uses check for null.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service already paused on this playlist starts the blinking time text right away.
            if (audioService != null && (isPlayingThisPlaylist())
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives this screen's list without
                // auto-play.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    // If the audio service is playing this playlist, take over its instance
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance means the activity, adapter and service
                        // share one object, so index and state changes show up in the list without
                        // copying.
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter audioItemAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (audioItemAdapter != null) {
                            audioItemAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // Unlike refreshList, the auto-play here does not check whether the service is
                // already playing something.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Redrawn after connecting because the fallbacks in getShuffleMode and getRepeatMode
            // may now read the playlist or service.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only serviceBound is cleared; playTrack binds again when it sees it false.
            serviceBound = false;
        }
    };

    /**
     * Binds the cache service; on connection it calls mergeAndDeleteCache with the shared
     * "audio_cache.dat" before selecting this screen's own "Audio294165_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheConnected = true;
            audioCacheService.mergeAndDeleteCache("audio_cache.dat");
            audioCacheService.selectCacheFile("Audio294165_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheConnected = false;
            cacheRequest = null;
        }
    };

    /**
     * Each run toggles the time text between visible and invisible; BlinkController decides when
     * runs happen, started when playback pauses on this playlist and stopped by resetBlink and
     * onDestroy.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (blinkView != null) {
                blinkView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Stopping the blinker could leave the text invisible mid-blink, so it is set back to visible.
     */
    private void resetBlink() {
        if (blinker != null && blinkView != null) {
            blinker.stop();
            blinkView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the reused Toast takes the new text and is
     * shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    public void onTrackSelected(int locationInList) {
        // A negative position means no row and is ignored.
        if (locationInList >= 0) {
            playTrack(locationInList);

            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and
     * the item id carries the row index, which onContextItemSelected decodes; nothing is added
     * when the index is invalid.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int locationInList) {
        if (playlist != null && (playlist.isValidIndex(locationInList))) {
            AudioItem audioItem = playlist.getItem(locationInList);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, locationInList, Menu.NONE,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices that report telephony.
            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, locationInList, Menu.NONE,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, locationInList, Menu.NONE,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, locationInList, Menu.NONE,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, locationInList, Menu.NONE,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the return from the write-settings screen; if the grant now holds, the
        // pending request continues to the storage permission step, otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingTrackIndex);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingTrackIndex = -1;
            }
        }
        // Passed to the superclass for every request code, including 50.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands the service this playlist and asks for its current index, or 0 without a
            // playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist it moves tracks itself; otherwise only the
                // local current index moves and the rows are redrawn, and no audio starts.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes and shows a toast for the new state.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast each
                // time.
                switch (getRepeatMode()) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the playlist row index, set as the item id when the menu was built.
        int locationInList = menuItem.getItemId();

        if (locationInList != -1) {
            int groupId = menuItem.getGroupId();
            Intent intent;

            switch (groupId) {
                case 6: // track info
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(locationInList);
                        if (audioItem != null) {
                            // The progress dialog's onPrepareDialog reads gettingTrackItem to
                            // start the lookup, so it must be set before showDialog.
                            gettingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 1: // ringtone
                    if (ringtoneAllowed) {
                        // Without the write-settings grant the user is first sent to system
                        // settings; the storage permission step comes after that.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, locationInList);
                        } else {
                            requestWriteSettingsPermission(1, locationInList);
                        }
                    }
                    break;
                case 2: // notification sound
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, locationInList);
                        } else {
                            requestWriteSettingsPermission(2, locationInList);
                        }
                    }
                    break;
                case 3: // alarm sound
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, locationInList);
                        } else {
                            requestWriteSettingsPermission(3, locationInList);
                        }
                    }
                    break;
                case 4: { // share
                    if (shareAllowed) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(locationInList);
                            if (audioItem != null) {
                                String contextToShare = describeTrack(audioItem);
                                // When describeTrack yields empty text, the share text falls back
                                // to "listening to" plus the app title.
                                if (contextToShare.length() == 0) {
                                    contextToShare = getString(R.string.listening_to,
                                            AppInfo.getTitle(this, titleId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, contextToShare);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                    .show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                }
                // Builds a PendingIntent that plays this row and gives it to the cache service,
                // which fires it after the download; it also embeds a PendingIntent that reloads
                // the playlist file through the manager.
                case 11: // download and play
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(locationInList);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            // Separate request codes from IdGenerator keep the two PendingIntents
                            // distinct, because PendingIntents with equal intents and equal
                            // request codes resolve to the same object.
                            int requestCode = IdGenerator.next();
                            String title = audioItem.title;
                            Intent serviceIntent = new Intent("com.fenrevio.KicauLovebirdOffline.audio.action.PLAY",
                                    null, this, AudioService.class);
                            serviceIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TRACK_INDEX",
                                    locationInList);
                            serviceIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                serviceIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYLIST_ID",
                                        playlist.ownerClass);
                            }
                            serviceIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio294165_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio294165_PlaylistManager.createLoadIntent(this,
                                    "Audio294165_playlist.json");
                            serviceIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                            PendingIntent playIntent = PendingIntent.getService(this, requestCode, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
                            if (playIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with AUTOPLAY and the play intent starts it.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri, false, true, playIntent);
                                } else {
                                    intent = new Intent("com.fenrevio.KicauLovebirdOffline.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.AUTOPLAY", true);
                                    intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.AUTOPLAY_INTENT",
                                            playIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12: // download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(locationInList);
                        // Live streams and items that are not downloadable are skipped without a
                        // message.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLive()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.fenrevio.KicauLovebirdOffline.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.AUTOPLAY", false);
                                startService(intent);
                            } else {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling a download needs a bound cache service; without one the selection
                    // does nothing.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(locationInList);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                case 14:
                case 15: // play
                    playTrack(locationInList);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.canPlayIndex(locationInList)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // stop
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.canPlayIndex(locationInList)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // Rewinds the row to position 0: if the service plays it, the service seeks too,
                // and the cache record is reset when the cache service is bound; the rows redraw
                // only if something was reset.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean needsRefresh = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.canPlayIndex(locationInList)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setPlaybackPosition(playlist.getUri(locationInList), 0);
                            }
                            needsRefresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setPlaybackPosition(playlist.getUri(locationInList), 0);
                            needsRefresh = true;
                        }
                        if (needsRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19: // delete download
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(locationInList);
                        if (audioItem != null) {
                            // Deletion goes through a DELETE intent when the cache service is not
                            // bound, otherwise through the bound instance.
                            if (audioCacheService == null) {
                                intent = new Intent("com.fenrevio.KicauLovebirdOffline.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            } else {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            }
                        }
                    }
                    break;
                default:
                    // Groups not listed go to the superclass; listed groups return true even when
                    // their checks made them do nothing.
                    return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt by the expansion.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
            // The three repeat items act only when a playlist exists; otherwise result stays false
            // and the superclass handles the item.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.share: {
                String extraText = "";
                // Share text comes from the service's current track when it has one, then from the
                // playlist's current item, and last from the app title.
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        extraText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (extraText.length() > 0) {
                            extraText += " ";
                        }
                        extraText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    extraText = describeTrack(audioItem);
                }
                if (extraText.length() == 0) {
                    extraText = getString(R.string.listening_to,
                            AppInfo.getTitle(this, titleId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, extraText);
                startActivity(intent);
                result = true;
                break;
            }
            // The shuffle items leave result false, so the superclass also receives them after the
            // mode is set.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
                result = true;
                break;
            default:
                break;
        }
        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the banner into the content ad layout once the delayed ad load fires.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // Dialog 2 wraps trackInfoView; its content is filled in onPrepareDialog each time it
            // is shown, and OK or cancel clear showingTrackInfo so it is not restored after
            // recreation.
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: // progress while getting the track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and removes dialog 3, so the
                // next showDialog(3) builds a new one through onCreateDialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackItem = null;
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
     * These static helpers take the activity as an explicit argument, giving other classes in the
     * package a way to show results and clear lookup state on a given instance.
     */
    static void showTrackInfo(Audio294165 owner, AudioItem audioItem, TrackInfo metadata) {
        owner.showTrackInfo(audioItem, metadata);
    }

    static void clearLookupTask(Audio294165 owner) {
        owner.metadataTask = null;
    }

    static void clearPendingTrackInfo(Audio294165 owner) {
        owner.gettingTrackItem = null;
    }

    static void resetTrackInfoScroll(Audio294165 owner) {
        owner.trackInfoScrollY = 0;
    }

    /**
     * Clears the lookup state at once, then posts the dialog work to the handler so it runs on the
     * activity's thread even when called from a background task.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo metadata) {
        metadataTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed before dialog 2 is shown, so the two never
                    // appear together.
                    removeDialog(3);
                    String shoutcastText = "";
                    // metadata is compared by reference with TrackInfo.empty(); when it has data
                    // the description is appended to the title after two line separators and five
                    // status lines are built.
                    if (metadata != null && metadata != TrackInfo.empty()) {
                        String nl = System.getProperty("line.separator");
                        String title = audioItem.title;
                        if (metadata.getDescription().length() > 0) {
                            title += nl + nl + metadata.getDescription();
                        }
                        trackInfoTitle = title;

                        // The status text lists online or offline, current and unique listeners,
                        // peak, maximum and bitrate, one per line; for example online 1 gives the
                        // metadata_status_online text first.
                        shoutcastText = ((metadata.online != 0)
                                ? getString(R.string.metadata_status_online)
                                : getString(R.string.metadata_status_offline))
                                + nl;
                        shoutcastText += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + nl;
                        shoutcastText += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + nl;
                        shoutcastText += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + nl;
                        shoutcastText += getString(R.string.metadata_bitrate,
                                metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;

                    // A new dialog starts at the top, unlike a restored one, which keeps its saved
                    // offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; while lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section of dialog 2 (title, artist, album, year, status, description) has a
        // heading, a line and a text; the three are shown together when the value is non-empty and
        // hidden together otherwise.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title falls back to the track_has_no_title string.
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; an immediate scrollTo could be clamped against an unmeasured
                            // view. It happens only when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the lookup when it is prepared: live items use a network lookup
            // unless their uri matches lastBadHtml, assets read the file from the APK, and other
            // items read stream metadata.
            AudioItem audioItem = gettingTrackItem;
            if (audioItem != null) {
                if (audioItem.source.isLive()) {
                    if (isNewHtml(audioItem.uri)) {
                        gettingTrackItem = audioItem;
                        TrackInfoListener lookupListener = new TrackInfoListener(this, audioItem);
                        ShoutcastLookupTask htmlTask = new ShoutcastLookupTask(lookupListener);
                        metadataTask = htmlTask;
                        htmlTask.execute(new String[]{audioItem.uri});
                    } else {
                        showTrackInfo(audioItem, TrackInfo.empty());
                    }
                } else {
                    gettingTrackItem = audioItem;
                    TrackInfoResultHandler resultHandler = new TrackInfoResultHandler(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(resultHandler);
                        metadataTask = assetTask;
                        try {
                            String fileName = audioItem.uri;
                            // An empty or null folder opens the uri as a top-level asset path;
                            // otherwise the path is "folder/uri".
                            String assetFolder = (playlist != null) ? playlist.folder : null;
                            String toOpen = (assetFolder != null && !"".equals(assetFolder))
                                    ? assetFolder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(toOpen)});
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup state is cleared and
                            // TrackInfoUpdater is posted for this item.
                            e.printStackTrace();
                            metadataTask = null;
                            gettingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoUpdater(this, audioItem));
                            }
                        }
                    } else {
                        StreamMetadataTask streamTask = new StreamMetadataTask(resultHandler);
                        metadataTask = streamTask;
                        streamTask.execute(new String[]{audioItem.uri});
                    }
                }
            } else {
                if (handler != null) {
                    // With no item to look up, a failure notifier is posted instead.
                    handler.post(new TrackInfoFailureNotifier(this));
                }
            }
        }
    }

    /**
     * Refreshes the seek bar and time once per second; it stops rescheduling when playback stops
     * or pauses, when progressBar is cleared in onStop, or when no service is bound.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && progressBar != null) {
                int currentPosition = audioService.getPosition();
                String currentPositionText;
                // A position of -1 is set on the bar as is and shown as "0:00".
                if (currentPosition != -1) {
                    progressBar.setProgress(currentPosition);
                    currentPositionText = TimeFormat.format(currentPosition);
                } else {
                    progressBar.setProgress(currentPosition);
                    currentPositionText = "0:00";
                }
                setCurrentTimeText(currentPositionText);
                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    /**
     * Handles broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.fenrevio.KicauLovebirdOffline.broadcast.STATE_CHANGED".equals(action)) {
                String stringPlaybackState = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.STATE");
                intent.getIntExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or is not a PlaybackState
                // name.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stringPlaybackState);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button and zeroes the progress
                    // before any audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        resetBlink();
                        // On stop the title is blanked unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the blinking time text; the states above call resetBlink
                        // to stop it.
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // After every state change the cache states are resynced and the rows redrawn,
                // since row icons follow playing, streaming and paused states.
                syncCache();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.fenrevio.KicauLovebirdOffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int position = intent.getIntExtra("com.fenrevio.KicauLovebirdOffline.extra.SEEK_POSITION", 0);
                    // The position from the extra both moves the bar and sets the time text; 0 is
                    // used when the extra is missing.
                    progressBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.fenrevio.KicauLovebirdOffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; non-empty text is blanked when the service is
                // stopped and the title is not already no_track.
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if ("com.fenrevio.KicauLovebirdOffline.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.ERROR_MESSAGE");
                if (message != null) {
                    // A null error message leaves the title unchanged.
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * cancel(true) only sets the old task's flag and may interrupt its thread; the old task's loop
     * checks isCancelled and its onPostExecute skips the redraw, so a late finish cannot overwrite
     * the newer result.
     */
    private void syncCache() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        cacheTask.execute();
    }

    /**
     * LOADED resyncs cache states and ERROR shows the message; every registered action, including
     * status changes, downloads and deletions, then redraws the rows.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.LOADED".equals(action)) {
                syncCache();
            } else if ("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.ERROR_MESSAGE");
                if (message != null) {
                    Toast.makeText(Audio294165.this, message, Toast.LENGTH_LONG).show();
                }
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Reports the outcome of SetRingtoneService with a toast.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(Audio294165.this, R.string.sound_set, Toast.LENGTH_LONG).show();
            } else if ("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio294165.this, R.string.unable_to_set_sound, Toast.LENGTH_LONG).show();
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.fenrevio.KicauLovebirdOffline.Audio294165.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // needResume is computed against the old playlist before it is replaced: true when
                // the service has no list or plays this one, and false while the service is
                // unbound.
                boolean needResume = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    needResume = (serviceList == null || serviceList.isSamePlaylist(playlist));
                }
                // Modes are read before the swap so the saved preferences, or the old playlist's
                // values, carry into the new list.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio294165_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is synced first, then the adapter, so refreshList's auto-play
                    // decisions see the service's updated list.
                    syncServicePlaylist(playlist);
                    refreshList();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Saving after a load writes the list back with the carried-over modes.
                    savePlaylist();
                    if (needResume) {
                        // audioService is non-null here because needResume can become true only
                        // inside the audioService check above.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updatePlaybackUi();
                    if (audioService != null && (isPlayingThisPlaylist())
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.fenrevio.KicauLovebirdOffline.Audio294165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // A missing or too-old saved file leads to a full expansion from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.fenrevio.KicauLovebirdOffline.Audio294165.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Expansion follows the load path, except that the manager saves after expanding
                // and the refresh spinner is hidden at the end.
                boolean needResume = false;
                if (audioService != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    needResume = (serviceList == null || serviceList.isSamePlaylist(playlist));
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newList = Audio294165_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (needResume) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.fenrevio.KicauLovebirdOffline.Audio294165.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String errorString = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.STATUS");
                if (errorString != null) {
                    // valueOf throws for an unknown status name; only ERROR_EXPANDING has an
                    // effect here, which is to stop the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 come from setRingtoneWithPermission; a grant sets the sound for the stored
        // row, and a denial or an empty result array does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including codes handled by the
        // superclass.
        pendingPermissionRequest = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // The window colour is not handled specially by this screen.
        return false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio294165_activity_title);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass runs first, so the layout from setContentView exists for the lookups
        // below.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio294165_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            // Inflates the music_controls layout into the stub; NO_ID lets the inflated root keep
            // the id from its own layout.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip relayout of the list itself when only row contents
        // change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the title id as not yet resolved.
        if (titleId == -1) {
            // AppInfo supplies the title resource used for share text.
            titleId = AppInfo.getTitleId(this);
        }

        boolean hasTrackInfo = false;
        // Restores the track-info dialog state, the title text and the refresh flags written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // The saved status text is shown again before the service reconnects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady", false);
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction", false);
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable", false);
        }

        Intent intent = getIntent();
        // The auto-play extra is read only on a fresh start, so a recreation does not start the
        // track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is not already loading, this decides how the playlist is obtained;
        // while it is loading, the reply broadcast will deliver the playlist instead.
        if (!Audio294165_PlaylistManager.isLoading(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio294165_track_types, R.array.Audio294165_track_files);
            if (playlistExpandable) {
                // An expandable playlist gets a refresh item in the menu.
                needRefreshAction = true;
                long maxAge = 0;
                // When track info is showing or being fetched, maxAge stays 0. Otherwise it is one
                // day.
                if (!showingTrackInfo && !hasTrackInfo) {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that is not expandable is built directly from the four resource
                // arrays and shown at once, with no manager round trip.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio294165/playlist_4";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Audio294165_track_files,
                        R.array.Audio294165_track_titles,
                        R.array.Audio294165_track_descriptions,
                        R.array.Audio294165_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClass = this.getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While a load is in progress, a fresh start works out expandability again, and a
            // restored one keeps its saved flags.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this, R.array.Audio294165_track_types, R.array.Audio294165_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running shows the spinner now, or once the menu exists.
            if (Audio294165_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the rotation and store it in case it changes.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stored as the display's rotation constant at creation time.
            rotation = display.getRotation();
        }

        // Colours come from the toolbar theme until onToolbarSwatchReady supplies a swatch.
        applyThemeColor(-1);
    }

    private void showRefreshAction() {
        // With the menu not yet built the request is only recorded, and onCreateOptionsMenu calls
        // this method again.
        if (refreshMenuItem != null) {
            refreshMenuItem.expandActionView();
            startProgressWhenReady = false; // It's started now
        } else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshAction() {
        // Works whether or not the menu exists yet, since the deferred flag is cleared either way.
        if (refreshMenuItem != null) {
            refreshMenuItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry that matches the current shuffle mode; any mode other than
        // SEQUENTIAL counts as on.
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                boolean shuffleItemChecked = (getShuffleMode() != Playlist.ShuffleMode.SEQUENTIAL);
                int shuffleMenuItemId = shuffleItemChecked ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
                MenuItem selectedMenuItem = subMenu.findItem(shuffleMenuItemId);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                // Checks the repeat entry for the current mode, with off as the default for OFF
                // and any unknown value.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatMenuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem selectedMenuItem = subMenu.findItem(repeatMenuItemId);
                if (selectedMenuItem != null) {
                    selectedMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is pinned to the toolbar with its icon; otherwise it is removed from
        // the menu.
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept and remembered only when the playlist is expandable; a spinner
        // requested before this point is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Hands the inflated menu to the base class's three-argument variant.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Raw AsyncTask whose doInBackground reads the playlist, audioService and audioCacheService
     * fields off the main thread and returns a Boolean telling onPostExecute whether to redraw the
     * rows.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Checks the cached files of the playlist and synchronizes their state with the audio
         * service, then returns true if the adapter needs notification that something changed.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            boolean changed = false;
            // Without a bound cache service nothing is checked and false is returned.
            if (playlist != null && audioCacheService != null) {
                // fileExists below can only be true when NetworkState.isWifi() returned true.
                boolean filesMustExist = NetworkState.isWifi();
                // Queued downloads are restarted only while NetworkState reports being online.
                boolean queuedDownloadsAllowed = NetworkState.isOnline();
                if (audioService != null) {
                    boolean playingThis = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another list, a placeholder item stands in for the
                    // current track so no row is matched as current.
                    AudioItem currentItem = (playingThis) ? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUrl = audioItem.uri;
                            boolean currentTrack = audioItem.isSameTrack(currentItem);
                            if (audioCacheService.hasItem(fromUrl)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUrl);
                                // A pinned item whose file is not confirmed present is marked not
                                // downloaded.
                                if (cacheItem.pinned) {
                                    boolean fileExists =
                                            (filesMustExist && audioCacheService != null && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && (new File(audioCacheService.getCachePath(cacheItem.fileName))).exists());
                                    if (!fileExists) {
                                        audioCacheService.setDownloaded(fromUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists =
                                            (filesMustExist && audioCacheService != null && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && (new File(audioCacheService.getCachePath(cacheItem.fileName))).exists());
                                    if (fileExists) {
                                        audioCacheService.setDownloaded(fromUrl, true);
                                    } else {
                                        audioCacheService.setState(fromUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // A queued item is restarted only if it is downloadable and not a
                                // live stream.
                                if (queuedDownloadsAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLive()) {
                                        audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!playingThis || !currentTrack)) {
                                    audioCacheService.setState(fromUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's state follows the service: streaming or playing
                            // while it plays, PAUSED when paused; in any other state the row is
                            // left unchanged and the loop moves on.
                            if (playingThis && currentTrack) {
                                CacheItem.CacheState cacheState;
                                if (audioService.isPlaying()) {
                                    cacheState = audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else if (audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                audioCacheService.setState(fromUrl, cacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no service bound only the file checks run, since no track can be
                    // current.
                    int count = playlist.size();
                    for (int i = 0; i < count; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem != null) {
                            String fromUrl = audioItem.uri;
                            if (audioCacheService.hasItem(fromUrl)) {
                                CacheItem cacheItem = audioCacheService.getCacheItem(fromUrl);
                                if (cacheItem.pinned) {
                                    boolean fileExists = (filesMustExist
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(audioCacheService.getCachePath(cacheItem.fileName)))
                                            .exists());
                                    if (!fileExists) {
                                        audioCacheService.setDownloaded(fromUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = (filesMustExist
                                            && audioCacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && (new File(audioCacheService.getCachePath(cacheItem.fileName)))
                                            .exists());
                                    if (fileExists) {
                                        audioCacheService.setDownloaded(fromUrl, true);
                                    } else {
                                        audioCacheService.setState(fromUrl, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null && audioCacheService == null) {
                // Cache service isn't ready yet
            }

            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The Boolean comes back from doInBackground's boxed result; the redraw is skipped
            // when nothing changed or the task was cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is updated even when no title view is found, because it is saved across
        // recreation and compared with the no_track text elsewhere.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int contrastColor) {
        // -1 means no swatch color. The background keeps its color, but the contrast color is still
        // applied.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                // The swatch becomes the control strip background.
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        // The contrast colour becomes the accent for the control buttons and texts.
        applyThemeColor(contrastColor);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists are refreshed on restart: an EXPANDED status expands again,
        // SAVED reloads with a one-day maximum age, and other statuses do nothing.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus loadStatus = Audio294165_PlaylistManager.getStatus(this);
            if (loadStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (loadStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type preference each time the screen starts.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            // serviceStarting is set before bindService so a second onStart or a playTrack does
            // not bind again before the connection arrives.
            serviceStarting = true;
            Intent intent = new Intent("com.fenrevio.KicauLovebirdOffline.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYER_TYPE", 0);
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheConnected) {
            Intent cacheIntent = new Intent("com.fenrevio.KicauLovebirdOffline.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.LOADED");
            // Status changes, downloads and deletions are included so the row icons redraw when
            // the cache changes.
            filter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.DELETED");
            filter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenrevio.KicauLovebirdOffline.broadcast.STATE_CHANGED");
            filter.addAction("com.fenrevio.KicauLovebirdOffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.fenrevio.KicauLovebirdOffline.broadcast.POSITION_CHANGED");
            // TRACK_CHANGED is part of the filter, but AudioServiceReceiver has no branch for it.
            filter.addAction("com.fenrevio.KicauLovebirdOffline.broadcast.TRACK_CHANGED");
            filter.addAction("com.fenrevio.KicauLovebirdOffline.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.fenrevio.KicauLovebirdOffline.Audio294165.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.fenrevio.KicauLovebirdOffline.Audio294165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            // PLAYLIST_SAVED is part of the filter, but PlaylistManagerReceiver has no branch for
            // it.
            filter.addAction("com.fenrevio.KicauLovebirdOffline.Audio294165.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.fenrevio.KicauLovebirdOffline.Audio294165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.fenrevio.KicauLovebirdOffline.Audio294165.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the controls for the current state; before the service connects, the stopped
        // layout with no_track appears, and onServiceConnected refreshes it.
        updatePlaybackUi();
    }
}
