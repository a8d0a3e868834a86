/*
 * Exercises AudioCacheService end to end under Robolectric against a local HTTP server. The tests
 * cover downloads through the binder and through start intents, refused and failed downloads,
 * cancelling, deleting, saving and loading cache files, per-file maps, merging and LRU eviction.
 * setUp fills AUDIO, starts the server and registers one receiver that records every relevant
 * local broadcast in received. Each test waits on a condition over that list or over the service's
 * items, then asserts on the recorded statuses and files. tearDown stops the service and
 * unregisters the receiver, because the broadcast manager is shared with later tests.
 */
package com.valmeria.playday;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    private static final String X = "com.example.playday.extra.";
    private static final String B = "com.example.playday.AudioCache.broadcast.";
    private static final String PROGRESS = "com.example.playday.FileDownloader.broadcast.PROGRESS";
    private static final String UPDATER_SAVED = "com.example.playday.AudioCacheUpdater.broadcast.SAVED";
    private static final String SAVER_SAVED = "com.example.playday.AudioCacheSaver.broadcast.SAVED";
    /**
     * setUp fills it with (byte) i, so each position holds a known pattern and a misplaced chunk
     * fails the byte comparison; 20000 bytes spans more than two 8192-byte reads.
     */
    private static final byte[] AUDIO = new byte[20000];

    private final Host host = new Host();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every broadcast in arrival order; last, got and statuses search it.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            received.add(intent);
        }
    };

    /** Lets the responses of /slow end. */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * A cached pool gives each exchange its own thread, so a held /slow reply does not block
     * /audio or /page.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws IOException
    {
        for (int i = 0; i < AUDIO.length; ++i) {
            AUDIO[i] = (byte) i;
        }

        // Anything else, such as /missing.mp3, is answered with 404.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(executor);
        // HttpServer contexts match by path prefix, so /audio/song.mp3 is served here.
        server.createContext("/audio", e -> send(e, "audio/mpeg", AUDIO));
        // The parameter after the semicolon checks that FileDownloader compares only the MIME
        // type.
        server.createContext("/page", e -> send(e, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/slow", e -> {
            e.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of 0 makes the reply chunked with no Content-Length, so TOTAL_BYTES is -1.
            // The loop then sends 1000 bytes about every 10 ms until release opens.
            e.sendResponseHeaders(200, 0);
            try (OutputStream out = e.getResponseBody())
            {
                do {
                    out.write(AUDIO, 0, 1000);
                    out.flush();
                } while (!release.await(10, TimeUnit.MILLISECONDS));
            }
            catch (InterruptedException ignored) { }
        });
        server.start();
        // Port 0 asked for any free port; the actual port is read back here.
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter(PROGRESS);
        filter.addAction(UPDATER_SAVED);
        filter.addAction(SAVER_SAVED);
        // Every category of an intent must be in the filter, so this admits broadcasts that carry
        // the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : asList("STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED")) {
            filter.addAction(B + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown()
    {
        // The broadcast manager outlives the test, so nothing of this test may stay registered.
        host.stop(AudioCacheService.class);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Opening release lets any /slow handler leave its loop before the server stops.
        release.countDown();
        server.stop(0);
        executor.shutdownNow();
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException
    {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @SuppressWarnings("unchecked")
    private AudioCacheService bind()
    {
        return ((ServiceBinder<AudioCacheService>) host.bind(AudioCacheService.class)).getService();
    }

    private Intent action(String action)
    {
        return new Intent("com.example.playday.AudioCache.action." + action, null, app, AudioCacheService.class);
    }

    /** The last broadcast of the action that holds the value in one of its extras. */
    private Intent last(String action, String value)
    {
        // Each match overwrites found, so the latest broadcast wins; any extra, such as a URI or a
        // file name, can hold the value.
        Intent found = null;
        for (Intent intent : received)
        {
            Bundle extras = intent.getExtras();
            for (String key : extras.keySet())
            {
                if (intent.getAction().equals(action) && value.equals(extras.get(key))) {
                    found = intent;
                }
            }
        }

        return found;
    }

    private boolean got(String action, String value)
    {
        return (last(action, value) != null);
    }

    private List<String> statuses(String key)
    {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : received)
        {
            // Statuses are kept in order, one per STATUS_CHANGE for that key, so a repeated status
            // shows up twice.
            if (intent.getAction().equals(B + "STATUS_CHANGE") && key.equals(intent.getStringExtra(X + "FILE"))) {
                statuses.add(intent.getStringExtra(X + "STATUS"));
            }
        }

        return statuses;
    }

    @Test
    public void downloadsThroughTheBinderAndAnswersFromTheCache() throws IOException
    {
        AudioCacheService cache = bind();
        String uri = base + "/audio/song.mp3";
        assertTrue(cache.download(uri));
        // The work is asynchronous, so the test waits for DOWNLOADED before checking anything.
        host.runUntil(() -> got(B + "DOWNLOADED", uri));

        // Exactly three status changes are expected, in order, with none repeated.
        assertEquals(asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));
        String path = cache.getItemLocation(uri);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertEquals(cache.getCacheDirectory(), new File(path).getParent());
        assertEquals(uri, cache.getItemKey(path));
        assertTrue(cache.isCached(uri) && cache.isStored(uri));
        // The last PROGRESS shows all 20000 bytes of 20000, since /audio declares its length.
        Intent progress = last(PROGRESS, uri);
        assertEquals(AUDIO.length, progress.getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length, progress.getLongExtra(X + "TOTAL_BYTES", 0));
        ShadowService shadow = shadowOf(cache);
        // The service ran in the foreground with the download notification and has since left it.
        assertEquals(R.id.audio_download_notification, shadow.getLastForegroundNotificationId());
        assertTrue(shadow.isForegroundStopped());

        // Sets value 5 and status READY together, without losing the stored file.
        cache.setItemIntStatus(uri, 5, CacheItem.CacheStatus.READY);
        assertEquals(5, cache.getItem(uri).value);
        assertTrue(cache.download(uri));
        // A stored item is answered with ALREADY_IN_CACHE, and download still returns true.
        host.runUntil(() -> got(B + "ALREADY_IN_CACHE", uri));
        assertTrue(shadow.isForegroundStopped());
    }

    @Test
    public void refusesHtmlAndHttpErrorsLeavingNoFile()
    {
        AudioCacheService cache = bind();
        // page.html fails on its text/html type, and missing.mp3 on the 404 that every unknown
        // path gets.
        for (String uri : asList(base + "/page.html", base + "/missing.mp3"))
        {
            // The download is started by intent rather than through the binder, to cover that
            // route.
            host.startService(action("DOWNLOAD").putExtra(X + "FROM_URI", uri));
            host.runUntil(() -> cache.getItem(uri).status == CacheItem.CacheStatus.ERROR);
            assertFalse(new File(cache.getItemLocation(uri)).exists());
            assertFalse(cache.isStored(uri));
        }
    }

    @Test
    public void cancelsRunningAndQueuedDownloads()
    {
        AudioCacheService cache = bind();
        String running = base + "/slow/a.mp3";
        String queued = base + "/slow/b.mp3";
        // Both downloads go to /slow, so the first keeps running while the second waits in the
        // downloader's single queue.
        cache.download(running);
        cache.download(queued);
        // Waiting for progress makes sure the first download is past DOWNLOADING before anything
        // is cancelled.
        host.runUntil(() -> got(PROGRESS, running));

        // The queued download is cancelled first. Each cancel takes a different path: the queued
        // one never starts, and the running one stops mid-copy.
        cache.cancelDownload(queued);
        cache.cancelDownload(running);
        host.runUntil(() -> (cache.getItem(running).status == CacheItem.CacheStatus.CANCELLED) &&
                (cache.getItem(queued).status == CacheItem.CacheStatus.CANCELLED));
        assertEquals(asList("QUEUED", "DOWNLOADING", "CANCELLED"), statuses(running));
        // The queued item gets no DOWNLOADING, because FileDownloader skips a marked request.
        assertEquals(asList("QUEUED", "CANCELLED"), statuses(queued));
        assertFalse(new File(cache.getItemLocation(running)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deletesADownloadedFile()
    {
        AudioCacheService cache = bind();
        String uri = base + "/audio/song.mp3";
        cache.download(uri);
        host.runUntil(() -> cache.isStored(uri));
        String path = cache.getItemLocation(uri);

        // DELETE by intent names the item by its URI, not by its path.
        host.startService(action("DELETE").putExtra(X + "FROM_URI", uri));
        host.runUntil(() -> got(B + "DELETED", uri));
        assertFalse(new File(path).exists());
        assertFalse(cache.isStored(uri));
    }

    @Test
    public void savedItemsComeBackInANewInstance()
    {
        // An item made with no current file is kept in the map of a file that is missing
        AudioCacheService cache = bind();
        cache.setItemInt("early", 7);
        cache.setCurrentFile("saved.cache");
        host.runUntil(() -> got(B + "ERROR", ""));
        // The value set before there was a current file survives the load of the missing file.
        assertEquals(7, cache.getItem("early").value);
        // A non-default status checks that status also round-trips through the file.
        cache.setItemIntStatus("k", 7, CacheItem.CacheStatus.CANCELLED);
        host.startService(action("SAVE_CACHE"));
        host.runUntil(() -> got(B + "SAVED", "saved.cache"));
        host.stop(AudioCacheService.class);

        // An empty map is made current without a load, so only LOAD_CACHE can bring the items.
        AudioCacheService.registerCache("saved.cache", new AudioCacheMap(4, null));
        AudioCacheService again = bind();
        again.setCurrentFile("saved.cache");
        // k is missing, which shows the registered map is used instead of the file.
        assertFalse(again.isCached("k"));
        host.startService(action("LOAD_CACHE"));
        host.runUntil(() -> got(B + "LOADED", "saved.cache"));
        // After LOAD_CACHE, both the value and the CANCELLED status have come back from the file.
        assertEquals(7, again.getItem("k").value);
        assertEquals(CacheItem.CacheStatus.CANCELLED, again.getItem("k").status);
        received.clear();
        host.stop(AudioCacheService.class);
        host.runUntil(() -> got(SAVER_SAVED, "saved.cache"));

        // and is merged into the map of a file that is loaded.
        AudioCacheService.registerCache("saved.cache", null);
        AudioCacheService last = bind();
        last.setItemInt("late", 8);
        last.setCurrentFile("saved.cache");
        host.runUntil(() -> got(B + "LOADED", "saved.cache"));
        assertEquals(8, last.getItem("late").value);
        // The loaded items and the unsaved late item all end up in one map.
        assertEquals(7, last.getItem("early").value);
        assertEquals(CacheItem.CacheStatus.CANCELLED, last.getItem("k").status);
    }

    @Test
    public void keepsTheItemsOfEachFileApart()
    {
        AudioCacheService cache = bind();
        cache.setCurrentFile("x.cache");
        host.runUntil(() -> got(B + "ERROR", ""));
        cache.setItemStatus("kx", CacheItem.CacheStatus.READY);
        cache.setCurrentFile("y.cache");
        cache.setItemStatus("ky", CacheItem.CacheStatus.READY);
        host.runUntil(() -> got(B + "SAVED", "x.cache"));
        assertFalse(cache.isCached("kx"));

        cache.setCurrentFile("x.cache");
        host.runUntil(() -> got(B + "SAVED", "y.cache"));
        // Coming back loads x.cache again, restoring kx and leaving ky with y.cache.
        assertTrue(cache.isCached("kx"));
        assertFalse(cache.isCached("ky"));
    }

    @Test
    public void mergesAnotherFileOnce() throws IOException
    {
        AudioCacheMap old = new AudioCacheMap(4, null);
        old.setItemIntStatus("ko", 3, CacheItem.CacheStatus.READY);
        // The file is written directly through AudioCacheMap.write, with no service involved.
        old.write(app.openFileOutput("old.cache", Context.MODE_PRIVATE));
        AudioCacheService cache = bind();
        cache.setCurrentFile("new.cache");
        cache.setItemStatus("kn", CacheItem.CacheStatus.READY);

        cache.loadAndMerge("old.cache");
        // Merging deletes the merged file once its items are taken in.
        host.runUntil(() -> got(B + "LOADED", "old.cache") && !app.getFileStreamPath("old.cache").exists());
        assertEquals(3, cache.getItem("ko").value);
        assertTrue(cache.isCached("kn"));

        cache.loadAndMerge("old.cache");
        // With old.cache gone, the second call starts no service.
        assertNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void theUpdaterRecordsADownloadForAFileNoLongerCurrent() throws IOException
    {
        AudioCacheService cache = bind();
        String uri = base + "/slow/c.mp3";
        cache.setCurrentFile("u.cache");
        host.runUntil(() -> got(B + "ERROR", ""));
        cache.download(uri);
        // The switch comes while the download of c.mp3 is still held by /slow.
        cache.setCurrentFile("v.cache");
        host.runUntil(() -> got(B + "SAVED", "u.cache") && got(PROGRESS, uri));

        // Unregistered, so the updater has to read the file.
        AudioCacheService.registerCache("u.cache", null);
        // Only now can /slow finish, so the download ends after u.cache has stopped being current.
        release.countDown();
        host.runUntil(() -> got(UPDATER_SAVED, uri) && got(B + "DOWNLOADED", uri));
        AudioCacheMap saved = AudioCacheMap.read(app.openFileInput("u.cache"));
        // The file u.cache now lists the download as stored, at a path that exists.
        assertTrue(saved.isStored(uri));
        assertTrue(new File(saved.getItemPath(uri)).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void evictsTheLeastRecentlyUsedItemAndDeletesItsFile() throws IOException
    {
        List<String> evicted = new ArrayList<>();
        List<String> statuses = new ArrayList<>();
        // Capacity 2; the listener gets the evicted key, its path and whether its file was
        // deleted.
        AudioCacheMap map = new AudioCacheMap(2, (item, path, deleted) -> evicted.add(item + " " + deleted));
        map.listener = (key, status) -> statuses.add(key + " " + status);
        File[] files = { File.createTempFile("one", ".mp3"), File.createTempFile("two", ".mp3") };
        for (int i = 0; i < 2; ++i)
        {
            map.setItemPath("k" + i, files[i].getPath());
            map.setItemFlag("k" + i, true);
        }

        // Reading k0 makes it the most recent, so k1 is the least recent when k2 arrives.
        map.getItem("k0");
        map.setItemStatus("k2", CacheItem.CacheStatus.QUEUED);
        assertEquals(asList("k1 true"), evicted);
        assertFalse(files[1].exists() || map.containsItem("k1"));
        assertTrue(files[0].exists() && map.isStored("k0"));
        assertEquals(asList("k2 QUEUED"), statuses);
        // getItem of an unknown key returns a fresh READY item without adding it to the map.
        assertEquals(CacheItem.CacheStatus.READY, map.getItem("k9").status);
        assertFalse(map.containsItem("k9"));
    }
}
