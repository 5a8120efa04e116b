/*
 * Tests ShoutcastLookupTask: parsing a SHOUTcast status page, and a live lookup against a local
 * HttpServer whose answers are kept by a Recorder. finish runs a task, waits for its result and
 * then idles the main looper so the listener has been called before assertions run. After each
 * test the shadow DataSource registry is reset so one test's sources do not carry into the next.
 */
package com.fenrevio.KicauLovebirdOffline;

import static org.junit.Assert.*;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The track-info lookups: the SHOUTcast status page, a live fetch of it, and the tags of an asset and of a remote file. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * Six comma-separated numbers followed by a title that itself holds a comma and an HTML
     * entity; the test expects the numbers in page order and the title unescaped and whole.
     */
    static final String PAGE = "<HTML><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>12,1,40,100,30,128,Kicau &amp; Trill, live</body></html>";

    /** Runs a lookup task to its end and delivers its result on the main thread. */
    static <P> void finish(ItemTask<P, ?> task, P item) throws Exception
    {
        // get waits for the work to end; idling the main looper then runs what was posted there,
        // such as the listener calls.
        task.execute(item).get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void resetDataSources()
    {
        DataSource.reset();
    }

    @Test
    public void statusPageGivesTheSevenValuesInPageOrder()
    {
        TrackInfo info = ShoutcastLookupTask.parse(PAGE);
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.online);
        assertEquals(40, info.peakListeners);
        assertEquals(100, info.maxListeners);
        assertEquals(30, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Kicau & Trill, live", info.getDescription());
    }

    @Test
    public void pageWithoutSixNumbersAndATitleIsNotAStatusPage()
    {
        // Neither page qualifies: the first has no numbers, and the second has a word in the third
        // number's place, so both give null.
        assertNull(ShoutcastLookupTask.parse("<html><body>Welcome, listeners</body></html>"));
        assertNull(ShoutcastLookupTask.parse("<html><body>12,1,forty,100,30,128,Song</body></html>"));
    }

    /** Keeps what a lookup handed back. */
    static class Recorder implements ShoutcastLookupTask.DownloadListener
    {
        /**
         * Left null until a callback runs, so a null info or code shows that callback was never
         * made; code is an Integer for that reason.
         */
        TrackInfo info;
        String url;
        Integer code;

        @Override
        public void onTrackInfo(TrackInfo info)
        {
            this.info = info;
        }

        @Override
        public void onError(String url, int code)
        {
            this.url = url;
            this.code = code;
        }
    }

    /** A server on 127.0.0.1 that answers /7.html with the given status and page. */
    static HttpServer statusServer(int status, String page) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            // The header states the exact body length, and close ends the exchange after the
            // write.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    static Recorder lookup(String url) throws Exception
    {
        Recorder recorder = new Recorder();
        finish(new ShoutcastLookupTask(recorder), url);
        return recorder;
    }

    @Test
    public void failedLookupTellsABadServerFromAnUnreachableOne() throws Exception
    {
        HttpServer server = statusServer(404, "Not found");
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
        Recorder answered = lookup(url);
        assertEquals(url, answered.url);
        // A reachable server answering 404 gives code -3 and no info, with the requested URL
        // handed back unchanged.
        assertEquals(-3, (int) answered.code);
        assertNull(answered.info);
        server.stop(0);
        // Once the server is stopped, the same URL cannot be reached and the code becomes -2.
        assertEquals(-2, (int) lookup(url).code);
    }

}
