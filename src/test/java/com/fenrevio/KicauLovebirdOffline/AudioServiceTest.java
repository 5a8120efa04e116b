/*
 * Drives a Robolectric-built AudioService straight through onStartCommand, with every MediaPlayer
 * reporting a 3000 ms track, and checks both its state and the local broadcasts it sends. setUp
 * registers a receiver for the actions a screen listens to and builds a two-track playlist, an
 * asset and a remote file, owned by Audio294160. Each send idles the main looper so the service's
 * posted work and broadcasts are done before asserting, and finishTrack moves the clock past the
 * track's length so the track's end is handled.
 */
package com.fenrevio.KicauLovebirdOffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService's own rules: what a play request broadcasts, and what happens when a track ends. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest
{
    private static final int TRACK_MS = 3000;
    private final List<Intent> broadcasts = new ArrayList<>();
    private Playlist playlist;
    private AudioService service;

    @Before
    public void setUp()
    {
        // Each data source gets a duration of TRACK_MS and no preparation delay, so playback
        // starts as soon as the looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        Context context = RuntimeEnvironment.getApplication();
        // The filter Audio294160.onStart registers.
        IntentFilter filter = new IntentFilter("com.fenrevio.KicauLovebirdOffline.broadcast.STATE_CHANGED");
        filter.addAction("com.fenrevio.KicauLovebirdOffline.broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction("com.fenrevio.KicauLovebirdOffline.broadcast.POSITION_CHANGED");
        filter.addAction("com.fenrevio.KicauLovebirdOffline.broadcast.TRACK_CHANGED");
        filter.addAction("com.fenrevio.KicauLovebirdOffline.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                broadcasts.add(intent);
            }
        }, filter);
        // An asset of the screen's folder (assets/Audio294160/) and a remote file.
        playlist = new Playlist.PlaylistExpander("Audio294160/test", "Test")
                .addTracks(new String[] { "lovebird_duet.wav", "http://localhost/b.mp3" },
                        new String[] { "Track A", "Track B" }, new String[] { "", "" }, new String[] { "asset", "file" })
                .build();
        // The id a play request names in PLAYLIST_ID; the last test uses it to ask for this list.
        playlist.ownerClass = "com.fenrevio.KicauLovebirdOffline.Audio294160";
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    private void send(Intent intent)
    {
        // Called directly with start id 1, so no service start is needed.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void play(int index)
    {
        send(new Intent(service.getPlayAction()).putExtra("com.fenrevio.KicauLovebirdOffline.extra.TRACK_INDEX", index));
    }

    private String lastState()
    {
        // Walks every broadcast so the last STATE_CHANGED wins; null when none was sent.
        String state = null;
        for (Intent intent : broadcasts)
            if (intent.getAction().endsWith(".STATE_CHANGED"))
                state = intent.getStringExtra("com.fenrevio.KicauLovebirdOffline.extra.STATE");
        return state;
    }

    private void finishTrack()
    {
        // One millisecond past the track's end, so completion fires; the second idle runs what
        // completion posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TRACK_MS + 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playingATrackBroadcastsTheTrackAndPlayingAndShowsTheNotification()
    {
        service.setPlaylist(playlist);
        play(0);
        assertTrue(broadcasts.stream().anyMatch(i -> i.getAction().endsWith(".TRACK_CHANGED")));
        assertEquals("Playing", lastState());
        assertSame(playlist.getItem(0), service.getCurrentItem());
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals(AudioService.PlaybackState.Playing, playlist.playbackState);
        assertFalse(service.isStreaming());
        assertEquals(TRACK_MS, service.getDuration());
        assertEquals("Track A", NotificationCompat.getExtras(shadowOf(service).getLastForegroundNotification())
                .getCharSequence(NotificationCompat.EXTRA_TITLE).toString());
    }

    @Test
    public void playOnThePausedTrackResumesIt()
    {
        service.setPlaylist(playlist);
        play(0);
        MediaPlayer player = service.player;
        send(new Intent(service.getPauseAction()));
        assertEquals("Paused", lastState());
        play(0);
        // The same MediaPlayer instance, so resuming a paused track does not rebuild the player.
        assertSame(player, service.player);
        assertEquals("Playing", lastState());
    }

    @Test
    public void anEndedTrackIsFollowedByTheNext()
    {
        service.setPlaylist(playlist);
        play(0);
        finishTrack();
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals("Playing", lastState());
        // Track B is the remote file, so playing it streams.
        assertTrue(service.isStreaming());
    }

    @Test
    public void theLastTrackEndingWithRepeatOffStops()
    {
        service.setPlaylist(playlist);
        play(1);
        finishTrack();
        assertEquals("Stopped", lastState());
        // With repeat off, ending the last track stops, drops the track, leaves the foreground and
        // removes the notification.
        assertFalse(service.hasTrack());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void playForAListTheServiceLacksLoadsItAndThenPlays()
    {
        Context context = RuntimeEnvironment.getApplication();
        // A load intent with a test action; the service lacks the named list, so it must start
        // this rather than play.
        PendingIntent load = PendingIntent.getService(context, 0, new Intent("test.LOAD").setPackage(context.getPackageName()),
                PendingIntent.FLAG_IMMUTABLE);
        send(new Intent(service.getPlayAction())
                .putExtra("com.fenrevio.KicauLovebirdOffline.extra.TRACK_INDEX", 1)
                .putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYLIST_ID", playlist.ownerClass)
                .putExtra("com.fenrevio.KicauLovebirdOffline.extra.PLAYLIST_LOAD_INTENT", load));
        assertEquals("test.LOAD", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getAction());
        assertFalse(service.hasTrack());
        // Delivers the loaded list through the static callback; the pending index 1 then plays.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        assertSame(playlist.getItem(1), service.getCurrentItem());
        assertEquals("Playing", lastState());
    }
}
