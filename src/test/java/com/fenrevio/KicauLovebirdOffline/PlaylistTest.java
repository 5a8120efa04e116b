/*
 * Checks Playlist's moves between tracks, its saved file, and the expansion of feeds and playlist
 * files into tracks. Tests build small asset playlists with list() and drive advance and previous
 * under each repeat and shuffle mode. A playlist is written with a PlaylistLoader that holds it
 * and read back through a second, empty loader. The last test serves a feed, a .pls and an .m3u
 * from a local HttpServer so PlaylistExpander fetches real HTTP responses.
 */
package com.fenrevio.KicauLovebirdOffline;

import static org.junit.Assert.*;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

/** Moving through a playlist, its file, and expanding feeds and playlist files. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds size asset items named t0.wav, t1.wav and so on, titled T0, T1, with no description;
     * a size of 0 gives an empty playlist.
     */
    private static Playlist list(int size) {
        Playlist playlist = new Playlist();
        for (int i = 0; i < size; i++)
            playlist.items.add(new AudioItem("t" + i + ".wav", "T" + i, null, AudioItem.Source.ASSET));
        return playlist;
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        Playlist playlist = list(3);
        // On the last of three tracks with the repeat mode a new Playlist starts with, an ended
        // track does not move on: advance returns false and the index stays 2.
        playlist.setCurrentIndex(2);
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        // ONE_TRACK replays the same track, so advance succeeds but the index stays 2.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, playlist.getCurrentIndex());
        // ALL_TRACKS wraps past the end: index 2 goes to 0.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void nextAndPreviousMoveOnAndWrap() {
        Playlist playlist = list(3);
        // ONE_TRACK only affects ended tracks; a MANUAL advance still moves, landing on 0 from a
        // fresh playlist.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // previous from 0 wraps to the last index, 2, and a manual advance from 2 wraps back to 0
        // without ALL_TRACKS.
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // An empty playlist has nowhere to go, so advance reports false.
        assertFalse(new Playlist().advance(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder() {
        Playlist playlist = list(8);
        playlist.setCurrentIndex(5);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // The shuffle order starts from the current track 5, so the seven ended-track advances
        // must visit the seven other indices once each.
        playlist.shuffle();
        Set<Integer> visited = new HashSet<>();
        int[] order = new int[8];
        order[0] = 5;
        for (int i = 1; i < 8; i++) {
            assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
            order[i] = playlist.getCurrentIndex();
            visited.add(order[i]);
        }
        assertEquals(7, visited.size());
        assertFalse(visited.contains(5));
        // With every track played and no repeat, the eighth advance fails and the position stays
        // on order[7].
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
        // previous steps back through the shuffle order, not by list position, so it lands on
        // order[6].
        playlist.previous();
        assertEquals(order[6], playlist.getCurrentIndex());

        Playlist other = list(8);
        // A separately built playlist of the same size has its own shuffle; only the same playlist
        // shares it.
        assertFalse(other.sharesShuffleWith(playlist));
        assertTrue(playlist.sharesShuffleWith(playlist));
    }

    @Test
    public void savedPlaylistReadsBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Playlist playlist = list(2);
        playlist.items.add(new AudioItem("http://example.invalid/live", "Live", "desc", AudioItem.Source.STREAM));
        playlist.id = "Audio294160/playlist_0";
        playlist.name = "Songs";
        playlist.ownerClass = "Owner";
        playlist.folder = "Audio294160";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        // Taken before saving, so the timestamp the loader reads must fall between this and the
        // time just after opening.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(playlist).save(context, "p.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        // open is called before timestamp, hasFailed, isCancelled and read are used.
        loader.open(context, "p.json");
        assertFalse(loader.hasFailed() || loader.isCancelled());
        assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
        Playlist read = loader.read(context);
        assertTrue(read.isSamePlaylist(playlist));
        assertEquals("Songs", read.name);
        assertEquals("Owner", read.ownerClass);
        assertEquals("Audio294160", read.folder);
        // author was never set, so it must come back null rather than empty.
        assertNull(read.author);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals(1, read.getCurrentIndex());
        assertEquals(3, read.size());
        assertTrue(read.getItem(2).isSameTrack(playlist.getItem(2)));
        // The STREAM item keeps its source through the file, and that source reports itself live.
        assertTrue(read.getItem(2).source.isLive());

        try {
            // A missing file throws FileNotFoundException from open instead of leaving a failed
            // loader.
            new Playlist.PlaylistLoader().open(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void expandsFeedsAndPlaylistFiles() throws Exception {
        // Port 0 lets the system choose a free port, read back below to build base.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        serve(server, "/feed.xml", "<?xml version=\"1.0\"?><rss><channel><title>Chan</title>"
                + "<item><title>Ep 1</title><description>First</description>"
                + "<enclosure url=\"http://127.0.0.1/ep1.mp3\" type=\"audio/mpeg\"/></item>"
                + "<item><title>No audio</title></item></channel></rss>");
        serve(server, "/radio.pls", "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1/live\n"
                + "Title1=Radio\nLength1=-1\n");
        serve(server, "/list.m3u", "#EXTM3U\n#EXTINF:120,Song\nsong.mp3\n");
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio294160/playlist_0", "Songs");
            // The four arrays run in parallel by index: uri, title, description and type. Five
            // inputs give four tracks: the asset, the one feed item with an enclosure (the item
            // without one is dropped), the single .pls entry, the single .m3u entry, and nothing
            // from /gone, which has no handler.
            Playlist playlist = expander.addTracks(
                    new String[] { "a.wav", base + "/feed.xml", base + "/radio.pls", base + "/list.m3u", base + "/gone" },
                    new String[] { "A", "Feed", "Station", "List", "Gone" },
                    new String[] { "", "", "", "", "" },
                    new String[] { "asset", "feed", "playlist", "playlist", "feed" }).build();
            // The folder is the part of the id before the slash.
            assertEquals("Audio294160", playlist.folder);
            assertEquals(4, playlist.size());
            assertTrue(playlist.getItem(0).isAsset());
            AudioItem episode = playlist.getItem(1);
            assertEquals("http://127.0.0.1/ep1.mp3", episode.uri);
            assertEquals("Ep 1", episode.title);
            assertEquals("First", episode.description);
            assertTrue(episode.isDownloadable());
            assertTrue(playlist.getItem(2).source.isLive());
            assertEquals("Radio", playlist.getItem(2).title);
            // The .m3u names song.mp3 relatively, so it is resolved against the list's URL.
            assertEquals(base + "/song.mp3", playlist.getItem(3).uri);
            assertTrue(playlist.getItem(3).isDownloadable());

            Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("x/y", null);
            cancelled.cancel();
            // A cancelled expander builds null; titles and descriptions may then be null arrays.
            assertNull(cancelled.addTracks(new String[] { base + "/feed.xml" }, null, null,
                    new String[] { "feed" }).build());
        } finally {
            // Stopped in finally so the port is released even when an assertion fails.
            server.stop(0);
        }
    }

    private static void serve(HttpServer server, String path, String body) {
        // Every request to path gets status 200, the exact body length and the UTF-8 body; closing
        // the stream ends the exchange.
        server.createContext(path, exchange -> {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
    }
}
