/*
 * Runs every test against the screen that a concrete subclass names through screen(), opening it
 * from HomeActivity's list as a user would. Before each test a local HTTP server on a free
 * loopback port answers any path with the bytes that serve put in served, or with a 404 when none
 * are set. It counts each path in requests and waits on the held latch before answering, so a test
 * can stall a download or lookup. ShadowTrackArrays lets useExpandableList swap the screen's track
 * arrays for ones that point at that server. stopHost clears those arrays, the DataSource
 * transform, the host and the server so nothing leaks into the next test. After an action the
 * helpers call host.run() so the work it started has run before anything is asserted.
 */
package com.fenrevio.KicauLovebirdOffline;

import static org.junit.Assert.*;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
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

    /**
     * Built fresh in startHost and shut down in stopHost; a test that replaces it must shut the
     * old one down first, as cacheFileIsSavedReadBackAndTheOldIndexMerged does.
     */
    Host host;
    HomeActivity home;
    /**
     * controller and activity always name the current screen instance: open, restart and the
     * recreate-based tests reassign both together, so helpers such as list(), row() and click()
     * reach the live views.
     */
    ActivityController<? extends Activity> controller;
    Activity activity;
    HttpServer server;
    String base;

    @Before
    public void startHost() throws Exception
    {
        host = new Host();
        // Port 0 lets the system pick any free port; base is then built from the port actually
        // bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Counted before the latch wait, so a test can see that a request arrived while its
            // answer is still held.
            requests.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
            // With held at count zero the wait returns at once; after a test sets a one-count
            // latch, each response waits up to ten seconds for countDown. An interrupt is
            // swallowed and the response still goes out.
            try { held.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            // An unknown path gets an empty body, which the next line turns into a 404 with length
            // -1, meaning no body; so after served.clear() every file and page request fails.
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
        // The shadow's map is static, so without this one test's arrays would still answer the
        // next test's resource lookups.
        ShadowTrackArrays.arrays.clear();
        // Undoes the file-descriptor transform that a track-info test installs, so later metadata
        // keys are built the default way.
        DataSource.reset();
        host.shutdown();
        server.stop(0);
    }

    /**
     * Keyed by request path, such as "/feed.xml"; a test may replace or clear entries mid-test to
     * change what the server answers.
     */
    final Map<String, byte[]> served = new HashMap<>();
    /**
     * Counts requests per path; get returns null for a path never asked for, so tests read it only
     * after a request must have happened.
     */
    final Map<String, Integer> requests = new HashMap<>();
    /** The server answers once this is open. */
    volatile CountDownLatch held = new CountDownLatch(0);

    void serve(String path, String body)
    {
        // An empty string stores zero bytes, which the handler answers with a 404, the same as an
        // unset path.
        served.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    int array(String suffix)
    {
        // Builds the resource name from the screen, e.g. screen "Audio294160" and suffix "files"
        // look up the array Audio294160_track_files; the result is 0 when the screen has no such
        // array.
        return host.app.getResources().getIdentifier(screen() + "_track_" + suffix, "array", host.app.getPackageName());
    }

    /** Gives the screen a list of an asset track, a feed with a remote file and a radio playlist with a live stream. */
    void useExpandableList()
    {
        // Keeps the screen's own first asset name, read before the override below is installed, so
        // row 0 still plays a packaged file.
        String asset = host.app.getResources().getStringArray(array("files"))[0];
        // One feed item whose enclosure points at /song.mp3 on this server; once expanded it
        // becomes row 1, titled "Remote song".
        serve("/feed.xml", "<rss><channel><item><title>Remote song</title><description>From the feed</description>"
                + "<enclosure url=\"" + base + "/song.mp3\" type=\"audio/mpeg\"/></item></channel></rss>");
        // An M3U with a single entry pointing at /live, a path the server never serves.
        serve("/radio.m3u", "#EXTM3U\n#EXTINF:-1,Lovebird radio\n" + base + "/live\n");
        serve("/song.mp3", "ID3 remote song bytes");
        // The four arrays line up by index: row 0 is the asset, row 1 the feed and row 2 the radio
        // playlist, with types "asset", "feed" and "playlist" in the same order.
        ShadowTrackArrays.arrays.put(array("files"), new String[] { asset, base + "/feed.xml", base + "/radio.m3u" });
        ShadowTrackArrays.arrays.put(array("titles"), new String[] { "Asset song", "Feed", "Radio" });
        ShadowTrackArrays.arrays.put(array("descriptions"), new String[] { "", "", "" });
        ShadowTrackArrays.arrays.put(array("types"), new String[] { "asset", "feed", "playlist" });
    }

    /** Taps the screen's entry on the home list and starts what it opens, as Android does. */
    Activity open() throws Exception
    {
        // setup() drives the home screen through create, start and resume so its list is laid out
        // and can be tapped.
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // Finds the home entry by the screen's <screen>_activity_title string and takes the intent
        // its tap started.
        Intent intent = AppTest.openFromHome(home, home.getString(host.app.getResources().getIdentifier(screen() + "_activity_title", "string", host.app.getPackageName())));
        // Checks the entry leads to the class that screen() names in this package, so a subclass
        // can't pass by opening some other screen.
        assertEquals(getClass().getPackage().getName() + "." + screen(), intent.getComponent().getClassName());
        // The started intent is not delivered on its own, so the screen is built from it here,
        // keeping its action and extras.
        controller = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        activity = controller.get();
        // Lets the work the screen started while being set up run before the test looks at it.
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
        // Throws if the id is missing or is not a TextView, so a wrong id fails the test instead
        // of comparing against null.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    void click(int id) throws Exception
    {
        activity.findViewById(id).performClick();
        host.run();
    }

    void menu(int id) throws Exception
    {
        // Goes through the options menu, unlike click, which presses a view on the screen.
        Shadows.shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    /** Long-presses a row and picks the context-menu item of the group, then runs what it started; false when the menu has none. */
    boolean contextMenu(int position, int group) throws Exception
    {
        // The host runs even when no item was picked, so the caller sees settled state either way.
        boolean found = pick(position, group);
        host.run();
        return found;
    }

    boolean pick(int position, int group)
    {
        // Builds the row's context menu as a long press would, then hands the first item of the
        // group to the screen's onContextItemSelected and returns that handler's result. Unlike
        // contextMenu nothing started is run, so a test can act while the work is still pending.
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).getGroupId() == group)
                return activity.onContextItemSelected(menu.getItem(i));
        return false;
    }

    /** Waits for the screen's background lookups until the track-info dialog (2) shows, and returns it. */
    Dialog trackInfo() throws Exception
    {
        // Polls every 20 ms for up to ten seconds, because the lookups run off the main thread;
        // the title_text check tells dialog 2 apart from the progress dialog 3, which may be the
        // latest shown.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20))
        {
            host.run();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null)
                return dialog;
        }
        throw new AssertionError("no track info");
    }

    /** Closes dialog 2. Robolectric prepares a managed dialog only when it creates it, so it is removed. */
    void closeTrackInfo()
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Without this a later showDialog(2) would reuse the closed instance and show the previous
        // track's values.
        activity.removeDialog(2);
    }

    static String text(Dialog dialog, int id)
    {
        View view = dialog.findViewById(id);
        // Returns null for a hidden field, so a test can assert a tag is not shown; e.g. with only
        // artist and year set, album_text reads null.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** Grants what setting a sound asks for: writing settings, storage, on a phone. */
    void allowSounds()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        canWriteSettings(true);
        // Only storage is a runtime grant here; writing settings is granted through app ops in
        // canWriteSettings.
        Shadows.shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    void canWriteSettings(boolean allowed)
    {
        // 23 is AppOpsManager.OP_WRITE_SETTINGS, which Settings.System.canWrite asks about.
        Shadows.shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(23, android.os.Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    Uri sound(int type)
    {
        // Reads the sound currently set for TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM; null
        // while none has been set, which the refusal tests rely on.
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    AudioService player()
    {
        // Tests read playback state straight from this service instance rather than from the
        // screen's views.
        return host.service(AudioService.class);
    }

    /** Restarts the screen as Android does after it was left: a new instance on the same intent. */
    void restart() throws Exception
    {
        // Taken before destroy so the new instance starts from the same extras.
        Intent intent = activity.getIntent();
        // Goes through pause and stop before destroy so the screen's own teardown callbacks run in
        // the order Android uses.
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
        // Without useExpandableList the screen's own arrays are used, and the list must have one
        // row per title.
        assertEquals(titles.length, list().getAdapter().getItemCount());
        assertEquals(titles[1], ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        // With no track chosen, the now-playing title shows the no_track string.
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
        // Advances the main looper 600 ms so the blink timer toggles the elapsed-time field; its
        // visibility must then differ from before.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(600, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertNotEquals(before, activity.findViewById(R.id.time_current).getVisibility());

        click(R.id.next);
        // next moves from row 1 to row 2 and prev back again, checked on the service's current
        // item rather than on the views.
        assertEquals(titles[2], player().getCurrentItem().title);
        click(R.id.prev);
        assertEquals(titles[1], player().getCurrentItem().title);
        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
        // Stop lives in the options menu, not on a button, and leaves the play button showing.
        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player().getPlaybackState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void aTrackTheLaunchAsksForPlaysOnceAndGoesOnAcrossARotation() throws Exception
    {
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen()).asSubclass(Activity.class);
        // Started directly with the AutoPlayTrack extra, without a tap on home, so index 1 must
        // play on its own.
        controller = Robolectric.buildActivity(type, new Intent(host.app, type).putExtra("AutoPlayTrack", 1)).setup();
        activity = controller.get();
        host.run();
        String[] titles = activity.getResources().getStringArray(array("titles"));
        assertEquals(titles[1], player().getCurrentItem().title);
        click(R.id.next);
        // recreate keeps the same intent, extra included; the track must stay at titles[2], so the
        // extra is not acted on a second time.
        controller.recreate();
        activity = controller.get();
        host.run();
        assertEquals(titles[2], player().getCurrentItem().title);
    }

    @Test
    public void shuffleAndRepeatAreKeptAcrossRestarts() throws Exception
    {
        open();
        // The first tap on the repeat indicator turns on repeating the current song and says so in
        // a toast.
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        // The first restart still finds the modes on the service's playlist; clearing it before
        // the second means the modes must come back from what the screen stored.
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
        // Share in the options menu sends the playing row 0; the context-menu item of group 4
        // shares row 2 whatever plays.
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
        // Still three rows: the feed and the radio playlist each expand to a single track.
        assertEquals(3, list().getAdapter().getItemCount());
        assertEquals("Remote song", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        // The expanded list is written to <screen>_playlist.json in the app's files folder.
        assertTrue(new File(activity.getFilesDir(), screen() + "_playlist.json").exists());
        // A new screen loads the saved list instead of expanding it again.
        int fetched = requests.get("/feed.xml");
        restart();
        assertEquals("Remote song", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
        assertEquals(fetched, (int) requests.get("/feed.xml"));
        // A file older than the age asked for is stale: it is not read, and the screen expands the list again.
        Thread.sleep(5);
        // The manager's class is <screen>_PlaylistManager and its action carries the screen's
        // name, while the extra keys are shared by every screen.
        activity.startService(new Intent(getClass().getPackage().getName() + "." + screen() + ".PlaylistManager.action.LOAD", null, activity, Class.forName(getClass().getPackage().getName() + "." + screen() + "_PlaylistManager"))
                .putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.FILENAME", screen() + "_playlist.json")
                .putExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.MAX_AGE_MILLISECS", 1L));
        host.run();
        // Exactly one more fetch: the stale file was dropped and the feed expanded once more.
        assertEquals(fetched + 1, (int) requests.get("/feed.xml"));
    }

    @Test
    public void anEmptyPlaylistFileIsALoadErrorAndTheListIsBuiltAgain() throws Exception
    {
        useExpandableList();
        // A zero-length file, created before the screen opens, so the first load fails.
        new File(host.app.getFilesDir(), screen() + "_playlist.json").createNewFile();
        // Registered before open, because the failure is broadcast while the screen is being set
        // up.
        List<Intent> notLoaded = listen("com.fenrevio.KicauLovebirdOffline." + screen() + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        open();
        // get(0) throws if no broadcast came, so this also checks the failure was announced.
        assertEquals("ERROR_LOADING", notLoaded.get(0).getStringExtra("com.fenrevio.KicauLovebirdOffline.PlaylistManager.extra.STATUS"));
        assertEquals("Remote song", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
    }

    @Test
    public void anExpansionThatEndsAfterTheScreenIsLeftReachesThePlayer() throws Exception
    {
        useExpandableList();
        open();
        // The feed has a new song by the time the list is expanded again.
        serve("/feed.xml", "<rss><channel><item><title>Remote song</title><enclosure url=\"" + base + "/song.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>New song</title><enclosure url=\"" + base + "/new.mp3\" type=\"audio/mpeg\"/></item></channel></rss>");
        // The refresh runs no host work before the screen is destroyed and the service's playlist
        // cleared, so only the expansion that ends afterwards can give the service a list; item 2
        // is then the new feed item (asset 0, Remote song 1, New song 2).
        Shadows.shadowOf(activity).clickMenuItem(R.id.refresh);
        controller.pause().stop().destroy();
        player().setPlaylist(null);
        host.run();
        assertEquals("New song", player().getPlaylist().getItem(2).title);
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagsOrItsTitleAndDescription() throws Exception
    {
        open();
        String[] files = activity.getResources().getStringArray(array("files"));
        String[] descriptions = activity.getResources().getStringArray(array("descriptions"));
        // Turns each asset descriptor into a key built from its offset, so metadata can be
        // attached to the same asset the screen later opens; the same openFd gives the same
        // offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = host.app.getAssets().openFd(screen() + "/" + files[0]);
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        asset.close();
        // Metadata keyed by the asset's data source; the album stays unset so its field must be
        // hidden.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Peach-faced lovebird");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        // Group 6 opens the track-info dialog, which trackInfo waits for.
        assertTrue(contextMenu(0, 6));
        Dialog dialog = trackInfo();
        assertEquals("Peach-faced lovebird", text(dialog, R.id.artist_text));
        assertEquals("2024", text(dialog, R.id.year_text));
        assertNull(text(dialog, R.id.album_text));
        closeTrackInfo();
        // Row 1 has no tags, so the dialog falls back to the title and description from the
        // screen's arrays and hides the artist.
        assertTrue(contextMenu(1, 6));
        dialog = trackInfo();
        assertEquals(activity.getResources().getStringArray(array("titles"))[1], text(dialog, R.id.title_text));
        assertNull(text(dialog, R.id.artist_text));
        assertEquals(descriptions[1], text(dialog, R.id.description_text));
        // The dialog survives a rotation.
        controller.recreate();
        activity = controller.get();
        assertEquals(descriptions[1], text(trackInfo(), R.id.description_text));
    }

    @Test
    public void aRotationWhileAnAssetsTrackInfoIsFetchedBeforeTheListIsBack() throws Exception
    {
        useExpandableList();
        open();
        // pick rather than contextMenu leaves the lookup pending while the screen is recreated.
        assertTrue(pick(0, 6));
        controller.recreate();
        activity = controller.get();
        // Android restores the open progress dialog (3) into the new screen, whose list is still loading; Robolectric's screens keep no managed dialogs.
        Dialog progress = ReflectionHelpers.callInstanceMethod(activity, "onCreateDialog", ReflectionHelpers.ClassParameter.from(int.class, 3));
        ReflectionHelpers.callInstanceMethod(activity, "onPrepareDialog", ReflectionHelpers.ClassParameter.from(int.class, 3), ReflectionHelpers.ClassParameter.from(Dialog.class, progress));
        // The pending lookup must still finish with the asset's title once the new list is back.
        assertEquals("Asset song", text(trackInfo(), R.id.title_text));
    }

    @Test
    public void trackInfoOfRemoteFileAndLiveStream() throws Exception
    {
        useExpandableList();
        open();
        // Metadata keyed by the remote file's URL, which expanded row 1 points at.
        ShadowMediaMetadataRetriever.addMetadata(base + "/song.mp3", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Birdsong");
        assertTrue(contextMenu(1, 6));
        Dialog dialog = trackInfo();
        assertEquals("Birdsong", text(dialog, R.id.album_text));
        closeTrackInfo();
        // A status page at /7.html on the stream's server; the dialog must show the song title
        // from it and a status holding the online string and the values 12, 100 and 128.
        serve("/7.html", "<html><body>5,1,12,100,9,128,Morning chorus</body></html>");
        assertTrue(contextMenu(2, 6));
        dialog = trackInfo();
        assertTrue(text(dialog, R.id.title_text).contains("Morning chorus"));
        String status = text(dialog, R.id.shoutcast_text);
        // status is passed as the failure message so a mismatch shows what the dialog held.
        assertTrue(status, status.contains(activity.getString(R.string.metadata_status_online)) && status.contains("12") && status.contains("100") && status.contains("128"));
    }

    @Test
    public void failedAndCancelledLookups() throws Exception
    {
        useExpandableList();
        open();
        // The stream's server has no status page: dialog 3 closes with a toast, and the page is not asked for again.
        assertTrue(contextMenu(2, 6));
        for (long end = System.currentTimeMillis() + 10000; ShadowToast.getLatestToast() == null && System.currentTimeMillis() < end; Thread.sleep(20))
            host.run();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // Asked again, track info opens without a stream status and /7.html was requested only
        // once, so the failure for that stream is remembered.
        assertTrue(contextMenu(2, 6));
        assertNull(text(trackInfo(), R.id.shoutcast_text));
        assertEquals(1, (int) requests.get("/7.html"));
        // Cancelling dialog 3 cancels the lookup: no track info follows.
        closeTrackInfo();
        ShadowDialog.reset();
        // From here every response waits on held, so the lookup is still out when its progress
        // dialog is cancelled.
        held = new CountDownLatch(1);
        ((PlaylistAdapter) list().getAdapter()).getItem(2).uri = base + "/live2";
        serve("/7.html", "<html><body>5,1,12,100,9,128,Morning chorus</body></html>");
        assertTrue(pick(2, 6));
        ShadowDialog.getLatestDialog().cancel();
        Host.idle();
        held.countDown();
        // Gives the released response time to reach the cancelled lookup before the host runs.
        Thread.sleep(300);
        host.run();
        // The latest dialog must still be the cancelled progress dialog, not a track-info dialog.
        assertNull(ShadowDialog.getLatestDialog().findViewById(R.id.title_text));
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSounds() throws Exception
    {
        allowSounds();
        // Settings are not writable yet, so the screen has to ask for it before setting a sound.
        canWriteSettings(false);
        open();
        // Writing settings is asked for first, through the system's screen.
        assertTrue(contextMenu(0, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent settings;
        // Skips other activities started for a result until the write-settings one comes up.
        while (!Settings.ACTION_MANAGE_WRITE_SETTINGS.equals((settings = Shadows.shadowOf(activity).getNextStartedActivityForResult().intent).getAction()))
            ;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // Grants the right, then delivers RESULT_OK as the system screen would on return.
        canWriteSettings(true);
        Shadows.shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.run();
        // Group 1 set the ringtone; groups 2 and 3 below set the notification and alarm sounds.
        assertNotNull(sound(RingtoneManager.TYPE_RINGTONE));
        assertEquals(activity.getString(R.string.sound_set), ShadowToast.getTextOfLatestToast());
        assertTrue(contextMenu(1, 2));
        assertNotNull(sound(RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(contextMenu(2, 3));
        assertNotNull(sound(RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void soundRefusals() throws Exception
    {
        useExpandableList();
        allowSounds();
        open();
        // A live stream can't be a sound.
        assertTrue(contextMenu(2, 2));
        assertTrue(ShadowToast.getTextOfLatestToast().equals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound))));
        // Nor anything without shared storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertTrue(contextMenu(0, 3));
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A copy that fails reaches the screen as the service's error: the remote file's server is gone.
        served.clear();
        assertTrue(contextMenu(1, 3));
        assertEquals(activity.getString(R.string.unable_to_set_sound), ShadowToast.getTextOfLatestToast());
        assertNull(sound(RingtoneManager.TYPE_ALARM));
        // A refused storage permission sets nothing.
        Shadows.shadowOf(host.app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(contextMenu(0, 2));
        // The denial is delivered by hand to the screen's permission callback, as the system would
        // after a refusal.
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        host.run();
        assertNull(sound(RingtoneManager.TYPE_NOTIFICATION));
        // Without telephony, no ringtone is offered.
        Shadows.shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(pick(0, 1));
    }

    void wifi()
    {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Makes the active network a connected Wi-Fi one for the download tests that call this
        // first.
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    AudioCacheService cache()
    {
        // The cache service instance the host holds, read directly for file state.
        return host.service(AudioCacheService.class);
    }

    @Test
    public void downloadAndPlayPlaysTheStoredFile() throws Exception
    {
        wifi();
        useExpandableList();
        open();
        assertTrue(contextMenu(1, 11));
        // Group 11 downloads and then plays: the file is cached and the service plays it without
        // streaming.
        assertTrue(cache().isCached(base + "/song.mp3"));
        assertEquals(AudioService.PlaybackState.Playing, player().getPlaybackState());
        assertEquals(base + "/song.mp3", player().getCurrentItem().uri);
        assertFalse(player().isStreaming());
    }

    @Test
    public void downloadStoresTheFileOnceAndRewindAndDeleteWork() throws Exception
    {
        wifi();
        useExpandableList();
        open();
        // Registered before the first download so a later duplicate request is counted.
        List<Intent> already = listen("com.fenrevio.KicauLovebirdOffline.AudioCache.broadcast.ALREADY_IN_CACHE");
        assertTrue(contextMenu(1, 12));
        assertTrue(new File(cache().getCachedPath(base + "/song.mp3")).exists());
        assertEquals(activity.getString(R.string.cache_state_downloaded), ((TextView) row(1).findViewById(R.id.row_cache_state)).getText().toString());
        // A second download request for a stored file is answered with one ALREADY_IN_CACHE
        // broadcast instead of a new download.
        assertTrue(contextMenu(1, 12));
        assertEquals(1, already.size());
        row(1).performClick();
        host.run();
        assertFalse(player().isStreaming());
        // Group 18 resets a stored position of 5000 ms to 0; group 19 then deletes the file.
        cache().setPlaybackPosition(base + "/song.mp3", 5000);
        assertTrue(contextMenu(1, 18));
        assertEquals(0, cache().getCacheItem(base + "/song.mp3").position);
        assertTrue(contextMenu(1, 19));
        // The file is deleted in the background.
        for (long end = System.currentTimeMillis() + 10000; cache().isCached(base + "/song.mp3") && System.currentTimeMillis() < end; Thread.sleep(20))
            host.run();
        assertFalse(cache().isCached(base + "/song.mp3"));
    }

    @Test
    public void cancelStopsARunningDownload() throws Exception
    {
        wifi();
        useExpandableList();
        open();
        // Holds every response so the download is still running when it is cancelled.
        held = new CountDownLatch(1);
        assertTrue(pick(1, 12));
        host.deliver();
        host.deliver();
        // Busy-waits until the server has seen the request, so the download has really started.
        for (long end = System.currentTimeMillis() + 10000; !requests.containsKey("/song.mp3") && System.currentTimeMillis() < end; Thread.sleep(10))
            ;
        // Group 13 cancels; after the response is released, the file must not end up cached.
        assertTrue(pick(1, 13));
        host.deliver();
        held.countDown();
        host.run();
        assertFalse(cache().isCached(base + "/song.mp3"));
    }

    @Test
    public void cacheFileIsSavedReadBackAndTheOldIndexMerged() throws Exception
    {
        wifi();
        useExpandableList();
        // An old shared index file from before the screens had their own.
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setState(base + "/old.mp3", CacheItem.CacheState.DOWNLOADED);
        old.write(host.app, "audio_cache.dat");
        open();
        assertTrue(cache().hasItem(base + "/old.mp3"));
        assertFalse(new File(host.app.getFilesDir(), "audio_cache.dat").exists());
        assertTrue(contextMenu(1, 12));
        // A new host rebuilds the cache service, so the stored state must be read back from the
        // screen's own file.
        host.shutdown();
        host = new Host();
        restart();
        assertTrue(cache().isCached(base + "/song.mp3"));
    }

    @Test
    public void progressShowsInTheNotificationAndAFailureReachesTheScreen() throws Exception
    {
        wifi();
        useExpandableList();
        open();
        assertTrue(pick(1, 12));
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The download notification exists right after the request, before any host work runs.
        assertNotNull(Shadows.shadowOf(notifications).getNotification(R.id.audio_download_notification));
        host.run();
        served.clear();
        ((PlaylistAdapter) list().getAdapter()).getItem(1).uri = base + "/gone.mp3";
        assertTrue(contextMenu(1, 12));
        assertEquals(CacheItem.CacheState.ERROR, cache().getCacheItem(base + "/gone.mp3").state);
        assertNotNull(ShadowToast.getLatestToast());
    }

    List<Intent> listen(String action)
    {
        final List<Intent> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // LocalBroadcastManager matches an intent only if the filter holds all its categories, so
        // DEFAULT lets intents that carry it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                seen.add(intent);
            }
        }, filter);
        // The list fills as broadcasts arrive; tests read it after the action that sends them.
        return seen;
    }

    /** Lets a test give a screen other track arrays, such as a feed served by the test. */
    @Implements(Resources.class)
    public static class ShadowTrackArrays extends ShadowResources
    {
        /**
         * Static because a shadow instance is made per Resources object; keyed by array resource
         * id.
         */
        static final Map<Integer, String[]> arrays = new HashMap<>();
        @RealObject Resources realResources;

        @Implementation
        protected String[] getStringArray(int id)
        {
            String[] array = arrays.get(id);
            // Returns a copy, so the screen can't alter the test's array; any other id goes to the
            // real Resources through the @Direct reflector, which bypasses this shadow instead of
            // calling it again.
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
