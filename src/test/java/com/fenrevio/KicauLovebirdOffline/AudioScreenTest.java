package com.fenrevio.KicauLovebirdOffline;

import static org.junit.Assert.*;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Every job of an audio screen, run through the screen that a subclass names, from the home list.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AudioScreenTest.ShadowTrackArrays.class)
public abstract class AudioScreenTest
{
    /** The screen's name, such as "Audio294160": its class, its manager and its resources share it. */
    abstract String screen();

    Host host;
    HomeActivity home;
    ActivityController<? extends Activity> controller;
    Activity activity;
    HttpServer server;
    String base;

    @Before
    public void startHost() throws Exception
    {
        host = new Host();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
            byte[] body = served.getOrDefault(exchange.getRequestURI().getPath(), new byte[0]);
            exchange.sendResponseHeaders(body.length > 0 ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopHost()
    {
        ShadowTrackArrays.arrays.clear();
        host.shutdown();
        server.stop(0);
    }

    final Map<String, byte[]> served = new HashMap<>();
    final Map<String, Integer> requests = new HashMap<>();

    void serve(String path, String body)
    {
        served.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    int array(String suffix)
    {
        return host.app.getResources().getIdentifier(screen() + "_track_" + suffix, "array", host.app.getPackageName());
    }

    /** Gives the screen a list of an asset track, a feed with a remote file and a radio playlist with a live stream. */
    void useExpandableList()
    {
        String asset = host.app.getResources().getStringArray(array("files"))[0];
        serve("/feed.xml", "<rss><channel><item><title>Remote song</title><description>From the feed</description>"
                + "<enclosure url=\"" + base + "/song.mp3\" type=\"audio/mpeg\"/></item></channel></rss>");
        serve("/radio.m3u", "#EXTM3U\n#EXTINF:-1,Lovebird radio\n" + base + "/live\n");
        serve("/song.mp3", "ID3 remote song bytes");
        ShadowTrackArrays.arrays.put(array("files"), new String[] { asset, base + "/feed.xml", base + "/radio.m3u" });
        ShadowTrackArrays.arrays.put(array("titles"), new String[] { "Asset song", "Feed", "Radio" });
        ShadowTrackArrays.arrays.put(array("descriptions"), new String[] { "", "", "" });
        ShadowTrackArrays.arrays.put(array("types"), new String[] { "asset", "feed", "playlist" });
    }

    /** Taps the screen's entry on the home list and starts what it opens, as Android does. */
    Activity open() throws Exception
    {
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        Intent intent = AppTest.openFromHome(home, home.getString(host.app.getResources().getIdentifier(screen() + "_activity_title", "string", host.app.getPackageName())));
        assertEquals(getClass().getPackage().getName() + "." + screen(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        host.run();
        return activity;
    }

    RecyclerView list()
    {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    View row(int position)
    {
        return AppTest.row(list(), position);
    }

    String text(int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) throws Exception
    {
        activity.findViewById(id).performClick();
        host.run();
    }

    void menu(int id) throws Exception
    {
        Shadows.shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    /** Long-presses a row and picks the context-menu item of the group; false when the menu has none. */
    boolean contextMenu(int position, int group) throws Exception
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
        {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group)
            {
                activity.onContextItemSelected(item);
                host.run();
                return true;
            }
        }
        return false;
    }

    AudioService player()
    {
        return host.service(AudioService.class);
    }

    /** Restarts the screen as Android does after it was left: a new instance on the same intent. */
    void restart() throws Exception
    {
        Intent intent = activity.getIntent();
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(activity.getClass(), intent).setup();
        activity = controller.get();
        host.run();
    }

    @Test
    public void opensFromHomeAndListsItsTracks() throws Exception
    {
        open();
        String[] titles = activity.getResources().getStringArray(array("titles"));
        assertEquals(titles.length, list().getAdapter().getItemCount());
        assertEquals(titles[1], ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void playbackControlsFollowTheService() throws Exception
    {
        open();
        String[] titles = activity.getResources().getStringArray(array("titles"));
        row(1).performClick();
        host.run();
        assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
        assertEquals(titles[1], text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("0:10", text(R.id.time_total));

        ((SeekBar) activity.findViewById(R.id.seekbar)).setProgress(4000, false);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        Shadows.shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
        Shadows.shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        host.run();
        assertEquals(4000, player().getPosition(), 100);

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player().getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Paused, the elapsed time blinks.
        int before = activity.findViewById(R.id.time_current).getVisibility();
        org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNotEquals(before, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        assertEquals(titles[2], player().getCurrentItem().title);
        click(R.id.prev);
        assertEquals(titles[1], player().getCurrentItem().title);
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() throws Exception
    {
        open();
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        restart();
        player().setPlaylist(null);
        restart();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
    }

    @Test
    public void shareSendsWhatPlays() throws Exception
    {
        open();
        String[] titles = activity.getResources().getStringArray(array("titles"));
        row(0).performClick();
        host.run();
        Shadows.shadowOf(activity).clickMenuItem(R.id.share);
        Intent shared = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(activity.getString(R.string.listening_to, titles[0]), shared.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(contextMenu(2, 4));
        assertTrue(Shadows.shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT).contains(titles[2]));
    }

    @Test
    public void managerExpandsAFeedSavesItAndLoadsItBack() throws Exception
    {
        useExpandableList();
        open();
        // The list is expandable: with no saved file, the refresh action expands it.
        menu(R.id.refresh);
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Remote song", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertTrue(new File(activity.getFilesDir(), screen() + "_playlist.json").exists());
        // A new screen loads the saved list instead of expanding it again.
        int fetched = requests.get("/feed.xml");
        restart();
        assertEquals("Remote song", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(fetched, (int) requests.get("/feed.xml"));
        // A file older than the age asked for is stale: it is not read, and the screen expands the list again.
        Thread.sleep(5);
        activity.startService(new Intent(getClass().getPackage().getName() + "." + screen() + ".PlaylistManager.action.LOAD", null, activity, Class.forName(getClass().getPackage().getName() + "." + screen() + "_PlaylistManager"))
                .putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILENAME", screen() + "_playlist.json")
                .putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 1L));
        host.run();
        assertEquals(fetched + 1, (int) requests.get("/feed.xml"));
    }

    /** Lets a test give a screen other track arrays, such as a feed served by the test. */
    @Implements(Resources.class)
    public static class ShadowTrackArrays extends ShadowResources
    {
        static final Map<Integer, String[]> arrays = new HashMap<>();
        @RealObject Resources realResources;

        @Implementation
        protected String[] getStringArray(int id)
        {
            String[] array = arrays.get(id);
            return array != null ? array.clone() : reflector(ResourcesReflector.class, realResources).getStringArray(id);
        }

        @ForType(Resources.class)
        interface ResourcesReflector
        {
            @Direct
            String[] getStringArray(int id);
        }
    }
}
