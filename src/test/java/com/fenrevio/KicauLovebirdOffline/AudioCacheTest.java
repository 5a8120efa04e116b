/*
 * Tests the offline audio cache against a loopback HttpServer that serves a 1000-byte track, an
 * HTML page, a 404 and a 3 MiB track whose last 512 KiB waits on a latch. Cache services are built
 * through Robolectric, and runServices stands in for the system: it takes each started service
 * intent, hands it to FileDownloader, AudioCacheLoader, AudioCacheSaver or AudioCacheUpdater, and
 * idles the main looper in between so broadcasts arrive. Two tests instead let FileDownloader's
 * own worker thread run the slow download, so progress and a cancel can be seen mid-transfer;
 * finishDownloads then opens the gate and drains that worker. tearDown destroys every cache
 * service, unregisters receivers and clears the static cache registry. The last two tests exercise
 * AudioCacheMap directly, without services.
 */
package com.fenrevio.KicauLovebirdOffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The offline cache at service level, against files served from localhost: AudioCacheService with
 * FileDownloader, the loader, saver and updater run as the system would run them.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest
{
    /**
     * Cache file the tests select; tearDown clears its entry in the static registry.
     */
    static final String CACHE_FILE = "Test_cache.dat";
    /**
     * Prefix of the app's action and extra names, as in X + "extra.FROM_URI".
     */
    static final String X = "com.fenrevio.KicauLovebirdOffline.";
    /**
     * 1000 bytes, small enough to download in one go.
     */
    static final byte[] TRACK = bytes(1000);
    /** Big enough for a progress report (2 MiB) before the server holds back its last part. */
    static final byte[] SLOW = bytes(3 * 1024 * 1024);

    HttpServer server;
    String base;
    /**
     * Written on a server handler thread and read on the test thread, hence volatile.
     */
    volatile String acceptHeader;
    /**
     * Opens once slow.mp3 has flushed everything but its last 512 KiB.
     */
    final CountDownLatch firstPartSent = new CountDownLatch(1);
    /**
     * Holds back slow.mp3's last part until a test or tearDown counts it down.
     */
    final CountDownLatch gate = new CountDownLatch(1);
    Application app;
    FileDownloader downloader;
    /**
     * Kept so tearDown can destroy every service a test created.
     */
    final List<ServiceController<AudioCacheService>> caches = new ArrayList<>();
    final List<BroadcastReceiver> receivers = new ArrayList<>();

    static byte[] bytes(int n)
    {
        byte[] b = new byte[n];
        // The cast wraps i modulo 256, so byte 256 is 0 again and the content is the same on every
        // run.
        for (int i = 0; i < n; i++) b[i] = (byte) i;
        return b;
    }

    static void send(HttpExchange ex, String type, byte[] body) throws IOException
    {
        ex.getResponseHeaders().set("Content-Type", type);
        // Giving the exact length makes the response carry a Content-Length header.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    @Before
    public void setUp() throws IOException
    {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which base then reads back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/track.mp3", ex -> { acceptHeader = ex.getRequestHeaders().getFirst("Accept"); send(ex, "audio/mpeg", TRACK); });
        server.createContext("/page", ex -> send(ex, "text/html; charset=utf-8", "<html></html>".getBytes()));
        // A length of -1 sends the 404 with no body.
        server.createContext("/missing.mp3", ex -> { ex.sendResponseHeaders(404, -1); ex.close(); });
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, SLOW.length);
            // first = 3,145,728 − 524,288 = 2,621,440 bytes, past the 2 MiB mark, so a progress
            // report can come before the hold.
            int first = SLOW.length - 512 * 1024;
            try (OutputStream out = ex.getResponseBody()) {
                out.write(SLOW, 0, first);
                out.flush();
                firstPartSent.countDown();
                // Waits at most 10 seconds; after a timeout the rest is sent anyway.
                gate.await(10, TimeUnit.SECONDS);
                out.write(SLOW, first, SLOW.length - first);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        // A thread pool lets other requests be served while the slow handler blocks on gate.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        base = "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    @After
    public void tearDown()
    {
        // LocalBroadcastManager is static too: a service left running would answer the next test's broadcasts.
        for (ServiceController<AudioCacheService> c : caches) c.destroy();
        // Receivers stay registered with the static LocalBroadcastManager until removed here.
        for (BroadcastReceiver r : receivers) LocalBroadcastManager.getInstance(app).unregisterReceiver(r);
        // Opening the gate frees any handler still parked, so server.stop does not leave it
        // waiting.
        gate.countDown();
        server.stop(0);
        // The registry is static and outlives the test's application.
        AudioCacheService.setCacheMap(CACHE_FILE, null);
        // Both file names are cleared, since entries under either could survive in the static
        // registry.
        AudioCacheService.setCacheMap("audio_cache.dat", null);
    }

    static void idle()
    {
        // Runs every task queued on the main looper, which is where LocalBroadcastManager delivers
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    FileDownloader downloader()
    {
        // Created once per test, so runServices and the background helpers work with the same
        // instance and worker looper.
        if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class).create().get();
        return downloader;
    }

    /**
     * Runs the services the app started, one after the other as the system would, delivering the
     * broadcasts in between, until none is left. A download request runs on this thread, a
     * cancel request goes through onStartCommand.
     */
    void runServices()
    {
        idle();
        // idle() after each service delivers its broadcasts, which may start further services
        // before the next poll.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = i.getComponent().getClassName();
            if (name.equals(FileDownloader.class.getName())) {
                if ((X + "FileDownloader.action.CANCEL").equals(i.getAction())) downloader().onStartCommand(i, 0, 2);
                else downloader().onHandleIntent(i);
            } else if (name.equals(AudioCacheLoader.class.getName())) {
                Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(i);
            } else if (name.equals(AudioCacheSaver.class.getName())) {
                Robolectric.buildService(AudioCacheSaver.class).create().get().onHandleIntent(i);
            } else if (name.equals(AudioCacheUpdater.class.getName())) {
                Robolectric.buildService(AudioCacheUpdater.class).create().get().onHandleIntent(i);
            }
        }
    }

    /** Hands the download the service asked for to FileDownloader's own worker thread. */
    void startDownloadInBackground()
    {
        Intent job = shadowOf(app).getNextStartedService();
        assertEquals(FileDownloader.class.getName(), job.getComponent().getClassName());
        // onStartCommand queues the intent on FileDownloader's worker looper, so the download runs
        // apart from the test thread.
        downloader().onStartCommand(job, 0, 1);
    }

    /** Lets the held-back part go and waits until FileDownloader's worker has handled all it was given. */
    void finishDownloads()
    {
        gate.countDown();
        // mServiceLooper is the worker's looper; idling it runs whatever is still queued there,
        // then runServices handles what the download started.
        shadowOf((Looper) ReflectionHelpers.getField(downloader, "mServiceLooper")).idle();
        runServices();
    }

    static void waitFor(Callable<Boolean> condition) throws Exception
    {
        // Polls every 10 ms for up to 10 seconds and idles the main looper each round so
        // notifications and broadcasts posted there take effect.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); !condition.call(); Thread.sleep(10)) {
            assertTrue("timed out", System.nanoTime() < end);
            idle();
        }
    }

    List<Intent> listen(String action)
    {
        final List<Intent> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // With the default category in the filter, broadcasts that carry CATEGORY_DEFAULT still
        // match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) { seen.add(intent); }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        return seen;
    }

    AudioCacheService newCache()
    {
        // create() runs onCreate; the controller is kept for tearDown.
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class).create();
        caches.add(c);
        return c.get();
    }

    AudioCacheService startCache()
    {
        AudioCacheService cache = newCache();
        // runServices then carries out whatever selecting the cache file started, before the test
        // uses the cache.
        cache.selectCacheFile(CACHE_FILE);
        runServices();
        return cache;
    }

    @Test
    public void progressShowsInTheDownloadNotification() throws Exception
    {
        AudioCacheService cache = startCache();
        cache.downloadFile(base + "/slow.mp3");
        startDownloadInBackground();
        final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The gate is still closed, so this progress can only come from the 2.5 MiB already
        // flushed.
        waitFor(() -> {
            Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
            return n != null && n.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        Notification n = shadowOf(nm).getNotification(R.id.audio_download_notification);
        assertEquals(SLOW.length, n.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        // 2 × 1024 × 1024 = 2,097,152 bytes, the point where a progress report is expected.
        assertTrue(n.extras.getInt(Notification.EXTRA_PROGRESS) >= 2 * 1024 * 1024);
        finishDownloads();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(base + "/slow.mp3").state);
        assertNull(shadowOf(nm).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aCancelOlderThanTheRunningDownloadIsIgnored() throws Exception
    {
        AudioCacheService cache = startCache();
        String uri = base + "/slow.mp3";
        cache.downloadFile(uri);
        // peek leaves the intent queued for startDownloadInBackground; its timestamp identifies
        // this download.
        long started = shadowOf(app).peekNextStartedService().getLongExtra(X + "extra.TIMESTAMP", 0);
        startDownloadInBackground();
        // Makes sure the download is mid-transfer before the cancel arrives.
        assertTrue(firstPartSent.await(10, TimeUnit.SECONDS));
        // Stamped one unit before the download's own timestamp, the cancel counts as older and
        // must not stop it.
        Intent stale = new Intent(X + "FileDownloader.action.CANCEL").putExtra(X + "extra.FROM_URI", uri).putExtra(X + "extra.TIMESTAMP", started - 1);
        downloader().onStartCommand(stale, 0, 2);
        finishDownloads();
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
        // The whole 3 MiB reached the cached file.
        assertEquals(SLOW.length, new File(cache.getCachedPath(uri)).length());
    }

    @Test
    public void refusedMimeTypeLeavesNoFile()
    {
        AudioCacheService cache = startCache();
        String uri = base + "/page";
        List<Intent> errors = listen(X + "AudioCache.broadcast.ERROR");
        cache.downloadFile(uri);
        // The download sees Content-Type text/html from /page and refuses it.
        runServices();
        assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
        // The error broadcast names the refused type.
        assertTrue(errors.get(0).getStringExtra(X + "extra.ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(cache.getCachedPath(uri)).exists());
    }

    @Test
    public void noDownloadStartsWithoutNetwork()
    {
        AudioCacheService cache = startCache();
        // A null active network stands for being offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Offline, downloadFile returns false and neither starts a service nor posts the download
        // notification.
        assertFalse(cache.downloadFile(base + "/track.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void aDownloadIntoAFolderIsNamedAfterItsUri()
    {
        File folder = new File(app.getFilesDir(), "downloads");
        folder.mkdirs();
        List<Intent> downloaded = listen(X + "FileDownloader.broadcast.DOWNLOADED");
        // TO_PATH names an existing folder, so the file is named after the URI's last segment,
        // track.mp3.
        downloader().onHandleIntent(new Intent(app, FileDownloader.class).putExtra(X + "extra.FROM_URI", base + "/track.mp3").putExtra(X + "extra.TO_PATH", folder.getPath()));
        idle();
        // The DOWNLOADED broadcast carries the resolved full path, not the folder that was asked
        // for.
        assertEquals(new File(folder, "track.mp3").getAbsolutePath(), downloaded.get(0).getStringExtra(X + "extra.TO_PATH"));
        assertEquals(TRACK.length, new File(folder, "track.mp3").length());
    }

    @Test
    public void cacheFileRoundTripKeepsEveryField() throws IOException
    {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("a", "/any/dir/a.mp3");
        map.setDownloaded("a", true);
        map.setPositionAndState("a", 1234, CacheItem.CacheState.PAUSED);
        map.setState("b", CacheItem.CacheState.QUEUED);
        map.write(app, CACHE_FILE);
        AudioCacheMap read = AudioCacheMap.read(app, CACHE_FILE);
        CacheItem a = read.getItem("a");
        // Of the path /any/dir/a.mp3 only the file name a.mp3 is kept.
        assertEquals("a.mp3", a.fileName);
        // setDownloaded(true) comes back as pinned after the round trip.
        assertTrue(a.pinned);
        assertEquals(1234, a.position);
        assertEquals(CacheItem.CacheState.PAUSED, a.state);
        // An entry made by setState alone also survives writing and reading.
        assertEquals(CacheItem.CacheState.QUEUED, read.getState("b"));
    }

    @Test
    public void mergeKeepsTheMergedEntriesOnTop()
    {
        AudioCacheMap disk = new AudioCacheMap(10, null);
        disk.setState("a", CacheItem.CacheState.DOWNLOADED);
        disk.setState("b", CacheItem.CacheState.DOWNLOADED);
        AudioCacheMap memory = new AudioCacheMap(10, null);
        memory.setState("a", CacheItem.CacheState.QUEUED);
        // On a conflict the merged entry wins; entries that only the disk map holds remain.
        disk.merge(memory);
        assertEquals(CacheItem.CacheState.QUEUED, disk.getState("a"));
        assertEquals(CacheItem.CacheState.DOWNLOADED, disk.getState("b"));
    }
}
