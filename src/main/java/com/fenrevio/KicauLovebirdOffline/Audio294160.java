/*
 * Shows a list of tracks with play, pause, seek, shuffle and repeat controls, and drives playback
 * by sending action intents to AudioService while also calling the bound service directly. The
 * playlist is either built at once from resource arrays, or loaded and expanded by
 * Audio294160_PlaylistManager, which hands the result back through a static slot and a local
 * broadcast. AudioCacheService keeps per-track download state, and CacheSyncTask reconciles that
 * state with the list on a background thread. onStart binds both services and registers four local
 * receivers, and onStop unbinds and unregisters them, so service callbacks and broadcasts reach
 * the screen only while it is started. Shuffle and repeat modes persist in shared preferences and
 * are pushed to both the activity's playlist and the service's playlist.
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

/**
 * The adapter receives this activity as its item-click and context-menu listener in refreshList.
 * Row taps arrive in onTrackSelected and long presses in onCreateTrackContextMenu, and View clicks
 * on the control bar arrive in onClick.
 */
public class Audio294160 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance and created once in the static block. Its only use is
     * isParentReachable, which asks it about the "material" parent.
     */
    private static AndromoActivity.ParentChecker parentHelper;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager rather than built directly. It is saved in the instance state, and onRestart and
     * onStop use it to decide whether to reload or save the playlist file.
     */
    private boolean playlistExpandable;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retaining;
    protected RecyclerView recyclerView;
    /**
     * Set from the binder in serviceConnection.onServiceConnected and cleared in onDestroy. Nearly
     * every playback path checks it for null, because clicks and broadcasts can arrive before the
     * binding completes.
     */
    private AudioService audioService;
    protected LinearLayoutManager layoutManager;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Each of these four local receivers is created and registered in onStart only while its field
     * is null, then unregistered and nulled in onStop. The null check is what stops a second
     * registration.
     */
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * serviceBound becomes true when the connection arrives. serviceStarted becomes true as soon
     * as bindService is requested, in onStart or playTrack. onStop unbinds when either is set,
     * because a bind can be pending before its callback runs.
     */
    private boolean serviceBound;
    private boolean serviceStarted;
    /**
     * When true, refreshList and onServiceConnected play index 0. onCreate resets it to false.
     */
    private boolean autoPlayFirst;
    private Playlist playlist;
    /**
     * A track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh
     * launch, with -1 meaning none. Whichever of refreshList or onServiceConnected consumes it
     * sets it back to -1, so the track starts at most once.
     */
    private int autoPlayTrack;
    private SeekBar seekBar;
    /**
     * cacheBound and cacheService are set together when cacheConnection connects. onStop clears
     * both, so cache calls elsewhere fall back to start intents when cacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;

    private static boolean trackingEnabled;
    /**
     * Saved and restored under "LastBad7Html". isNewHtml compares a stream URI against it, and a
     * matching URI skips the Shoutcast lookup for the track-info dialog.
     */
    volatile String lastBadHtml;
    /**
     * The refresh menu item. It stays null until onCreateOptionsMenu finds it, and also when
     * needRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * Records a request to show refresh progress that arrived before the options menu existed.
     * onCreateOptionsMenu then starts the progress when it builds the menu.
     */
    private boolean progressWhenReady;
    /**
     * True when the playlist can be refreshed from the manager, which decides whether
     * onCreateOptionsMenu keeps the refresh item. It is saved across recreation.
     */
    private boolean needRefresh;
    private LocalBroadcastManager broadcastManager;
    private Toast toast;
    private int activeColor;
    private int inactiveColor;
    private boolean ringtoneMenu;
    private boolean notificationMenu;
    private boolean alarmMenu;
    private boolean shareMenu;
    private boolean showShareAction;
    /**
     * At most one sync task runs at a time. syncCache cancels the previous task before starting a
     * new one, and onStop cancels and drops it.
     */
    private Audio294160.CacheSyncTask cacheSyncTask;
    private CacheBinding cacheListener;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. Several
     * paths compare it with the no_track string to decide whether to overwrite or blank the title.
     * It is saved in the instance state and shown again in onCreate.
     */
    private String statusText;
    /**
     * Flipped on every blinkTimer tick. Its current value decides whether the current-time label
     * is made visible or invisible.
     */
    private boolean blinkOn;
    /**
     * Created in the constructor, so its Runnables run on the main thread. showTrackInfo and the
     * dialog-3 failure paths post their UI work through it.
     */
    private final Handler handler;
    /**
     * The display rotation read in onCreate, or -1 when no default display was available.
     */
    private int rotation;
    /**
     * Together with pendingType this holds a set-as-sound request across a permission or settings
     * round trip. pendingRequestCode is 1, 2 or 3 for ringtone, notification or alarm, pendingType
     * is the playlist index, and -1 in both means nothing is pending.
     */
    private int pendingRequestCode;
    private int pendingType;

    /**
     * The title resource used for the fallback share text. It is looked up through AppInfo in
     * onCreate while still -1.
     */
    int titleId;
    private PlayerType playerType;
    private View trackInfoView;
    /**
     * True while the track-info dialog (id 2) is open. Its OK and cancel handlers clear it, and it
     * is saved so a recreated activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * The vertical scroll offset of the track-info dialog. It is captured in onSaveInstanceState
     * and reapplied in onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The text shown in the track-info dialog, one field per section. showTrackInfo fills them and
     * onPrepareDialog reads them, and an empty or null field hides its section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched behind the progress dialog (id 3). It is set when the
     * user picks "track info" and cleared when showTrackInfo runs or the fetch fails or is
     * cancelled. It is saved as "GettingTrackInfo", so a fetch in progress is restarted after
     * recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata task, if any. It is cancelled when the progress dialog is cancelled or
     * the activity is destroyed.
     */
    ItemTask metadataLoader;
    private int swatchColor;

    static {
        // parentHelper is created once for the class. trackingEnabled starts true.
        Audio294160.parentHelper = new AndromoActivity.ParentChecker();
        Audio294160.trackingEnabled = true;
    }

    public Audio294160() {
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
        this.cacheListener = null;
        this.broadcastManager = null;
        this.toast = null;
        // Both control colors start at the same constant until applyColors, which onCreate calls,
        // replaces them from the toolbar theme.
        this.activeColor = -536870913;
        this.inactiveColor = -536870913;
        this.ringtoneMenu = true;
        this.notificationMenu = true;
        this.alarmMenu = true;
        this.shareMenu = true;
        this.showShareAction = true;
        this.blinkOn = false;
        // A Handler built with no Looper argument binds to the calling thread's looper. The
        // constructor runs on the main thread, so posts go there.
        this.handler = new Handler();
        this.rotation = -1;
        this.pendingRequestCode = -1;
        this.pendingType = -1;
        this.titleId = -1;
        this.trackInfoItem = null;
        this.metadataLoader = null;
        // Default player type until onStart reads the stored preference.
        this.playerType = PlayerType.STREAM;
    }

    @Override
    public final void onTrackSelected(final int index) {
        if(index < 0) {
            return;
        }

        this.playTrack(index);

        getEventName();

        this.getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(final ContextMenu menu, final int index) {
        if(this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem audioItem = this.playlist.getItem(index);
            if(audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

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

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio294160_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return Audio294160.parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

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

    @Override
    public void onClick(final View view) {
        if(view == null) {
            return;
        }

        switch(view.getId()) {
            case R.id.play: {
                if(this.audioService != null) {
                    // The service must hold the playlist before the play intent arrives, because
                    // the intent carries only an index into it.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // Plays the playlist's current index, or 0 when there is no playlist.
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
            case R.id.prev: {
                // When the service is playing this same playlist, it owns the track cursor, so the
                // step is delegated to it.
                if(this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }

                if(this.playlist != null) {
                    // The service is not on this playlist, so only the local cursor moves. Nothing
                    // starts playing, and the list is redrawn to reflect the new current item.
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
            case R.id.indicator_shuffle: {
                if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }

                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                break;
            }
            case R.id.indicator_repeat: {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // A three-step cycle. For example, a tap while the mode is OFF gives ONE_TRACK,
                // the next tap gives ALL_TRACKS, and the next gives OFF, each with a toast naming
                // the new mode.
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

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        // Items with id -1 carry no track index, so the superclass handles them.
        if(itemId == -1) {
            return super.onContextItemSelected(item);
        }

        final int groupId = item.getGroupId();
        switch(groupId) {
            case 1: {
                if(this.ringtoneMenu) {
                    // Setting a system sound needs write-settings access, which canWriteSettings
                    // reports. Without it, the user is first sent to the settings screen, and
                    // onActivityResult resumes the same request.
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
            case 4: {
                if(this.shareMenu) {
                    Intent intent = null;
                    if(this.playlist != null) {
                        // getItem is given the raw menu item id as the playlist index.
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
            case 6: {
                if(this.playlist != null) {
                    final AudioItem item3 = this.playlist.getItem(itemId);
                    if(item3 != null) {
                        this.trackInfoItem = item3;
                        // Dialog 3 is the progress dialog. Its onPrepareDialog step starts
                        // fetching metadata for trackInfoItem, so that field must be set before
                        // showDialog is called.
                        this.showDialog(3);
                    }
                    break;
                }
                break;
            }
            case 11: {
                if(this.playlist == null) {
                    break;
                }

                final AudioItem item4 = this.playlist.getItem(itemId);
                // Only downloadable, non-live items can be fetched. The other items are ignored
                // without a message.
                if(item4 != null && item4.isDownloadable() && !item4.source.isLive()) {
                    // A fresh request code for each download keeps PendingIntents for different
                    // tracks distinct. Two PendingIntents with the same component, action and
                    // request code would be treated as one and share extras.
                    final int requestCode = IdGenerator.next();
                    final Playlist currentPlaylist = this.playlist;
                    final String title = item4.title;
                    // This play intent is handed to the cache service as the autoplay intent. It
                    // names the track index, the playlist owner, the manager prefix and the title,
                    // and carries a PendingIntent that reloads the saved playlist JSON, so the
                    // service has what it needs to play this track.
                    final Intent playIntent = new Intent("com.fenrevio.KicauLovebirdOffline.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYER_TYPE", 0);
                    if(currentPlaylist != null) {
                        playIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYLIST_ID", currentPlaylist.ownerClass);
                    }
                    playIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYLIST_MANAGER_PREFIX", Audio294160_PlaylistManager.getActionPrefix());
                    if(title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TITLE", title);
                    }
                    final Intent loadIntent = Audio294160_PlaylistManager.createLoadIntent(this, "Audio294160_playlist.json");
                    // FLAG_IMMUTABLE stops a holder of the PendingIntent from filling in or
                    // changing its extras.
                    playIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                    final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                    if(service != null) {
                        // A bound cache service is called directly. Otherwise the service is
                        // started with a DOWNLOAD intent carrying the same URI and autoplay
                        // PendingIntent, so either path ends in the same request.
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
            case 12: {
                if(this.playlist == null) {
                    break;
                }

                final AudioItem item5 = this.playlist.getItem(itemId);
                if(item5 != null && item5.isDownloadable() && !item5.source.isLive()) {
                    // Same split as the download-and-play case: a direct call when bound, and a
                    // start intent without autoplay when not.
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
            case 13: {
                // Cancelling needs the bound service. There is no start-intent fallback for it.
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
            case 14:
            case 15: {
                // Groups 14 and 15 share one action: play the chosen index.
                this.playTrack(itemId);

                getEventName();

                this.getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause only acts when the service holds this playlist and the index is playable.
                // Autoplay is switched off first, so pausing does not lead on to another track.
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
            case 18: {
                // If the service is on this playlist, it seeks to 0 and the cached resume position
                // is zeroed. Otherwise only the cached position is zeroed, and that needs a bound
                // cache service. The list is redrawn only when one of these rewinds happened.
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
            case 19: {
                if(this.playlist == null) {
                    break;
                }

                final AudioItem item7 = this.playlist.getItem(itemId);
                if(item7 != null) {
                    // Same bound-or-start split as the downloads: a DELETE start intent when
                    // unbound, and a direct delete when bound.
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

    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio294160_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if(viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated controls keep the id given in their own layout
            // instead of taking the stub's id.
            viewStub.setInflatedId(View.NO_ID);
            // The stub is hidden if inflation returned no view.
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
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it can skip re-measuring itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if(this.titleId == -1) {
            this.titleId = AppInfo.getTitleId(this);
        }
        boolean gettingTrackInfo;
        // On recreation, gettingTrackInfo is true when the info dialog was open or a fetch was
        // still running because a saved trackInfoItem exists. This later decides the playlist
        // load's age limit.
        if(bundle != null) {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = gettingTrackInfo;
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
        // The autoplay extra is read only on a fresh launch. After recreation the bundle is
        // non-null and autoPlayTrack stays -1, so a rotation does not restart the track.
        if(intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // The manager is already loading this playlist, for example from an earlier instance, so
        // no second load is started. Its broadcast will deliver the playlist. On a fresh launch
        // the refresh action is enabled when the playlist is expandable.
        if(Audio294160_PlaylistManager.isLoading(this)) {
            if(bundle == null) {
                // The chained assignment sets needRefresh and playlistExpandable to the same
                // result.
                this.needRefresh = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio294160_track_types, R.array.Audio294160_track_files));
            }
            if(Audio294160_PlaylistManager.isExpanding(this)) {
                this.startRefreshProgress();
            }
        }
        else {
            // A non-expandable playlist is built right away from the four resource arrays. It gets
            // the fixed id "Audio294160/playlist_0" and the persisted shuffle and repeat modes,
            // and its ownerClass is this class's name, which the download path later sends as
            // PLAYLIST_ID.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio294160_track_types, R.array.Audio294160_track_files);
            if(!this.playlistExpandable) {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio294160/playlist_0";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio294160_track_files, R.array.Audio294160_track_titles, R.array.Audio294160_track_descriptions, R.array.Audio294160_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClass = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
            else {
                // For an expandable playlist the refresh action is shown, and the list arrives
                // later. PLAYLIST_LOADED delivers it, and PLAYLIST_NOT_LOADED makes the receiver
                // start an expansion.
                this.needRefresh = true;
                // DAY_IN_MILLIS is 24 hours. The age limit is passed only when no track info
                // dialog is showing or being fetched; otherwise 0 is passed.
                this.startPlaylistLoad(!this.showingTrackInfo && !gettingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
        }
        // With STREAM_MUSIC the hardware volume keys control media volume
        // on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        // Reads the display's rotation at creation. The result stays -1 if no default display is
        // returned.
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // Passing -1 makes applyColors take the active color from the toolbar theme, because no
        // toolbar swatch is known yet.
        this.applyColors(-1);
    }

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
                        // OK and cancel both clear showingTrackInfo, so a later recreation does
                        // not reopen a dismissed dialog.
                        Audio294160.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio294160.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the task and drops the pending
                        // item. removeDialog discards the managed dialog, so the next
                        // showDialog(3) builds and prepares a fresh one.
                        if(Audio294160.this.metadataLoader != null) {
                            Audio294160.this.metadataLoader.cancel(true);
                            Audio294160.this.metadataLoader = null;
                            Audio294160.this.trackInfoItem = null;
                            Audio294160.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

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
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }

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

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        int handled = 1;
        switch(menuItem.getItemId()) {
            case R.id.refresh: {
                this.saveListIndex();
                this.startPlaylistExpand();
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            case R.id.share: {
                String shareText = "";
                // Service path: a real title (not the no_track placeholder) becomes listening_to,
                // and a remote item adds a space and its URI. For example, a remote track titled
                // "T" at URI U gives listening_to("T"), a space, then U.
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
                    shareText = this.getNowPlayingText(this.playlist.getCurrentItem());
                }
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
            // This item only shows the no_current_track toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            default: {
                handled = 0;
                break;
            }
        }
        // handled stays 1 for an item dealt with here. Zero passes the item to the superclass. The
        // repeat items fall through this way when there is no playlist.
        return handled != 0 || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause() {
        super.onPause();
        this.saveListIndex();
        this.retaining = false;
    }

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
                if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                    text = this.trackInfoTitle;
                }
                else {
                    text = this.getString(R.string.track_has_no_title);
                }
                textView.setText(text);
            }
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
            // An empty description hides the last section, and the method returns without
            // restoring scroll, since there is nothing long to scroll.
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
                    // The scroll is posted so it runs after the dialog's content has been laid
                    // out. A scrollTo before layout has no measured content to move through.
                    scrollView.post(new Runnable() {
                        @Override
                        public final void run() {
                            scrollView.scrollTo(0, Audio294160.this.trackInfoScrollY);
                        }
                    });
                }
            }
        }
        else if(id == 3) {
            final AudioItem pendingItem = this.trackInfoItem;
            if(pendingItem != null) {
                // A live stream whose URI matches lastBadHtml skips the lookup and shows the
                // dialog at once with empty info.
                if(pendingItem.source.isLive()) {
                    if(this.isNewHtml(pendingItem.uri)) {
                        this.trackInfoItem = pendingItem;
                        final AudioDownloadListener lookupListener = new AudioDownloadListener(this, pendingItem);
                        final ShoutcastLookupTask lookupTask = new ShoutcastLookupTask(lookupListener);
                        // metadataLoader is stored before execute, so cancelling the progress
                        // dialog can always reach the running task.
                        this.metadataLoader = lookupTask;
                        lookupTask.execute(new String[] {pendingItem.uri});
                        return;
                    }
                    this.showTrackInfo(pendingItem, TrackInfo.empty());
                    return;
                }
                this.trackInfoItem = pendingItem;
                final AudioMetadataCallback metadataListener = new AudioMetadataCallback(this, pendingItem);
                if(pendingItem.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    this.metadataLoader = assetTask;
                    try {
                        final String uri = pendingItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Assets live under the playlist's folder when one is set. For example,
                        // folder "sounds" and uri "a.mp3" give "sounds/a.mp3". A null or empty
                        // folder uses the uri as is.
                        final String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[] {this.getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.metadataLoader = null;
                        this.trackInfoItem = null;
                        if(this.handler != null) {
                            this.handler.post(new AudioFallbackRunnable(this, pendingItem));
                        }
                        return;
                    }
                }
                final StreamMetadataTask remoteTask = new StreamMetadataTask(metadataListener);
                this.metadataLoader = remoteTask;
                remoteTask.execute(new String[] {pendingItem.uri});
                return;
            }
            // No pending item, for example after a cancel, so the failure Runnable is posted
            // instead of starting a task.
            if(this.handler != null) {
                this.handler.post(new AudioTrackInfoFailure(this));
            }
        }
    }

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

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch(requestCode) {
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
            case 1: {
                // An empty grantResults array means the request was interrupted, and that is
                // treated the same as a denial.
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
        this.pendingRequestCode = -1;
        this.pendingType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if(this.playlistExpandable) {
            AdHelper.resume();
            final PlaylistStatus status = Audio294160_PlaylistManager.readStatus(this);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if(this.trackInfoItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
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

    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if(!this.serviceBound && !this.serviceStarted) {
            // Marked before binding, so another onStart before the callback does not bind a second
            // time.
            this.serviceStarted = true;

            final Intent audioServiceStartIntent = new Intent("com.fenrevio.KicauLovebirdOffline.audio.action.START", null, this, AudioService.class);
            audioServiceStartIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYER_TYPE", 0);

            this.bindService(audioServiceStartIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // cacheBound is false until the connection arrives, so an onStart before that sends the
        // start and bind again.
        if(!this.cacheBound) {
            final Intent cacheStartIntent = new Intent("com.fenrevio.KicauLovebirdOffline.AudioCache.action.START", null, this, AudioCacheService.class);
            this.startService(cacheStartIntent);
            this.bindService(cacheStartIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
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
            final IntentFilter playlistFilter = new IntentFilter("com.fenrevio.KicauLovebirdOffline.Audio294160.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenrevio.KicauLovebirdOffline.Audio294160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenrevio.KicauLovebirdOffline.Audio294160.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenrevio.KicauLovebirdOffline.Audio294160.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenrevio.KicauLovebirdOffline.Audio294160.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if(this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Shows the idle control state until the service connects and refreshes them again.
        this.refreshControls();
    }

    @Override
    public void onStop() {
        super.onStop();
        if(this.playlistExpandable && !Audio294160_PlaylistManager.isSaving(this)) {
            this.savePlaylistFile();
        }
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinds when a bind was requested even if its callback has not yet run.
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
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshProgress();
    }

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
     * Builds share text from an item. With a title, any artist, album and year are appended in
     * parentheses, separated by commas, and a remote item then gets a space and its URI. Without a
     * title the URI alone is used, and a null item gives empty text. The result is always
     * formatted through listening_to. For example, title T, artist A and year Y give "T (A, Y)".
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
                if(hasArtist || hasAlbum || hasYear) {
                    // Each branch starts from this opening and the closing ")" is added after
                    // them. Only the year gives "T (Y)", and only the album and year give "T (B,
                    // Y)".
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
        return this.getString(R.string.listening_to, text);
    }

    /**
     * Stores the request and then needs storage permission. If the system says to explain first, a
     * confirm dialog asks before requesting. Otherwise permission is requested directly with the
     * sound type as the request code, so onRequestPermissionsResult maps the answer back. When
     * permission is already held, the sound is set and the pending request cleared.
     */
    private void requestSetAs(final int pendingRequestCode, final int pendingType) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingType = pendingType;

        // With storage access already granted, the sound is set at once.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch(which) {
                            // Any answer other than positive drops the pending action.
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The sound type doubles as the permission request code, which
                                // onRequestPermissionsResult switches on.
                                ActivityCompat.requestPermissions(Audio294160.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio294160.this.pendingRequestCode);
                                break;
                            }
                            default: {
                                Audio294160.this.pendingRequestCode = -1;
                                Audio294160.this.pendingType = -1;
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                Audio294160.this.pendingRequestCode = -1;
                                Audio294160.this.pendingType = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio294160.this.pendingRequestCode = -1;
                        Audio294160.this.pendingType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
        }
        else {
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
     * Asks the playlist manager to load the saved JSON file if it is no older than the given age,
     * where 0 passes no age limit. The outcome arrives as a broadcast, and PLAYLIST_NOT_LOADED
     * leads to an expansion.
     */
    private void startPlaylistLoad(final long maxAgeMillisecs) {
        final Intent intent = new Intent("com.fenrevio.KicauLovebirdOffline.Audio294160.PlaylistManager.action.LOAD", null, this, Audio294160_PlaylistManager.class);
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILENAME", "Audio294160_playlist.json");
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * Package-private so other classes in the package can reset the track-info fetch state. Each
     * of these three helpers clears or zeroes one field.
     */
    void clearLookupTask() {
        this.metadataLoader = null;
    }

    void clearPendingTrackInfo() {
        this.trackInfoItem = null;
    }

    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }

    /**
     * Fetch state is cleared at once, and the dialog swap is posted to the main thread through
     * handler, whichever thread called this. With real info, the title gets the item's description
     * after a blank line, and the Shoutcast section lists online status, listeners, peak, maximum
     * and bitrate on separate lines. Artist, album and year are blanked so their sections hide.
     * Without a handler nothing is shown.
     */
    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
        this.metadataLoader = null;
        this.trackInfoItem = null;
        if(this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio294160.this.removeDialog(3);
                    String trackInfoShoutcast;
                    // Compared by identity with the shared empty instance, which stands for "no
                    // data".
                    if(trackInfo != null && trackInfo != TrackInfo.empty()) {
                        final String lineSeparator = System.getProperty("line.separator");
                        if(trackInfo.getDescription().length() > 0) {
                            Audio294160.this.trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + trackInfo.getDescription();
                        }
                        else {
                            Audio294160.this.trackInfoTitle = audioItem.title;
                        }
                        trackInfoShoutcast = Audio294160.this.getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio294160.this.getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + lineSeparator + Audio294160.this.getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + lineSeparator + Audio294160.this.getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + lineSeparator + Audio294160.this.getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    else {
                        Audio294160.this.trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    Audio294160.this.trackInfoShoutcast = trackInfoShoutcast;
                    Audio294160.this.trackInfoArtist = "";
                    Audio294160.this.trackInfoAlbum = "";
                    Audio294160.this.trackInfoYear = "";
                    Audio294160.this.trackInfoDescription = audioItem.description;
                    Audio294160.this.trackInfoScrollY = 0;
                    Audio294160.this.showingTrackInfo = true;
                    Audio294160.this.showDialog(2);
                    Audio294160.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        // SHUFFLE keeps the current drawable and only tints it with the active color. Other modes
        // reset the drawable and tint it inactive.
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
     * The mode is applied to the activity's playlist, which is reshuffled when the mode is
     * SHUFFLE, and then to the service's playlist. The service's list is reshuffled only when it
     * does not already share the activity's shuffle order, or when the activity has no playlist.
     * The mode is persisted and the toast shown only for a non-empty message.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if(this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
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
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getShuffleMode reads the new value back at once.
                edit.commit();
            }
        }
        if(toastMessage != null && toastMessage.length() > 0) {
            this.showToastMessage(toastMessage);
        }
    }

    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        // ONE_TRACK switches to the repeat-one icon. ALL_TRACKS and other modes use the plain
        // repeat icon, and the mode decides whether the tint is active or inactive.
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

    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        // The service gets the mode even when it is playing another playlist, and the activity's
        // playlist is updated as well. The mode is persisted under REPEAT_MODE.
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

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by its which argument.
        // Dismissing by back or outside touch goes to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void updatePlayButtons(final boolean playing) {
        // Pause appears only while playing and only when the service holds this playlist. Exactly
        // one of the two buttons is visible whenever both views exist.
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

    private boolean isCachedFilePresent(final String fileName) {
        // False without a bound cache service or with an empty name. Otherwise it checks whether
        // the cache path's file exists. CacheSyncTask calls this from its background thread.
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getCachePath(fileName)).exists();
    }

    private boolean isNewHtml(final String html) {
        // False for null and for the URI recorded as lastBadHtml, so only other URIs trigger a
        // Shoutcast lookup.
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Stores the request and asks for confirmation. OK opens the system write-settings page for
     * this package with request code 50, and onActivityResult continues from there. Any other
     * answer or a cancel drops the request.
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
                        Audio294160.this.startActivityForResult(intent, 50);
                        break;
                    }
                    default: {
                        Audio294160.this.pendingRequestCode = -1;
                        Audio294160.this.pendingType = -1;
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        Audio294160.this.pendingRequestCode = -1;
                        Audio294160.this.pendingType = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio294160.this.pendingRequestCode = -1;
                Audio294160.this.pendingType = -1;
            }
        });
    }

    private void applyPlaylist(final Playlist playlist) {
        // Moves a newly loaded playlist onto the service. When the service holds a different list
        // object with the same playlist identity, the current track is carried over. The service's
        // index is kept if it still points at the playing item, and otherwise the new list is
        // searched by item and then by URI. A different playlist identity leaves the service
        // untouched.
        if(this.audioService == null || playlist == null) {
            return;
        }

        final Playlist servicePlaylist = this.audioService.getPlaylist();
        if(servicePlaylist != null) {
            Playlist.prepare();
            if(!servicePlaylist.isSameAs(this.playlist)) {
                if(!servicePlaylist.isSamePlaylist(playlist)) {
                    return;
                }

                // For example, if the service's index 5 no longer holds its playing item, indexOf
                // finds it at 7 in the new list. An index that stays -1 leaves the new list's
                // cursor as it was.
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
            // The service's playback state is copied onto the new list before the list is handed
            // over.
            playlist.playbackState = this.audioService.getPlaybackState();
        }
        this.audioService.setPlaylist(playlist);
        this.audioService.startPosition = 0;
    }

    private void showToastMessage(final String message) {
        // One Toast instance is reused, so a quick series of mode changes replaces the text of the
        // same toast instead of queuing several. Null or empty messages are ignored.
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

    private void applyColors(final int activeColor) {
        // -1 means the active color comes from the toolbar theme's primary color. The inactive
        // color is that theme's contrast against the active color, or equal to the active color
        // when the theme cannot be resolved, which is a result of 0. Play, pause, prev, next and
        // the text fields get the active color, and the shuffle and repeat buttons get the
        // inactive one.
        if(activeColor == -1) {
            final int resolveThemeResource = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if(resolveThemeResource != 0) {
                this.activeColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemeContext(this, resolveThemeResource));
            }
        }
        else {
            this.activeColor = activeColor;
        }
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
     * The first argument is a playlist index, and type is a sound type of 1, 2 or 4. External storage
     * must be mounted, the index valid and the source not live. Only a ringtone is refused on
     * devices without telephony.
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
                    if (!item.source.isLive()) {
                        // Without telephony a ringtone request only toasts. Notification and alarm
                        // sounds still go to the service, and on phones all three types do.
                        if (!this.isPhoneDevice()) {
                            if (type == RingtoneManager.TYPE_RINGTONE) {
                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                            } else {
                                // SetRingtoneService gets the item, the playlist folder for
                                // resolving its file and the type. SetRingtoneReceiver, registered
                                // in onStart, toasts the RINGTONE_SET or ERROR broadcast.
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
                        // getSoundTypeName accepts only the three RingtoneManager types that the
                        // callers here pass.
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
     * Moves the cursor, then looks the item up through the adapter. A missing adapter, an invalid
     * index or an unbound service stops here without a play intent. Otherwise the service receives
     * the playlist and a PLAY intent for the index.
     */
    private void playTrack(final int currentIndex) {
        if(this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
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
        // Nulling titleView makes the next refreshControls rewrite the title from the service.
        this.titleView = null;
        // If not bound yet, this binds with the same intent and returns. The connection callback
        // refreshes the controls.
        if(!this.serviceBound) {
            this.serviceStarted = true;
            this.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            return;
        }
        this.refreshControls();
    }

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name. Any other value throws
     * IllegalArgumentException.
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

    private void setTrackTitle(final String statusText) {
        // statusText is recorded even when the view is missing, so saved state and later
        // comparisons still see it.
        this.statusText = statusText;
        if(this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if(this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Seeds the manager's static slot with an empty playlist carrying the id, load mode, persisted
     * modes and owner. It then sends the four resource array ids and the filename, asking the
     * manager to save after expanding. The progress spinner runs until PLAYLIST_EXPANDED or an
     * ERROR_EXPANDING status stops it.
     */
    private void startPlaylistExpand() {
        final Intent intent = new Intent("com.fenrevio.KicauLovebirdOffline.Audio294160.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio294160_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio294160/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Audio294160_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294160_track_files);
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294160_track_titles);
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294160_track_descriptions);
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294160_track_types);
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILENAME", "Audio294160_playlist.json");
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshProgress();
    }

    private void refreshList() {
        if(this.recyclerView == null) {
            return;
        }
        // The first call creates the adapter and passes this activity for its first three
        // parameters. Later calls swap the playlist into the existing adapter and keep its state.
        if(this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio294160));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if(playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListIndex();
        // Autoplay runs here only once the service is known. The requested index plays when the
        // service is preparing or is paused on another playlist, and the request is consumed
        // either way. Without a service, onServiceConnected handles autoplay.
        if(this.playlist != null && this.audioService != null) {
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
     * Shuffle and repeat modes live in this named private file, separate from the per-activity
     * preferences used for the list position.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.fenrevio.KicauLovebirdOffline.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        // The saved preference wins. getSavedRepeatMode defaults to OFF, so the playlist and
        // service fallbacks apply only when no preferences object is returned. A stored name that
        // is not a RepeatMode constant makes valueOf throw IllegalArgumentException.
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
        // Same precedence as repeat mode, with SEQUENTIAL as the stored default.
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

    private void restoreListIndex() {
        // getPreferences uses a file private to this activity. With no saved index the list
        // scrolls to row 0.
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if(this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListIndex() {
        if(this.layoutManager == null) {
            return;
        }
        int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        // -1 means no row is fully visible, for example in an empty list, and that is saved as row
        // 0.
        if(firstCompletelyVisibleItemPosition == -1) {
            firstCompletelyVisibleItemPosition = 0;
        }
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if(preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if(edit != null) {
                edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                if(this.playlist != null) {
                    // Playback state and current index are saved alongside the scroll position.
                    edit.putString("playerState", this.playlist.playbackState.name());
                    edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                }
                edit.commit();
            }
        }
    }

    private boolean isPlaylistActive() {
        // True only when the service is bound and holds the same playlist as the activity. Many UI
        // updates use this to ignore a service playing another screen's list.
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Settings.System.canWrite exists from API 23. Earlier releases need no runtime check and
        // report true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    private boolean isPhoneDevice() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        // A null TelephonyManager counts as a phone. Only PHONE_TYPE_NONE marks a device without
        // telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshProgress() {
        // With the refresh item present, its action view expands now. Otherwise the request is
        // remembered for onCreateOptionsMenu.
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

    private void refreshControls() {
        // With no service, or a service on another playlist, every control is reset to idle with
        // the no_track title. Otherwise the seek bar is enabled and sized to the duration, the
        // title is filled only when none or the placeholder is shown, and position and times are
        // set. While playing, a once-per-second progress update is scheduled.
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if(this.seekBar == null) {
            return;
        }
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
            if(this.titleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                this.setTrackTitle(this.audioService.getTrackTitle());
            }
            final int position = this.audioService.getPosition();
            // -1 means the service has no position, which shows as 0:00.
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
            if(this.audioService.isPlaying()) {
                // Posting through the seek bar uses the view's handler on the main thread, so the
                // updater can touch views.
                this.seekBar.postDelayed(this.progressUpdater, 1000L);
            }
        }
        else {
            this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                // Only user drags seek, which keeps programmatic setProgress calls from feeding
                // back. The seek goes to the service only when it holds this playlist, but the
                // time label follows the thumb either way.
                if(fromUser && Audio294160.this.audioService != null) {
                    if(Audio294160.this.isPlaylistActive()) {
                        Audio294160.this.audioService.seekTo(progress);
                    }
                    Audio294160.this.setCurrentTime(TimeFormat.format(progress));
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
     * Reschedules itself every 1000 ms while the service plays. The chain ends once playback
     * stops, or once the service or seekBar is null, which onStop and onDestroy cause.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio294160.this.audioService != null && Audio294160.this.seekBar != null) {
                int position = Audio294160.this.audioService.getPosition();
                if(position != -1) {
                    Audio294160.this.seekBar.setProgress(position);
                    Audio294160.this.setCurrentTime(TimeFormat.format(position));

                } else {
                    Audio294160.this.seekBar.setProgress(position);
                    Audio294160.this.setCurrentTime("0:00");
                }
                if(Audio294160.this.audioService.isPlaying()) {
                    Audio294160.this.seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * The playlist must be in the manager's static slot before the SAVE intent starts, because the
     * intent carries only the filename.
     */
    private void savePlaylistFile() {
        final Intent intent = new Intent("com.fenrevio.KicauLovebirdOffline.Audio294160.PlaylistManager.action.SAVE", null, this, Audio294160_PlaylistManager.class);
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILENAME", "Audio294160_playlist.json");
        Audio294160_PlaylistManager.setLoadedPlaylist(this.playlist);
        this.startService(intent);
    }

    private void stopBlink() {
        // Besides stopping the timer, it leaves the current-time label visible, so a blink does
        // not end with the label hidden.
        if(this.blinkTimer != null && this.currentTimeView != null) {
            this.blinkTimer.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * On connect, the controls refresh and blinking starts if the service is paused on this
     * playlist. A service with an empty list receives the activity's playlist. A service already
     * holding the same playlist has its instance adopted by the activity. Any pending autoplay
     * then runs, and the indicators are redrawn.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Audio294160.this.audioService = (AudioService) ((ServiceBinder)binder).serviceRef.get();
            Audio294160.this.serviceBound = true;
            Audio294160.this.refreshControls();
            if (Audio294160.this.audioService != null && isPlaylistActive()
                    && Audio294160.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused
                    && Audio294160.this.blinkTimer != null) {
                Audio294160.this.blinkTimer.start();
            }
            if (Audio294160.this.playlist != null && Audio294160.this.audioService != null) {
                final Playlist audioServicePlaylist = Audio294160.this.audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    Audio294160.this.audioService.setPlaylist(Audio294160.this.playlist);
                    Audio294160.this.audioService.startPosition = 0;
                    Audio294160.this.audioService.setAutoPlay(false);
                } else if (Audio294160.this.playlist.isSamePlaylist(audioServicePlaylist)) {
                    // From here the activity and service share one Playlist object, so a cursor
                    // move on either side is seen by both, and the adapter is pointed at it too.
                    Audio294160.this.playlist = audioServicePlaylist;
                    Audio294160.this.audioService.startPosition = 0;
                    Audio294160.this.audioService.setAutoPlay(false);
                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio294160.this.recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // Both flags are cleared after starting a track, so a later reconnect does not
                // replay it.
                if (Audio294160.this.autoPlayTrack >= 0) {
                    Audio294160.this.playTrack(Audio294160.this.autoPlayTrack);
                    Audio294160.this.autoPlayTrack = -1;
                    Audio294160.this.autoPlayFirst = false;
                } else if (Audio294160.this.autoPlayFirst) {
                    Audio294160.this.playTrack(0);
                    Audio294160.this.autoPlayFirst = false;
                }
            }

            Audio294160.this.updateShuffleIndicator(Audio294160.this.getShuffleMode());
            Audio294160.this.updateRepeatIndicator(Audio294160.this.getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the bound flag is cleared. onStart uses it together with serviceStarted to
            // decide whether to bind again.
            Audio294160.this.serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The cache service first merges the "audio_cache.dat" file and then selects this
            // screen's own "Audio294160_cache.dat", so the selected file holds the merged records.
            Audio294160.this.cacheService = (AudioCacheService) ((ServiceBinder)binder).serviceRef.get();
            Audio294160.this.cacheBound = true;
            Audio294160.this.cacheService.mergeAndDeleteCache("audio_cache.dat");
            Audio294160.this.cacheService.selectCacheFile("Audio294160_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Audio294160.this.cacheBound = false;
            Audio294160.this.cacheListener = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible while paused. Pausing
     * starts it, and stopBlink or onDestroy stop it.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (Audio294160.this.currentTimeView != null) {
                if (Audio294160.this.blinkOn) {
                    Audio294160.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Audio294160.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Audio294160.this.blinkOn = !Audio294160.this.blinkOn;
            }
        }
    });

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
            super();
        }

        /**
         * Turns the ringtone service's outcome into a toast. Other actions are ignored.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(Audio294160.this, R.string.sound_set, Toast.LENGTH_LONG).show();
            } else if ("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio294160.this, R.string.unable_to_set_sound, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * cancel(true) interrupts the previous task, and both of its loops check isCancelled on each
     * item, so it stops early. The new task is given the activity before execute.
     */
    private void syncCache() {
        if(this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new CacheSyncTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.LOADED".equals(action)) {
                Audio294160.this.syncCache();
            }
            else if("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.ERROR_MESSAGE");
                if(message != null) {
                    Toast.makeText(Audio294160.this, message, Toast.LENGTH_LONG).show();
                }
            }
            final RecyclerView.Adapter adapter = Audio294160.this.recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if(!Audio294160.this.isPlaylistActive()) {
                return;
            }

            if("com.fenrevio.KicauLovebirdOffline.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.STATE");
                intent.getIntExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYER_TYPE", 0);
                switch(AudioService.PlaybackState.valueOf(state)) {
                    case Stopped:
                        if(Audio294160.this.seekBar == null) {
                            Audio294160.this.seekBar = (SeekBar)Audio294160.this.findViewById(R.id.seekbar);
                        }
                        if(Audio294160.this.seekBar != null) {
                            Audio294160.this.seekBar.setProgress(0);
                        }
                        Audio294160.this.setCurrentTime("0:00");
                        Audio294160.this.updatePlayButtons(false);
                        Audio294160.this.stopBlink();
                        // Stopping blanks a real track title but leaves the no_track placeholder
                        // in place.
                        if(Audio294160.this.statusText != null && !Audio294160.this.statusText.equals(Audio294160.this.getString(R.string.no_track))) {
                            Audio294160.this.setTrackTitle("");
                        }
                        break;
                    case Paused:
                        Audio294160.this.updatePlayButtons(false);
                        if(Audio294160.this.blinkTimer != null) {
                            Audio294160.this.blinkTimer.start();
                        }
                        break;
                    case Preparing:
                        if(Audio294160.this.audioService != null) {
                            Audio294160.this.setTrackTitle(Audio294160.this.audioService.getTrackTitle());
                        }
                        Audio294160.this.updatePlayButtons(true);
                        Audio294160.this.stopBlink();
                        if(Audio294160.this.seekBar != null) {
                            Audio294160.this.seekBar.setProgress(0);
                        }
                        Audio294160.this.setCurrentTime("0:00");
                        break;
                    case Playing:
                        // refreshControls reschedules the progress updater and recomputes duration
                        // and title for the playing track.
                        Audio294160.this.refreshControls();
                        Audio294160.this.updatePlayButtons(true);
                        Audio294160.this.stopBlink();
                        break;
                    default:
                        break;
                }

                Audio294160.this.syncCache();
                final RecyclerView.Adapter adapter = Audio294160.this.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if("com.fenrevio.KicauLovebirdOffline.broadcast.POSITION_CHANGED".equals(action)) {
                if(Audio294160.this.seekBar != null) {
                    final int position = intent.getIntExtra("com.fenrevio.KicauLovebirdOffline.extra.SEEK_POSITION", 0);
                    Audio294160.this.seekBar.setProgress(position);
                    Audio294160.this.setCurrentTime(TimeFormat.format(position));
                }
            }
            else if("com.fenrevio.KicauLovebirdOffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackTitle = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.NOW_PLAYING_TEXT");
                // Empty text shows the placeholder. New text that arrives while the service is
                // stopped and a real title is showing blanks the title instead.
                if(trackTitle == null || trackTitle.length() == 0) {
                    trackTitle = Audio294160.this.getString(R.string.no_track);
                }
                else if(Audio294160.this.audioService != null && Audio294160.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio294160.this.statusText != null && !Audio294160.this.statusText.equals(Audio294160.this.getString(R.string.no_track))) {
                    trackTitle = "";
                }
                Audio294160.this.setTrackTitle(trackTitle);
            }
            else if("com.fenrevio.KicauLovebirdOffline.broadcast.TRACK_CHANGED".equals(action)) {}
            else if("com.fenrevio.KicauLovebirdOffline.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.ERROR_MESSAGE");
                if(message != null) {
                    Audio294160.this.setTrackTitle(message);
                }
            }
        }
    }

    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Reconciles every playlist item's cache record with the file system, the network and
         * playback. A pinned record loses its downloaded flag unless on Wi-Fi with the file
         * present, and an unpinned DOWNLOADED record is reconfirmed the same way or reset to NONE.
         * The result reports whether any record changed.
         */
        Audio294160 activity;

        @Override
        protected final Boolean doInBackground(final Void... params) {
            boolean changed = false;
            if(this.activity.playlist != null && this.activity.cacheService != null) {
                final boolean wifi = NetworkState.isWifi();
                final boolean online = NetworkState.isOnline();
                if(this.activity.audioService != null) {
                    final boolean matches = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    // When the service holds another playlist, an empty item stands in for the
                    // current track. matches is false then, so the current-track update below
                    // never runs.
                    if(matches) {
                        currentItem = this.activity.audioService.getCurrentItem();
                    }
                    else {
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
                                if(cacheItem.pinned) {
                                    if(!(wifi && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if(cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if(wifi && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when online, and only for
                                // downloadable, non-live items. PLAYING or STREAMING records that
                                // do not belong to the service's current track are reset to
                                // STOPPED.
                                if(online && state == CacheItem.CacheState.QUEUED) {
                                    if(item.isDownloadable() && !item.source.isLive()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!matches || !sameTrack)) {
                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, or PAUSED. Any other service state leaves the record
                            // untouched.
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
                    // Without a service only the pinned and downloaded rules apply. No playback
                    // states are changed.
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
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Boolean cacheChanged) {
            // Redraws only when this task was not cancelled and reported a change.
            if(!this.isCancelled() && cacheChanged && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if("com.fenrevio.KicauLovebirdOffline.Audio294160.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean handToService = true;
                // This decision must be made against the old playlist, before it is replaced. The
                // new list goes to the service only when the service has none or held the list
                // being replaced.
                if(Audio294160.this.audioService == null || (Audio294160.this.audioService.getPlaylist() != null && !Audio294160.this.audioService.getPlaylist().isSamePlaylist(Audio294160.this.playlist))) {
                    handToService = false;
                }
                final Playlist.RepeatMode repeatMode = Audio294160.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio294160.this.getShuffleMode();
                final Playlist loadedPlaylist = Audio294160_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist != null) {
                    Audio294160.this.playlist = loadedPlaylist;
                    // The activity's persisted modes override the modes the loaded playlist
                    // carried.
                    Audio294160.this.playlist.repeatMode = repeatMode;
                    Audio294160.this.playlist.shuffleMode = shuffleMode;
                    Audio294160.this.applyPlaylist(Audio294160.this.playlist);
                    Audio294160.this.refreshList();
                    Audio294160.this.updateShuffleIndicator(Audio294160.this.getShuffleMode());
                    Audio294160.this.updateRepeatIndicator(Audio294160.this.getRepeatMode());
                    // Only the loaded branch saves here. An expansion was requested with
                    // SAVE_AFTER_EXPANDING, so the manager saves in that case.
                    Audio294160.this.savePlaylistFile();
                    if(handToService) {
                        Audio294160.this.audioService.setPlaylist(Audio294160.this.playlist);
                        Audio294160.this.audioService.startPosition = 0;
                    }
                    Audio294160.this.refreshControls();
                    if(Audio294160.this.audioService != null && Audio294160.this.isPlaylistActive() && Audio294160.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio294160.this.blinkTimer != null) {
                        Audio294160.this.blinkTimer.start();
                    }
                }
            }
            else if("com.fenrevio.KicauLovebirdOffline.Audio294160.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio294160.this.startPlaylistExpand();
            }
            else if("com.fenrevio.KicauLovebirdOffline.Audio294160.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean handToService = true;
                if(Audio294160.this.audioService == null || (Audio294160.this.audioService.getPlaylist() != null && !Audio294160.this.audioService.getPlaylist().isSamePlaylist(Audio294160.this.playlist))) {
                    handToService = false;
                }
                final Playlist.RepeatMode repeatMode2 = Audio294160.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode2 = Audio294160.this.getShuffleMode();
                final Playlist loadedPlaylist2 = Audio294160_PlaylistManager.getLoadedPlaylist();
                if(loadedPlaylist2 != null) {
                    Audio294160.this.playlist = loadedPlaylist2;
                    Audio294160.this.playlist.repeatMode = repeatMode2;
                    Audio294160.this.playlist.shuffleMode = shuffleMode2;
                    Audio294160.this.applyPlaylist(Audio294160.this.playlist);
                    Audio294160.this.refreshList();
                    Audio294160.this.updateShuffleIndicator(Audio294160.this.getShuffleMode());
                    Audio294160.this.updateRepeatIndicator(Audio294160.this.getRepeatMode());
                    if(handToService) {
                        Audio294160.this.audioService.setPlaylist(Audio294160.this.playlist);
                        Audio294160.this.audioService.startPosition = 0;
                    }
                }
                Audio294160.this.stopRefreshProgress();
            }
            else if("com.fenrevio.KicauLovebirdOffline.Audio294160.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if("com.fenrevio.KicauLovebirdOffline.Audio294160.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String status = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.STATUS");
                if(status != null) {
                    switch(PlaylistStatus.valueOf(status)) {
                        case ERROR_EXPANDING:
                            Audio294160.this.stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
