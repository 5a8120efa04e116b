/*
 * Shows a list of recordings above a strip of player controls and plays them by sending action
 * intents to AudioService, while a bound connection to that service supplies position, title and
 * state. The playlist is either built here from four resource arrays or, when it is expandable,
 * loaded or expanded by Audio294162_PlaylistManager, whose broadcasts replace the local playlist
 * and hand it on to the service. A bound AudioCacheService keeps download and play state per
 * track, and CacheSyncTask brings that state in line with what the player is doing. Receivers
 * registered in onStart and dropped in onStop keep the seek bar, time labels, title and play/pause
 * buttons current. Context menu actions set sounds after permission checks, share text, download
 * or delete cached files, and open track info through progress dialog 3 and then dialog 2, whose
 * fields are carried through the saved bundle.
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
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
 * A list of lovebird recordings with player controls, played through AudioService. Track info is
 * looked up through TrackInfoDownloadListener (stream status), TrackInfoMetadataCallback (tags),
 * ShowTrackInfoRunnable (item text only) and TrackInfoErrorRunnable (failure).
 */
public class Audio294162 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * One checker shared by every instance, created in the static block; isParentReachable asks it
     * whether the toolbar's Up arrow can lead to the first class named in
     * R.array.activity_000_classes.
     */
    private static AndromoActivity.ParentChecker parentHelper;

    /**
     * True when the resource track list must be expanded by the playlist manager instead of being
     * built in place. It is saved in the bundle and read by onRestart and onStop to decide whether
     * to reload or save the playlist file.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    /**
     * Filled only in serviceConnection.onServiceConnected and cleared in onDestroy, so it is null
     * until the first bind completes and every use checks it first.
     */
    private AudioService audioService;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each receiver field is null while unregistered. onStart registers only the ones that are
     * null and onStop unregisters and nulls them, so each start registers a receiver once and each
     * stop removes it once.
     */
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceStarted is set as soon as a bind is requested and serviceBound only once the
     * connection arrives; onStop unbinds when either is set and then clears both, so a bind still
     * in flight is also undone.
     */
    private boolean serviceBound;
    private boolean serviceStarted;
    /**
     * Reset to false in onCreate; when true, refreshList or the service connection plays track 0
     * and clears it again.
     */
    private boolean autoPlayFirst;
    private Playlist playlist;
    /**
     * Index from the AutoPlayTrack launch extra, or -1 for none; it is set back to -1 once that
     * track has been started, so it plays at most once.
     */
    private int autoPlayTrack;
    private SeekBar seekBar;
    private boolean cacheBound;
    private AudioCacheService cacheService;

    /**
     * Stream URL of a lookup that failed; isNewHtml compares against it, and dialog 3 then shows
     * empty stream info at once instead of starting another lookup. Volatile, so a value written
     * on one thread is seen by the next read on another.
     */
    volatile String lastBadHtml;
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress made while the refresh menu item did not exist
     * yet; onCreateOptionsMenu starts the progress once it finds the item.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; it is set only on the expandable playlist
     * path and survives recreation through the bundle.
     */
    private boolean needRefresh;
    private LocalBroadcastManager broadcastManager;
    /**
     * One Toast reused by showToastMessage; each call puts the new text into it and shows it
     * again.
     */
    private Toast toast;
    /**
     * Tint for controls that are on (activeColor) and off (inactiveColor). Both are recomputed by
     * applyColors; updateShuffleIndicator and updateRepeatIndicator read them to tint the mode
     * buttons.
     */
    private int activeColor;
    private int inactiveColor;
    /**
     * These four flags gate both the context menu entries and their handling in
     * onContextItemSelected; the constructor sets all of them true.
     */
    private boolean ringtoneMenu;
    private boolean notificationMenu;
    private boolean alarmMenu;
    private boolean shareMenu;
    /**
     * True keeps the share item in the options menu as an always-visible action with its own icon;
     * false removes it.
     */
    private boolean showShareAction;
    /**
     * At most one sync runs at a time: syncCache cancels the previous task before starting a new
     * one, and onStop cancels the running one.
     */
    private Audio294162.CacheSyncTask cacheSyncTask;
    /**
     * Last text put into the track title view. It is saved in the bundle, and refreshControls and
     * the receivers compare it with the no_track string to decide whether to replace the title.
     */
    private String statusText;
    /**
     * Flipped by the blinkTimer runnable on every run, so the current-time label alternates
     * between visible and invisible while playback is paused.
     */
    private boolean blinkOn;
    /**
     * Created in the constructor, so it posts to the thread that built the activity, the UI
     * thread; showTrackInfo relies on this to touch dialogs from a lookup callback.
     */
    private final Handler handler;
    /**
     * A set-as request kept across permission dialogs and the system settings screen: the code is
     * 1 for ringtone, 2 for notification, 3 for alarm, and the type holds the playlist index. -1
     * in either means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingType;

    /**
     * String resource of the app's label, filled in onCreate from AppInfo.getTitleId while still
     * -1; the share actions use it to name the app when no track text exists.
     */
    int titleId;
    /**
     * Content of dialog 2, inflated once in onCreateDialog and refilled from the trackInfo fields
     * in onPrepareDialog each time the dialog is shown.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is meant to be on screen; its OK button and cancel clear it, and
     * onCreate restores it so a recreated screen knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of dialog 2's scroll view, read in onSaveInstanceState and reapplied after
     * layout in onPrepareDialog; every new lookup result resets it to 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up while progress dialog 3 is up, or null when no lookup is
     * pending. onSaveInstanceState saves it under GettingTrackInfo so a recreated screen still
     * counts as fetching.
     */
    AudioItem trackInfoItem;
    /**
     * The lookup task that is running, if any; dialog 3's cancel and onDestroy cancel it, and the
     * lookup callbacks clear it.
     */
    ItemTask metadataLoader;
    /**
     * Toolbar colour last reported by onToolbarSwatchReady, used as the background of the music
     * controls strip.
     */
    private int swatchColor;

    static {
        // Runs once when the class loads, before any instance can call isParentReachable.
        Audio294162.parentHelper = new AndromoActivity.ParentChecker();
    }

    /**
     * Sets each field's start state; -1 marks "none" for autoPlayTrack, the pending set-as request
     * and titleId, and the four menu flags and showShareAction start enabled.
     */
    public Audio294162() {
        super();
        this.titleView = null;
        this.currentTimeView = null;
        this.totalTimeView = null;
        this.playButton = null;
        this.pauseButton = null;
        this.stateReceiver = null;
        this.ringtoneReceiver = null;
        this.playlistReceiver = null;
        this.serviceBound = false;
        this.serviceStarted = false;
        this.autoPlayTrack = -1;
        this.seekBar = null;
        this.cacheBound = false;
        this.broadcastManager = null;
        this.toast = null;
        // Both colours start at the same fixed ARGB value; applyColors, called from onCreate and
        // onToolbarSwatchReady, replaces them before the controls are tinted.
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.ringtoneMenu = true;
        this.notificationMenu = true;
        this.alarmMenu = true;
        this.shareMenu = true;
        this.showShareAction = true;
        this.blinkOn = false;
        this.handler = new Handler();
        this.pendingRequestCode = -1;
        this.pendingType = -1;
        this.titleId = -1;
        this.trackInfoItem = null;
        this.metadataLoader = null;
    }

    /**
     * Called by PlaylistAdapter when a row is tapped; a negative index means no row and is
     * ignored, otherwise the tapped track plays through playTrack.
     */
    @Override
    public final void onTrackSelected(final int index) {
        if(index < 0) {
            return;
        }

        this.playTrack(index);

        getEventName();

        this.getActivityTitleForAnalytics();
    }

    /**
     * The group id of each entry encodes the action and the item id carries the playlist index,
     * which onContextItemSelected reads back; for example, a long press on row 4 on a phone adds
     * ringtone as group 1, item 4. Nothing is added for an index the playlist rejects.
     */
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem audioItem = this.playlist.getItem(index);
            if(audioItem != null) {
                // The track-info entry (group 6) appears only when the index gives a real item;
                // otherwise the header falls back to the generic menu title.
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices that report a telephony type, as decided
            // by isPhoneDevice.
            if(this.ringtoneMenu && this.isPhoneDevice()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }

            if(this.notificationMenu) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }

            if(this.alarmMenu) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }

            if(this.shareMenu) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Analytics name this screen by its activity-title string and the fixed type "Audio" rather
     * than the base class defaults.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio294162_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent list comes from a string array resource; ParentChecker uses only its first
        // entry and refuses it when it names this class itself.
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Up is enabled only for the "material" style and only when the parent class resolves to an
     * installed activity.
     */
    @Override
    protected boolean isParentReachable() {
        return Audio294162.parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the system write-settings screen opened by requestWriteSettings. If
     * writing is now allowed and a request is still pending, requestSetAs resumes it; if writing
     * is still refused, the pending request is dropped. The base handling runs in every case.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if(requestCode == 50) {
            if(this.canWriteSettings()) {
                if(this.pendingRequestCode != -1 && this.pendingType != -1) {
                    this.requestSetAs(this.pendingRequestCode, this.pendingType);
                }
            }
            else {
                this.pendingRequestCode = -1;
                this.pendingType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the buttons of the control strip; each service action is sent as an intent naming
     * the service's own action string and class.
     */
    @Override
    public void onClick(final View view) {
        if(view == null) {
            return;
        }

        switch(view.getId()) {
            // The local playlist is handed to the service before the PLAY intent so the service
            // plays this screen's list; the TRACK_INDEX extra is the playlist's current index, or
            // 0 with no playlist. Without a bound service the tap does nothing.
            case R.id.play: {
                if(this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYER_TYPE", 0);
                    this.startService(intent);

                    getEventName();

                    this.getActivityTitleForAnalytics();

                    return;
                }

                break;
            }
            case R.id.pause: {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }

                break;
            }
            case R.id.stop: {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }

                break;
            }
            // When the service is playing this screen's playlist, the step is left to the service.
            // Otherwise only the local selection moves back and the list is redrawn; with no
            // playlist a toast says so.
            case R.id.prev: {
                if(this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }

                if(this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                break;
            }
            case R.id.next: {
                if(this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }

                if(this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if(adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                        return;
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }

                break;
            }
            // Toggles between the two shuffle modes, reading the current mode through
            // getShuffleMode so a saved preference counts; the toast names the new state.
            case R.id.indicator_shuffle: {
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }

                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                break;
            }
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
            // toast.
            case R.id.indicator_repeat: {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                switch(repeatMode) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        return;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        return;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * The item id is the playlist index set when the menu was built, and -1 means an entry not
     * built that way, so it goes to the base class. The group id picks the action; each handled
     * group returns true even when its action did nothing.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch(groupId) {
            // Setting a ringtone needs permission to write system settings; without it,
            // requestWriteSettings asks first and remembers the request so onActivityResult can
            // resume it. Groups 2 and 3 follow the same path for notification and alarm sounds.
            case 1: {
                if(this.ringtoneMenu) {
                    if(this.canWriteSettings()) {
                        this.requestSetAs(1, itemId);
                    }
                    else {
                        this.requestWriteSettings(1, itemId);
                    }
                }

                break;
            }
            case 2: {
                if(this.notificationMenu) {
                    if(this.canWriteSettings()) {
                        this.requestSetAs(2, itemId);
                    }
                    else {
                        this.requestWriteSettings(2, itemId);
                    }
                }

                break;
            }
            case 3: {
                if(this.alarmMenu) {
                    if(this.canWriteSettings()) {
                        this.requestSetAs(3, itemId);
                    }
                    else {
                        this.requestWriteSettings(3, itemId);
                    }
                }

                break;
            }
            // Shares the selected track as plain text built by getNowPlayingText; an empty text
            // falls back to "listening to" with the app's name. A missing playlist or item shows a
            // toast and starts nothing.
            case 4: {
                if(this.shareMenu) {
                    Intent intent = null;
                    if(this.playlist != null) {
                        final AudioItem item2 = this.playlist.getItem(itemId);
                        if(item2 != null) {
                            String shareText = this.getNowPlayingText(item2);
                            if(shareText.length() == 0) {
                                shareText = this.getString(R.string.listening_to, AppInfo.getTitle(this, this.titleId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(intent != null) {
                        this.startActivity(intent);
                    }
                }

                break;
            }
            // Stores the track and shows progress dialog 3; the lookup itself starts in
            // onPrepareDialog for id 3, which reads trackInfoItem.
            case 6: {
                if(this.playlist != null) {
                    final AudioItem item3 = this.playlist.getItem(itemId);
                    if(item3 != null) {
                        this.trackInfoItem = item3;
                        this.showDialog(3);
                    }
                    break;
                }
                break;
            }
            // Download and then play: only for downloadable, non-live items. A PLAY intent naming
            // the track index, the owning class as playlist id, the manager's action prefix and a
            // PendingIntent that reloads the saved playlist file is wrapped in an immutable
            // PendingIntent and handed to the cache service as the action to run once the download
            // finishes.
            case 11: {
                if(this.playlist == null) {
                    break;
                }

                final AudioItem item4 = this.playlist.getItem(itemId);
                if(item4 != null && item4.isDownloadable() && !item4.source.isLive()) {
                    // Each PendingIntent gets a fresh request code from IdGenerator; extras do not
                    // count when the system matches PendingIntents, so without distinct codes two
                    // downloads could share one PendingIntent and play the wrong track.
                    final int requestCode = IdGenerator.next();
                    final Playlist currentPlaylist = this.playlist;
                    final String title = item4.title;
                    final Intent playIntent = new Intent("com.fenrevio.KicauLovebirdOffline.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYER_TYPE", 0);
                    if(currentPlaylist != null) {
                        playIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYLIST_ID", currentPlaylist.ownerClass);
                    }
                    playIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYLIST_MANAGER_PREFIX", Audio294162_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TITLE", title);
                    }
                    final Intent loadIntent = Audio294162_PlaylistManager.createLoadIntent(this, "Audio294162_playlist.json");
                    playIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                    final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                    if(service != null) {
                        // With the cache service bound the download is requested directly;
                        // otherwise a DOWNLOAD intent carries the URI, the autoplay flag and the
                        // play PendingIntent to the service.
                        if(this.cacheService != null) {
                            this.cacheService.download(item4.uri, false, true, service);
                        }
                        else {
                            final Intent downloadIntent = new Intent("com.fenrevio.KicauLovebirdOffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI", item4.uri);
                            downloadIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.AUTOPLAY_INTENT", service);
                            this.startService(downloadIntent);
                        }

                        getEventName();

                        this.getActivityTitleForAnalytics();
                    }
                    else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            }
            // Download only: the same downloadable, non-live test as above, but no play action is
            // attached and autoplay is false.
            case 12: {
                if(this.playlist == null) {
                    break;
                }

                final AudioItem item5 = this.playlist.getItem(itemId);
                if(item5 != null && item5.isDownloadable() && !item5.source.isLive()) {
                    if(this.cacheService == null) {
                        final Intent downloadIntent = new Intent("com.fenrevio.KicauLovebirdOffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI", item5.uri);
                        downloadIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                    }
                    else {
                        this.cacheService.downloadFile(item5.uri);
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service; without it the tap has no
            // effect.
            case 13: {
                if(this.playlist != null && this.cacheService != null) {
                    final AudioItem item6 = this.playlist.getItem(itemId);
                    if(item6 != null) {
                        this.cacheService.cancelDownload(item6.uri);
                        break;
                    }
                    break;
                }
                break;
            }
            // Both play entries start the indexed track through playTrack.
            case 14:
            case 15: {
                this.playTrack(itemId);

                getEventName();

                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the service is playing this screen's playlist and the
            // index is playable; autoplay is turned off so the service does not move on to another
            // track by itself.
            case 16: {
                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.canPlayIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            case 17: {
                if(this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.canPlayIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            // Rewind: when the service plays this playlist at a playable index it seeks to 0 and
            // the cache's stored position for that URI is zeroed; otherwise only the cache
            // position is zeroed. The list is redrawn only when one of the two happened.
            case 18: {
                if(this.audioService != null && this.playlist != null) {
                    boolean rewound = false;
                    if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.canPlayIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if(this.cacheService != null) {
                            this.cacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
                        }
                        rewound = true;
                    }
                    else if(this.cacheService != null) {
                        this.cacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
                        rewound = true;
                    }
                    if(rewound) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            // Deletes the track's cached file through the bound service, or by a DELETE intent
            // when the cache service is not bound.
            case 19: {
                if(this.playlist == null) {
                    break;
                }

                final AudioItem item7 = this.playlist.getItem(itemId);
                if(item7 != null) {
                    if(this.cacheService == null) {
                        final Intent deleteIntent = new Intent("com.fenrevio.KicauLovebirdOffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI", item7.uri);
                        this.startService(deleteIntent);
                    }
                    else {
                        this.cacheService.deleteCachedFile(item7.uri);
                    }
                    break;
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Order matters: the base onCreate sets the layout and toolbar, then the controls stub is
     * inflated and wired, the list is set up, saved state is restored, and last the playlist is
     * either built from resources or requested from the playlist manager.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio294162_activity_title);
        // The inflated id is NO_ID, so the inflated controls keep the id from their own layout,
        // which onToolbarSwatchReady later looks up to colour them.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if(viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if(this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = (ImageButton)this.findViewById(R.id.prev);
        if(prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton)this.findViewById(R.id.next);
        if(nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if(repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // titleId is filled only while still -1, so a value already set is kept.
        if(this.titleId == -1) {
            this.titleId = AppInfo.getTitleId(this);
        }
        boolean gettingTrackInfo;
        // Restores the track-info dialog fields, the last failed stream, the status text and the
        // playlist flags. gettingTrackInfo becomes true when dialog 2 was up or a lookup was
        // pending, and later picks the playlist load age.
        if(bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
            // These keys must match the ones written in onSaveInstanceState, including the
            // spelling of LastBad7Html.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.trackInfoItem = bundle.getParcelable("GettingTrackInfo");
            if(this.trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if(this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            gettingTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        // The AutoPlayTrack extra is read only on a fresh launch, so recreating the screen does
        // not start the named track a second time.
        if(intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // When the manager is already loading or expanding, no new request is made; its broadcast
        // delivers the playlist. The expandable flags are computed here only on a fresh launch,
        // since a bundle has already restored them, and progress shows only while expanding.
        if(Audio294162_PlaylistManager.isLoadingOrExpanding(this)) {
            if(bundle == null) {
                this.needRefresh = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio294162_track_types, R.array.Audio294162_track_files));
            }
            if(Audio294162_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        else {
            // Not busy: a list that needs no expanding is built right here from the four resource
            // arrays with the fixed id, the saved modes and this class as owner, and refreshList
            // attaches it to the adapter.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio294162_track_types, R.array.Audio294162_track_files);
            if(!this.playlistExpandable) {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio294162/playlist_0";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio294162_track_files, R.array.Audio294162_track_titles, R.array.Audio294162_track_descriptions, R.array.Audio294162_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClass = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
            else {
                this.needRefresh = true;
                // Expandable lists load the saved playlist file; the max age sent is one day
                // normally and 0 when a track-info dialog was up or pending. For example, a fresh
                // launch has both flags false and sends DateUtils.DAY_IN_MILLIS.
                this.startPlaylistLoad(!this.showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
        }
        // Volume keys adjust the music stream while this screen is in front, even when nothing is
        // playing.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner is loaded here and again from onDelayedAdLoad, once the screen has been laid
        // out.
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // -1 means no toolbar colour yet, so applyColors takes the active colour from the toolbar
        // theme.
        this.applyColors(-1);
    }

    /**
     * Dialog 2 shows track info and dialog 3 shows progress during a lookup; any other id goes to
     * the base class. A managed dialog is built once per id and reused, so dialog 2's content is
     * filled in onPrepareDialog rather than here.
     */
    @Override
    protected Dialog onCreateDialog(final int id) {
        switch(id) {
            default: {
                return super.onCreateDialog(id);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // OK and cancel both clear the flag, so the value saved in the bundle no
                        // longer says the dialog is up.
                        Audio294162.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio294162.this.showingTrackInfo = false;
                    }
                }).create();
            }
            // Indeterminate progress shown while a lookup runs; onPrepareDialog for id 3 starts
            // that lookup.
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress stops the running lookup with interruption,
                        // forgets the pending track and removes dialog 3 so the next request
                        // builds a new one. With no running lookup the cancel does nothing more.
                        if(Audio294162.this.metadataLoader != null) {
                            Audio294162.this.metadataLoader.cancel(true);
                            Audio294162.this.metadataLoader = null;
                            Audio294162.this.trackInfoItem = null;
                            Audio294162.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * Inflated each time the menu is built; the share item is shown as an always-visible action or
     * removed, and the refresh item is kept only when needRefresh is set.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if(this.showShareAction) {
            final MenuItem item = menu.findItem(R.id.share);
            if(item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if(item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is stored so startRefreshProgress can expand its action view; a
        // progress request recorded before the menu existed runs now.
        if(this.needRefresh) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if(this.progressWhenReady) {
                this.startRefreshProgress();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // hideMenu is false, so the menu shows whenever the platform's own menu creation agrees.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and forgets the pending track, then stops the blink timer before
     * the base teardown.
     */
    @Override
    public void onDestroy() {
        if(this.metadataLoader != null) {
            this.metadataLoader.cancel(true);
            this.metadataLoader = null;
        }
        this.trackInfoItem = null;
        this.audioService = null;
        this.blinkTimer.stop();
        super.onDestroy();
    }

    /**
     * handled starts at 1, meaning consumed; cases that set it to 0 also pass the item to the base
     * class, which handles only Up.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        int handled = 1;
        switch(menuItem.getItemId()) {
            // The scroll position is saved first so the list can return to it after the expanded
            // playlist arrives.
            case R.id.refresh: {
                this.saveListIndex();
                this.startPlaylistExpand();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Share text prefers the service's track title, unless it is the no_track string,
            // followed by the URI of a remote item; for example title T and remote URI U give
            // "listening to T", a space, then U.
            case R.id.share: {
                String shareText = "";
                if(this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getTrackTitle();
                    if(title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        shareText = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if(currentItem != null && currentItem.isRemote()) {
                        if(shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                }
                else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    // Without a track in the service, the playlist's current item supplies the
                    // text when there is one.
                    shareText = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
                // With no text at all, the app's label from titleId names what is being listened
                // to.
                if(shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, AppInfo.getTitle(this, this.titleId));
                }
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                this.startActivity(intent);
                break;
            }
            case R.id.stop: {
                if(this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            // Shuffle options change the mode without a toast and then still pass the item on to
            // the base class.
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = 0;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = 0;
                break;
            }
            // Repeat options apply only with a playlist; without one the item goes to the base
            // class.
            case R.id.repeat_mode_all: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.repeat_mode_single: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    break;
                }
                handled = 0;
                break;
            }
            case R.id.repeat_mode_off: {
                if(this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    break;
                }
                handled = 0;
                break;
            }
            // This item only shows a toast that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                handled = 0;
                break;
            }
        }
        return handled != 0 || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list's scroll position, playback state and current track whenever the screen
     * leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.saveListIndex();
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields on every showing. Dialog 3 starts the lookup
     * for the pending track, choosing a task by the kind of source.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if(id == 2) {
            // Nothing is filled when the dialog is not meant to be showing or its view was never
            // inflated.
            if(!this.showingTrackInfo || this.trackInfoView == null) {
                return;
            }
            final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
            if(textView != null) {
                String text;
                // An empty or missing title is replaced by the track_has_no_title text, so the
                // title line is never blank.
                if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text = this.trackInfoTitle;
                }
                else {
                    text = this.getString(R.string.track_has_no_title);
                }
                textView.setText(text);
            }
            // Each section after the title, artist, album, year, stream info and description,
            // shows its heading, divider line and text only when its field is non-empty, and hides
            // all three otherwise.
            final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
            final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
            if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                if(viewById != null) {
                    viewById.setVisibility(View.VISIBLE);
                }
                if(viewById2 != null) {
                    viewById2.setVisibility(View.VISIBLE);
                }
                if(textView2 != null) {
                    textView2.setText(this.trackInfoArtist);
                    textView2.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(viewById != null) {
                    viewById.setVisibility(View.GONE);
                }
                if(viewById2 != null) {
                    viewById2.setVisibility(View.GONE);
                }
                if(textView2 != null) {
                    textView2.setVisibility(View.GONE);
                }
            }
            final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
            final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
            final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
            if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                if(viewById3 != null) {
                    viewById3.setVisibility(View.VISIBLE);
                }
                if(viewById4 != null) {
                    viewById4.setVisibility(View.VISIBLE);
                }
                if(textView3 != null) {
                    textView3.setText(this.trackInfoAlbum);
                    textView3.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(viewById3 != null) {
                    viewById3.setVisibility(View.GONE);
                }
                if(viewById4 != null) {
                    viewById4.setVisibility(View.GONE);
                }
                if(textView3 != null) {
                    textView3.setVisibility(View.GONE);
                }
            }
            final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
            final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
            final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
            if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                if(viewById5 != null) {
                    viewById5.setVisibility(View.VISIBLE);
                }
                if(viewById6 != null) {
                    viewById6.setVisibility(View.VISIBLE);
                }
                if(textView4 != null) {
                    textView4.setText(this.trackInfoYear);
                    textView4.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(viewById5 != null) {
                    viewById5.setVisibility(View.GONE);
                }
                if(viewById6 != null) {
                    viewById6.setVisibility(View.GONE);
                }
                if(textView4 != null) {
                    textView4.setVisibility(View.GONE);
                }
            }
            final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
            if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                if(viewById7 != null) {
                    viewById7.setVisibility(View.VISIBLE);
                }
                if(viewById8 != null) {
                    viewById8.setVisibility(View.VISIBLE);
                }
                if(textView5 != null) {
                    textView5.setText(this.trackInfoShoutcast);
                    textView5.setVisibility(View.VISIBLE);
                }
            }
            else {
                if(viewById7 != null) {
                    viewById7.setVisibility(View.GONE);
                }
                if(viewById8 != null) {
                    viewById8.setVisibility(View.GONE);
                }
                if(textView5 != null) {
                    textView5.setVisibility(View.GONE);
                }
            }
            final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
            final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
            final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
            // The description is checked last, so the early return for an empty description skips
            // only the scroll restore.
            if(this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                if(viewById9 != null) {
                    viewById9.setVisibility(View.GONE);
                }
                if(viewById10 != null) {
                    viewById10.setVisibility(View.GONE);
                }
                if(textView6 != null) {
                    textView6.setVisibility(View.GONE);
                }
                return;
            }
            if(viewById9 != null) {
                viewById9.setVisibility(View.VISIBLE);
            }
            if(viewById10 != null) {
                viewById10.setVisibility(View.VISIBLE);
            }
            if(textView6 != null) {
                textView6.setText(this.trackInfoDescription);
                textView6.setVisibility(View.VISIBLE);
                final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                if(scrollView != null) {
                    // The scroll is posted so it runs after the dialog has laid out the text;
                    // scrolling before layout would have no content height to scroll into.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Audio294162.this.trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else if(id == 3) {
            // Live streams use ShoutcastLookupTask unless their URL is the last one that failed,
            // in which case empty info is shown at once. Assets are read with AssetInfoTask, and
            // any other source with StreamMetadataTask.
            final AudioItem pendingItem = this.trackInfoItem;
            if(pendingItem != null) {
                if(pendingItem.source.isLive()) {
                    if(this.isNewHtml(pendingItem.uri)) {
                        this.trackInfoItem = pendingItem;
                        final TrackInfoDownloadListener lookupListener = new TrackInfoDownloadListener(this, pendingItem);
                        final ShoutcastLookupTask lookupTask = new ShoutcastLookupTask(lookupListener);
                        this.metadataLoader = lookupTask;
                        lookupTask.execute(new String[] {pendingItem.uri});
                        return;
                    }
                    // A stream that failed before gets TrackInfo.empty(), which shows only the
                    // item's title and description.
                    this.showTrackInfo(pendingItem, TrackInfo.empty());
                    return;
                }
                this.trackInfoItem = pendingItem;
                final TrackInfoMetadataCallback metadataListener = new TrackInfoMetadataCallback(this, pendingItem);
                // The same metadata callback serves both the asset and the remote task, so either
                // ends in the same hand-over to dialog 2.
                if(pendingItem.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    this.metadataLoader = assetTask;
                    try {
                        final String uri = pendingItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // The playlist folder prefixes the asset name: folder "birds" and uri
                        // "a.mp3" open "birds/a.mp3", while a null or empty folder opens "a.mp3".
                        final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        // When the asset cannot be opened, the pending state is cleared and dialog
                        // 2 shows just the item's own text; the work is posted, so it runs after
                        // this preparation of dialog 3 has returned.
                        this.metadataLoader = null;
                        this.trackInfoItem = null;
                        if(this.handler != null) {
                            this.handler.post(new ShowTrackInfoRunnable(this, pendingItem));
                        }
                        return;
                    }
                }
                // Tracks that are neither live nor assets are read through StreamMetadataTask
                // using their URI.
                final StreamMetadataTask remoteTask = new StreamMetadataTask(metadataListener);
                this.metadataLoader = remoteTask;
                remoteTask.execute(new String[] {pendingItem.uri});
                return;
            }
            // With no pending track the error runnable is posted to close dialog 3 with a failure
            // message.
            if(this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Each time the menu is shown, the submenu entry matching the current shuffle and repeat modes
     * is checked, so the menu follows mode changes made through the buttons.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        MenuItem item2;
        if(item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if(subMenu != null) {
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    item2 = subMenu.findItem(R.id.shuffle_mode_off);
                }
                else {
                    item2 = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if(item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if(item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if(subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Repeat off is checked unless the mode is ONE_TRACK or ALL_TRACKS.
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem item4 = subMenu2.findItem(checkedId);
                if(item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the storage permission requests from requestSetAs, whose code names
     * the sound kind; when granted, setAsSound runs with the pending playlist index. Any answer
     * clears the pending request.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch(requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setAsSound(this.pendingType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        }
        // Cleared after every result, granted or not, including codes this screen did not ask for.
        this.pendingRequestCode = -1;
        this.pendingType = -1;
    }

    /**
     * Only expandable playlists react: the manager's saved status decides whether to expand again
     * or reload the saved file with a one-day max age; other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.resume();
            final PlaylistStatus status = Audio294162_PlaylistManager.readStatus(this);
            if(status == PlaylistStatus.EXPANDED) {
                this.startPlaylistExpand();
                return;
            }
            if(status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The keys mirror those read in onCreate; a pending lookup item is written only when one
     * exists.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if(this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is up, so a closed
        // dialog keeps the last value.
        if(this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds AudioService with the START action unless a bind is already done or requested, starts
     * and binds the cache service, registers any missing receivers, and then refreshes the
     * controls from whatever state is known.
     */
    @Override
    public void onStart() {
        super.onStart();
        if(!this.serviceBound && !this.serviceStarted) {
            this.serviceStarted = true;

            final Intent audioServiceStartIntent = new Intent("com.fenrevio.KicauLovebirdOffline.audio.action.START", null, this, AudioService.class);
            audioServiceStartIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running; the connection's callback
            // later fills audioService.
            this.bindService(audioServiceStartIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if(!this.cacheBound) {
            final Intent cacheStartIntent = new Intent("com.fenrevio.KicauLovebirdOffline.AudioCache.action.START", null, this, AudioCacheService.class);
            // The cache service is started before it is bound, so it keeps running after onStop
            // unbinds it.
            this.startService(cacheStartIntent);
            this.bindService(cacheStartIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Local broadcasts reach only receivers in this app; each filter lists the actions its
        // receiver tells apart.
        if(this.cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }
        if(this.stateReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("com.fenrevio.KicauLovebirdOffline.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenrevio.KicauLovebirdOffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenrevio.KicauLovebirdOffline.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenrevio.KicauLovebirdOffline.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenrevio.KicauLovebirdOffline.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.stateReceiver = new AudioServiceReceiver();
            if(this.stateReceiver != null) {
                this.broadcastManager.registerReceiver(this.stateReceiver, audioFilter);
            }
        }
        if(this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if(this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if(this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.fenrevio.KicauLovebirdOffline.Audio294162.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenrevio.KicauLovebirdOffline.Audio294162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenrevio.KicauLovebirdOffline.Audio294162.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenrevio.KicauLovebirdOffline.Audio294162.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenrevio.KicauLovebirdOffline.Audio294162.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Runs before the service connection arrives on a first start, so the controls first show
        // the idle state.
        this.refreshControls();
    }

    /**
     * Saves the expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds both services and unregisters every receiver.
     */
    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio294162_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylistFile();
        }
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        if(this.serviceBound || this.serviceStarted) {
            this.unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }
        if(this.stateReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.stateReceiver);
            this.stateReceiver = null;
        }
        if(this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if(this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if(this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }
        if(this.cacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // The cached title view and seek bar are dropped so they are looked up again on the next
        // start.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

    /**
     * The base class reports -1 when the theme has no primary colour; then the controls'
     * background is left alone and applyColors falls back to the toolbar theme. The contrast
     * colour is near white for a dark swatch and black for a light one.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int contrastColor) {
        if(swatchColor != -1) {
            this.swatchColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if(linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyColors(contrastColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds "listening to" text: title T, artist R and year Y give "T (R, Y)", and album A is
     * inserted after the artist. A remote item adds a space and its URI; an untitled item uses its
     * URI alone, and a null item gives empty text.
     */
    private String getNowPlayingText(final AudioItem audioItem) {
        String text = "";
        if(audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() <= 0) {
                final String uri = audioItem.uri;
                if(uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                }
            }
            else {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Details in brackets are added only when at least one of artist, album or year is
                // present.
                if(hasArtist || hasAlbum || hasYear) {
                    final String opened = title + " (";
                    String withDetails;
                    if(hasArtist) {
                        String withArtist = opened + artist;
                        if(hasAlbum) {
                            withArtist = withArtist + ", " + album;
                        }
                        if(hasYear) {
                            withDetails = withArtist + ", " + year;
                        }
                        else {
                            withDetails = withArtist;
                        }
                    }
                    else if(hasAlbum) {
                        withDetails = opened + album;
                        if(hasYear) {
                            withDetails = withDetails + ", " + year;
                        }
                    }
                    else {
                        // With no artist and no album, only the year goes inside the brackets,
                        // giving "T (Y)".
                        withDetails = opened;
                        if(hasYear) {
                            withDetails = withDetails + year;
                        }
                    }
                    title = withDetails + ")";
                }
                if(audioItem.isRemote()) {
                    String prefix = title;
                    if(title.length() > 0) {
                        prefix = title + " ";
                    }
                    text = prefix + audioItem.uri;
                }
                else {
                    text = title;
                }
            }
        }
        // Every result, including an empty one, is wrapped in the listening_to string.
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Records the request, then checks storage permission. If it is missing, the rationale dialog
     * comes first when the system asks for one, and the permission request uses the pending code
     * as its request code so onRequestPermissionsResult can map it back. If granted, the code
     * picks the RingtoneManager type and the request is cleared.
     */
    private void requestSetAs(final int pendingRequestCode, final int pendingType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingType = pendingType;

        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The pending code doubles as the permission request code, so 1, 2
                                // or 3 comes back to onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio294162.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio294162.this.pendingRequestCode);
                                break;
                            }
                            // Any button other than OK clears the pending request just as Cancel
                            // does.
                            default: {
                                Audio294162.this.pendingRequestCode = -1;
                                Audio294162.this.pendingType = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio294162.this.pendingRequestCode = -1;
                                Audio294162.this.pendingType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio294162.this.pendingRequestCode = -1;
                        Audio294162.this.pendingType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
        }
        else {
            // Codes other than 1, 2 and 3 set nothing, but the request is still cleared.
            switch(pendingRequestCode) {
                case 1: {
                    this.setAsSound(pendingType, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    this.setAsSound(pendingType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    this.setAsSound(pendingType, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            this.pendingRequestCode = -1;
            this.pendingType = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file; the age limit goes along as the
     * MAX_AGE_MILLISECS extra.
     */
    private void startPlaylistLoad(final long maxAgeMillisecs) {
        final Intent intent = new Intent("com.fenrevio.KicauLovebirdOffline.Audio294162.PlaylistManager.action.LOAD", null, this, Audio294162_PlaylistManager.class);
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILENAME", "Audio294162_playlist.json");
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    // Steps of the track-info hand-over, called by the lookup callbacks.
    void clearLookupTask() {
        this.metadataLoader = null;
    }

    /**
     * With trackInfoItem null, onSaveInstanceState no longer stores a pending lookup.
     */
    void clearPendingTrackInfo() {
        this.trackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /** May be called off the UI thread: the dialog work is posted to the handler. */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        // The pending state is cleared at once on the caller's thread; the dialog change is posted
        // to the UI thread.
        this.metadataLoader = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio294162.this.removeDialog(3);
                    String trackInfoShoutcast;
                    // The check against TrackInfo.empty() is by reference; a null or empty result
                    // shows only the item's title and an empty stream section.
                    if(trackInfo != null && trackInfo != TrackInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if(trackInfo.getDescription().length() > 0) {
                            // A stream description D is appended to title T after a blank line, as
                            // T, two line separators, D.
                            Audio294162.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getDescription();
                        }
                        else {
                            Audio294162.this.trackInfoTitle = audioItem.title;
                        }
                        // Stream info shows the online or offline status, current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one per line.
                        trackInfoShoutcast = Audio294162.this.getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio294162.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator + Audio294162.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator + Audio294162.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator + Audio294162.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        Audio294162.this.trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    Audio294162.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are always blank here, since a stream lookup supplies
                    // none of them.
                    Audio294162.this.trackInfoArtist = "";
                    Audio294162.this.trackInfoAlbum = "";
                    Audio294162.this.trackInfoYear = "";
                    Audio294162.this.trackInfoDescription = audioItem.description;
                    Audio294162.this.trackInfoScrollY = 0;
                    Audio294162.this.showingTrackInfo = true;
                    Audio294162.this.showDialog(2);
                    Audio294162.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only retints the button with the active colour and keeps its current drawable; other
     * modes reset the icon and use the inactive colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if(imageButton != null) {
            switch(shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case SHUFFLE:  {
                    imageButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default:  {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }

    /**
     * Applies the mode to the local playlist, shuffling it at once for SHUFFLE, then to the
     * service's playlist, updates the indicator, saves the mode under PLAYLIST_MODE for
     * getShuffleMode to read, and shows the toast if one is given.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        // The service may be playing a different playlist object, so its playlist gets the mode
        // separately.
        final Playlist playlist;
        if(this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        else {
            playlist = null;
        }
        if(playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean reshuffle = false;
                // The service's playlist is reshuffled only when it does not share its order with
                // the local one shuffled above; with no local playlist it is always reshuffled.
                if(this.playlist != null) {
                    reshuffle = !playlist.sharesShuffleWith(this.playlist);
                }
                else {
                    reshuffle = true;
                }
                if(reshuffle) {
                    playlist.shuffle();
                }
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if(edit != null) {
                // commit writes synchronously, so the saved mode is in place before the next read
                // of the preference.
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToastMessage(toastMessage);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both tinted active; OFF
     * shows the repeat icon tinted inactive.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            switch(repeatMode) {
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
        }
    }

    /**
     * Sends the mode to the service and the local playlist, updates the indicator, saves it under
     * REPEAT_MODE for getRepeatMode, and shows the toast if given.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if(this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if(this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);

        final SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();

            if(edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }

        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToastMessage(toastMessage);
        }
    }

    /**
     * The same listener serves both buttons, so it tells OK from Cancel by the which argument.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause shows only while playing and the service's playlist is this screen's; otherwise play
     * shows. For example, when another screen's list is playing, this screen shows play.
     */
    private void updatePlayButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlaylistActive();
        if(this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if(this.playButton != null) {
            if(showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if(this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if(this.pauseButton != null) {
            if(showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            this.pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when the cache service is not bound or the file name is null or empty; otherwise the
     * cache path for the name must exist on disk.
     */
    private boolean isCachedFilePresent(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    /**
     * True for any non-null URL that differs from the last failed one; while none has failed,
     * every non-null URL counts as new.
     */
    private boolean isNewHtml(final String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Remembers the request and asks for confirmation; OK opens the system screen for this app's
     * write-settings permission with request code 50, and any other answer or cancel clears the
     * request.
     */
    private void requestWriteSettings(final int pendingRequestCode, final int pendingType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingType = pendingType;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch(which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenrevio.KicauLovebirdOffline"));
                        Audio294162.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio294162.this.pendingRequestCode = -1;
                        Audio294162.this.pendingType = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio294162.this.pendingRequestCode = -1;
                        Audio294162.this.pendingType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio294162.this.pendingRequestCode = -1;
                Audio294162.this.pendingType = -1;
            }
        });
    }

    /**
     * Reconciles a newly loaded playlist with the one the service holds before handing it over.
     * With no service playlist it is simply handed over; a different playlist the service is
     * playing is left untouched.
     */
    private void applyPlaylist(final Playlist playlist) {
        if(this.audioService == null || playlist == null) {
            return;
        }

        final Playlist servicePlaylist = this.audioService.getPlaylist();
        if(servicePlaylist != null) {
            Playlist.prepare();
            // Callers pass this.playlist, so the first check compares the service's list with the
            // new list itself; only an equal but separate copy goes on to have its position
            // matched.
            if(!servicePlaylist.isSameAs(this.playlist)) {
                if(!servicePlaylist.isSamePlaylist(playlist)) {
                    return;
                }

                // The service's index is kept when its item is the service's current track;
                // otherwise the current track is searched in the new list by item, then by URI.
                // For example, index 3 no longer matching but the track found at 5 gives current
                // index 5.
                int index = servicePlaylist.getCurrentIndex();
                if(index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    index = -1;
                    if(currentItem != null) {
                        index = playlist.indexOf(currentItem);
                        if(index == -1) {
                            index = playlist.indexOf(currentItem.uri);
                        }
                    }
                }
                if(playlist.isValidIndex(index)) {
                    playlist.setCurrentIndex(index);
                }
            }
            // The new playlist takes over the service's playback state, so the list marks the
            // right track as playing.
            playlist.playbackState = this.audioService.getPlaybackState();
        }
        this.audioService.setPlaylist(playlist);
        this.audioService.startPosition = 0;
    }

    /**
     * Null or empty messages are ignored; the single Toast is created on first use.
     */
    private void showToastMessage(final String message) {
        if(message != null && message.length() > 0) {
            if(this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * -1 takes the active colour from the toolbar theme's primary colour, keeping the previous
     * value when the theme attribute does not resolve. The inactive colour is the theme's contrast
     * colour for it, or the same colour when no theme resolves.
     */
    private void applyColors(final int activeColor) {
        if(activeColor == -1) {
            final int resolveThemeResource = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if(resolveThemeResource != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemeContext(this, resolveThemeResource));
            }
        }
        else {
            this.activeColor = activeColor;
        }
        // Play, pause, previous, next and the time and title texts use the active colour; the
        // shuffle and repeat indicators start inactive until their update methods retint them.
        this.inactiveColor = this.activeColor;
        final int resolveThemeResource2 = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if(resolveThemeResource2 != 0) {
            this.inactiveColor = ThemeUtils.getContrastColor(ThemeUtils.createThemeContext(this, resolveThemeResource2), this.activeColor);
        }
        ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.pause);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if(textView != null) {
            textView.setTextColor(this.activeColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if(textView2 != null) {
            textView2.setTextColor(this.activeColor);
        }
        imageView = (ImageView)this.findViewById(R.id.prev);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.next);
        if(imageView != null) {
            imageView.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if(imageView != null) {
            imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if(textView3 != null) {
            textView3.setTextColor(this.activeColor);
        }
    }

    /**
     * Needs mounted external storage, a playlist, a valid index and a non-live item; each failure
     * shows its own toast. SetRingtoneService receives the item, the playlist folder and the sound
     * type, and reports back through SetRingtoneReceiver.
     */
    private void setAsSound(int index, final int type)
    {
        if (isStorageMounted())
        {
            if (this.playlist != null)
            {
                AudioItem item;
                if (this.playlist.isValidIndex(index))
                {
                    item = this.playlist.getItem(index);
                }
                else
                {
                    item = null;
                }
                if (item != null)
                {
                    // Live streams cannot become sounds; the toast names the sound type through
                    // getSoundTypeName.
                    if (!item.source.isLive()) {
                        // Without telephony only the ringtone is refused; notification and alarm
                        // sounds go ahead the same way as on a phone.
                        if (!this.isPhoneDevice()) {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            } else {
                                Intent intent = new Intent(this, SetRingtoneService.class);
                                intent.putExtra("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.AUDIO_ITEM", item);
                                intent.putExtra("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                                intent.putExtra("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.RINGTONE_TYPE", type);
                                this.startService(intent);
                            }
                        } else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                            intent.putExtra("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.RINGTONE_TYPE", type);
                            this.startService(intent);
                        }

                    }  else {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both time setters look the view up once and reuse it; a missing view makes them do nothing.
     */
    private void setCurrentTime(final String time) {
        if(this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if(this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }

    private void setTotalTime(final String time) {
        if(this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if(this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }

    /**
     * Sets the current index, then takes the item through the adapter; with no adapter, no item or
     * no service it stops after moving the index. Otherwise the playlist goes to the service with
     * autoplay off and a PLAY intent names the index.
     */
    private void playTrack(final int currentIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        // The adapter's item decides whether the index is playable, so an index it cannot resolve
        // plays nothing.
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item;
        if(playlistAdapter != null) {
            item = playlistAdapter.getItem(currentIndex);
        }
        else {
            item = null;
        }
        if(item == null || this.audioService == null) {
            return;
        }
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startPosition = 0;
        this.audioService.setAutoPlay(false);
        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TRACK_INDEX", currentIndex);
        this.startService(intent);
        this.titleView = null;
        // When the connection is not currently bound, it is bound again with the same intent and
        // the controls refresh once it connects; otherwise they refresh now.
        if(!this.serviceBound) {
            this.serviceStarted = true;
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        this.refreshControls();
    }

    /**
     * Always gives "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other type.
     */
    private String getSoundTypeName(final int type) {
        int resId = 0;
        switch(type) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(resId);
    }

    /**
     * statusText is recorded even when the view is missing, so the saved state and later title
     * decisions see the latest text.
     */
    private void setTrackTitle(final String statusText) {
        this.statusText = statusText;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if(this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Asks the manager to expand the resource arrays into a playlist and save it afterwards. The
     * playlist set as the manager's current one carries only the id, load mode, modes and owner
     * class; the track arrays travel as resource ids in the intent.
     */
    private void startPlaylistExpand() {
        final Intent intent = new Intent("com.fenrevio.KicauLovebirdOffline.Audio294162.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio294162_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio294162/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        // The manager's current playlist is set before the service starts, so it is in place when
        // the EXPAND action is handled.
        Audio294162_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294162_track_files);
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294162_track_titles);
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294162_track_descriptions);
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294162_track_types);
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILENAME", "Audio294162_playlist.json");
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    /**
     * Creates the adapter on first use, with this activity as click and context-menu listener, or
     * swaps the playlist into the existing one, then restores the scroll position and handles a
     * pending autoplay.
     */
    private void refreshList() {
        if(this.recyclerView == null) {
            return;
        }
        // The adapter is built with the current playlist, which may still be null here.
        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio294162));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListIndex();
        if(this.playlist != null && this.audioService != null) {
            // The pending track plays only when the service is preparing, or paused on another
            // playlist, and is forgotten either way; for example, with this playlist already
            // playing, the request is dropped.
            if(this.autoPlayTrack >= 0) {
                final boolean matches = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isPreparing() || (this.audioService.isPaused() && !matches)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                if(!this.autoPlayFirst) {
                    return;
                }
                final boolean matches2 = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if(this.audioService.isPreparing() || (this.audioService.isPaused() && !matches2)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Holds the shuffle and repeat modes in a named file shared across screens that use the same
     * name, unlike getPreferences, which keeps the list position per activity.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.fenrevio.KicauLovebirdOffline.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * A saved preference wins; only with no preferences object does it fall back to the local
     * playlist, then the service, then OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.getSavedRepeatMode();
        if(repeatMode == null) {
            if(this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if(this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.getSavedShuffleMode();
        if(shuffleMode == null) {
            if(this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if(this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A never-written preference reads as OFF; valueOf throws for any stored text that is not a
     * RepeatMode name, and setRepeatMode only ever stores name().
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode savedRepeatMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            savedRepeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return savedRepeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode savedShuffleMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if(prefs != null) {
            savedShuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return savedShuffleMode;
    }

    /**
     * Scrolls to the first fully visible row saved by saveListIndex, or to row 0 when none was
     * saved.
     */
    private void restoreListIndex() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row together with the playlist's playback state and current
     * index in this activity's own preferences.
     */
    private void saveListIndex() {
        if(this.layoutManager == null) {
            return;
        }
        int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, for example an empty list, and is stored as row 0.
        if(firstCompletelyVisibleItemPosition == -1) {
            firstCompletelyVisibleItemPosition = 0;
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if(edit != null) {
                edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                if(this.playlist != null) {
                    edit.putString("playerState", this.playlist.playbackState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    /**
     * True only when the bound service holds this screen's playlist; controls, seeking and
     * broadcasts all depend on this test.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so it always counts as
     * allowed there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A missing telephony service counts as a phone; only a reported PHONE_TYPE_NONE makes the
     * device a non-phone.
     */
    private boolean isPhoneDevice() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise records the request
     * in progressWhenReady for onCreateOptionsMenu.
     */
    private void startRefreshProgress() {
        boolean progressWhenReady = true;
        if(this.refreshItem != null) {
            this.refreshItem.expandActionView();
            progressWhenReady = false;
        }
        this.progressWhenReady = progressWhenReady;
    }

    private void stopRefreshProgress() {
        if(this.refreshItem != null) {
            this.refreshItem.collapseActionView();
        }
        this.progressWhenReady = false;
    }

    /**
     * Looks the seek bar up again and shows either the idle state or the service's track, position
     * and duration; while playing it starts the once-a-second progress updates and wires the seek
     * listener.
     */
    private void refreshControls() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar == null) {
            return;
        }
        // Without a service playing this playlist the controls reset to idle: disabled bar, 0:00
        // times, the no_track title, no blinking and a redrawn list.
        if(this.audioService == null || !this.isPlaylistActive()) {
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);
            this.updatePlayButtons(false);
            this.setCurrentTime("0:00");
            this.setTotalTime("0:00");
            this.setTrackTitle(this.getString(R.string.no_track));
            this.stopBlink();
            final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        this.seekBar.setEnabled(true);
        if(this.audioService.hasTrack()) {
            this.seekBar.setMax(this.audioService.getDuration());
            // The title is taken from the service only when no view is cached, nothing was shown
            // yet, or the no_track text is shown, so a status or error message already on screen
            // stays.
            if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                this.setTrackTitle(this.audioService.getTrackTitle());
            }
            final int position = this.audioService.getPosition();
            // -1 from the service means an unknown position; the bar and label then show zero.
            if(position != -1) {
                this.seekBar.setProgress(position);
                this.setCurrentTime(TimeFormat.format(position));
            }
            else {
                this.seekBar.setProgress(0);
                this.setCurrentTime("0:00");
            }
            final int duration = this.audioService.getDuration();
            if(duration != -1) {
                this.setTotalTime(TimeFormat.format(duration));
            }
            else {
                this.setTotalTime("0:00");
            }
            // Only a playing service starts the progress updater; a paused track keeps its last
            // position on screen.
            if(this.audioService.isPlaying()) {
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        }
        else {
            this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Only drags by the user seek; the service is moved only when it plays this
                // playlist, but the time label follows the drag either way.
                if(fromUser && Audio294162.this.audioService != null) {
                    if(Audio294162.this.isPlaylistActive()) {
                        Audio294162.this.audioService.seekTo(progress);
                    }
                    Audio294162.this.setCurrentTime(TimeFormat.format(progress));
                }
            }

            @Override
            public final void onStartTrackingTouch(final SeekBar seekBar) {
            }

            @Override
            public final void onStopTrackingTouch(final SeekBar seekBar) {
            }
        });
        this.updatePlayButtons(this.audioService.isPlaying());
    }

    /**
     * Updates the bar and time label from the service's position and posts itself again one second
     * later while the service is playing; it stops once playback stops or the views are gone.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio294162.this.audioService != null && Audio294162.this.seekBar != null) {
                int position = Audio294162.this.audioService.getPosition();
                if(position != -1) {
                    Audio294162.this.seekBar.setProgress(position);
                    Audio294162.this.setCurrentTime(TimeFormat.format(position));

                } else {
                    Audio294162.this.seekBar.setProgress(position);
                    Audio294162.this.setCurrentTime("0:00");
                }
                // Reposting only while playing ends the loop on its own when playback pauses or
                // stops.
                if(Audio294162.this.audioService.isPlaying()) {
                    Audio294162.this.seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Sets this screen's playlist as the manager's current one, then starts the SAVE action, which
     * carries only the file name.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.fenrevio.KicauLovebirdOffline.Audio294162.PlaylistManager.action.SAVE", null, this, Audio294162_PlaylistManager.class);
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILENAME", "Audio294162_playlist.json");
        Audio294162_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Stops the timer and forces the time label visible, so a blink stopped mid-cycle does not
     * leave it hidden.
     */
    private void stopBlink() {
        if(this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When the service connects, the controls are refreshed, blinking starts if this playlist is
     * paused, the playlists are reconciled, any pending autoplay runs and the mode indicators are
     * redrawn.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The service instance comes from the binder's serviceRef.
            Audio294162.this.audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            Audio294162.this.serviceBound = true;
            Audio294162.this.refreshControls();
            if (Audio294162.this.audioService != null && isPlaylistActive()
                    && Audio294162.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                    && Audio294162.this.blinkTimer != null) {
                Audio294162.this.blinkTimer.start();
            }
            if (Audio294162.this.playlist != null && Audio294162.this.audioService != null) {
                final Playlist audioServicePlaylist = Audio294162.this.audioService.getPlaylist();
                // A service with no playlist, or an empty one, is handed this screen's playlist
                // with autoplay off.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    Audio294162.this.audioService.setPlaylist(Audio294162.this.playlist);
                    Audio294162.this.audioService.startPosition = 0;
                    Audio294162.this.audioService.setAutoPlay(false);
                } else if (Audio294162.this.playlist.isSamePlaylist(audioServicePlaylist)) {
                    // When both hold the same playlist, the screen adopts the service's object, so
                    // index and mode changes made on either side are seen by the other; the
                    // adapter switches to it too.
                    Audio294162.this.playlist = audioServicePlaylist;
                    Audio294162.this.audioService.startPosition = 0;
                    Audio294162.this.audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio294162.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // A pending launch track takes priority over autoPlayFirst, and both are cleared
                // once a track is started.
                if (Audio294162.this.autoPlayTrack >= 0) {
                    Audio294162.this.playTrack(Audio294162.this.autoPlayTrack);
                    Audio294162.this.autoPlayTrack = -1;
                    Audio294162.this.autoPlayFirst = false;
                } else if (Audio294162.this.autoPlayFirst) {
                    Audio294162.this.playTrack(0);
                    Audio294162.this.autoPlayFirst = false;
                }
            }

            Audio294162.this.updateShuffleIndicator(Audio294162.this.getShuffleMode());
            Audio294162.this.updateRepeatIndicator(Audio294162.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the bound flag is cleared; audioService keeps its last value.
            Audio294162.this.serviceBound = false;
        }
    };

    /**
     * On connect, mergeAndDeleteCache is called with the general cache file name and then this
     * screen's own cache file is selected, in that order.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Audio294162.this.cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            Audio294162.this.cacheBound = true;
            // The merge must run before the select, since after selecting the service works with
            // this screen's file.
            Audio294162.this.cacheService.mergeAndDeleteCache("audio_cache.dat");
            Audio294162.this.cacheService.selectCacheFile("Audio294162_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Audio294162.this.cacheBound = false;
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible; it is started while
     * playback is paused and stopped by stopBlink and onDestroy.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio294162.this.currentTimeView != null) {
                if (Audio294162.this.blinkOn) {
                    Audio294162.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio294162.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio294162.this.blinkOn = !Audio294162.this.blinkOn;
            }
        }
    });

    /**
     * Shows the result of SetRingtoneService as a long toast: success for RINGTONE_SET, failure
     * for ERROR.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(Audio294162.this, R.string.sound_set, Toast.LENGTH_LONG).show();
            } else if ("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio294162.this, R.string.unable_to_set_sound, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Cancels a sync still running before starting a new one, so at most one task writes cache
     * state at a time.
     */
    private void syncCache() {
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    /**
     * LOADED starts a cache sync and ERROR shows the service's message; every cache broadcast, of
     * any action, redraws the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.LOADED".equals(action)) {
                Audio294162.this.syncCache();
            }
            else if("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.ERROR_MESSAGE");
                if(message != null) {
                    Toast.makeText(Audio294162.this, message, Toast.LENGTH_LONG).show();
                }
            }
            final RecyclerView.Adapter adapter = Audio294162.this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Ignores every broadcast while the service is not playing this screen's playlist, so another
     * screen's playback never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if(!Audio294162.this.isPlaylistActive()) {
                return;
            }

            if("com.fenrevio.KicauLovebirdOffline.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.STATE");
                intent.getIntExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYER_TYPE", 0);
                // The state extra must be a PlaybackState name; any state not listed leaves the
                // controls as they are.
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        if(Audio294162.this.seekBar == null) {
                            Audio294162.this.seekBar = (SeekBar)Audio294162.this.findViewById(R.id.seekbar);
                        }
                        if(Audio294162.this.seekBar != null) {
                            Audio294162.this.seekBar.setProgress(0);
                        }
                        Audio294162.this.setCurrentTime("0:00");
                        Audio294162.this.updatePlayButtons(false);
                        Audio294162.this.stopBlink();
                        // A stopped player blanks the title, but the no_track text is left in
                        // place.
                        if(Audio294162.this.statusText != null && !Audio294162.this.statusText.equals(Audio294162.this.getString(R.string.no_track))) {
                            Audio294162.this.setTrackTitle("");
                        }
                        break;
                    // Paused shows the play button and makes the time blink until playback resumes
                    // or stops.
                    case Paused:
                        Audio294162.this.updatePlayButtons(false);
                        if(Audio294162.this.blinkTimer != null) {
                            Audio294162.this.blinkTimer.start();
                        }
                        break;
                    case Preparing:
                        if(Audio294162.this.audioService != null) {
                            Audio294162.this.setTrackTitle(Audio294162.this.audioService.getTrackTitle());
                        }
                        Audio294162.this.updatePlayButtons(true);
                        Audio294162.this.stopBlink();
                        if(Audio294162.this.seekBar != null) {
                            Audio294162.this.seekBar.setProgress(0);
                        }
                        Audio294162.this.setCurrentTime("0:00");
                        break;
                    case Playing:
                        Audio294162.this.refreshControls();
                        Audio294162.this.updatePlayButtons(true);
                        Audio294162.this.stopBlink();
                        break;
                    default:
                        break;
                }

                Audio294162.this.syncCache();
                final RecyclerView.Adapter adapter = Audio294162.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.fenrevio.KicauLovebirdOffline.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio294162.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.fenrevio.KicauLovebirdOffline.extra.SEEK_POSITION", 0);
                    Audio294162.this.seekBar.setProgress(position);
                    Audio294162.this.setCurrentTime(TimeFormat.format(position));
                }
            }
            else if("com.fenrevio.KicauLovebirdOffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.NOW_PLAYING_TEXT");
                if(trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = Audio294162.this.getString(R.string.no_track);
                }
                else if(Audio294162.this.audioService != null && Audio294162.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio294162.this.statusText != null && !Audio294162.this.statusText.equals(Audio294162.this.getString(R.string.no_track))) {
                    // While stopped, a title other than no_track is blanked, matching the Stopped
                    // branch above.
                    trackTitle = "";
                }
                Audio294162.this.setTrackTitle(trackTitle);
            }
            else if("com.fenrevio.KicauLovebirdOffline.broadcast.TRACK_CHANGED".equals(action)) {}
            else if("com.fenrevio.KicauLovebirdOffline.broadcast.ERROR".equals(action)) {
                // Playback errors replace the track title with the service's message.
                final String message = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.ERROR_MESSAGE");
                if(message != null) {
                    Audio294162.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Brings the cache service's per-track state in line with the player and the network on a
     * background thread, reading the activity's fields there. It returns whether any state was
     * written, and the list is redrawn only in that case.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio294162 activity;

        @Override
        protected final Boolean doInBackground(final Void... params) {
            boolean changed = false;
            // Nothing is done without both a playlist and the cache service; wifi and online are
            // read once per run.
            if(this.activity.playlist != null && this.activity.cacheService != null) {
                final boolean wifi = NetworkState.isWifi();
                final boolean online = NetworkState.isOnline();
                if(this.activity.audioService != null) {
                    final boolean matches = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if(matches) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
                        // When the service plays another playlist, matches is false, so no row
                        // counts as the current track, whatever the empty item compares equal to.
                        currentItem = AudioItem.empty();
                    }
                    final int size = this.activity.playlist.size();
                    for(int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if(item != null) {
                            final String uri = item.uri;
                            final boolean sameTrack = item.isSameTrack(currentItem);
                            if(this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                // Pinned tracks stay downloaded only on wifi with their file
                                // present; otherwise they are marked not downloaded.
                                if(cacheItem.pinned) {
                                    if(!(wifi && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // Unpinned downloaded tracks keep the downloaded mark with
                                    // wifi and file present, and otherwise drop to NONE.
                                    if(wifi && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only while online and only for
                                // downloadable, non-live tracks.
                                if(online && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.source.isLive()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !sameTrack)) {
                                    // A row still marked playing or streaming that is not the
                                    // service's current track is set to STOPPED.
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other state it is left unchanged.
                            if(matches && sameTrack) {
                                CacheItem.CacheState cacheState;
                                if(this.activity.audioService.isPlaying()) {
                                    if(this.activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if(!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setState(uri, cacheState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the pinned and downloaded rules apply, and no play
                    // states change.
                    final int size = this.activity.playlist.size();
                    for(int j = 0; j < size && !this.isCancelled(); ++j) {
                        final AudioItem item = this.activity.playlist.getItem(j);
                        if(item != null) {
                            final String uri = item.uri;
                            if(this.activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
                                if(cacheItem.pinned) {
                                    if(wifi && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if(cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if(wifi && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // changed is true when at least one state write was made for any row.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean cacheChanged) {
            // The list is redrawn only for a finished, changed sync and while the list view still
            // exists.
            if(!this.isCancelled() && cacheChanged && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the manager's results: a loaded or expanded playlist replaces the local one, a
     * missing file triggers an expansion from resources, and an expansion error stops the
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if("com.fenrevio.KicauLovebirdOffline.Audio294162.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean handToService = true;
                // Decided before the local playlist is replaced: the new list goes to the service
                // only when the service has no playlist or holds the old local one. For example,
                // with another screen's list playing, that list keeps playing.
                if(Audio294162.this.audioService == null || (Audio294162.this.audioService.getPlaylist() != null && !Audio294162.this.audioService.getPlaylist().isSamePlaylist(Audio294162.this.playlist))) {
                    handToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio294162.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio294162.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio294162_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist != null) {
                    Audio294162.this.playlist = loadedPlaylist;
                    Audio294162.this.playlist.repeatMode = repeatMode;
                    Audio294162.this.playlist.shuffleMode = shuffleMode;
                    Audio294162.this.applyPlaylist(Audio294162.this.playlist);
                    Audio294162.this.refreshList();
                    Audio294162.this.updateShuffleIndicator(Audio294162.this.getShuffleMode());
                    Audio294162.this.updateRepeatIndicator(Audio294162.this.getRepeatMode());
                    // The loaded playlist is written back to the file right away, after the saved
                    // modes have been applied to it.
                    Audio294162.this.savePlaylistFile();
                    if(handToService) {
                        Audio294162.this.audioService.setPlaylist(Audio294162.this.playlist);
                        Audio294162.this.audioService.startPosition = 0;
                    }
                    Audio294162.this.refreshControls();
                    if(Audio294162.this.audioService != null && Audio294162.this.isPlaylistActive() && Audio294162.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio294162.this.blinkTimer != null) {
                        Audio294162.this.blinkTimer.start();
                    }
                }
            }
            else if("com.fenrevio.KicauLovebirdOffline.Audio294162.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built again from the resource
                // arrays.
                Audio294162.this.startPlaylistExpand();
            }
            else if("com.fenrevio.KicauLovebirdOffline.Audio294162.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for a loaded playlist, but without saving or refreshing the
                // controls, and the refresh progress stops at the end.
                boolean handToService = true;
                if(Audio294162.this.audioService == null || (Audio294162.this.audioService.getPlaylist() != null && !Audio294162.this.audioService.getPlaylist().isSamePlaylist(Audio294162.this.playlist))) {
                    handToService = false;
                }
                final Playlist.RepeatMode repeatMode2 = Audio294162.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio294162.this.getShuffleMode();
                final Playlist loadedPlaylist2 = Audio294162_PlaylistManager.getCurrentPlaylist();
                if(loadedPlaylist2 != null) {
                    Audio294162.this.playlist = loadedPlaylist2;
                    Audio294162.this.playlist.repeatMode = repeatMode2;
                    Audio294162.this.playlist.shuffleMode = shuffleMode2;
                    Audio294162.this.applyPlaylist(Audio294162.this.playlist);
                    Audio294162.this.refreshList();
                    Audio294162.this.updateShuffleIndicator(Audio294162.this.getShuffleMode());
                    Audio294162.this.updateRepeatIndicator(Audio294162.this.getRepeatMode());
                    if(handToService) {
                        Audio294162.this.audioService.setPlaylist(Audio294162.this.playlist);
                        Audio294162.this.audioService.startPosition = 0;
                    }
                }
                Audio294162.this.stopRefreshProgress();
            }
            else if("com.fenrevio.KicauLovebirdOffline.Audio294162.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if("com.fenrevio.KicauLovebirdOffline.Audio294162.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.STATUS");
                if(status != null) {
                    // Only an expansion error changes the screen, by stopping the refresh
                    // progress; other statuses are ignored.
                    switch(PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio294162.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
