/*
 * Runs one playlist screen. It shows the tracks in a RecyclerView, drives playback through the
 * bound AudioService, and handles downloads and cached copies through the bound AudioCacheService.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Audio294163_PlaylistManager to load or expand it; that service answers with local broadcasts
 * that replace the playlist field and hand it to the player. onStart binds both services and
 * registers four local receivers, and onStop releases all of them, so the receivers only get
 * broadcasts between those two callbacks. User actions reach the player as intents sent with
 * startService, while state, position and error broadcasts come back to update the seek bar, time
 * labels, title and play or pause button; SyncCacheTask reconciles each track's cache state with
 * the player in the background.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Acts as its own click listener for the control buttons and as the adapter's item and context
 * menu listener, so row taps arrive in onTrackSelected and row long-presses in
 * onCreateTrackContextMenu.
 */
public class Audio294163 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the "material" style.
     */
    private static AndromoActivity.ParentChecker parentChecker;
    private static boolean enabled;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Resource id of the app title, used when share text would otherwise be empty; it is -1 until
     * onCreate asks AppInfo.getTitleId for it.
     */
    int shareFallbackId;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding is set as soon as
     * bindService is called. onStop unbinds when either is set, so a bind still in progress is
     * also released, and onStart never binds twice while one is pending.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * The receivers are created in onStart and set back to null in onStop after unregistering; a
     * null field is what tells onStart to register again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioService audioService;
    private CacheBinding cacheRequest;
    /**
     * At most one SyncCacheTask is kept here: syncCache cancels the previous one before starting
     * the next, and onStop cancels it.
     */
    private SyncCacheTask cacheSyncTask;
    /**
     * True between the cache connection's onServiceConnected and either its onServiceDisconnected
     * or onStop. Callers test cacheService for null and fall back to sending intents to the cache
     * service when it is not bound.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private ServiceConnection playerConnection;
    private ServiceConnection cacheConnection;
    private PlayerType streamMode;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitle, kept even when the title view is not found. It is saved as
     * "StatusText" and compared with the no_track string to decide whether a newer title may
     * replace it.
     */
    private String statusText;
    /**
     * Looked up again by refreshPlaybackUi each time and cleared in onStop, so handlers test it
     * for null before use.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Started when the player is paused on this playlist and stopped by stopBlink or onDestroy;
     * each tick toggles currentTimeView.
     */
    private BlinkController timeBlinker;
    private Playlist playlist;
    /**
     * Reposts itself every 1000 ms only while the service reports isPlaying, so the loop ends by
     * itself on pause or stop, and refreshPlaybackUi starts it again.
     */
    private Runnable progressUpdater;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action from the options menu, or null when the menu has not been created yet or
     * the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * True when a refresh spinner was asked for before refreshItem existed; onCreateOptionsMenu
     * starts the spinner then. Saved across recreation as "StartProgressWhenActionReady".
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist can
     * be expanded.
     */
    private boolean needRefreshAction;
    private boolean retainingInstance;
    /**
     * Result of Playlist.isExpandable for this screen's track arrays. An expandable playlist is
     * loaded, expanded and saved through the playlist manager service; otherwise it is built
     * directly in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, refreshList or the player connection starts track 0 once both the playlist and
     * the service are available, then clears it.
     */
    private boolean pendingAutoPlay;
    /**
     * Pending sound request: the code is 1, 2 or 3 for ringtone, notification or alarm, and the
     * index is the playlist row. Both are -1 when nothing is pending. They carry the request
     * across the storage permission prompt and the write settings screen and are reset after use
     * or refusal.
     */
    private int permissionRequestCode;
    private int permissionTrackIndex;
    private Toast toast;
    /**
     * Tint for play, pause, previous, next and the title and time texts; replaced by
     * applyToolbarColors in onCreate and again when the toolbar swatch is ready.
     */
    private int accentColor;
    /**
     * Tint for the shuffle and repeat indicators when off; applyToolbarColors derives it from
     * accentColor as the toolbar theme's contrast color.
     */
    private int baseColor;
    /**
     * Each flag gates one context menu entry, both when the menu is built and when its entry is
     * selected.
     */
    private boolean ringtoneMenuEnabled;
    private boolean notificationMenuEnabled;
    private boolean alarmMenuEnabled;
    private boolean shareMenuEnabled;
    private boolean shareActionVisible;
    /**
     * Visibility to apply on the next blink tick; flipped after each tick.
     */
    private boolean blinkVisible;
    private final Handler handler;
    private int initialRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is consumed
     * once, by the player connection or by refreshList, whichever first finds both a playlist and
     * a service.
     */
    private int autoPlayTrack;
    private int toolbarColor;
    /**
     * Inflated in onCreateDialog for dialog 2 and filled in onPrepareDialog; onSaveInstanceState
     * reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, saved while it shows and applied after the
     * description is laid out; reset to 0 for each new lookup result.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are what dialog 2 shows; each null or empty section is hidden. They
     * are saved and restored with the instance state so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while dialog 2 is meant to be visible; cleared by its OK button or by cancelling, and
     * onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being looked up while dialog 3 shows. It is saved as "GettingTrackInfo"
     * so that after recreation onCreate knows a lookup was under way and onPrepareDialog for
     * dialog 3 can start it again.
     */
    AudioItem pendingTrackItem;
    /**
     * Running lookup task, cancelled when dialog 3 is cancelled or the activity is destroyed.
     */
    ItemTask pendingTask;
    /**
     * Uri compared by isDifferentFrom: a live item whose uri equals it shows empty info without a
     * new lookup. Being volatile, a write made on another thread is seen by the UI thread.
     */
    volatile String lastFailedHtml;
    
    /**
     * Sets the -1 sentinels and creates the two connections and two runnables here, because each
     * of them reads and writes this activity's fields.
     */
    public Audio294163() {
        super();
        this.shareFallbackId = -1;
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
        this.streamMode = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = -536870913;
        this.baseColor = -536870913;
        this.ringtoneMenuEnabled = true;
        this.notificationMenuEnabled = true;
        this.alarmMenuEnabled = true;
        this.shareMenuEnabled = true;
        this.shareActionVisible = true;
        this.blinkVisible = false;
        this.handler = new Handler();
        this.initialRotation = -1;
        this.autoPlayTrack = -1;
        // Called on the main thread after bindService connects. It takes the service object,
        // refreshes the controls, reconciles the service's playlist with this screen's one, and
        // then starts any pending auto play.
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                // The binder only holds a reference, so get() can yield null; the checks below
                // cover that case.
                Audio294163.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                Audio294163.this.serviceBound = true;
                // Refreshing first makes the seek bar, times and title reflect the service before
                // the playlists are compared.
                Audio294163.this.refreshPlaybackUi();
                // A service already paused on this playlist makes the time label blink, the same
                // as a Paused broadcast does.
                if (Audio294163.this.audioService != null && Audio294163.this.isPlayingCurrentPlaylist() && Audio294163.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (Audio294163.this.timeBlinker != null) {
                        Audio294163.this.timeBlinker.start();
                    }
                }
                // Reconciliation needs both a local playlist and a service; without a local
                // playlist the service's list is left as it is.
                if (Audio294163.this.playlist != null && Audio294163.this.audioService != null) {
                    final Playlist audioServicePlaylist = Audio294163.this.audioService.getPlaylist();
                    // A service playlist that is null or empty is replaced by this screen's one; a
                    // non-empty one that isSamePlaylist rejects is left alone.
                    if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                        // Same playlist: the service's instance is adopted so the current row and
                        // playback state shown in the list are the ones the service uses, and the
                        // adapter gets that instance.
                        if (Audio294163.this.playlist.isSamePlaylist(audioServicePlaylist)) {
                            Audio294163.this.playlist = audioServicePlaylist;
                            // startPosition 0 and auto play off keep the service from resuming an
                            // old position or starting on its own after this reconciliation.
                            Audio294163.this.audioService.startPosition = 0;
                            Audio294163.this.audioService.setAutoPlay(false);
                            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio294163.this.recyclerView.getAdapter();
                            if (playlistAdapter != null) {
                                playlistAdapter.setPlaylist(audioServicePlaylist);
                            }
                        }
                    }
                    else {
                        Audio294163.this.audioService.setPlaylist(Audio294163.this.playlist);
                        Audio294163.this.audioService.startPosition = 0;
                        Audio294163.this.audioService.setAutoPlay(false);
                    }
                    // An explicit track from the launch intent wins over pendingAutoPlay; both are
                    // cleared so a later reconnect does not start playback again.
                    if (Audio294163.this.autoPlayTrack >= 0) {
                        Audio294163.this.playTrack(Audio294163.this.autoPlayTrack);
                        Audio294163.this.autoPlayTrack = -1;
                        Audio294163.this.pendingAutoPlay = false;
                    }
                    else if (Audio294163.this.pendingAutoPlay) {
                        Audio294163.this.playTrack(0);
                        Audio294163.this.pendingAutoPlay = false;
                    }
                }
                // Indicators are redrawn after binding because getShuffleMode and getRepeatMode
                // may fall back to the service's modes.
                Audio294163.this.updateShuffleIndicator(Audio294163.this.getShuffleMode());
                Audio294163.this.updateRepeatIndicator(Audio294163.this.getRepeatMode());
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                // Only the flag is cleared; audioService keeps its old reference until onDestroy.
                Audio294163.this.serviceBound = false;
            }
        };
        // Connection to the cache service: once connected it prepares this screen's cache file,
        // and on disconnect it drops the pending cache request.
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service) {
                Audio294163.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                Audio294163.this.cacheBound = true;
                // On every connect "audio_cache.dat" goes through mergeAndDeleteCache first, and
                // only then is "Audio294163_cache.dat" selected, so the selection is the last step
                // the service sees.
                Audio294163.this.cacheService.mergeAndDeleteCache("audio_cache.dat");
                Audio294163.this.cacheService.selectCacheFile("Audio294163_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName name) {
                Audio294163.this.cacheBound = false;
                Audio294163.this.cacheRequest = null;
            }
        };
        // Blinks the current time while playback is paused
        this.timeBlinker = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                if (Audio294163.this.currentTimeView != null) {
                    // Visibility toggles between VISIBLE and INVISIBLE. INVISIBLE keeps
                    // the view's space, so the controls don't shift while blinking.
                    Audio294163.this.currentTimeView.setVisibility((Audio294163.this.blinkVisible ? View.VISIBLE : View.INVISIBLE));
                    Audio294163.this.blinkVisible = !Audio294163.this.blinkVisible;
                }
            }
        });
        // Polls the service while playing. getPosition returns -1 when there is no position; the
        // label then shows 0:00 instead of a formatted time.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                if (Audio294163.this.audioService != null && Audio294163.this.seekBar != null) {
                    final int position = Audio294163.this.audioService.getPosition();
                    if (position != -1) {
                        Audio294163.this.seekBar.setProgress(position);
                        Audio294163.this.setCurrentTime(TimeFormat.format(position));
                    }
                    else {
                        Audio294163.this.seekBar.setProgress(position);
                        Audio294163.this.setCurrentTime("0:00");
                    }
                    // Not reposting when playback is not running stops the polling without any
                    // separate cancel call.
                    if (Audio294163.this.audioService.isPlaying()) {
                        Audio294163.this.seekBar.postDelayed(Audio294163.this.progressUpdater, 1000L);
                    }
                }
            }
        };
    }
    
    static {
        // Runs once when the class is loaded, so every instance shares one ParentChecker.
        Audio294163.parentChecker = new AndromoActivity.ParentChecker();
        Audio294163.enabled = true;
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Saves the lookup item, track info text, menu flags and status so onCreate can rebuild
        // the same screen.
        super.onSaveInstanceState(outState);
        // A null item is simply not stored; getParcelable then returns null in onCreate.
        if (this.pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        outState.putString("LastBad7Html", this.lastFailedHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // Scroll position is only captured while dialog 2 is showing; otherwise no value is
        // written and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // Sets up the controls, list and colors, restores saved fields, and then either builds the
        // playlist at once or asks the playlist manager for it.
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Audio294163_activity_title);
        // The control bar is inflated from a stub into this layout; if inflation yields nothing
        // the stub is hidden.
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id from its own layout file.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Buttons are cached in fields here and reused by updatePlayButtons, which looks them up
        // itself while they are still null.
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        // The recycler is used without a null check here and in the other methods that call
        // getAdapter on it, so a layout without R.id.recycler throws here.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // letting it skip a relayout for them.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.shareFallbackId == -1) {
            this.shareFallbackId = AppInfo.getTitleId(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when dialog 2 was showing or a lookup was pending before
        // recreation; it later selects the cache age passed to loadPlaylist.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastFailedHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // A restored status also refills the title view, so text set by a broadcast survives
            // recreation.
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }
        final Intent intent = this.getIntent();
        // The auto play extra is read only on a fresh launch, so recreating the activity does not
        // start the same track again.
        if (intent != null && savedInstanceState == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingAutoPlay = false;
        // When the manager is idle, an expandable playlist is requested with loadPlaylist, while a
        // plain one is built here from the four resource arrays and shown at once.
        if (!Audio294163_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio294163_track_types, R.array.Audio294163_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Cache age: DateUtils.DAY_IN_MILLIS, 86400000 ms, on a normal start, or 0 when a
                // track info dialog was showing or being fetched. A first launch passes 86400000;
                // a rotation with dialog 2 open passes 0.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else {
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds with the same id string, so a list built here and an
                // expanded one carry one id.
                builder.id = "Audio294163/playlist_3";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio294163_track_files, R.array.Audio294163_track_titles, R.array.Audio294163_track_descriptions, R.array.Audio294163_track_types);
                resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
                // Modes come from getShuffleMode and getRepeatMode, which read the stored
                // preferences first.
                resourceBuilder.shuffleMode = this.getShuffleMode();
                resourceBuilder.repeatMode = this.getRepeatMode();
                resourceBuilder.ownerClass = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshList();
            }
        }
        else {
            // A load is already running, for example after recreation mid-load. Flags are
            // recomputed only on a fresh launch, the spinner is restarted while the manager is
            // still expanding, and the result arrives through PlaylistManagerReceiver.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio294163_track_types, R.array.Audio294163_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio294163_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }
        // With STREAM_MUSIC the volume keys adjust media volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The banner goes into contentAdLayout; onDelayedAdLoad loads it into the same layout
        // again.
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.initialRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyToolbarColors to take the accent from the toolbar theme.
        this.applyToolbarColors(-1);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Player type is read from preferences on every start.
        this.streamMode = PodcastPreferences.getPlayerType(this);
        // Binds only when no bind is active or pending; the PLAYER_TYPE extra is 0 here, as in the
        // other play intents this screen sends.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            final Intent intent = new Intent("com.fenrevio.KicauLovebirdOffline.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running.
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound; a started service keeps running after
        // onStop unbinds it.
        if (!this.cacheBound) {
            final Intent cacheStartIntent = new Intent("com.fenrevio.KicauLovebirdOffline.AudioCache.action.START", null, this, AudioCacheService.class);
            this.startService(cacheStartIntent);
            this.bindService(cacheStartIntent, this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // app's process reach them.
        if (this.cacheReceiver == null) {
            final IntentFilter cacheFilter = new IntentFilter("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.cacheReceiver = new AudioCacheServiceReceiver();
            this.localBroadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
        }
        if (this.audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.fenrevio.KicauLovebirdOffline.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.fenrevio.KicauLovebirdOffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.fenrevio.KicauLovebirdOffline.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.fenrevio.KicauLovebirdOffline.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.fenrevio.KicauLovebirdOffline.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.fenrevio.KicauLovebirdOffline.Audio294163.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenrevio.KicauLovebirdOffline.Audio294163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenrevio.KicauLovebirdOffline.Audio294163.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenrevio.KicauLovebirdOffline.Audio294163.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenrevio.KicauLovebirdOffline.Audio294163.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);
            }
        }
        // Redraws the controls with whatever audioService currently holds; the connection callback
        // redraws again once binding completes.
        this.refreshPlaybackUi();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Stores the list scroll position each time the screen leaves the foreground.
        this.saveListPosition();
        this.retainingInstance = false;
    }
    
    @Override
    public void onDestroy() {
        // The lookup is cancelled and the blinker stopped before super.onDestroy, so neither goes
        // on touching this activity's fields or views afterwards.
        if (this.pendingTask != null) {
            this.pendingTask.cancel(true);
            this.pendingTask = null;
        }
        this.pendingTrackItem = null;
        this.audioService = null;
        this.timeBlinker.stop();
        super.onDestroy();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written back through the manager unless a save is already
        // running.
        if (this.playlistExpandable && !Audio294163_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Clearing both flags after unbinding lets the next onStart bind afresh.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.cacheBound) {
            this.unbindService(this.cacheConnection);
            this.cacheBound = false;
            this.cacheService = null;
        }
        if (this.cacheReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.cacheReceiver);
            this.cacheReceiver = null;
        }
        // View references are dropped so the next refresh looks them up again in the current
        // layout.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }
    
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio294163_activity_title);
    }
    
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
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
        return Audio294163.parentChecker.isReachable(this, "material");
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is reconsidered: EXPANDED status starts another expand,
        // SAVED reloads the saved file with a one-day age, and any other status leaves the list as
        // it is.
        if (this.playlistExpandable) {
            AdHelper.resume();
            final PlaylistStatus status = Audio294163_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int contrastColor) {
        // A swatch color of -1 means no swatch color, so the controls' background is left
        // unchanged.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        // The contrast color becomes the accent passed to applyToolbarColors.
        this.applyToolbarColors(contrastColor);
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is forced into the toolbar as an icon when shareActionVisible is set;
        // otherwise it is removed from the menu.
        if (this.shareActionVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // refreshItem stays null when the refresh item is removed, which makes startRefreshSpinner
        // only record a pending request.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshSpinner();
            }
        }
        else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // goto_current_track always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Refresh saves the scroll position and asks the manager to expand the playlist again;
            // the spinner runs until PLAYLIST_EXPANDED or an ERROR broadcast with ERROR_EXPANDING
            // status.
            case R.id.refresh: {
                this.saveListPosition();
                this.expandPlaylist();
                getEventKey();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // Repeat entries only apply once a playlist exists; otherwise the item falls through
            // to super.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // With a track in the service the text is listening_to with its title, unless that
            // title is empty or equals no_track, followed by the uri for remote items; without one
            // it is describeItem of the playlist's current row. Title "Rain" on a remote item with
            // uri u gives listening_to("Rain"), a space, then u.
            case R.id.share: {
                String description = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String title = this.audioService.getTrackTitle();
                    if (title != null && title.length() > 0 && !title.equals(this.getString(R.string.no_track))) {
                        description = this.getString(R.string.listening_to, title);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    description = this.describeItem(this.playlist.getCurrentItem());
                }
                // Empty text falls back to listening_to with the app title; this covers, for
                // example, a service track that is not remote and has no usable title.
                final String text = description.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getTitle(this, this.shareFallbackId)) : description;
                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(intent);
                handled = true;
                break;
            }
            // Shuffle entries change the mode but report not handled, so
            // super.onOptionsItemSelected also receives them.
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            // Stop is sent as the service's stop action through startService.
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Marks the checked entries of the shuffle and repeat submenus from the current modes each
        // time the menu is about to show.
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                final Playlist.RepeatMode repeatMode = this.getRepeatMode();
                // Defaults to the off entry for OFF or any other mode.
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK: {
                        menuId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        menuId = R.id.repeat_mode_all;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(menuId);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    @Override
    public final void onCreateTrackContextMenu(final ContextMenu contextMenu, final int index) {
        // Group ids set here are read back in onContextItemSelected; each entry's item id is the
        // row index, so the handler knows which track was pressed.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is shown only on devices that report a phone type.
            if (this.ringtoneMenuEnabled && this.hasTelephonyService()) {
                contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationMenuEnabled) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmMenuEnabled) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareMenuEnabled) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public void onClick(final View view) {
        // Play and pause always go to the service. Previous and next go to the service when it
        // plays this playlist and otherwise only move the list's current row. Shuffle toggles, and
        // repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
        if (view != null) {
            switch (view.getId()) {
                case R.id.play: {
                    if (this.audioService != null) {
                        // Play first hands this screen's playlist to the service, then sends the
                        // play action with the current row, or 0 without a playlist.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.startPosition = 0;
                        final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYER_TYPE", 0);
                        this.startService(intent);
                        getEventKey();
                        this.getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case R.id.stop: {
                    if (this.audioService != null) {
                        this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                }
                case R.id.prev: {
                    // When the service plays this playlist, the service moves the track; otherwise
                    // only the local current index moves and the list redraws to show the new
                    // selection.
                    if (this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    if (this.playlist != null) {
                        this.playlist.previous();
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
                case R.id.next: {
                    if (this.isPlayingCurrentPlaylist()) {
                        this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        break;
                    }
                    if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                        if (adapter2 != null) {
                            adapter2.notifyDataSetChanged();
                        }
                        break;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    break;
                }
                case R.id.indicator_shuffle: {
                    if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        break;
                    }
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    break;
                }
                case R.id.indicator_repeat: {
                    switch (this.getRepeatMode()) {
                        case OFF: {
                            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                            break;
                        }
                        case ONE_TRACK: {
                            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                            break;
                        }
                        case ALL_TRACKS: {
                            this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Request 50 is the write settings screen opened by requestWriteSettings. If access is now
        // granted and a request is stored, it continues with the storage permission step; without
        // access the stored request is dropped.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    this.setRingtoneWithPermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            }
            else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }
    
    @Override
    public final void onTrackSelected(final int index) {
        // Negative indices are ignored.
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getEventKey();
        this.getActivityTitleForAnalytics();
    }
    
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        // Item id -1 means the entry did not come from the track menu, so it goes to super.
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Group ids encode the action and the item id carries the playlist index, as set in
        // onCreateTrackContextMenu. Group 6 shows track info. Groups 1 to 3 set a ringtone,
        // notification or alarm sound. Group 4 shares. Groups 11 to 19 are download, queue,
        // cancel, play, pause, stop, rewind and delete actions.
        final int groupId = menuItem.getGroupId();
        // Track info opens the progress dialog; onPrepareDialog for dialog 3 then starts the
        // lookup for pendingTrackItem.
        if (groupId == 6) {
            if (this.playlist != null) {
                final AudioItem item = this.playlist.getItem(itemId);
                if (item != null) {
                    this.pendingTrackItem = item;
                    this.showDialog(3);
                }
            }
            return true;
        }
        switch (groupId) {
            // Sound entries first need write settings access on API 23 and above. With it they go
            // on to the storage permission step; without it the settings screen is requested and
            // the flow resumes in onActivityResult.
            case 1: {
                if (this.ringtoneMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(1, itemId);
                    }
                    else {
                        this.requestWriteSettings(1, itemId);
                    }
                }
                break;
            }
            case 2: {
                if (this.notificationMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(2, itemId);
                    }
                    else {
                        this.requestWriteSettings(2, itemId);
                    }
                }
                break;
            }
            case 3: {
                if (this.alarmMenuEnabled) {
                    if (this.canWriteSettings()) {
                        this.setRingtoneWithPermission(3, itemId);
                    }
                    else {
                        this.requestWriteSettings(3, itemId);
                    }
                }
                break;
            }
            // Share builds its text from describeItem for the pressed row, not for the playing
            // track.
            case 4: {
                if (this.shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String description = this.describeItem(item);
                            final String text = description.length() == 0
                                    ? this.getString(R.string.listening_to, AppInfo.getTitle(this, this.shareFallbackId)) : description;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        this.startActivity(shareIntent);
                    }
                }
                break;
            }
            // Download and play: a PLAY intent for the row is wrapped in a PendingIntent that is
            // handed to the cache service with the download. Live sources and items that are not
            // downloadable are skipped.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null && item2.isDownloadable() && !item2.source.isLive()) {
                        // Each PendingIntent gets its own request code from IdGenerator. Intents
                        // that differ only in extras count as equal for PendingIntent, so a shared
                        // code would reuse one PendingIntent for different tracks.
                        final int requestCode = IdGenerator.next();
                        final Playlist currentPlaylist = this.playlist;
                        final String title = item2.title;
                        final Intent intent = new Intent("com.fenrevio.KicauLovebirdOffline.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYLIST_ID", currentPlaylist.ownerClass);
                        }
                        intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYLIST_MANAGER_PREFIX", Audio294163_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TITLE", title);
                        }
                        // A load intent for the saved playlist file travels with the play request
                        // as an immutable PendingIntent extra.
                        final Intent loadIntent = Audio294163_PlaylistManager.createLoadIntent(this, "Audio294163_playlist.json");
                        intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
                        final PendingIntent playRequest = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
                        if (playRequest != null) {
                            // A bound cache service gets the call directly; otherwise the same
                            // request goes out as a DOWNLOAD intent with AUTOPLAY true and the
                            // play request attached.
                            if (this.cacheService != null) {
                                this.cacheService.download(item2.uri, false, true, playRequest);
                            }
                            else {
                                final Intent intent2 = new Intent("com.fenrevio.KicauLovebirdOffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI", item2.uri);
                                intent2.putExtra("com.fenrevio.KicauLovebirdOffline.extra.AUTOPLAY", true);
                                intent2.putExtra("com.fenrevio.KicauLovebirdOffline.extra.AUTOPLAY_INTENT", playRequest);
                                this.startService(intent2);
                            }
                            getEventKey();
                            this.getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Queue download: the same checks as download and play, but no play request and
            // AUTOPLAY false.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item3 = this.playlist.getItem(itemId);
                    if (item3 != null && item3.isDownloadable() && !item3.source.isLive()) {
                        if (this.cacheService == null) {
                            final Intent intent3 = new Intent("com.fenrevio.KicauLovebirdOffline.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI", item3.uri);
                            intent3.putExtra("com.fenrevio.KicauLovebirdOffline.extra.AUTOPLAY", false);
                            this.startService(intent3);
                        }
                        else {
                            this.cacheService.downloadFile(item3.uri);
                        }
                    }
                }
                break;
            }
            // Cancel works only while the cache service is bound; there is no intent fallback.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item5 = this.playlist.getItem(itemId);
                    if (item5 != null) {
                        this.cacheService.cancelDownload(item5.uri);
                    }
                }
                break;
            }
            // Both group ids start the row through playTrack.
            case 14:
            case 15: {
                this.playTrack(itemId);
                getEventKey();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the service holds this playlist and the row is
            // playable; otherwise the entry does nothing but still counts as handled.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.canPlayIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.canPlayIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                break;
            }
            // Rewind: when the service plays this playlist the player seeks to 0 and the cache's
            // saved position resets; otherwise only the saved position resets, which needs the
            // cache service. The list redraws only if one of the two happened.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean changed = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.canPlayIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setPlaybackPosition(this.playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Delete removes the cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item4 = this.playlist.getItem(itemId);
                    if (item4 != null) {
                        if (this.cacheService == null) {
                            final Intent intent4 = new Intent("com.fenrevio.KicauLovebirdOffline.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent4.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI", item4.uri);
                            this.startService(intent4);
                        }
                        else {
                            this.cacheService.deleteCachedFile(item4.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        // Every handled group returns true, even when its checks made it do nothing.
        return true;
    }
    
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Request codes 1 to 3 are the sound codes passed by setRingtoneWithPermission and map to
        // the RingtoneManager types; the stored track index picks the row.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setRingtone(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after any result, including codes passed to super.
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }
    
    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                // Dialog 2 holds the track info layout; both OK and cancel clear showingTrackInfo
                // so a later saved state does not reopen it.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Audio294163.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio294163.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            }
            case 3: {
                // Dialog 3 is an indeterminate progress dialog; cancelling it stops the lookup and
                // removes the dialog, so the next showDialog(3) builds a fresh one.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // With no running task nothing is cleared or removed; the cancel itself
                        // only dismisses the dialog.
                        if (Audio294163.this.pendingTask != null) {
                            Audio294163.this.pendingTask.cancel(true);
                            Audio294163.this.pendingTask = null;
                            Audio294163.this.pendingTrackItem = null;
                            Audio294163.this.removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section shows its heading, divider and text as VISIBLE only for non-empty text.
        // Otherwise all three are GONE.
        if (id == 2) {
            // Sections are filled only while showingTrackInfo is set and the view exists; an empty
            // title shows track_has_no_title instead.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        textView.setText(this.trackInfoTitle);
                    }
                    else {
                        textView.setText(R.string.track_has_no_title);
                    }
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        // The scroll is restored with post, so it runs after the new text is laid
                        // out; it only happens when a description is shown.
                        final ScrollView scrollView2 = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView2 != null) {
                            scrollView2.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView2.scrollTo(0, Audio294163.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Dialog 3 starts the lookup that fits the item: a live source goes to
            // ShoutcastLookupTask unless its uri failed before, an asset goes to AssetInfoTask
            // with an opened file descriptor, and anything else goes to StreamMetadataTask with
            // the uri.
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                if (pendingTrackItem.source.isLive()) {
                    // A live uri equal to lastFailedHtml skips the network lookup and shows the
                    // dialog with TrackInfo.empty(), which leaves the status section empty.
                    if (this.isDifferentFrom(pendingTrackItem.uri)) {
                        this.pendingTrackItem = pendingTrackItem;
                        final Audio294163_ShoutcastListener htmlCallback = new Audio294163_ShoutcastListener(this, pendingTrackItem);
                        final ShoutcastLookupTask htmlFetchTask = new ShoutcastLookupTask(htmlCallback);
                        this.pendingTask = htmlFetchTask;
                        htmlFetchTask.execute(new String[] { pendingTrackItem.uri });
                        return;
                    }
                    this.showTrackInfo(pendingTrackItem, TrackInfo.empty());
                    return;
                }
                this.pendingTrackItem = pendingTrackItem;
                final Audio294163_MetadataCallback trackMetadataCallback = new Audio294163_MetadataCallback(this, pendingTrackItem);
                // Metadata for assets and for other items goes through the same callback object;
                // only the task and its input differ.
                if (pendingTrackItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(trackMetadataCallback);
                    this.pendingTask = assetInfoTask;
                    try {
                        final String location = pendingTrackItem.uri;
                        final String folder = this.playlist != null ? this.playlist.folder : null;
                        // Asset path: folder "sounds" and uri "a.mp3" give "sounds/a.mp3"; a null
                        // or empty folder leaves "a.mp3".
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + location : location;
                        // openFd throws an IOException when the asset cannot be opened as a
                        // descriptor, which includes assets stored compressed.
                        assetInfoTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (IOException ex) {
                        // On failure the pending state is cleared and a fallback runnable is
                        // posted to the handler, so the progress dialog does not stay waiting for
                        // a task that never started.
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio294163_TrackInfoFallback(this, pendingTrackItem));
                        }
                        return;
                    }
                }
                final StreamMetadataTask streamMetadataTask = new StreamMetadataTask(trackMetadataCallback);
                this.pendingTask = streamMetadataTask;
                streamMetadataTask.execute(new String[] { pendingTrackItem.uri });
                return;
            }
            // With no pending item, for example after it was cleared, the failure runnable is
            // posted instead.
            if (this.handler != null) {
                this.handler.post(new Audio294163_TrackInfoFailure(this));
            }
        }
    }
    
    /**
     * True only for a non-null uri that differs from lastFailedHtml: with lastFailedHtml "u", "u"
     * gives false, "v" gives true, and null gives false.
     */
    private boolean isDifferentFrom(final String location) {
        return location != null && !location.equals(this.lastFailedHtml);
    }
    
    // Steps of showTrackInfo, taken one by one by the lookup callbacks.
    void clearLookupTask() {
        this.pendingTask = null;
    }
    
    void clearPendingTrackInfo() {
        this.pendingTrackItem = null;
    }
    
    void resetTrackInfoScroll() {
        this.trackInfoScrollY = 0;
    }
    
    /**
     * Clears the lookup state at once and posts the dialog swap: dialog 3 is removed, setTrackInfo
     * fills the fields, the scroll resets and showingTrackInfo is set before showDialog(2),
     * because onPrepareDialog reads those fields and fills the dialog only when the flag is set.
     */
    void showTrackInfo(final AudioItem item, final TrackInfo info) {
        this.pendingTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio294163.this.removeDialog(3);
                    Audio294163.this.setTrackInfo(item, info);
                    Audio294163.this.trackInfoScrollY = 0;
                    Audio294163.this.showingTrackInfo = true;
                    Audio294163.this.showDialog(2);
                    Audio294163.this.isDifferentFrom(item.uri);
                }
            });
        }
    }
    
    /**
     * A result compared by reference with TrackInfo.empty(), or null, counts as none: the title is
     * just the item title and the status section is empty. Otherwise the title gets the result's
     * description after a blank line, and the status section lists online state, current and
     * unique listeners, peak, maximum and bitrate on five lines. Artist, album and year are always
     * emptied, so those sections stay hidden.
     */
    private void setTrackInfo(final AudioItem item, final TrackInfo info) {
        String shoutcast;
        if (info != null && info != TrackInfo.empty()) {
            final String separator = System.getProperty("line.separator");
            this.trackInfoTitle = info.getDescription().length() > 0 ? item.title + separator + separator + info.getDescription() : item.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, info.peakListeners)).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, info.maxListeners)).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, info.bitrate)).toString();
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }
    
    /**
     * Builds share text for one item and always returns it through the listening_to format, even
     * when the item is null and the inserted text is empty.
     */
    private String describeItem(final AudioItem audioItem) {
        String str = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)";
                // only an album "B" gives "Song (B)"; none of the three leaves "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                // A remote item adds a space and its uri after the title; the title is non-empty
                // here, so the space is always added.
                str = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            }
            else {
                // Without a title the uri alone is used; with neither, the format gets an empty
                // string.
                final String location = audioItem.uri;
                if (location != null && location.length() > 0) {
                    str = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, str);
    }
    
    /**
     * Sets the current row even when nothing can be played, then starts it only if the adapter has
     * an item at that index and the service exists.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? playlistAdapter.getItem(currentIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Dropping the title view makes refreshPlaybackUi write the new track's title.
            this.trackTitleView = null;
            // Without a connection the play intent is also used to bind; the connection callback
            // then refreshes the controls.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            this.refreshPlaybackUi();
        }
    }
    
    /**
     * Redraws the controls from the service. They are live only when the service plays this
     * playlist; otherwise the seek bar is disabled, both times show 0:00, the title is no_track,
     * blinking stops and the list redraws.
     */
    private void refreshPlaybackUi() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The seek bar's range is the track duration, so progress uses the same unit
                    // as getPosition and seekTo.
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is only overwritten when the view was not cached, no status exists
                    // or the status is no_track, so now-playing and error texts from broadcasts
                    // stay.
                    if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
                        this.setTrackTitle(this.audioService.getTrackTitle());
                    }
                    final int position = this.audioService.getPosition();
                    String timeText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        timeText = TimeFormat.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    this.setCurrentTime(timeText);
                    final int duration = this.audioService.getDuration();
                    String durationText;
                    // A duration of -1 shows 0:00 as the total.
                    if (duration != -1) {
                        durationText = TimeFormat.format(duration);
                    }
                    else {
                        durationText = "0:00";
                    }
                    this.setTotalTime(durationText);
                    // The progress loop starts only while playing; a paused track shows a fixed
                    // position.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // A new listener is attached on each refresh. Only user drags seek, and only while
                // the service plays this playlist; the time label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio294163.this.audioService != null) {
                            if (Audio294163.this.isPlayingCurrentPlaylist()) {
                                Audio294163.this.audioService.seekTo(progress);
                            }
                            Audio294163.this.setCurrentTime(TimeFormat.format(progress));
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
            else {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                this.updatePlayButtons(false);
                this.setCurrentTime("0:00");
                this.setTotalTime("0:00");
                this.setTrackTitle(this.getString(R.string.no_track));
                this.stopBlink();
                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    /**
     * Views are looked up on first use and cached; if the view is absent the call does nothing.
     */
    private void setCurrentTime(final String time) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(time);
        }
    }
    
    private void setTotalTime(final String time) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(time);
        }
    }
    
    private void setTrackTitle(final String statusText) {
        // statusText is stored before the view lookup, so the text is kept even when the view is
        // absent.
        this.statusText = statusText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(statusText);
        }
    }
    
    /**
     * The label is forced back to VISIBLE because the blinker may have stopped on its invisible
     * phase; nothing happens if the view was never found.
     */
    private void stopBlink() {
        if (this.timeBlinker != null && this.currentTimeView != null) {
            this.timeBlinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Order: stored preference, then the playlist, then the service, else OFF. loadRepeatMode
     * returns null only without a preferences object, so otherwise the stored value, or OFF when
     * none is stored, decides.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = this.loadRepeatMode();
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    /**
     * Applies the mode to the service, the playlist and the indicator, then stores its name under
     * "REPEAT_MODE" with commit, which writes synchronously. The toast appears only for a
     * non-empty message, so menu selections, which pass null, show none.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String toastMessage) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }
    
    /**
     * OFF shows the repeat icon tinted baseColor, ONE_TRACK the repeat-one icon and ALL_TRACKS the
     * repeat icon; both on modes end up tinted accentColor by the last setColorFilter call.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.baseColor;
                    break;
                }
                case ONE_TRACK: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                }
                case ALL_TRACKS: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                }
                default: {
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Same order as getRepeatMode, with SEQUENTIAL as the final default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = this.loadShuffleMode();
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }
    
    /**
     * Sets the mode on this playlist and on the service's, reshuffling each when turned on, then
     * updates the indicator and stores the name under "PLAYLIST_MODE" with commit.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String toastMessage) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist currentPlaylist;
        if (this.audioService != null) {
            currentPlaylist = this.audioService.getPlaylist();
        }
        else {
            currentPlaylist = null;
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when sharesShuffleWith says it is not the same as this
            // screen's list, so a shared list is not shuffled twice.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((this.playlist != null) ? (!currentPlaylist.sharesShuffleWith(this.playlist)) : true)) {
                currentPlaylist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                edit.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            this.showToast(toastMessage);
        }
    }
    
    /**
     * SEQUENTIAL restores the shuffle icon in baseColor; SHUFFLE keeps the current drawable and
     * only retints it with accentColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode shuffleMode) {
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.baseColor;
                    break;
                }
                case SHUFFLE: {
                    color = this.accentColor;
                    break;
                }
                default: {
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Asks the playlist manager to rebuild the playlist from the four resource arrays. A fresh
     * playlist with this screen's id, modes and owner class is parked in the manager first. The
     * answer arrives as PLAYLIST_EXPANDED or an ERROR broadcast, and both can stop the spinner
     * started here.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.fenrevio.KicauLovebirdOffline.Audio294163.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio294163_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio294163/playlist_3";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = this.getRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Audio294163_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294163_track_files);
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294163_track_titles);
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294163_track_descriptions);
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294163_track_types);
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILENAME", "Audio294163_playlist.json");
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }
    
    private static String getEventKey() {
        return "Audio".toLowerCase() + "_event";
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * maxAgeMillisecs is the maximum cache age in milliseconds, for example DateUtils.DAY_IN_MILLIS.
     */
    private void loadPlaylist(final long maxAgeMillisecs) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
        // receiver call expandPlaylist.
        final Intent intent = new Intent("com.fenrevio.KicauLovebirdOffline.Audio294163.PlaylistManager.action.LOAD", null, this, Audio294163_PlaylistManager.class);
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILENAME", "Audio294163_playlist.json");
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }
    
    /**
     * The playlist to write is handed to the manager through setCurrentPlaylist before the SAVE
     * intent goes out.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.fenrevio.KicauLovebirdOffline.Audio294163.PlaylistManager.action.SAVE", null, this, Audio294163_PlaylistManager.class);
        intent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILENAME", "Audio294163_playlist.json");
        Audio294163_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    /**
     * Hands a newly loaded playlist to the service while keeping the service's place in it. A null
     * service playlist means a direct handover. When the service holds a playlist that
     * isSamePlaylist rejects, nothing is handed over. When it holds another instance of the same
     * playlist, the current row is carried over. In every handover except the null case, the
     * playback state is copied first.
     */
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isSameAs(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept if it still points at the playing item;
                    // otherwise the item is searched in the new list, then its uri. Example: the
                    // service is at row 3 but the item is now row 5, so indexOf finds 5.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is not valid in the new list, such as -1 when the track is
                    // gone, leaves its current row unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }
    
    /**
     * True only when the cache service is bound, the name is non-empty and the resolved cache path
     * exists on disk; SyncCacheTask calls it from its background thread.
     */
    private boolean isCachedFileAvailable(final String localPath) {
        return this.cacheService != null && localPath != null && localPath.length() > 0 && new File(this.cacheService.getCachePath(localPath)).exists();
    }
    
    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's playback
     * state name and current row, in this activity's own preferences.
     */
    private void saveListPosition() {
        if (this.layoutManager != null) {
            int firstCompletelyVisibleItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            // getPreferences is per-activity, unlike getPrefs, which uses a fixed file name.
            final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", firstCompletelyVisibleItemPosition);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }
    
    /**
     * Scrolls back to the stored row, or to 0 if none was stored.
     */
    private void restoreListPosition() {
        final SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
    }
    
    /**
     * Creates the adapter on first use and later only swaps its playlist, restores the scroll
     * position, then runs any pending auto play.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio294163));
        }
        else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        this.restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (this.autoPlayTrack >= 0) {
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                // Auto play starts only while the service is preparing, or is paused on another
                // playlist; autoPlayTrack is cleared in any case, so it is used at most once.
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            }
            else {
                // Nothing pending means an early return, leaving pendingAutoPlay untouched.
                if (!this.pendingAutoPlay) {
                    return;
                }
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isPreparing() || (this.audioService.isPaused() && !samePlaylist)) {
                    this.playTrack(0);
                }
            }
            this.pendingAutoPlay = false;
        }
    }
    
    /**
     * The test used throughout for whether controls and broadcasts concern this screen: the
     * service exists and holds a playlist that isSamePlaylist accepts as this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }
    
    /**
     * Before API 23 writing settings needs no runtime grant, so it reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    /**
     * Only PHONE_TYPE_NONE marks a device without telephony. A missing manager counts as
     * having telephony.
     */
    private boolean hasTelephonyService() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * setRingtone refuses with a toast naming the sound type when this is false.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    
    /**
     * Checks in order: mounted storage, a playlist, a valid row, a non-live source and, for
     * TYPE_RINGTONE only, a phone type; each failure shows its own toast. Then SetRingtoneService
     * gets the item, the playlist folder and the type, and SetRingtoneReceiver reports the
     * outcome.
     */
    private void setRingtone(final int trackIndex, final int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist != null) {
            AudioItem item;
            if (this.playlist.isValidIndex(trackIndex)) {
                item = this.playlist.getItem(trackIndex);
            }
            else {
                item = null;
            }
            if (item != null) {
                if (item.source.isLive()) {
                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }
                if (!this.hasTelephonyService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                final Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                intent.putExtra("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                this.startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Any type other than ringtone, notification or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(final int type) {
        int resId;
        switch (type) {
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
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return this.getString(resId);
    }
    
    /**
     * Stores the request, then either asks for WRITE_EXTERNAL_STORAGE or, when it is already
     * granted, sets the sound at once and clears the request. When a rationale is due the confirm
     * dialog asks first; otherwise the system prompt appears directly. The request code is the
     * sound code, so onRequestPermissionsResult can map it back to a type.
     */
    private void setRingtoneWithPermission(final int permissionRequestCode, final int permissionTrackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionTrackIndex = permissionTrackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // The one listener serves both buttons: only the positive one asks for the
                        // permission, and the negative one drops the request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio294163.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio294163.this.permissionRequestCode);
                                return;
                            }
                            default: {
                                Audio294163.this.permissionRequestCode = -1;
                                Audio294163.this.permissionTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio294163.this.permissionRequestCode = -1;
                        Audio294163.this.permissionTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
            return;
        }
        switch (permissionRequestCode) {
            case 1: {
                this.setRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case 2: {
                this.setRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case 3: {
                this.setRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            default: {
                break;
            }
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }
    
    /**
     * Shows a confirm dialog; OK opens the system write settings screen for this package with
     * request 50, handled in onActivityResult, while Cancel or dismissal clears the stored
     * request.
     */
    private void requestWriteSettings(final int permissionRequestCode, final int permissionTrackIndex) {
        this.permissionRequestCode = permissionRequestCode;
        this.permissionTrackIndex = permissionTrackIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.fenrevio.KicauLovebirdOffline"));
                        Audio294163.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio294163.this.permissionRequestCode = -1;
                        Audio294163.this.permissionTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio294163.this.permissionRequestCode = -1;
                Audio294163.this.permissionTrackIndex = -1;
            }
        });
    }
    
    /**
     * Returns the stored shuffle mode, SEQUENTIAL when none is stored, and null only without a
     * preferences object; a stored name that is not a ShuffleMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            return Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return null;
    }
    
    private Playlist.RepeatMode loadRepeatMode() {
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            // A missing key yields OFF; a stored name that is not a RepeatMode constant makes
            // valueOf throw IllegalArgumentException.
            return Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return null;
    }
    
    /**
     * One Toast is reused so repeated taps replace its text instead of queueing.
     */
    private void showToast(final String text) {
        // Null or empty text shows nothing; otherwise the one Toast is created on first use and
        // reused.
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    
    /**
     * Modes live in this fixed-name file, while the list position goes to the activity's own
     * preferences.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.fenrevio.KicauLovebirdOffline.AudioActivity", Context.MODE_PRIVATE);
    }
    
    /**
     * -1 takes the accent from the toolbar theme's primary color when that theme resolves,
     * otherwise keeps the previous accent. baseColor is the theme's contrast color for the accent,
     * or the accent itself without a theme. Playback buttons and texts get the accent and the two
     * indicators get baseColor; the indicator update methods later retint them by mode.
     */
    private void applyToolbarColors(final int accentColor) {
        if (accentColor == -1) {
            final int resolveThemeRes = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (resolveThemeRes != 0) {
                this.accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemeContext(this, resolveThemeRes));
            }
        }
        else {
            this.accentColor = accentColor;
        }
        this.baseColor = this.accentColor;
        final int resolveThemeRes2 = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (resolveThemeRes2 != 0) {
            this.baseColor = ThemeUtils.getContrastColor(ThemeUtils.createThemeContext(this, resolveThemeRes2), this.accentColor);
        }
        final ImageView imageView = (ImageView)this.findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView2 = (ImageView)this.findViewById(R.id.pause);
        if (imageView2 != null) {
            imageView2.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView = (TextView)this.findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.accentColor);
        }
        final TextView textView2 = (TextView)this.findViewById(R.id.time_current);
        if (textView2 != null) {
            textView2.setTextColor(this.accentColor);
        }
        final ImageView imageView3 = (ImageView)this.findViewById(R.id.prev);
        if (imageView3 != null) {
            imageView3.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView4 = (ImageView)this.findViewById(R.id.next);
        if (imageView4 != null) {
            imageView4.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView5 = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (imageView5 != null) {
            imageView5.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView imageView6 = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (imageView6 != null) {
            imageView6.setColorFilter(this.baseColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView textView3 = (TextView)this.findViewById(R.id.time_total);
        if (textView3 != null) {
            textView3.setTextColor(this.accentColor);
        }
    }
    
    /**
     * Expands the refresh item's action view as the spinner when the item exists; otherwise
     * progressWhenReady records the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        boolean pending;
        if (this.refreshItem != null) {
            this.refreshItem.expandActionView();
            pending = false;
        }
        else {
            // The menu item does not exist yet; start once the options menu is created
            pending = true;
        }
        this.progressWhenReady = pending;
    }
    
    /**
     * Collapses the action view if present and clears any pending request.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            this.refreshItem.collapseActionView();
        }
        this.progressWhenReady = false;
    }
    
    /**
     * Pause shows only when playing and the service holds this playlist: a true argument while the
     * service plays another list still shows play. When both buttons are found, exactly one is
     * visible.
     */
    private void updatePlayButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlayingCurrentPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(View.GONE);
            }
            else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    
    /**
     * The same click listener handles OK and Cancel and tells them apart by the button id; back or
     * touching outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }
    
    /**
     * Replaces any running sync with a new SyncCacheTask bound to this activity.
     */
    private void syncCache() {
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
        }
        this.cacheSyncTask = new SyncCacheTask();
        this.cacheSyncTask.activity = this;
        this.cacheSyncTask.execute();
    }
    
    /**
     * LOADED starts a cache sync, ERROR shows the service's message, and every cache broadcast
     * redraws the list so row states follow the cache.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.LOADED".equals(action)) {
                Audio294163.this.syncCache();
            }
            else if ("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.ERROR_MESSAGE");
                if (message != null) {
                    Toast.makeText(Audio294163.this, message, Toast.LENGTH_LONG).show();
                }
            }
            final RecyclerView.Adapter adapter = Audio294163.this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }
    
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            // Every broadcast is ignored while the service holds another playlist or this screen
            // has none.
            if (!Audio294163.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.fenrevio.KicauLovebirdOffline.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.STATE");
                intent.getIntExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYER_TYPE", 0);
                // A missing or unknown state name makes valueOf throw, so the STATE extra has to
                // be a PlaybackState name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button and resets the position;
                    // Stopped resets and blanks the title unless it already shows no_track;
                    // Playing runs a full refresh, which also restarts the progress loop; Paused
                    // shows play and starts blinking.
                    case Preparing: {
                        if (Audio294163.this.audioService != null) {
                            Audio294163.this.setTrackTitle(Audio294163.this.audioService.getTrackTitle());
                        }
                        Audio294163.this.updatePlayButtons(true);
                        Audio294163.this.stopBlink();
                        if (Audio294163.this.seekBar != null) {
                            Audio294163.this.seekBar.setProgress(0);
                        }
                        Audio294163.this.setCurrentTime("0:00");
                        break;
                    }
                    case Stopped: {
                        if (Audio294163.this.seekBar == null) {
                            Audio294163.this.seekBar = (SeekBar)Audio294163.this.findViewById(R.id.seekbar);
                        }
                        if (Audio294163.this.seekBar != null) {
                            Audio294163.this.seekBar.setProgress(0);
                        }
                        Audio294163.this.setCurrentTime("0:00");
                        Audio294163.this.updatePlayButtons(false);
                        Audio294163.this.stopBlink();
                        if (Audio294163.this.statusText != null && !Audio294163.this.statusText.equals(Audio294163.this.getString(R.string.no_track))) {
                            Audio294163.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio294163.this.refreshPlaybackUi();
                        Audio294163.this.updatePlayButtons(true);
                        Audio294163.this.stopBlink();
                        break;
                    }
                    case Paused: {
                        Audio294163.this.updatePlayButtons(false);
                        if (Audio294163.this.timeBlinker != null) {
                            Audio294163.this.timeBlinker.start();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // After any state change the cache states are synced again and the list redrawn.
                Audio294163.this.syncCache();
                final RecyclerView.Adapter adapter = Audio294163.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenrevio.KicauLovebirdOffline.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio294163.this.seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent; the update is skipped while the
                    // seek bar is not found.
                    final int position = intent.getIntExtra("com.fenrevio.KicauLovebirdOffline.extra.SEEK_POSITION", 0);
                    Audio294163.this.seekBar.setProgress(position);
                    Audio294163.this.setCurrentTime(TimeFormat.format(position));
                }
            }
            else if ("com.fenrevio.KicauLovebirdOffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows no_track; non-empty text arriving while the service is stopped
                // blanks the title unless it currently shows no_track.
                String nowPlayingText = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Audio294163.this.getString(R.string.no_track);
                }
                else if (Audio294163.this.audioService != null && Audio294163.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio294163.this.statusText != null && !Audio294163.this.statusText.equals(Audio294163.this.getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                Audio294163.this.setTrackTitle(nowPlayingText);
            }
            else if ("com.fenrevio.KicauLovebirdOffline.broadcast.TRACK_CHANGED".equals(action)) {}
            else if ("com.fenrevio.KicauLovebirdOffline.broadcast.ERROR".equals(action)) {
                // Error messages replace the title text; a null message changes nothing.
                final String errorMessage = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    Audio294163.this.setTrackTitle(errorMessage);
                }
            }
        }
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        /**
         * Turns SetRingtoneService results into toasts; other actions are ignored.
         */
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.RINGTONE_SET".equals(action)) {
                Toast.makeText(Audio294163.this, R.string.sound_set, Toast.LENGTH_LONG).show();
            } else if ("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.ERROR".equals(action)) {
                Toast.makeText(Audio294163.this, R.string.unable_to_set_sound, Toast.LENGTH_LONG).show();
            }
        }
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            // LOADED and EXPANDED replace the playlist with the manager's current one, keep the
            // stored modes, sync the service and redraw; NOT_LOADED falls back to expanding; an
            // ERROR with ERROR_EXPANDING status stops the spinner.
            final String action = intent.getAction();
            if ("com.fenrevio.KicauLovebirdOffline.Audio294163.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or holds the old one, which decides whether it gets the new instance afterwards.
                final boolean serviceIsPlayingThisPlaylist = Audio294163.this.audioService != null && (Audio294163.this.audioService.getPlaylist() == null || Audio294163.this.audioService.getPlaylist().isSamePlaylist(Audio294163.this.playlist));
                // Modes are read before the swap and applied to the new playlist, so stored modes
                // replace whatever the loaded file carried.
                final Playlist.RepeatMode repeatMode = Audio294163.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio294163.this.getShuffleMode();
                final Playlist currentPlaylist = Audio294163_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio294163.this.playlist = currentPlaylist;
                    Audio294163.this.playlist.repeatMode = repeatMode;
                    Audio294163.this.playlist.shuffleMode = shuffleMode;
                    Audio294163.this.syncServicePlaylist(Audio294163.this.playlist);
                    Audio294163.this.refreshList();
                    Audio294163.this.updateShuffleIndicator(Audio294163.this.getShuffleMode());
                    Audio294163.this.updateRepeatIndicator(Audio294163.this.getRepeatMode());
                    // A loaded playlist is saved back through the manager, while the expanded one
                    // is not, its expand request having carried SAVE_AFTER_EXPANDING.
                    Audio294163.this.savePlaylist();
                    if (serviceIsPlayingThisPlaylist) {
                        Audio294163.this.audioService.setPlaylist(Audio294163.this.playlist);
                        Audio294163.this.audioService.startPosition = 0;
                    }
                    Audio294163.this.refreshPlaybackUi();
                    // A player paused on this playlist keeps the time label blinking after the
                    // reload.
                    if (Audio294163.this.audioService != null && Audio294163.this.isPlayingCurrentPlaylist() && Audio294163.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Audio294163.this.timeBlinker != null) {
                            Audio294163.this.timeBlinker.start();
                        }
                    }
                }
            }
            else if ("com.fenrevio.KicauLovebirdOffline.Audio294163.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio294163.this.expandPlaylist();
            }
            else if ("com.fenrevio.KicauLovebirdOffline.Audio294163.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean serviceIsPlayingThisPlaylist = Audio294163.this.audioService != null && (Audio294163.this.audioService.getPlaylist() == null || Audio294163.this.audioService.getPlaylist().isSamePlaylist(Audio294163.this.playlist));
                final Playlist.RepeatMode repeatMode = Audio294163.this.getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = Audio294163.this.getShuffleMode();
                final Playlist currentPlaylist = Audio294163_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio294163.this.playlist = currentPlaylist;
                    Audio294163.this.playlist.repeatMode = repeatMode;
                    Audio294163.this.playlist.shuffleMode = shuffleMode;
                    Audio294163.this.syncServicePlaylist(Audio294163.this.playlist);
                    Audio294163.this.refreshList();
                    Audio294163.this.updateShuffleIndicator(Audio294163.this.getShuffleMode());
                    Audio294163.this.updateRepeatIndicator(Audio294163.this.getRepeatMode());
                    if (serviceIsPlayingThisPlaylist) {
                        Audio294163.this.audioService.setPlaylist(Audio294163.this.playlist);
                        Audio294163.this.audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when no playlist came back.
                Audio294163.this.stopRefreshSpinner();
            }
            else if ("com.fenrevio.KicauLovebirdOffline.Audio294163.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {}
            else if ("com.fenrevio.KicauLovebirdOffline.Audio294163.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING: {
                            Audio294163.this.stopRefreshSpinner();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Reconciles each track's cache entry with network state and the player on a background thread
     * and reports whether anything changed; onPostExecute then redraws the list on the UI thread.
     */
    final class SyncCacheTask extends AsyncTask
    {
        Audio294163 activity;
        
        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.activity.playlist;
            boolean cacheChanged = false;
            // Needs a playlist and a bound cache service; otherwise it returns false at once.
            if (playlist != null && this.activity.cacheService != null) {
                final boolean wifi = NetworkState.isWifi();
                final boolean online = NetworkState.isOnline();
                if (this.activity.audioService != null) {
                    final boolean samePlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // Only on this playlist is there a current item; AudioItem.empty() is used
                    // otherwise, so no row matches.
                    final AudioItem current = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < size && !this.isCancelled(); ++i) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String location = item.uri;
                            final boolean matches = item.isSameTrack(current);
                            if (this.activity.cacheService.hasItem(location)) {
                                final CacheItem cacheItem = this.activity.cacheService.getCacheItem(location);
                                // Pinned entries stay downloaded only on wifi with the file
                                // present; otherwise they are marked not downloaded.
                                if (cacheItem.pinned) {
                                    if (!(wifi && this.activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        this.activity.cacheService.setDownloaded(location, false);
                                        cacheChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && this.activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        this.activity.cacheService.setDownloaded(location, true);
                                    }
                                    else {
                                        this.activity.cacheService.setState(location, CacheItem.CacheState.NONE);
                                    }
                                    cacheChanged = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // A QUEUED entry starts downloading when online, if downloadable
                                // and not live; a PLAYING or STREAMING entry that is not the
                                // current item on this playlist becomes STOPPED.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLive()) {
                                        this.activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !matches)) {
                                    this.activity.cacheService.setState(location, CacheItem.CacheState.STOPPED);
                                    cacheChanged = true;
                                }
                            }
                            // The current item takes the player's state: STREAMING or PLAYING
                            // while playing, PAUSED when paused, and left alone otherwise.
                            // Example: paused on row 2 sets row 2 to PAUSED and reports a change.
                            if (samePlaylist && matches) {
                                CacheItem.CacheState newState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setState(location, newState);
                                cacheChanged = true;
                            }
                        }
                    }
                }
                else {
                    // Without a player only the pinned and downloaded rules apply; a pinned entry
                    // that still qualifies is skipped without counting as a change.
                    final int size2 = this.activity.playlist.size();
                    cacheChanged = false;
                    for (int i = 0; i < size2 && !this.isCancelled(); ++i) {
                        final AudioItem item2 = this.activity.playlist.getItem(i);
                        if (item2 != null) {
                            final String location2 = item2.uri;
                            if (this.activity.cacheService.hasItem(location2)) {
                                final CacheItem cacheItem2 = this.activity.cacheService.getCacheItem(location2);
                                if (cacheItem2.pinned) {
                                    if (wifi && this.activity.isCachedFileAvailable(cacheItem2.fileName)) {
                                        continue;
                                    }
                                    this.activity.cacheService.setDownloaded(location2, false);
                                }
                                else {
                                    if (cacheItem2.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && this.activity.isCachedFileAvailable(cacheItem2.fileName)) {
                                        this.activity.cacheService.setDownloaded(location2, true);
                                    }
                                    else {
                                        this.activity.cacheService.setState(location2, CacheItem.CacheState.NONE);
                                    }
                                }
                                cacheChanged = true;
                            }
                        }
                    }
                }
            }
            // Boxed into a Boolean: true when at least one entry was changed.
            return cacheChanged;
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        @Override
        protected final void onPostExecute(final Object result) {
            final Boolean cacheChanged = (Boolean)result;
            // Redraws only for an uncancelled run that changed something and only while the
            // recycler exists.
            if (!this.isCancelled() && cacheChanged && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
