/*
 * Runs a music player screen that shows a playlist and drives two bound services: a player service
 * that plays the list and a cache service that downloads and tracks files. The screen keeps its
 * own Playlist object and hands it to the player service when the user plays a track. The player
 * reports back through local broadcasts, and the inner receivers turn these into updates of the
 * play and pause buttons, seek bar, title and list rows. A playlist manager service loads, expands
 * and saves the list in the background and replies with broadcasts that replace the screen's
 * Playlist. A background cache pass brings each row's cache state in line with the files on disk
 * and with what the player is doing. Bindings and receivers are set up in onStart and released in
 * onStop, so the service fields can be null at many points and are checked before most uses.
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
 * Audio player screen with a playlist.
 */

public class Audio294161 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Starts at -1 and is filled from AppInfo in onCreate. The share actions use it to name the
     * app when no track text can be built.
     */
    int titleId;
    /**
     * Holds the context menu group id (1 ringtone, 2 notification, 3 alarm) of a sound request
     * waiting for a permission answer. Together with pendingTrackIndex it is reset to -1 whenever
     * the request finishes, is declined or is cancelled.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    /**
     * Mirrors the text last passed to setTrackTitle. It is compared with the no_track string to
     * decide whether a new title may replace it, and it is saved in the instance state.
     */
    private String statusText;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;
    private Toast toast;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the resource arrays say the list must be expanded by the playlist manager service
     * instead of being built in place. When true, onStop saves the list, onRestart reloads or
     * re-expands it, and the refresh menu item is kept.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next point where both the service and the list are ready may play track 0.
     * playerConnection and refreshPlaylistView clear it once they have acted on it.
     */
    private boolean restorePending;
    /**
     * The screen's own list. When the service already holds the same playlist, playerConnection
     * replaces it with the service's object, and PlaylistManagerReceiver replaces it with the
     * manager's list after a load or an expansion.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar progressBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Taken from the binder in playerConnection. It stays null before the bind completes, when
     * serviceRef.get() gives null, and after onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info the progress dialog (id 3) is fetching. It is saved under
     * GettingTrackInfo, so a recreated screen knows that a fetch was under way and loads the list
     * with a maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info lookup. It is cancelled when the progress dialog is cancelled or the screen
     * is destroyed, and cleared by showTrackInfo and the clear helpers.
     */
    ItemTask pendingTask;
    /**
     * A uri for which onPrepareDialog starts no new live lookup (see hasNewHtml). Because the
     * field is volatile, a write made on one thread is seen by reads on any other thread.
     */
    volatile String lastBadHtml;
    /**
     * Both colors start at 0xDFFFFFFF until applyToolbarTheme replaces them. The accent tints the
     * transport controls and the active mode icons; the contrast color tints the inactive mode
     * icons.
     */
    private int accentColor;
    private int contrastColor;
    private LocalBroadcastManager broadcastManager;
    /**
     * serviceBound is true from onServiceConnected until a disconnect or onStop. bindRequested
     * records that bindService was already called, so onStart and playTrack do not bind twice and
     * onStop can unbind a bind that has not connected yet.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    /**
     * Set when refresh progress is requested before the options menu exists. onCreateOptionsMenu
     * then starts the progress; the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it for expandable
     * playlists, and it is restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is on screen. Its OK and cancel handlers clear it,
     * and it is saved so the dialog's scroll position can be restored.
     */
    boolean showingTrackInfo;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in the next onPause.
     */
    private boolean retainingConfig;
    private MenuItem refreshItem;
    /**
     * All four flags start true. Each one controls one context menu entry and the matching case in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;

    /**
     * When true, the share item is shown as an always-visible action with an icon; when false, it
     * is removed from the menu.
     */
    private boolean showShareAction;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * The single running cache pass, if any. syncCache cancels it before starting the next pass,
     * and onStop cancels it and sets the field to null.
     */
    private Audio294161.CacheSyncTask cacheTask;
    /**
     * The blinker's runnable applies this value to the current time view and then flips it, so
     * successive runs alternate between shown and hidden.
     */
    private boolean blinkVisible;
    private BlinkController blinker;
    /**
     * Created in the constructor with no looper argument, so it posts to the thread that builds
     * the activity, which is the main thread. showTrackInfo and the info dialog's fallbacks post
     * their work through it.
     */
    private final Handler mainHandler;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int initialRotation;
    /**
     * Track index from the AutoPlayTrack intent extra, read only on a fresh start; -1 means none.
     * The first of playerConnection or refreshPlaylistView that can act on it uses it and resets
     * it to -1.
     */
    private int autoPlayTrack;
    private static boolean initialized = true;
    private int toolbarColor;
    /**
     * Static, so one checker is shared by every instance of this screen.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private CacheBinding cacheRequest;

    /**
     * The same file name goes with the save, load and expand requests, so all three work on one
     * stored playlist.
     */
    final static String FILENAME_PLAYLIST = "Audio294161_playlist.json";

    /**
     * Only MEDIA_MOUNTED counts as usable. A read-only mount gives a different state string and so
     * returns false, which makes setRingtone refuse with a toast.
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * The result starts as true, so a device with no TelephonyManager counts as having a radio.
     * Only a reported PHONE_TYPE_NONE gives false, and that hides the ringtone entry and blocks
     * ringtone requests.
     */
    private boolean hasPhoneRadio()
    {
        boolean found = true;
        final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null)
        {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            {
                found = false;
            }
        }
        return found;
    }

    /**
     * Below Android M there is no runtime WRITE_SETTINGS check, so the result is true there. From
     * M on, Settings.System.canWrite decides, and a false result sends the user through
     * requestWriteSettingsPermission first.
     */
    private boolean canWriteSettings()
    {
        boolean canWrite = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    /**
     * Whether the service is playing this screen's playlist.
     * @return True if so; else false.
     */

    private boolean isPlaylistInService()
    {
        // Equivalence is decided by isSamePlaylist. A null service or a null screen playlist counts as
        // not in the service.
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * ServiceConnection for the player service.
     * Set audioService when player service binds.
     */

    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast works only for a binder returned from this process. serviceRef.get()
            // may yield null, and every later use of audioService here checks for that.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) (binder.serviceRef.get());
            serviceBound = true;
            // updateControls runs before the playlist reconciliation below, so the seek bar and
            // buttons first show whatever playlist the service already holds. The blink starts
            // only when that list is this screen's and playback is paused.
            updateControls();
            if (audioService != null)
            {
                if (isPlaylistInService())
                {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startBlink();
                    }
                }
            }

            // Three cases follow. If the service holds a non-empty list that isSamePlaylist with
            // the screen's, the screen adopts the service's object, so both share one current
            // index. If the service holds nothing or an empty list, it receives the screen's list.
            // If it holds a different non-empty list, neither side changes.
            if (playlist != null)
            {
                if (audioService != null)
                {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                    {
                        if (playlist.isSamePlaylist(servicePlaylist))
                        {
                            playlist = servicePlaylist;
                            // Playback is set to start at offset 0 without autoplay. When playback
                            // is wanted, playTrack below sends an explicit play request.
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            // The adapter is pointed at the adopted object, so the rows read the
                            // same list the service updates.
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    }
                    else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                    }

                    // A track index supplied by the intent takes priority over restorePending.
                    // Both are cleared after use, so a later reconnect does not start playback
                    // again.
                    if (autoPlayTrack >= 0)
                    {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        restorePending = false;
                    }
                    else if (restorePending)
                    {
                        playTrack(0);
                        restorePending = false;
                    }
                }
            }

            // Redraws the mode icons, which read the stored preferences first.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The cast works only for a binder returned from within this process.
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) (binder.serviceRef.get());
            cacheBound = true;
            // Runs on every bind. It first passes the shared cache file name to
            // mergeAndDeleteCache and then selects this screen's own cache file, so the select
            // call always comes last.
            cacheService.mergeAndDeleteCache("audio_cache.dat");
            cacheService.selectCacheFile("Audio294161_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag and the pending request are cleared here. cacheService keeps its
            // reference until onStop sets it to null.
            cacheBound = false;
            cacheRequest = null;
        }
    };

    public Audio294161()
    {
        // Every index and request field starts at -1, which the rest of the class treats as
        // "none".
        this.titleId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.accentColor = 0xDFFFFFFF;
        this.contrastColor = 0xDFFFFFFF;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        // No looper is passed, so the handler is tied to the thread running this constructor.
        this.mainHandler = new Handler();

        this.initialRotation = -1;
        this.autoPlayTrack = -1;
        // Each run shows or hides the current time view according to blinkVisible and then flips
        // the flag. Nothing happens until currentTimeView has been looked up. stopBlink forces the
        // view visible again.
        this.blinker = new BlinkController(new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
                    currentTimeView.setVisibility(visibility);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Returns the class names from the activity_000_classes string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int contrastColor)
    {
        // -1 means the swatch has no vibrant color. In that case the controls bar keeps its
        // background and only the theme colors are reapplied.
        if (vibrantColor != -1)
        {
            toolbarColor = vibrantColor;

            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsView != null)
            {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }

        // The contrast color passed in here becomes the overlay for applyToolbarTheme, and so
        // becomes the new accent color.
        applyToolbarTheme(contrastColor);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio294161_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    private static String getEventKey()
    {
        // Gives "audio_event": "Audio" lowercased, followed by the suffix.
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private static String formatTime(int milliSecs)
    {
        // Callers pass milliseconds from the service. A -1 position is turned into "0:00" by the
        // callers rather than being passed here, except in the seek listener, which passes the
        // thumb's value.
        return TimeFormat.format(milliSecs);
    }

    private void setCurrentTimeText(String timeText)
    {
        // The view is looked up on first use and cached. onStop does not clear this cache, unlike
        // the title view and the seek bar.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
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

    private void startBlink()
    {
        // The blinker is created in the constructor, so this null check only matters for a partly
        // built instance.
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void stopBlink()
    {
        if (blinker != null)
        {
            // The view is forced to VISIBLE because a stop can land in the hidden half of a blink.
            // Nothing happens until currentTimeView has been looked up, since the time setters are
            // what fill it in.
            if (currentTimeView != null)
            {
                blinker.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void resetProgress()
    {
        // The seek bar is looked up again if onStop has dropped it.
        if (progressBar == null)
        {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null)
        {
            progressBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText is updated even when the view cannot be found, so later no_track comparisons
        // still see the latest title.
        statusText = trackTitle;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    private void updateModeIcons()
    {
        // Both getters prefer the stored preferences over the list's own fields.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Brings the cache state of each playlist item in line with the cached files and the player.
     */

    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean>
    {
        /**
         * Set by syncCache before execute. The pass reads the activity's playlist and both service
         * fields from the background thread.
         */
        Audio294161 activity;

        @Override
        protected final Boolean doInBackground(Object[] params)
        {
            // The result becomes true as soon as any setState or setDownloaded call runs, and
            // onPostExecute uses it.
            boolean cacheChanged = false;
            if (activity.playlist != null)
            {
                if (activity.cacheService != null)
                {
                    // Network state is sampled once per pass, so a change in the middle of a pass
                    // only takes effect in the next one.
                    boolean isWifi = NetworkState.isWifi();
                    boolean isOnline = NetworkState.isOnline();

                    if (activity.audioService != null) {
                        // When the service plays another playlist, the comparison target is
                        // AudioItem.empty() instead of the service's current item.
                        boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                        AudioItem playingItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                        int itemCount = activity.playlist.size();
                        String uri;
                        // Each iteration checks isCancelled, so a pass cancelled by syncCache or
                        // onStop stops between items without finishing the list.
                        for (int index = 0; index < itemCount && !isCancelled(); index++) {
                            AudioItem item = activity.playlist.getItem(index);
                            if (item != null) {
                                uri = item.uri;

                                boolean isSameItem = item.isSameTrack(playingItem);
                                if (activity.cacheService.hasItem(uri))
                                {
                                    CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                    // A pinned entry stays pinned only when isWifi is true and its
                                    // cache file name is non-empty and resolves to an existing
                                    // file. In every other case setDownloaded(uri, false) unpins
                                    // it. For example, when isWifi is false, remove stays true for
                                    // every pinned entry.
                                    if (cacheItem.pinned)
                                    {
                                        boolean remove = true;
                                        if (isWifi) {
                                            File file = null;
                                            if (activity.cacheService != null) {
                                                String cachePath = cacheItem.fileName;
                                                if (cachePath != null) {
                                                    if (cachePath.length() > 0) {
                                                        String path = activity.cacheService.getCachePath(cachePath);
                                                        file = new File(path);
                                                    }
                                                }
                                            }
                                            if (file != null) {
                                                if (file.exists()) {
                                                    remove = false;
                                                }
                                            }
                                        }
                                        if (remove)
                                        {
                                            activity.cacheService.setDownloaded(uri, false);
                                            cacheChanged = true;
                                        }
                                    }
                                    else
                                    {
                                        // An unpinned entry in the DOWNLOADED state is pinned
                                        // under the same Wi-Fi and file test, and otherwise is
                                        // reset to NONE. Either way the pass is marked as changed.
                                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                        {
                                            boolean pin = false;
                                            if (isWifi)
                                            {
                                                File file = null;
                                                if (activity.cacheService != null)
                                                {
                                                    String cachePath = cacheItem.fileName;
                                                    if (cachePath != null)
                                                    {
                                                        if (cachePath.length() > 0)
                                                        {
                                                            String path = activity.cacheService.getCachePath(cachePath);
                                                            file = new File(path);
                                                        }
                                                    }
                                                }
                                                if (file != null)
                                                {
                                                    if (file.exists())
                                                    {
                                                        pin = true;
                                                    }
                                                }
                                            }
                                            if (pin)
                                            {
                                                activity.cacheService.setDownloaded(uri, true);
                                            }
                                            else
                                            {
                                                activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                            }
                                            cacheChanged = true;
                                        }
                                    }

                                    // The state is read from the cacheItem object fetched at the
                                    // start of this iteration.
                                    CacheItem.CacheState cacheState = cacheItem.state;

                                    // A QUEUED entry is handed to downloadFile only while online,
                                    // and only for a downloadable item whose source is not live.
                                    if (isOnline && (cacheState == CacheItem.CacheState.QUEUED))
                                    {
                                        if (item.isDownloadable() && !item.source.isLive())
                                        {
                                            activity.cacheService.downloadFile(item.uri);
                                        }
                                    }
                                    else
                                    {
                                        // A row still marked PLAYING or STREAMING that is not the
                                        // service's current item of this playlist is set to
                                        // STOPPED.
                                        if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
                                        {
                                            if (!samePlaylist || !isSameItem)
                                            {
                                                activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                                cacheChanged = true;
                                            }
                                        }
                                    }
                                }

                                // The service's current row is handled last, so its state wins
                                // over anything set above in the same iteration. It becomes
                                // STREAMING or PLAYING while the service plays and PAUSED while it
                                // is paused; in any other service state it is left as is.
                                if (samePlaylist && isSameItem) {
                                    if (activity.audioService.isPlaying()) {
                                        CacheItem.CacheState newState;
                                        if (activity.audioService.isStreaming()) {
                                            newState = CacheItem.CacheState.STREAMING;
                                        }
                                        else
                                        {
                                            newState = CacheItem.CacheState.PLAYING;
                                        }
                                        activity.cacheService.setState(uri, newState);
                                        cacheChanged = true;
                                    }
                                    else if (activity.audioService.isPaused()) {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                        cacheChanged = true;
                                    }
                                }
                            }
                        }
                    }
                    else
                    {
                        // Without a player service only the pin rules run. No download is started
                        // and no play state is changed.
                        int itemCount = activity.playlist.size();
                        String uri;
                        for (int index = 0; index < itemCount && !isCancelled(); index++)
                        {
                            AudioItem item = activity.playlist.getItem(index);
                            if (item != null)
                            {
                                uri = item.uri;
                                if (activity.cacheService.hasItem(uri))
                                {
                                    CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                                    if (cacheItem.pinned)
                                    {
                                        boolean isLoaded = false;
                                        if (isWifi)
                                        {
                                            File file = null;
                                            if (activity.cacheService != null)
                                            {
                                                String cachePath = cacheItem.fileName;
                                                if (cachePath != null)
                                                {
                                                    if (cachePath.length() > 0)
                                                    {
                                                        String path = activity.cacheService.getCachePath(cachePath);
                                                        file = new File(path);
                                                    }
                                                }
                                            }
                                            if (file != null)
                                            {
                                                if (file.exists())
                                                {
                                                    isLoaded = true;
                                                }
                                            }
                                        }
                                        if (!isLoaded)
                                        {
                                            activity.cacheService.setDownloaded(uri, false);
                                            cacheChanged = true;
                                        }
                                    }
                                    else
                                    {
                                        if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                        {
                                            boolean pin = false;
                                            if (isWifi) {
                                                File file = null;
                                                if (activity.cacheService != null) {
                                                    String cachePath = cacheItem.fileName;
                                                    if (cachePath != null)
                                                    {
                                                        if (cachePath.length() > 0)
                                                        {
                                                            String path = activity.cacheService.getCachePath(cachePath);
                                                            file = new File(path);
                                                        }
                                                    }
                                                }
                                                if (file != null)
                                                {
                                                    if (file.exists())
                                                    {
                                                        pin = true;
                                                    }
                                                }
                                            }

                                            if (pin)
                                            {
                                                activity.cacheService.setDownloaded(uri, true);
                                            }
                                            else
                                            {
                                                activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                            }
                                            cacheChanged = true;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // True only if some setState or setDownloaded call ran, so onPostExecute redraws the list
            // only when something changed.
            return cacheChanged;
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread. A cancelled task skips the redraw, and so does a pass that
         * changed nothing.
         */
        @Override
        protected final void onPostExecute(Boolean cacheChanged)
        {
            if (!isCancelled())
            {
                if (cacheChanged)
                {
                    if (activity.recyclerView != null)
                    {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * The checks run in this order, and each failure ends in a long toast: external storage
     * mounted, a playlist, a valid index holding an item, a non-live source, and, for
     * TYPE_RINGTONE only, a phone radio. On success SetRingtoneService receives the item, the
     * playlist folder and the type, and its outcome comes back through SetRingtoneReceiver.
     */
    private void setRingtone(int itemIndex, int type)
    {
        boolean extReady = isExternalStorageMounted();
        if (extReady)
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(itemIndex))
                {
                    audioItem = playlist.getItem(itemIndex);
                }
                if (audioItem != null)
                {
                    if (!audioItem.source.isLive())
                    {
                        // Only a ringtone needs a phone radio. Notification and alarm sounds may be
                        // set on devices without one.
                        if (hasPhoneRadio() || (type != RingtoneManager.TYPE_RINGTONE))
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                        else
                        {
                            String text = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        // The live-stream message includes the type name, for example the ringtone
                        // or alarm sound label.
                        String typeName = getRingtoneTypeName(type);
                        String text = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    String text = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                String text = getString(R.string.error_no_playlist);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeName = getRingtoneTypeName(type);
            // getRingtoneTypeName throws for an unknown type, so type must be one of the three
            // RingtoneManager constants here.
            String text = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows an OK/Cancel prompt. OK opens the system write-settings screen for this package with
     * request code 50, and onActivityResult picks up from there. Cancel, any other button or a
     * dismissal clears the pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        // onActivityResult and onRequestPermissionsResult read it back as the index to pass to
        // setRingtone.
        pendingTrackIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.fenrevio.KicauLovebirdOffline"));
                            // The outcome is judged in onActivityResult by calling
                            // canWriteSettings again, not by the result code.
                            startActivityForResult(intent, 50);
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                        break;
                    default:
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };

        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Second stage of setting a sound. Without storage permission the pending pair is kept and the
     * work resumes in onRequestPermissionsResult. With the permission already granted, the request
     * code is mapped to a ringtone type at once and the pair is cleared.
     */
    private void requestPermissionThenSetRingtone(int requestCode, int itemIndex)
    {
        pendingRequestCode = requestCode;
        // pendingRequestCode stores the context menu group id (1, 2 or 3) until a result arrives
        // or the user declines.
        pendingTrackIndex = itemIndex;

        boolean requested = false;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform asks for a rationale, the permission request is made only after
            // the user presses OK in the dialog, and it reuses pendingRequestCode as the request
            // code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                {
                                    // Reads the field rather than the parameter, so the request
                                    // code is whatever pendingRequestCode holds when OK is
                                    // pressed.
                                    ActivityCompat.requestPermissions(Audio294161.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                }
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                                break;
                            default:
                                {
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                }
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };

                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }

            // Set whether the dialog or the direct request was used, so setRingtone is deferred in
            // both cases.
            requested = true;
        }

        if (!requested)
        {
            // 1, 2 and 3 match the context menu group ids from onCreateTrackContextMenu. Any other
            // code sets nothing, but the pending pair is still cleared.
            switch (requestCode)
            {
                case 1:
                    {
                        setRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                    break;
                case 2:
                    {
                        setRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                    break;
                case 3:
                    {
                        setRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
                    }
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        // The same listener serves both buttons and tells them apart by the which argument it
        // receives.
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Used only in toast texts. Any type other than TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        String name = null;

        int id = 0;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                {
                    id = R.string.ringtone;
                }
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                {
                    id = R.string.notification_sound;
                }
                break;

            case RingtoneManager.TYPE_ALARM:
                {
                    id = R.string.alarm_sound;
                }
                break;

            default:
                {
                    throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
                }
        }

        name = getString(id);
        return name;
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Pause shows only when isPlaying is true and the service holds this screen's playlist; in
        // every other case play shows. For example, if the service is playing another screen's
        // list, isPlaying is true but play stays visible here.
        boolean matchingPlaylist = (isPlaying && isPlaylistInService());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (matchingPlaylist)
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
            if (matchingPlaylist)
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
     * Fills the fields that onPrepareDialog reads for dialog 2. Artist, album and year are always
     * set to empty strings, which hides those sections of the dialog.
     */
    private void fillTrackInfo(AudioItem audioItem, TrackInfo trackInfo)
    {
        String metadataText;
        // TrackInfo.empty() is compared by reference, so only that exact object counts as "no
        // data".
        if ((trackInfo != null) && (trackInfo != TrackInfo.empty()))
        {
            // With a description, the title gains a blank line and the description. For example,
            // title "Song" with description "Live" gives "Song", the line separator twice, then
            // "Live".
            String sep = System.getProperty("line.separator");
            if (trackInfo.getDescription().length() > 0)
            {
                trackInfoTitle = audioItem.title + sep + sep + trackInfo.getDescription();
            }
            else
            {
                trackInfoTitle = audioItem.title;
            }
            // A non-zero online value selects the online string. The five formatted lines that
            // follow are joined with the line separator into the stream metadata text.
            String onlineFmt = getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
            String currentListenersFmt = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
            String peakListenersFmt = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
            String maxListenersFmt = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
            String bitRateFmt = getString(R.string.metadata_bitrate, trackInfo.bitrate);

            metadataText = onlineFmt
                    + sep
                    + currentListenersFmt
                    + sep
                    + peakListenersFmt
                    + sep
                    + maxListenersFmt
                    + sep
                    + bitRateFmt
            ;
        }
        else
        {
            trackInfoTitle = audioItem.title;
            // Without data the stream metadata section gets an empty string and is hidden.
            metadataText = "";
        }
        trackInfoShoutcast = metadataText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo)
    {
        // Clearing these before posting means a cancel of the progress dialog after this point
        // finds no task to cancel.
        pendingTask = null;
        pendingItem = null;
        if (mainHandler != null)
        {
            // All dialog work is posted to mainHandler, so it runs on the main thread no matter
            // which thread calls this method.
            mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The progress dialog (id 3) is removed rather than dismissed, so the next
                    // fetch rebuilds it through onCreateDialog.
                    removeDialog(3);

                    fillTrackInfo(audioItem, trackInfo);

                    // New info starts at the top; onPrepareDialog applies trackInfoScrollY after
                    // layout.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    private boolean hasNewHtml(String htmlPath)
    {
        // False for a null path or for the uri stored in lastBadHtml. For example, if lastBadHtml
        // equals a live stream's uri, onPrepareDialog skips the lookup and shows empty info for
        // that stream.
        return (htmlPath != null) && !htmlPath.equals(lastBadHtml);
    }

    /**
     * The steps around the track info dialog that the helper classes take, the ones
     * showTrackInfo takes inline: the lookup task, then the pending item, are cleared, and
     * new info starts at the top.
     */
    void clearLookupTask()
    {
        pendingTask = null;
    }

    void clearPendingTrackInfo()
    {
        pendingItem = null;
    }

    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        // SEQUENTIAL sets the shuffle drawable in the contrast color, and SHUFFLE keeps the
        // current drawable but tints it with the accent color. Any other value gets the contrast
        // tint and returns early.
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            int color;
            switch (mode)
            {
                case SEQUENTIAL:
                    {
                        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        color = contrastColor;
                    }
                    break;

                case SHUFFLE:
                    {
                        color = accentColor;
                    }
                    break;

                default:
                    {
                        button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                        button.setColorFilter(contrastColor, PorterDuff.Mode.SRC_IN);
                        return;
                    }
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String modeDescription)
    {
        // The mode is applied to the screen list first, then to the service's list. The icon is
        // redrawn, the mode name is stored under PLAYLIST_MODE, and a non-empty description is
        // shown as a toast. Menu choices pass null and so change the mode silently; the shuffle
        // button passes a text.
        if (playlist != null)
        {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                // The service's copy is shuffled only when sharesShuffleWith reports that it differs
                // from the screen playlist just shuffled above.
                boolean sameList = false;
                if (playlist != null)
                {
                    sameList = servicePlaylist.sharesShuffleWith(playlist);
                }
                if (!sameList)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so a getShuffleMode call right afterwards already
                // sees the new value.
                editor.commit();
            }
        }

        if (modeDescription != null)
        {
            if (modeDescription.length() > 0)
            {
                showToast(modeDescription);
            }
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        // OFF uses the plain repeat drawable in the contrast color, ONE_TRACK the repeat-one
        // drawable and ALL_TRACKS the plain drawable. Both active modes end in the accent color.
        // For ALL_TRACKS that final filter replaces the primary-color filter set just before it.
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null)
        {
            int color;
            switch (mode)
            {
                case OFF:
                    {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        color = contrastColor;
                    }
                    break;

                case ONE_TRACK:
                    {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                        color = accentColor;
                    }
                    break;

                case ALL_TRACKS:
                    {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        imageView.setColorFilter(ThemeUtils.resolveColorAttr(this, R.attr.colorPrimary));
                        color = accentColor;
                    }
                    break;

                default:
                    {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                        imageView.setColorFilter(contrastColor, PorterDuff.Mode.SRC_IN);
                        return;
                    }
            }

            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String modeDescription)
    {
        // Unlike shuffle, repeat is handed to the service through setRepeatMode instead of being
        // written into the service's list. The name is stored under REPEAT_MODE.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (modeDescription != null)
        {
            if (modeDescription.length() > 0)
            {
                showToast(modeDescription);
            }
        }
    }

    private void startRefreshProgress()
    {
        // Expanding the refresh item's action view shows the progress. If the menu is not built
        // yet, the flag makes onCreateOptionsMenu start the progress later.
        boolean pending;
        if (refreshItem != null)
        {
            refreshItem.expandActionView();
            pending = false;
        }
        else
        {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    private void hideRefreshAction()
    {
        // Also clears the flag, so a menu built later does not start the progress again.
        if (refreshItem != null)
        {
            refreshItem.collapseActionView();
        }
        startProgressWhenReady = false;
    }

    private SharedPreferences getSettingsPrefs()
    {
        // One private preferences file holds the shuffle and repeat choices. The list position
        // uses getPreferences, which is a separate file for this activity.
        return getSharedPreferences("com.fenrevio.KicauLovebirdOffline.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode()
    {
        // The stored preference wins. loadRepeatMode falls back to OFF when nothing is stored, so
        // the playlist and service fallbacks below apply only when no preferences object comes
        // back. For example, a fresh install gives OFF.
        Playlist.RepeatMode mode = loadRepeatMode();
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.repeatMode;
            }
            else
            {
                if (audioService != null)
                {
                    mode = audioService.getRepeatMode();
                }
                else
                {
                    mode = Playlist.RepeatMode.OFF;
                }
            }
        }

        return mode;
    }

    private Playlist.RepeatMode loadRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null)
        {
            // valueOf throws IllegalArgumentException for a stored name that is not a RepeatMode
            // constant.
            String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(name);
        }

        return mode;
    }

    private Playlist.ShuffleMode getShuffleMode()
    {
        // Same order as getRepeatMode. A fresh install gives SEQUENTIAL, the default name passed
        // to loadShuffleMode.
        Playlist.ShuffleMode sm = loadShuffleMode();
        if (sm == null)
        {
            if (playlist != null)
            {
                sm = playlist.shuffleMode;
            }
            else
            {
                if (audioService != null)
                {
                    sm = audioService.getShuffleMode();
                }
                else
                {
                    sm = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return sm;
    }

    private Playlist.ShuffleMode loadShuffleMode()
    {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null)
        {
            // A stored name that is not a ShuffleMode constant makes valueOf throw.
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(name);
        }

        return mode;
    }

    private void refreshPlaylistView()
    {
        // Nothing happens before onCreate has found the RecyclerView.
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            // The screen itself is passed as the context, the row click listener and the context
            // menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio294161));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls to the first row saved by saveListPosition, or to row 0.
        restoreListPosition();

        if (playlist != null)
        {
            if (audioService != null)
            {
                // The request is consumed only once a service is bound, and it plays only while
                // the service is preparing or is paused on a different playlist. In every other
                // state the index is dropped.
                if (autoPlayTrack >= 0)
                {
                    boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isPreparing() || (audioService.isPaused() && !matchingPlaylist))
                    {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared even when nothing was played, so the intent's index is used at most
                    // once.
                    autoPlayTrack = -1;
                }
                else
                {
                    // Without an autoplay index, nothing more happens unless a restore was
                    // requested.
                    if (!restorePending)
                    {
                        return;
                    }
                    boolean matchingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isPreparing() || (audioService.isPaused() && !matchingPlaylist))
                    {
                        playTrack(0);
                    }
                }

                restorePending = false;
            }
        }
    }

    private void playTrack(int index)
    {
        // The screen list's index moves first. The item is then fetched through the adapter, and
        // an index the adapter has no item for ends the method without contacting the service.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                // The service receives this screen's list before the play intent, and the intent
                // carries TRACK_INDEX for the chosen row.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TRACK_INDEX", index);
                startService(intent);
                // Dropping the cached title view makes updateControls treat the title as unset and
                // take the service's title.
                trackTitleView = null;
                // Without a bound service the same play intent is used to bind. The service then
                // connects, and updateControls runs from onServiceConnected.
                if (!serviceBound)
                {
                    bindRequested = true;
                    bindService(intent, playerConnection, BIND_AUTO_CREATE);
                }
                else
                {
                    updateControls();
                }
            }
        }
    }

    private void updateControls()
    {
        // The seek bar is looked up again on every call, so this works after onStop has dropped
        // the field.
        progressBar = (SeekBar) findViewById(R.id.seekbar);

        if (progressBar != null)
        {
            // When the service plays this playlist, the seek bar is enabled, its maximum becomes
            // the duration, the position and total are shown with -1 mapped to 0:00, and polling
            // starts while playing. Otherwise every control is reset to no_track and 0:00 and the
            // blink stops.
            if ((audioService != null) && isPlaylistInService())
            {
                progressBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    int duration = audioService.getDuration();
                    progressBar.setMax(duration);

                    // The service's title is taken only when no title view is cached, no status is
                    // known, or the no_track text is showing. This keeps an error or now-playing
                    // text that is already on screen.
                    boolean hasStatus = (trackTitleView != null) && (statusText != null);
                    boolean noTrack = hasStatus && statusText.equals(getString(R.string.no_track));
                    boolean setTitle = !hasStatus || noTrack;
                    if (setTitle)
                    {
                        String trackTitle = audioService.getTrackTitle();
                        setTrackTitle(trackTitle);
                    }

                    int position = audioService.getPosition();
                    String timeText;
                    if (position != -1)
                    {
                        progressBar.setProgress(position);
                        timeText = formatTime(position);
                    }
                    else
                    {
                        progressBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    // The duration is read again here for the total time text.
                    duration = audioService.getDuration();
                    String durationText = "0:00";
                    if (duration != -1)
                    {
                        durationText = formatTime(duration);
                    }
                    setTotalTimeText(durationText);

                    if (audioService.isPlaying())
                    {
                        // progressUpdater reposts itself every second for as long as the service
                        // keeps playing.
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    progressBar.setProgress(0);
                }

                // A new listener is installed on every call. Only user drags seek the service, and
                // only when it plays this playlist; the time text follows the thumb either way.
                SeekBar.OnSeekBarChangeListener changeListener = new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                if (isPlaylistInService())
                                {
                                    audioService.seekTo(progress);
                                }

                                setCurrentTimeText(formatTime(progress));
                            }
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
                };
                progressBar.setOnSeekBarChangeListener(changeListener);

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                progressBar.setEnabled(false);
                progressBar.setProgress(0);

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

    private void showToast(String text)
    {
        // One Toast object is reused, so a new text replaces the one on screen instead of queuing
        // another.
        if (text != null)
        {
            if (text.length() > 0)
            {
                if (toast == null)
                {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null)
                {
                    toast.setText(text);
                    toast.show();
                }
            }
        }
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Stops rescheduling itself once the service is no longer playing, and does nothing
            // after onStop has set progressBar to null.
            if (audioService != null)
            {
                if (progressBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        progressBar.setProgress(position);

                        String timeText = formatTime(position);
                        setCurrentTimeText(timeText);
                    }
                    else
                    {
                        progressBar.setProgress(position);

                        // A position of -1 shows as 0:00.
                        String timeText = "0:00";
                        setCurrentTimeText(timeText);
                    }

                    if (audioService.isPlaying())
                    {
                        progressBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * BroadcastReceiver for events from the player service.
     * Update player widgets and title in response to player state changes.
     */

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every broadcast is dropped unless the service plays this screen's playlist, so
            // another screen's player leaves these controls unchanged.
            if (!isPlaylistInService())
            {
                return;
            }

            if ("com.fenrevio.KicauLovebirdOffline.broadcast.STATE_CHANGED".equals(action))
            {
                String stateName = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.STATE");
                intent.getIntExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws for a missing or unknown STATE name.
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Preparing:
                        {
                            if (audioService != null)
                            {
                                String trackTitle = audioService.getTrackTitle();
                                setTrackTitle(trackTitle);
                            }

                            // The pause button shows while preparing, and the time restarts at
                            // 0:00.
                            updatePlayPauseButtons(true);

                            stopBlink();

                            if (progressBar != null)
                            {
                                progressBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                        }
                        break;

                    case Stopped:
                        {
                            resetProgress();

                            updatePlayPauseButtons(false);

                            stopBlink();

                            // A stopped player blanks the title, unless the no_track text is
                            // showing, in which case that text stays.
                            if (statusText != null)
                            {
                                if (!statusText.equals(getString(R.string.no_track)))
                                {
                                    setTrackTitle("");
                                }
                            }
                        }
                        break;

                    case Playing:
                        {
                            // updateControls reloads the duration and title and restarts the
                            // one-second polling.
                            updateControls();

                            updatePlayPauseButtons(true);

                            stopBlink();
                        }
                        break;

                    case Paused:
                        {
                            updatePlayPauseButtons(false);

                            // A pause makes the current time blink until the next Preparing,
                            // Playing or Stopped state.
                            startBlink();
                        }
                        break;

                    default:
                        break;
                }
                // Every state change starts a new cache pass, so the rows' play marks follow the
                // player, and then redraws the list.
                syncCache();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.fenrevio.KicauLovebirdOffline.broadcast.POSITION_CHANGED".equals(action))
            {
                // Ignored until the seek bar has been looked up. A missing SEEK_POSITION counts as
                // 0.
                if (progressBar != null)
                {
                    int position = intent.getIntExtra("com.fenrevio.KicauLovebirdOffline.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);

                    String timeText = formatTime(position);
                    setCurrentTimeText(timeText);
                }
            }
            else if ("com.fenrevio.KicauLovebirdOffline.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // Empty text restores no_track. Non-empty text is shown while the player is not
                // stopped. When stopped, the text is shown only if nothing or no_track was
                // showing; otherwise the title is blanked.
                String title = getString(R.string.no_track);
                String nowPlayingText = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.NOW_PLAYING_TEXT");
                boolean hasText = (nowPlayingText != null) && (nowPlayingText.length() != 0);
                if (hasText)
                {
                    title = nowPlayingText;

                    if (audioService != null)
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                        {
                            boolean isEmpty = (statusText == null) || statusText.equals(getString(R.string.no_track));
                            if (!isEmpty)
                            {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);
            }
            else if ("com.fenrevio.KicauLovebirdOffline.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.fenrevio.KicauLovebirdOffline.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    // A null message leaves the current title in place.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * BroadcastReceiver for events from the cache service.
     */

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // A freshly read cache is brought in line with the list; an error is shown. Every
            // cache event redraws the list, so the rows show each track's cache state.
            if ("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.LOADED".equals(action))
            {
                syncCache();
            }
            else if ("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    Toast.makeText(Audio294161.this, message, Toast.LENGTH_LONG).show();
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
     * Starts a new cache pass, replacing one still running.
     */
    private void syncCache()
    {
        // cancel(true) may interrupt the background thread. The loop's isCancelled check ends it
        // between items, and a cancelled task skips onPostExecute.
        if (cacheTask != null)
        {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The activity reference is set before execute, because doInBackground reads it straight
        // away.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Both outcomes of SetRingtoneService are shown through the shared toast.
            if ("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                showToast(getString(R.string.sound_set));
            }
            else if ("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.ERROR".equals(action))
            {
                showToast(getString(R.string.unable_to_set_sound));
            }
        }
    }

    /**
     * Hands the loaded playlist to the service and keeps the service's current track where possible.
     */

    private void syncServicePlaylist(Playlist screenList)
    {
        if ((audioService != null) && (screenList != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            // When the service has no playlist, the checks are skipped and the service simply
            // receives screenList below.
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // Returns without handing anything over when the service's playlist is neither
                // the screen's own list object nor the same playlist as screenList. An unrelated playlist
                // the service is playing is left in place.
                if (!servicePlaylist.isSameAs(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(screenList))
                    {
                        return;
                    }
                    // Finds the track the service is on. If the service list has no index, or its
                    // item at that index is not the service's current item, screenList is searched
                    // for the current item, first as an item and then by its uri. For example, if
                    // the item is not found as an object but its uri sits at 4, screenList's index
                    // becomes 4.
                    int position = servicePlaylist.getCurrentIndex();
                    if ((position == -1)
                            || !AudioItem.isSameTrack(servicePlaylist.getItem(position), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            position = screenList.indexOf(serviceItem);
                            if (position == -1)
                            {
                                position = screenList.indexOf(serviceItem.uri);
                            }
                        }
                        else
                        {
                            position = -1;
                        }
                    }
                    // An index of -1 or one outside screenList leaves screenList's own index
                    // unchanged.
                    if (screenList.isValidIndex(position))
                    {
                        screenList.setCurrentIndex(position);
                    }
                }
                // screenList takes over the service's playback state, so saveListPosition stores
                // the live state.
                screenList.playbackState = audioService.getPlaybackState();
            }

            // Unless the early return above was taken, the service always ends up holding
            // screenList, with startPosition 0.
            audioService.setPlaylist(screenList);
            audioService.startPosition = 0;
        }
    }

    /**
     * BroadcastReceiver for events from the playlist manager.
     */

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.fenrevio.KicauLovebirdOffline.Audio294161.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the screen's list is replaced, because it compares against the
                // old list. A service with no list at all also counts.
                boolean serviceIsPlayingThisPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                // The stored modes override whatever modes the loaded list carried.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist pl = Audio294161_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    // The loaded list is written straight back under FILENAME_PLAYLIST.
                    savePlaylist();

                    if (serviceIsPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Refreshes the controls after the new list is in place, then restarts the
                    // blink if this list is paused in the service.
                    updateControls();

                    if (audioService != null)
                    {
                        if (isPlaylistInService())
                        {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                            {
                                startBlink();
                            }
                        }
                    }
                }
            }
            else if ("com.fenrevio.KicauLovebirdOffline.Audio294161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no stored list, the list is rebuilt from the resource arrays through the
                // manager.
                expandPlaylist();
            }
            else if ("com.fenrevio.KicauLovebirdOffline.Audio294161.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as a load, but without savePlaylist, because expandPlaylist asked the
                // manager to save after expanding.
                boolean serviceIsPlayingThisPlaylist = (audioService != null)
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist pl = Audio294161_PlaylistManager.getCurrentPlaylist();
                if (pl != null)
                {
                    playlist = pl;

                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIcons();

                    if (serviceIsPlayingThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Ends the refresh progress even when the manager had no list to hand back.
                hideRefreshAction();
            }
            else if ("com.fenrevio.KicauLovebirdOffline.Audio294161.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.fenrevio.KicauLovebirdOffline.Audio294161.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String code = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.STATUS");
                if (code != null)
                {
                    // valueOf throws for an unknown status name. Only ERROR_EXPANDING ends the
                    // refresh progress; other statuses leave it running.
                    PlaylistStatus status = PlaylistStatus.valueOf(code);
                    switch (status)
                    {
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

    private void savePlaylist()
    {
        Intent savePlaylistIntent = new Intent("com.fenrevio.KicauLovebirdOffline.Audio294161.PlaylistManager.action.SAVE", null, this, Audio294161_PlaylistManager.class);
        savePlaylistIntent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        // The list is handed to the manager through setCurrentPlaylist before the SAVE request
        // starts, not as an intent extra.
        Audio294161_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    private void loadPlaylist(long maxAge)
    {
        Intent loadPlaylistIntent = new Intent("com.fenrevio.KicauLovebirdOffline.Audio294161.PlaylistManager.action.LOAD", null, this, Audio294161_PlaylistManager.class);
        loadPlaylistIntent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        // maxAge is in milliseconds. onCreate passes 0 or one day, and onRestart passes one day.
        loadPlaylistIntent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadPlaylistIntent);
    }

    private void expandPlaylist()
    {
        // Built on the application context rather than the activity.
        Intent expandIntent = new Intent("com.fenrevio.KicauLovebirdOffline.Audio294161.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio294161_PlaylistManager.class);
        // Builds an empty list carrying only this screen's id, the stored modes and the owner
        // class. It becomes the manager's current list before the EXPAND request passes the four
        // track array ids.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio294161/playlist_1";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClass = getClass().getName();
        Audio294161_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILES_RES_ID", R.array.Audio294161_track_files);
        expandIntent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio294161_track_titles);
        expandIntent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio294161_track_descriptions);
        expandIntent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio294161_track_types);
        expandIntent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        // Asks the manager to save the expanded list under FILENAME_PLAYLIST, which is why the
        // PLAYLIST_EXPANDED handler does not save it.
        expandIntent.putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The progress shows until PLAYLIST_EXPANDED arrives, an ERROR_EXPANDING status arrives,
        // or onStop runs.
        startRefreshProgress();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // The player service is bound once per start. bindRequested blocks a second bind from
        // playTrack before the connection arrives.
        if (!serviceBound)
        {
            if (!bindRequested)
            {
                bindRequested = true;
                Intent playerIntent = new Intent("com.fenrevio.KicauLovebirdOffline.audio.action.START", null, this, AudioService.class);
                playerIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYER_TYPE", 0);
                bindService(playerIntent, playerConnection, BIND_AUTO_CREATE);
            }
        }

        // The cache service is started as well as bound, so it outlives the screen while it
        // downloads.
        if (!cacheBound)
        {
            Intent cacheIntent = new Intent("com.fenrevio.KicauLovebirdOffline.AudioCache.action.START", null, this, AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered only while its field is null, and onStop sets the fields
        // back to null, so each start/stop pair registers and unregisters once. All of them use
        // the local broadcast manager.
        if (audioReceiver == null)
        {
            IntentFilter audioFilter = new IntentFilter("com.fenrevio.KicauLovebirdOffline.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.fenrevio.KicauLovebirdOffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.fenrevio.KicauLovebirdOffline.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.fenrevio.KicauLovebirdOffline.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.fenrevio.KicauLovebirdOffline.broadcast.ERROR");
            audioFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                // broadcastManager is set in onCreate, which runs before onStart.
                broadcastManager.registerReceiver(audioReceiver, audioFilter);
            }
        }

        if (cacheReceiver == null)
        {
            IntentFilter cacheFilter = new IntentFilter("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter ringtoneFilter = new IntentFilter("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.fenrevio.KicauLovebirdOffline.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.fenrevio.KicauLovebirdOffline.Audio294161.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.fenrevio.KicauLovebirdOffline.Audio294161.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.fenrevio.KicauLovebirdOffline.Audio294161.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.fenrevio.KicauLovebirdOffline.Audio294161.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.fenrevio.KicauLovebirdOffline.Audio294161.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(android.content.Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Draws the controls from whatever state is known before either service connects.
        updateControls();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // The list is saved only when the manager is neither saving nor expanding, so this save
        // does not overlap a running one.
        if (playlistExpandable)
        {
            if (!Audio294161_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheTask != null)
        {
            // Stops the background pass before the cache service is unbound below.
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || bindRequested)
        {
            // Also runs when a bind was only requested, so a bind that has not connected yet is
            // released too.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        if (cacheReceiver != null)
        {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Dropping the title view and the seek bar makes the next updateControls look them up
        // again, and progressUpdater stops once progressBar is null.
        trackTitleView = null;
        progressBar = null;

        // Any refresh progress shown is ended.
        hideRefreshAction();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are reloaded. An EXPANDED status leads to a new expansion and
        // returns, a SAVED status reloads with a one-day maximum age, and other statuses change
        // nothing.
        if (playlistExpandable)
        {
            AdHelper.resume();
            PlaylistStatus status = Audio294161_PlaylistManager.getStatus(this);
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

    @Override
    public void onDestroy()
    {
        // A lookup still running is cancelled so it does not report to a destroyed screen.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        // blinker is always set by the constructor, so no null check is needed here.
        blinker.stop();
        super.onDestroy();
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Reloads the banner into the same layout that onCreate used.
        AdHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before onStart, which registers every receiver through this manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio294161_activity_title);

        // The controls layout is inflated in place of the stub. If inflation gives nothing, the
        // stub is hidden instead.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout.
            stub.setInflatedId(View.NO_ID);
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        // Looked up without a null check; playTrack and the receivers later call getAdapter on it
        // directly.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (titleId == -1)
        {
            titleId = AppInfo.getTitleId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved pending item means a lookup was under way, which makes the playlist load
            // below use a maximum age of 0.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
            {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last title back on screen before any service data arrives.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so a screen recreated after rotation does not start playback
        // again.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        restorePending = false;
        // When the manager is not already loading, this screen starts the work itself.
        if (!Audio294161_PlaylistManager.isLoading(this))
        {
            // If playlist is not loading, then start loading it.

            playlistExpandable = Playlist.isExpandable(this, R.array.Audio294161_track_types, R.array.Audio294161_track_files);

            if (playlistExpandable)
            {
                // Playlist will be refreshed if it's more than 24 hours old.
                long maxAge;
                boolean infoShowing;
                // The info dialog counts as open if it was showing or if its data was still being
                // fetched when state was saved.
                if (showingTrackInfo)
                {
                    infoShowing = true;
                }
                else
                {
                    infoShowing = gettingTrackInfo;
                }

                // 0 is passed when the track info dialog was open, or its data was still being
                // fetched, when state was saved. Otherwise DateUtils.DAY_IN_MILLIS,
                // the same 24 hours that onRestart passes.
                if (infoShowing)
                {
                    maxAge = 0;
                }
                else
                {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                // Expandable lists keep the refresh item in the menu.
                needRefreshAction = true;
                loadPlaylist(maxAge);
            }
            else
            {
                // A list that needs no expansion is built directly from the four resource arrays
                // with the stored modes and shown at once, with no manager request.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio294161/playlist_1";
                builder = builder.fromResources(this, R.array.Audio294161_track_files, R.array.Audio294161_track_titles, R.array.Audio294161_track_descriptions, R.array.Audio294161_track_types);
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;

                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
                builder.shuffleMode = savedShuffleMode;
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                builder.repeatMode = savedRepeatMode;
                builder.ownerClass = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // The manager is already loading, so its broadcast will deliver the list.
            // Expandability is computed only on a fresh start, because a recreated screen restored
            // it from the saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio294161_track_types, R.array.Audio294161_track_files);
                needRefreshAction = playlistExpandable;
            }

            boolean expanding = Audio294161_PlaylistManager.isExpanding(this);
            if (expanding)
            {
                // An expansion in progress shows the refresh progress straight away.
                startRefreshProgress();
            }
        }

        // Hardware volume keys control the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadBanner(this, layout);

        // Records the starting rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            initialRotation = display.getRotation();
        }

        // -1 makes applyToolbarTheme resolve the colors from the toolbar theme.
        applyToolbarTheme(-1);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;

        item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu shuffleMenu = item.getSubMenu();
            if (shuffleMenu != null)
            {
                // Any shuffle mode other than SEQUENTIAL checks shuffle_mode_on.
                int currentMode = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;

                MenuItem modeItem;

                modeItem = shuffleMenu.findItem(currentMode);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        item = menu.findItem(R.id.repeat_mode);
        if (item != null)
        {
            SubMenu repeatMenu = item.getSubMenu();
            if (repeatMenu != null)
            {
                // Starts at off, so a repeat mode outside the three cases below leaves the off
                // entry checked.
                int currentMode = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case OFF:
                    {
                        currentMode = R.id.repeat_mode_off;
                    }
                    break;

                    case ONE_TRACK:
                    {
                        currentMode = R.id.repeat_mode_single;
                    }
                    break;

                    case ALL_TRACKS:
                    {
                        currentMode = R.id.repeat_mode_all;
                    }
                    break;
                }

                MenuItem modeItem = repeatMenu.findItem(currentMode);
                if (modeItem != null)
                {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // When the share action is shown, it is shown as an always-visible action with the share
        // icon; otherwise the item is removed from the menu.
        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable lists. Progress asked for before the menu
        // existed is started here.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean isHandled = false;
        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // Only shows the no_current_track message; it does not scroll the list.
                String text = getString(R.string.no_current_track);
                Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                isHandled = true;
            }
            break;

            case R.id.refresh:
            {
                // The scroll position is saved before the list is rebuilt, so refreshPlaylistView
                // can restore it.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                isHandled = true;
            }
            break;

            case R.id.repeat_mode_all:
            {
                // Each repeat choice takes effect only when a playlist exists; without one the
                // item falls through to super.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    isHandled = true;
                }
            }
            break;

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    isHandled = true;
                }
            }
            break;

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    isHandled = true;
                }
            }
            break;

            case R.id.share:
            {
                String shareText = "";

                // With a loaded track, the text is listening_to with the service's title, and for
                // a remote item the uri is appended after a space. For example, a remote track
                // titled "Song" gives listening_to("Song"), a space, then its uri.
                if ((audioService != null) && audioService.hasTrack())
                {
                    String trackTitle = audioService.getTrackTitle();
                    if ((trackTitle != null) && (trackTitle.length() > 0)) {
                        boolean noTrack = trackTitle.equals(getString(R.string.no_track));
                        if (!noTrack)
                        {
                            shareText = getString(R.string.listening_to, trackTitle);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null)
                    {
                        if (currentItem.isRemote())
                        {
                            if (shareText.length() > 0)
                            {
                                shareText += " ";
                            }
                            shareText += currentItem.uri;
                        }
                    }
                }
                else
                {
                    // With no loaded track, the playlist's current item is used through
                    // getListeningText, if the list has an index.
                    if (playlist != null)
                    {
                        if (playlist.getCurrentIndex() != -1)
                        {
                            shareText = getListeningText(playlist.getCurrentItem());
                        }
                    }
                }

                // Falls back to the app title when nothing above produced any text.
                if (shareText.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppInfo.getTitle(this, titleId));
                }

                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(intent);

                isHandled = true;
            }
            break;

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;

            case R.id.stop:
            {
                // Sends the service's stop action; the item counts as handled even without a
                // service.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                isHandled = true;
            }
            break;
        }

        return isHandled || super.onOptionsItemSelected(item);
    }

    private String getListeningText(AudioItem item) {
        // Builds "title (album, artist, year)" from the non-empty parts, then appends the uri for
        // a remote item. For example, title "Song", no album, artist "A", year "1999" gives "Song
        // (A, 1999)". An item with no title uses its uri alone.
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                boolean hasExtras = hasAlbum || hasArtist || hasYear;
                if (hasExtras) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", ";
                            text += artist;
                        }
                        if (hasYear) {
                            text += ", ";
                            text += year;
                        }
                    }
                    else
                    {
                        if (hasArtist) {
                            text += artist;
                            if (hasYear) {
                                text += ", ";
                                text += year;
                            }
                        }
                        else
                        {
                            if (hasYear) {
                                text += year;
                            }
                        }
                    }
                    text += ")";
                }
                else
                {
                    text = title;
                }

                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            }
            else {
                String url = item.uri;
                if (url != null) {
                    if (url.length() > 0) {
                        text = item.uri;
                    }
                }
            }
        }

        // The built text is always wrapped in listening_to, even when it is empty.
        return getString(R.string.listening_to, text);
    }

    /**
     * View.onClickListener.onClick() handler.
     */

    @Override
    public void onClick(View view)
    {
        if (view == null)
        {
            return;
        }

        int id = view.getId();
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                // Play always hands this screen's list to the service and asks for the list's
                // current index, or 0 when there is no list.
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int index = 0;
                if (playlist != null)
                {
                    index = playlist.getCurrentIndex();
                }
                intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TRACK_INDEX", index);
                intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYER_TYPE", 0);
                startService(intent);

                getEventKey();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            // When the service plays this list, prev goes to the service. Otherwise only the
            // screen list's index moves back and the rows are redrawn, with nothing played.
            if (isPlaylistInService())
            {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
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
                    String text = getString(R.string.error_no_playlist);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next)
        {
            // The same split as prev: the service's next action, or only a manual advance of the
            // screen list.
            if (isPlaylistInService())
            {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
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
                    String text = getString(R.string.error_no_playlist);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            String modeText;
            // The shuffle button toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
            // SEQUENTIAL, with a toast naming the result.
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;

            Playlist.ShuffleMode sm = getShuffleMode();
            if (sm == Playlist.ShuffleMode.SEQUENTIAL)
            {
                mode = Playlist.ShuffleMode.SHUFFLE;
                modeText = getString(R.string.audio_shuffle_is_on);
            }
            else
            {
                modeText = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(mode, modeText);
        }
        else if (id == R.id.indicator_repeat)
        {
            Playlist.RepeatMode mode;
            String modeText = "";

            Playlist.RepeatMode rm = getRepeatMode();
            // The repeat button cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a
            // toast for each step.
            switch (rm)
            {
                case OFF:
                    {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        modeText = getString(R.string.repeating_current_song);
                        setRepeatMode(mode, modeText);
                    }
                    break;

                case ONE_TRACK:
                    {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        modeText = getString(R.string.repeating_all_songs);
                        setRepeatMode(mode, modeText);
                    }
                    break;

                case ALL_TRACKS:
                    {
                        mode = Playlist.RepeatMode.OFF;
                        modeText = getString(R.string.repeat_is_off);
                        setRepeatMode(mode, modeText);
                    }
                    break;
            }
        }
    }

    /**
     * PlaylistAdapter.ItemClickListener handler.
     * Play selected track.
     */

    @Override
    public void onTrackSelected(int position)
    {
        // Negative positions, such as RecyclerView's NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventKey();
        getActivityTitleForAnalytics();
    }

    /**
     * PlaylistAdapter.ContextMenuListener handler.
     * Create a context menu containing appropriate actions for selected track.
     */

    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position)
    {
        // Each entry uses the action as its group id and the row position as its item id, and
        // onContextItemSelected splits them the same way.
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                AudioItem item = playlist.getItem(position);

                if (item != null)
                {
                    String itemTitle = item.title;
                    contextMenu.setHeaderTitle(itemTitle);

                    // Group 6 opens the track info; it is offered only when the row has an item.
                    contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneEnabled)
                {
                    // The ringtone entry appears only on devices with a phone radio, while
                    // notification and alarm entries do not depend on one.
                    if (hasPhoneRadio())
                    {
                        contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationEnabled)
                {
                    contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled)
                {
                    contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                {
                    contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist position and the group id is the action, as added in
        // onCreateTrackContextMenu. An id of -1 goes to super.
        int index = item.getItemId();
        if (index == -1)
        {
            return super.onContextItemSelected(item);
        }

        int requestCode = item.getGroupId();
        switch (requestCode)
        {
            case 6:
            {
                // Setting pendingItem before showDialog(3) lets onPrepareDialog start the lookup
                // for this track.
                if (playlist != null)
                {
                    AudioItem track = playlist.getItem(index);
                    if (track != null)
                    {
                        pendingItem = track;
                        showDialog(3);
                    }
                }
            }
            break;

            case 1:
            {
                if (ringtoneEnabled)
                {
                    // Each sound type goes through the write-settings step first when needed, then
                    // through the storage permission step, and finally reaches setRingtone.
                    if (canWriteSettings())
                    {
                        requestPermissionThenSetRingtone(requestCode, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(requestCode, index);
                    }
                }
            }
            break;

            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestPermissionThenSetRingtone(requestCode, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(requestCode, index);
                    }
                }
            }
            break;

            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestPermissionThenSetRingtone(requestCode, index);
                    }
                    else
                    {
                        requestWriteSettingsPermission(requestCode, index);
                    }
                }
            }
            break;

            case 4:
            {
                // Shares the selected row's text, built the same way as the options menu fallback,
                // through an ACTION_SEND intent.
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null)
                        {
                            String listeningText = getListeningText(audioItem);
                            if (listeningText.length() == 0)
                            {
                                listeningText = getString(R.string.listening_to, AppInfo.getTitle(this, titleId));
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                        }
                        else
                        {
                            String text = getString(R.string.error_could_not_get_selected_item);
                            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        String text = getString(R.string.error_no_playlist);
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
            }
            break;

            case 11:
            {
                // Group 11 downloads the row and then plays it. The play request travels inside a
                // PendingIntent for the cache service to fire, together with a load intent so the
                // playlist can be reloaded.
                if (playlist != null)
                {
                    AudioItem audioItem2 = playlist.getItem(index);
                    if (audioItem2 != null)
                    {
                        if (audioItem2.isDownloadable())
                        {
                            if (!audioItem2.source.isLive())
                            {
                                // A fresh id keeps this play request's PendingIntent separate from
                                // earlier ones.
                                int targetCode = IdGenerator.next();
                                Playlist pl = playlist;
                                String childTitle = audioItem2.title;
                                Intent playIntent = new Intent("com.fenrevio.KicauLovebirdOffline.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYER_TYPE", 0);
                                if (pl != null)
                                {
                                    playIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYLIST_ID", pl.ownerClass);
                                }
                                playIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYLIST_MANAGER_PREFIX", Audio294161_PlaylistManager.getActionPrefix());
                                if (childTitle != null)
                                {
                                    if (!childTitle.isEmpty())
                                    {
                                        playIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.TITLE", childTitle);
                                    }
                                }
                                Intent loadPlaylistIntent = Audio294161_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST);
                                // PendingIntent.getService without an update flag hands back an existing
                                // PendingIntent when the request code and intent match apart from
                                // extras, and that one keeps its old extras. A fresh IdGenerator
                                // code for each request keeps each play request's track index,
                                // title and load intent.
                                PendingIntent loadPlaylistRequest = PendingIntent.getService(this, IdGenerator.next(),
                                        loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE);
                                playIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYLIST_LOAD_INTENT", loadPlaylistRequest);
                                PendingIntent playRequest = PendingIntent.getService(this, targetCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
                                if (playRequest != null)
                                {
                                    // A bound cache service is called directly. Otherwise a
                                    // DOWNLOAD intent with AUTOPLAY true carries the play request
                                    // to the cache service.
                                    if (cacheService != null)
                                    {
                                        cacheService.download(audioItem2.uri, false, true, playRequest);
                                    }
                                    else
                                    {
                                        Intent downloadIntent = new Intent("com.fenrevio.KicauLovebirdOffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI", audioItem2.uri);
                                        downloadIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.AUTOPLAY_INTENT", playRequest);
                                        startService(downloadIntent);
                                    }

                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                }
                                else
                                {
                                    String text = getString(R.string.error_unable_to_start_audio_service);
                                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                }
            }
            break;

            case 12:
            {
                // Group 12 downloads the row without playing it, through the bound service or a
                // DOWNLOAD intent with AUTOPLAY false.
                if (playlist != null)
                {
                    AudioItem audioItem2 = playlist.getItem(index);
                    if (audioItem2 != null)
                    {
                        if (audioItem2.isDownloadable())
                        {
                            if (!audioItem2.source.isLive())
                            {
                                if (cacheService != null)
                                {
                                    cacheService.downloadFile(audioItem2.uri);
                                }
                                else
                                {
                                    Intent intent = new Intent("com.fenrevio.KicauLovebirdOffline.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI", audioItem2.uri);
                                    intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                }
            }
            break;

            case 13:
            {
                // Group 13 cancels a download, and only through a bound cache service.
                if (playlist != null)
                {
                    if (cacheService != null)
                    {
                        AudioItem audioItem2 = playlist.getItem(index);
                        if (audioItem2 != null)
                        {
                            cacheService.cancelDownload(audioItem2.uri);
                        }
                    }
                }
            }
            break;

            case 14:
            case 15:
            {
                // Groups 14 and 15 both play the row the same way as a tap.
                playTrack(index);

                getEventKey();
                getActivityTitleForAnalytics();
            }
            break;

            case 16:
            {
                // Group 16 pauses the service, under the same-playlist and canPlayIndex test as
                // stop and restart.
                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        // Pause, stop and restart act only when the service plays this playlist
                        // and canPlayIndex holds for the index.
                        boolean enabled = samePlaylist && playlist.canPlayIndex(index);
                        if (enabled)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
            }
            break;

            case 17:
            {
                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean enabled = samePlaylist && playlist.canPlayIndex(index);
                        if (enabled)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
            }
            break;

            case 18:
            {
                // Group 18 restarts the row from 0. When the service plays it, the service seeks
                // to 0; in every case with a cache service the stored position for that uri is
                // reset, and the rows are redrawn.
                if (audioService != null)
                {
                    if (playlist != null)
                    {
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean enabled = samePlaylist && playlist.canPlayIndex(index);
                        boolean audioServiceUpdated = false;

                        if (enabled)
                        {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null)
                            {
                                cacheService.setPlaybackPosition(playlist.getUri(index), 0);
                            }
                            audioServiceUpdated = true;
                        }
                        else
                        {
                            if (cacheService != null)
                            {
                                cacheService.setPlaybackPosition(playlist.getUri(index), 0);
                                audioServiceUpdated = true;
                            }
                        }

                        if (audioServiceUpdated)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
            }
            break;

            case 19:
            {
                // Group 19 deletes the cached file, through the bound service or a DELETE intent.
                if (playlist != null)
                {
                    AudioItem audioItem2 = playlist.getItem(index);
                    if (audioItem2 != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem2.uri);
                        }
                        else
                        {
                            Intent intent = new Intent("com.fenrevio.KicauLovebirdOffline.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.fenrevio.KicauLovebirdOffline.extra.FROM_URI", audioItem2.uri);
                            startService(intent);
                        }
                    }
                }
            }
            break;

            default:
                // Group ids not handled above go to the base class.
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Receive result from permission request.
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The permission request code is the same context menu group id, so cases 1 to 3 mirror
        // the mapping in requestPermissionThenSetRingtone, and pendingTrackIndex supplies the
        // item index.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        // Cleared whatever the outcome, including a denial or an unrelated request code.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Receive result from WRITE_SETTINGS permission screen.
     */

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used for the write-settings screen in
        // requestWriteSettingsPermission. If the permission is now granted, the pending request
        // moves on to the storage permission step; otherwise it is dropped.
        if (requestCode == 50)
        {
            boolean granted = canWriteSettings();
            if (granted)
            {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1))
                {
                    requestPermissionThenSetRingtone(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Saves the first fully visible row, the playback state and the current track on every
        // pause.
        saveListPosition();

        retainingConfig = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set here and cleared again in the next onPause.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Written only when a lookup is pending. Its presence on restore is what marks a fetch as
        // under way.
        if (pendingItem != null)
        {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // scroll value is written and onCreate falls back to 0.
        if (showingTrackInfo)
        {
            if (trackInfoView != null)
            {
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null)
                {
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        switch (id)
        {
            // Dialog 2 shows track info. Its content view is kept in trackInfoView so
            // onPrepareDialog can fill it and onSaveInstanceState can read its scroll.
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                View dialogContent = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = dialogContent;
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog alertDialog = builder
                        .setTitle(R.string.track_info_title)
                        .setView(dialogContent)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                // Both OK and cancel mark the dialog as closed, so it is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = alertDialog;
            }
            break;

            case 3:
            {
                // Dialog 3 is the indeterminate progress dialog shown while info is fetched.
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                String message = getString(R.string.getting_track_info);
                progressDialog.setMessage(message);
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling it stops the lookup and removes the dialog, so a later fetch
                        // builds a new one.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
                {
                    // The fields are filled in only while the dialog is marked as showing.
                    if (showingTrackInfo)
                    {
                        if (trackInfoView != null)
                        {
                            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                            if (titleView != null)
                            {
                                // A null or empty title shows the track_has_no_title text.
                                boolean hasTitle = (trackInfoTitle != null);
                                if (hasTitle)
                                {
                                    hasTitle = trackInfoTitle.length() > 0;
                                }
                                if (hasTitle)
                                {
                                    titleView.setText(trackInfoTitle);
                                }
                                else
                                {
                                    String replacement = getString(R.string.track_has_no_title);
                                    titleView.setText(replacement);
                                }
                            }

                            // The artist, album, year, stream metadata and description sections
                            // each follow one rule: heading, divider and text show only when the
                            // matching field is non-empty, and are set to GONE otherwise.
                            View headingView = trackInfoView.findViewById(R.id.artist_heading);
                            View lineView = trackInfoView.findViewById(R.id.artist_line);
                            TextView infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                            boolean hasData = (trackInfoArtist != null);
                            if (hasData)
                            {
                                hasData = trackInfoArtist.length() > 0;
                            }
                            if (hasData)
                            {
                                if (headingView != null)
                                {
                                    headingView.setVisibility(View.VISIBLE);
                                }
                                if (lineView != null)
                                {
                                    lineView.setVisibility(View.VISIBLE);
                                }
                                if (infoView != null)
                                {
                                    infoView.setText(trackInfoArtist);
                                    infoView.setVisibility(View.VISIBLE);
                                }
                            }
                            else
                            {
                                if (headingView != null)
                                {
                                    headingView.setVisibility(View.GONE);
                                }
                                if (lineView != null)
                                {
                                    lineView.setVisibility(View.GONE);
                                }
                                if (infoView != null)
                                {
                                    infoView.setVisibility(View.GONE);
                                }
                            }

                            headingView = trackInfoView.findViewById(R.id.album_heading);
                            lineView = trackInfoView.findViewById(R.id.album_line);
                            infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
                            hasData = (trackInfoAlbum != null);
                            if (hasData)
                            {
                                hasData = trackInfoAlbum.length() > 0;
                            }
                            if (hasData)
                            {
                                if (headingView != null)
                                {
                                    headingView.setVisibility(View.VISIBLE);
                                }
                                if (lineView != null)
                                {
                                    lineView.setVisibility(View.VISIBLE);
                                }
                                if (infoView != null)
                                {
                                    infoView.setText(trackInfoAlbum);
                                    infoView.setVisibility(View.VISIBLE);
                                }
                            }
                            else
                            {
                                if (headingView != null)
                                {
                                    headingView.setVisibility(View.GONE);
                                }
                                if (lineView != null)
                                {
                                    lineView.setVisibility(View.GONE);
                                }
                                if (infoView != null)
                                {
                                    infoView.setVisibility(View.GONE);
                                }
                            }

                            headingView = trackInfoView.findViewById(R.id.year_heading);
                            lineView = trackInfoView.findViewById(R.id.year_line);
                            infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
                            hasData = (trackInfoYear != null);
                            if (hasData)
                            {
                                hasData = trackInfoYear.length() > 0;
                            }
                            if (hasData)
                            {
                                if (headingView != null)
                                {
                                    headingView.setVisibility(View.VISIBLE);
                                }
                                if (lineView != null)
                                {
                                    lineView.setVisibility(View.VISIBLE);
                                }
                                if (infoView != null)
                                {
                                    infoView.setText(trackInfoYear);
                                    infoView.setVisibility(View.VISIBLE);
                                }
                            }
                            else
                            {
                                if (headingView != null)
                                {
                                    headingView.setVisibility(View.GONE);
                                }
                                if (lineView != null)
                                {
                                    lineView.setVisibility(View.GONE);
                                }
                                if (infoView != null)
                                {
                                    infoView.setVisibility(View.GONE);
                                }
                            }

                            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                            infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                            hasData = (trackInfoShoutcast != null);
                            if (hasData)
                            {
                                hasData = trackInfoShoutcast.length() > 0;
                            }
                            if (hasData)
                            {
                                if (headingView != null)
                                {
                                    headingView.setVisibility(View.VISIBLE);
                                }
                                if (lineView != null)
                                {
                                    lineView.setVisibility(View.VISIBLE);
                                }
                                if (infoView != null)
                                {
                                    infoView.setText(trackInfoShoutcast);
                                    infoView.setVisibility(View.VISIBLE);
                                }
                            }
                            else
                            {
                                if (headingView != null)
                                {
                                    headingView.setVisibility(View.GONE);
                                }
                                if (lineView != null)
                                {
                                    lineView.setVisibility(View.GONE);
                                }
                                if (infoView != null)
                                {
                                    infoView.setVisibility(View.GONE);
                                }
                            }

                            headingView = trackInfoView.findViewById(R.id.description_heading);
                            lineView = trackInfoView.findViewById(R.id.description_line);
                            infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
                            hasData = (trackInfoDescription != null);
                            if (hasData)
                            {
                                hasData = trackInfoDescription.length() > 0;
                            }
                            if (hasData)
                            {
                                if (headingView != null)
                                {
                                    headingView.setVisibility(View.VISIBLE);
                                }
                                if (lineView != null)
                                {
                                    lineView.setVisibility(View.VISIBLE);
                                }
                                if (infoView != null)
                                {
                                    infoView.setText(trackInfoDescription);
                                    infoView.setVisibility(View.VISIBLE);

                                    // The scroll is posted so it runs after the new text has been
                                    // laid out; scrolling before layout would have no content
                                    // height to move within.
                                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                    if (scrollView != null) {
                                        scrollView.post(new Runnable() {
                                                            @Override
                                                            public void run() {
                                                                scrollView.scrollTo(0, trackInfoScrollY);
                                                            }
                                                        }
                                        );
                                    }
                                }
                            }
                            else
                            {
                                if (headingView != null)
                                {
                                    headingView.setVisibility(View.GONE);
                                }
                                if (lineView != null)
                                {
                                    lineView.setVisibility(View.GONE);
                                }
                                if (infoView != null)
                                {
                                    infoView.setVisibility(View.GONE);
                                }
                            }
                        }
                    }
                }
                break;

            case 3:
                {
                    // Dialog 3 starts the lookup that fits the item. Every path ends in
                    // showTrackInfo, a fallback posted to mainHandler, or a failure posted to
                    // mainHandler.
                    final AudioItem item = pendingItem;

                    if (item != null)
                    {
                        // A live source uses the live-stream lookup task, unless hasNewHtml
                        // rejects its uri, in which case empty info is shown at once.
                        if (item.source.isLive())
                        {
                            String markupPath = item.uri;
                            boolean needMetadata = hasNewHtml(markupPath);
                            if (needMetadata)
                            {
                                pendingItem = item;
                                ShoutcastLookupTask task = new ShoutcastLookupTask(new Audio294161_ShoutcastListener(this, item));
                                pendingTask = task;
                                task.execute(new String[]{item.uri});
                            }
                            else
                            {
                                showTrackInfo(item, TrackInfo.empty());
                            }
                        }
                        else
                        {
                            pendingItem = item;
                            MetadataCallback callback = new Audio294161_MetadataCallback(this, item);

                            // A non-live item is read from the app's assets when it is an asset,
                            // and otherwise fetched by uri through StreamMetadataTask. Both report
                            // to the same callback.
                            boolean assetSource = item.isAsset();
                            if (assetSource)
                            {
                                AssetInfoTask task2 = new AssetInfoTask(callback);
                                pendingTask = task2;
                                String assetPath = item.uri;
                                try
                                {
                                    // A non-empty playlist folder is put in front of the asset
                                    // path. For example, folder "audio" and uri "a.mp3" open
                                    // "audio/a.mp3".
                                    String folder = (playlist != null) ? playlist.folder : null;
                                    boolean needSlash = (folder != null);
                                    if (needSlash)
                                    {
                                        needSlash = !"".equals(folder);
                                    }
                                    if (needSlash)
                                    {
                                        assetPath = folder + "/" + assetPath;
                                    }
                                    AssetFileDescriptor asset = getAssets().openFd(assetPath);
                                    task2.execute(new AssetFileDescriptor[]{asset});
                                }
                                catch (IOException e)
                                {
                                    // A missing asset clears the pending task and item and posts
                                    // the fallback, so the progress dialog does not stay open.
                                    e.printStackTrace();
                                    pendingTask = null;
                                    pendingItem = null;
                                    if (mainHandler != null)
                                    {
                                        mainHandler.post(new Audio294161_TrackInfoFallback(this, item));
                                    }
                                }
                            }
                            else
                            {
                                StreamMetadataTask task = new StreamMetadataTask(callback);
                                pendingTask = task;
                                task.execute(new String[]{item.uri});
                            }
                        }
                    }
                    else
                    {
                        // There is nothing to fetch, so the progress dialog is removed, with a
                        // toast, on a later main-loop pass rather than while it is being prepared.
                        if (mainHandler != null)
                        {
                            mainHandler.post(new Audio294161_TrackInfoFailure(this));
                        }
                    }
                }
                break;
        }
    }

    private void restoreListPosition() {
        // Reads the row saved by saveListPosition from this activity's own preferences, defaulting
        // to 0.
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        int pos = prefs.getInt("listIndex", 0);
        if (this.layoutManager != null) {
            this.layoutManager.scrollToPosition(pos);
        }
    }

    private void saveListPosition() {
        if (this.layoutManager == null) {
            return;
        }
        // Stores the first fully visible row. NO_POSITION, as with an empty list, is stored as 0.
        int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == RecyclerView.NO_POSITION) {
            pos = 0;
        }
        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }
        editor.putInt("listIndex", pos);
        Playlist savedPlaylist = this.playlist;
        if (savedPlaylist != null) {
            // Along with the row, the playlist's state name and current index are stored under
            // playerState and currentTrack.
            editor.putString("playerState", savedPlaylist.playbackState.name());
            int savedCurrentIndex = this.playlist.getCurrentIndex();
            editor.putInt("currentTrack", savedCurrentIndex);
        }
        // commit writes synchronously, before the pause completes.
        editor.commit();
    }

    private void applyToolbarTheme(int overlayColor)
    {
        final int colorId = R.attr.toolbar_theme;
        // -1 means the accent is taken from the primary color of the toolbar theme. Any other
        // value is used as the accent directly.
        if (overlayColor == -1)
        {
            int themeResId = ThemeUtils.resolveThemeRes(this, colorId);
            if (themeResId != 0)
            {
                accentColor = ThemeUtils.getPrimaryColor(ThemeUtils.createThemeContext(this, themeResId));
            }
        }
        else
        {
            accentColor = overlayColor;
        }
        // The contrast color starts equal to the accent and is replaced only when the toolbar
        // theme resolves to a resource.
        contrastColor = accentColor;

        int themeResId = ThemeUtils.resolveThemeRes(this, colorId);
        if (themeResId != 0)
        {
            contrastColor = ThemeUtils.getContrastColor(ThemeUtils.createThemeContext(this, themeResId), accentColor);
        }

        // The play, pause, previous and next buttons and the three texts take the accent color.
        // The shuffle and repeat indicators take the contrast color until their update methods
        // tint them again.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(contrastColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(contrastColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }
}
