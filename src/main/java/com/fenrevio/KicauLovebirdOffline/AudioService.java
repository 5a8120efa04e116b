package com.fenrevio.KicauLovebirdOffline;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one Playlist through a MediaPlayer: assets, local files and remote URLs.
 * Screens start it with the action intents below and bind to it for its state. Every change is
 * broadcast on the LocalBroadcastManager with category DEFAULT. While a track plays, the service
 * runs in the foreground with a notification that opens the playlist's owner screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener
{
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    static final String ACTION_PLAY = "com.fenrevio.KicauLovebirdOffline.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.fenrevio.KicauLovebirdOffline.audio.action.PAUSE";
    static final String ACTION_STOP = "com.fenrevio.KicauLovebirdOffline.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.fenrevio.KicauLovebirdOffline.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.fenrevio.KicauLovebirdOffline.audio.action.NEXT";

    static final String EXTRA_TRACK_INDEX = "com.fenrevio.KicauLovebirdOffline.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.fenrevio.KicauLovebirdOffline.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.fenrevio.KicauLovebirdOffline.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.fenrevio.KicauLovebirdOffline.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = "com.fenrevio.KicauLovebirdOffline.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.fenrevio.KicauLovebirdOffline.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.fenrevio.KicauLovebirdOffline.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.fenrevio.KicauLovebirdOffline.extra.ERROR_MESSAGE";

    static final String BROADCAST_STATE_CHANGED = "com.fenrevio.KicauLovebirdOffline.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.fenrevio.KicauLovebirdOffline.broadcast.POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.fenrevio.KicauLovebirdOffline.broadcast.TRACK_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.fenrevio.KicauLovebirdOffline.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_ERROR = "com.fenrevio.KicauLovebirdOffline.broadcast.ERROR";

    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     * The live instance, so the playlist managers' static hooks can reach it from their worker
     * threads. Set in onCreate, cleared in onDestroy.
     */
    private static volatile AudioService instance;

    /**
     * Milliseconds to seek to when the next track starts. Used once, then reset to 0.
     */
    public int startPosition;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private boolean prepared;
    private boolean streaming;
    private int playerType;
    /**
     * A play request that waits for its playlist: the load intent has been fired, and the track
     * plays when onPlaylistLoaded hands over a list with the same owner. setAutoPlay(false)
     * withdraws it.
     */
    private boolean autoPlay;
    private int pendingIndex = -1;
    private String pendingPlaylistId;

    /**
     * Called by the playlist managers on their worker threads after a fresh playlist file was read.
     */
    public static void onPlaylistLoaded(Playlist playlist)
    {
        handOver(playlist);
    }

    /**
     * Called by the playlist managers on their worker threads with the list an expansion built.
     */
    public static void onPlaylistExpanded(Playlist playlist)
    {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist)
    {
        final AudioService service = instance;
        if (service == null || playlist == null) {
            return;
        }
        service.handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                service.receivePlaylist(playlist);
            }
        });
    }

    /**
     * A waiting play request takes the list and plays its track. Otherwise the list is kept only
     * when the service has none, so a list the screens gave it is never replaced from here.
     */
    private void receivePlaylist(Playlist loaded)
    {
        if (autoPlay && loaded.isValidIndex(pendingIndex) && pendingPlaylistId.equals(loaded.ownerClass)) {
            int index = pendingIndex;
            setAutoPlay(false);
            setPlaylist(loaded);
            play(index);
        } else if (playlist == null || playlist.size() == 0) {
            setPlaylist(loaded);
        }
    }

    /**
     * Where a remote track's local copy is chosen instead of its URL. Assets never get here. A
     * track the owner screen's offline cache has downloaded is played from its file.
     */
    String resolveSource(AudioItem item)
    {
        AudioCacheMap cache = (playlist != null ? AudioCacheMap.forScreen(playlist.ownerClass) : null);
        String path = (cache != null ? cache.getPlayablePath(item.uri) : null);
        return (path != null ? path : item.uri);
    }

    public void setPlaylist(Playlist playlist)
    {
        // A list the service leaves must not keep showing a playing track.
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playbackState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
        if (!autoPlay) {
            pendingIndex = -1;
            pendingPlaylistId = null;
        }
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getPrevAction()
    {
        return ACTION_PREVIOUS;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getTrackTitle()
    {
        if (currentItem != null && currentItem.title != null) {
            return currentItem.title;
        }
        return getString(R.string.no_track);
    }

    /**
     * Before the player is prepared, the position is kept for the start.
     */
    public void seekTo(int ms)
    {
        if (player != null && prepared) {
            player.seekTo(ms);
        } else {
            startPosition = ms;
        }
    }

    public PlaybackState getPlaybackState()
    {
        return state;
    }

    /**
     * @return the position in ms, -1 while no prepared track
     */
    public int getPosition()
    {
        return (player != null && prepared) ? player.getCurrentPosition() : -1;
    }

    /**
     * @return the length in ms, -1 when unknown (not prepared yet, or a live stream)
     */
    public int getDuration()
    {
        if (player != null && prepared) {
            int duration = player.getDuration();
            if (duration > 0) {
                return duration;
            }
        }
        return -1;
    }

    public boolean hasTrack()
    {
        return currentItem != null;
    }

    public boolean isPreparing()
    {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isStreaming()
    {
        return streaming;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * An invalid index falls back to the list's current track, then to the first. The track that
     * is paused resumes; the track that is already playing goes on.
     */
    private void play(int index)
    {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        AudioItem item = playlist.getItem(index);
        if (state != PlaybackState.Stopped && AudioItem.isSameTrack(item, currentItem)) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            } else {
                setState(state);
            }
            return;
        }
        startTrack(index);
    }

    private void startTrack(int index)
    {
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        String source = resolveSource(currentItem);
        streaming = !currentItem.isAsset() && (source.startsWith("http://") || source.startsWith("https://"));
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnSeekCompleteListener(this);
        try {
            if (currentItem.isAsset()) {
                String folder = playlist.folder;
                AssetFileDescriptor descriptor = getAssets().openFd(folder == null || folder.isEmpty() ? source : folder + "/" + source);
                try {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                } finally {
                    descriptor.close();
                }
            } else {
                player.setDataSource(source);
            }
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, getTrackTitle()));
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    private void resume()
    {
        if (prepared) {
            player.start();
            setState(PlaybackState.Playing);
        } else {
            // onPrepared starts it.
            setState(PlaybackState.Preparing);
        }
    }

    private void pause()
    {
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            // onPrepared then leaves it prepared but not started.
            setState(PlaybackState.Paused);
        }
    }

    private void previous()
    {
        if (playlist == null) {
            return;
        }
        playlist.previous();
        moveTo(playlist.getCurrentIndex());
    }

    private void next()
    {
        if (playlist == null) {
            return;
        }
        if (playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            moveTo(playlist.getCurrentIndex());
        } else if (state != PlaybackState.Stopped) {
            stopPlayback();
        }
    }

    /**
     * A stopped service only moves the cursor; otherwise the new track starts.
     */
    private void moveTo(int index)
    {
        if (state == PlaybackState.Stopped) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED));
            setState(PlaybackState.Stopped);
        } else if (playlist.isValidIndex(index)) {
            startTrack(index);
        }
    }

    private void stopPlayback()
    {
        releasePlayer();
        currentItem = null;
        streaming = false;
        setState(PlaybackState.Stopped);
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, ""));
    }

    /**
     * The error comes after the Stopped state, which blanks the screen's title line, so the
     * message stays visible there.
     */
    private void fail()
    {
        String title = getTrackTitle();
        stopPlayback();
        broadcastError(getString(R.string.unable_to_play_track, title));
    }

    private void releasePlayer()
    {
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * The playlist's rows show the same state. Playing and preparing hold the foreground
     * notification, pausing leaves it on screen, stopping removes it.
     */
    private void setState(PlaybackState newState)
    {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        if (newState == PlaybackState.Playing || newState == PlaybackState.Preparing) {
            startForeground(NOTIFICATION_ID, buildNotification());
        } else {
            stopForeground(newState == PlaybackState.Stopped);
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    private Notification buildNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getTrackTitle())
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.ownerClass != null) {
            Intent open = new Intent().setClassName(this, playlist.ownerClass)
                    .putExtra("fromNotification", true)
                    .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, flags));
        }
        return builder.build();
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String message)
    {
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    /**
     * A pause during preparation leaves the track prepared at its start position.
     */
    @Override
    public void onPrepared(MediaPlayer mp)
    {
        if (mp != player) {
            return;
        }
        prepared = true;
        if (startPosition > 0) {
            mp.seekTo(startPosition);
        }
        startPosition = 0;
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    /**
     * The playlist's repeat and shuffle modes decide the next track, or the end.
     */
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp != player) {
            return;
        }
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)
                && playlist.isValidIndex(playlist.getCurrentIndex())) {
            startTrack(playlist.getCurrentIndex());
        } else {
            stopPlayback();
            stopSelf();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        if (mp == player) {
            fail();
        }
        return true;
    }

    @Override
    public void onSeekComplete(MediaPlayer mp)
    {
        if (mp == player) {
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
        }
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        if (instance == this) {
            instance = null;
        }
        handler.removeCallbacksAndMessages(null);
        if (state != PlaybackState.Stopped) {
            stopPlayback();
        }
        super.onDestroy();
    }

    /**
     * PLAY with a PLAYLIST_ID the service does not hold (a download that ended while no screen was
     * open) fires the PLAYLIST_LOAD_INTENT and plays once onPlaylistLoaded brings that list.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            setAutoPlay(false);
            if (playlistId == null || (playlist != null && playlistId.equals(playlist.ownerClass))) {
                play(index);
            } else {
                PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
                if (loadIntent != null) {
                    autoPlay = true;
                    pendingIndex = index;
                    pendingPlaylistId = playlistId;
                    try {
                        loadIntent.send();
                    } catch (PendingIntent.CanceledException e) {
                        setAutoPlay(false);
                    }
                }
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            if (state != PlaybackState.Stopped) {
                stopPlayback();
            }
            stopSelf();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        }
        return START_NOT_STICKY;
    }
}
