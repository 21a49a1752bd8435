/*
 * Exercises AudioCacheService against a loopback HttpServer while running its helper services by
 * hand: the service only asks for them with startService, and next() takes each recorded start,
 * builds that IntentService and calls its protected onHandleIntent by reflection, then idles the
 * main looper so replies and broadcasts arrive. A receiver keeps the last word of every AudioCache
 * broadcast in got, so tests compare ordered lists such as DOWNLOADED then SAVED. Two latches let
 * the server hold a /slow response halfway until a test has cancelled it. Deletions finish on
 * background threads, so await() polls with short sleeps and idles.
 */
package com.velmetro.jahana;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String X = "com.velmetro.jahana.extra.";
    private static final String A = "com.velmetro.jahana.AudioCache.action.";
    private final Application app = RuntimeEnvironment.getApplication();
    /** Last word of each AudioCache broadcast, in order. */
    private final List<String> got = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The regex is greedy up to the last dot, so
            // "com.velmetro.jahana.AudioCache.broadcast.DELETED" becomes "DELETED".
            got.add(intent.getAction().replaceFirst(".*\\.", ""));
        }
    };
    /**
     * Counted down once a /slow response has sent its first half, so a cancel test knows the
     * download is in progress.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    /**
     * Holds a /slow response's second half; tearDown counts it down so no handler stays blocked.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    /** Serves 16 KiB; *.html as text/html; /slow* holds the second half until release. */
    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The declared length is 16384, sent as two 8192-byte writes.
            exchange.sendResponseHeaders(200, 16384);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[8192]);
                out.flush();
                if (path.startsWith("/slow")) {
                    started.countDown();
                    // Waits at most 10 s, so a test that never releases cannot hang the server
                    // thread forever.
                    release.await(10, SECONDS);
                }
                out.write(new byte[8192]);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for (String name : "DOWNLOADED ERROR SAVED LOADED DELETED".split(" ")) {
            filter.addAction("com.velmetro.jahana.AudioCache.broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // create() without a start command; each test sends its commands through onStartCommand.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void tearDown() {
        // Releasing first unblocks any held /slow handler before the service is destroyed and the
        // server stopped.
        release.countDown();
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void command(String action, String uri) {
        // Every DOWNLOAD or DELETE names its target through the FROM_URI extra.
        service.onStartCommand(new Intent(A + action).putExtra(X + "FROM_URI", uri), 0, 1);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the next service the code started and delivers what it broadcast. */
    @SuppressWarnings("unchecked")
    private void next() throws Exception {
        Intent intent = shadowOf(app).getNextStartedService();
        // The started intent names the service class, which is built with that same intent.
        Class<IntentService> type = (Class<IntentService>) Class.forName(intent.getComponent().getClassName());
        IntentService running = Robolectric.buildService(type, intent).create().get();
        // onHandleIntent is protected on IntentService, so reflection is needed to run it
        // synchronously on the test thread.
        Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(running, intent);
        idle();
    }

    /** File deletions run on AsyncTask threads: idle until done, 5 s at most. */
    private void await(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of 10 ms sleep plus idle, about 5 s.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void downloadIsStoredRecordedSavedAndDeleted() throws Exception {
        service.setCurrentFile("dl", false);
        next(); // the loader finds no file yet
        // Drops any broadcast from that load so the final list starts at the download.
        got.clear();
        String uri = url("/a.mp3");
        command("DOWNLOAD", uri);
        next();
        String path = service.getFilePath(uri);
        // The stored file keeps the URI's .mp3 extension and holds all 16384 served bytes.
        assertTrue(path.endsWith(".mp3"));
        assertEquals(16384, new File(path).length());
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.cacheMap.getState(uri));
        next(); // the saver, started after the last download
        assertTrue(app.getFileStreamPath("dl").length() > 0);
        command("DOWNLOAD", uri); // already cached: starts nothing
        command("DOWNLOAD", url("/b.mp3"));
        next();
        next(); // saved again: the cached request above did not hold the save back

        command("DELETE", uri);
        await(() -> got.contains("DELETED"));
        assertFalse(new File(path).exists() || service.isCached(uri));
        // Each download was followed by a save, and the deletion came last.
        assertEquals(Arrays.asList("DOWNLOADED", "SAVED", "DOWNLOADED", "SAVED", "DELETED"), got);
    }

    @Test
    public void deletionEndingAfterDestroyStillClearsTheEntry() throws Exception {
        service.setCurrentFile("dd", false);
        next();
        AudioCacheMap map = service.cacheMap;
        map.setFilename("u1", "one.mp3");
        map.setDownloaded("u1", true);
        File file = new File(service.getFilePath("u1"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        command("DELETE", "u1");
        // Destroying right after DELETE checks that a deletion already running still removes both
        // the file and the entry.
        controller.destroy();
        await(() -> got.contains("DELETED"));
        assertFalse(file.exists() || map.isCached("u1"));
    }

    @Test
    public void aChangeMadeWhileSavingIsSavedNext() throws Exception {
        service.setCurrentFile("cs", false);
        next();
        service.onStartCommand(new Intent(A + "SAVE_CACHE"), 0, 1);
        Thread.sleep(5);
        // The change comes after the save was requested but before the saver runs.
        service.setStatus("u1", CacheItem.CacheState.QUEUED);
        next(); // the save in flight replies SAVED
        service.onStartCommand(new Intent(A + "SAVE_CACHE").putExtra(X + "ONLY_IF_CHANGED", true), 0, 1);
        // That change still counts as unsaved after the SAVED reply, so an ONLY_IF_CHANGED request
        // starts another saver.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void loadOfAFileNotCurrentCanBeAskedAgain() throws Exception {
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("other", 0))) {
            // An empty map is written to a file other than the current one.
            new AudioCacheMap(null).write(out);
        }
        Intent load = new Intent(A + "LOAD_CACHE").putExtra(X + "FILENAME", "other");
        service.onStartCommand(load, 0, 1);
        next();
        service.onStartCommand(load, 0, 1);
        // A load of a non-current file does not block the same request later; a second loader is
        // started.
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void htmlResponseIsRefused() throws Exception {
        String uri = url("/page.html");
        command("DOWNLOAD", uri);
        next();
        // An HTML reply is refused: one ERROR broadcast, ERROR state, and no file on disk.
        assertEquals(Arrays.asList("ERROR"), got);
        assertEquals(CacheItem.CacheState.ERROR, service.cacheMap.getState(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void cancelStopsRunningDownloadAndLeavesNoFile() throws Exception {
        String uri = url("/slow.mp3");
        command("DOWNLOAD", uri);
        // The download request is taken from the recorded starts and run on its own thread,
        // because the handler blocks while the slow response is held.
        Intent request = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, request).create().get();
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        assertTrue(started.await(5, SECONDS));
        // The cancel carries the URI and a current timestamp and arrives through onStartCommand
        // while the download is mid-transfer.
        downloader.onStartCommand(new Intent("com.velmetro.jahana.FileDownloader.action.CANCEL")
                .putExtra(X + "FROM_URI", uri).putExtra(X + "TIMESTAMP", System.currentTimeMillis()), 0, 2);
        // Releasing the second half lets the blocked read return so the worker can end; idle()
        // then delivers its result.
        release.countDown();
        worker.join(5000);
        idle();
        assertEquals(CacheItem.CacheState.CANCELLED, service.cacheMap.getState(uri));
        assertFalse(new File(service.getFilePath(uri)).exists());
    }

    @Test
    public void savedCacheLoadsBack() throws Exception {
        service.setCurrentFile("sl", false);
        next();
        AudioCacheMap map = service.cacheMap;
        map.setFilename("u1", "one.mp3");
        map.setDownloaded("u1", true);
        map.setProgress("u1", 40);
        map.setStatus("u1", CacheItem.CacheState.PAUSED);
        map.setStatus("u2", CacheItem.CacheState.QUEUED);
        service.onStartCommand(new Intent(A + "SAVE_CACHE"), 0, 1);
        next();
        // The field and the registry both get a new empty map, so everything checked afterwards
        // can only come from the saved file.
        AudioCacheService.putCacheMap("sl", service.cacheMap = new AudioCacheMap(null)); // forget it
        service.onStartCommand(new Intent(A + "LOAD_CACHE"), 0, 1);
        next();
        CacheItem item = service.getItem("u1");
        assertTrue(item.hasFile && item.progress == 40 && item.state == CacheItem.CacheState.PAUSED);
        // The loaded entry resolves to the same file path as before saving, and the PAUSED and
        // QUEUED states survive.
        assertEquals(map.getPath("u1"), service.getFilePath("u1"));
        assertEquals(CacheItem.CacheState.QUEUED, service.cacheMap.getState("u2"));
        assertTrue(got.containsAll(Arrays.asList("SAVED", "LOADED")));
    }

    @Test
    public void mergeFileIsFoldedInDeletedAndMarked() throws Exception {
        service.setCurrentFile("mc", false);
        next();
        service.setStatus("u1", CacheItem.CacheState.QUEUED);
        AudioCacheMap other = new AudioCacheMap(null);
        other.setFilename("u2", "two.mp3");
        other.setDownloaded("u2", true);
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("mc2", 0))) {
            other.write(out);
        }
        // The loader is started directly with MERGE_AND_DELETE; next() runs it and await() waits
        // for the file to go.
        service.startService(new Intent(service, AudioCacheLoader.class)
                .putExtra(X + "FILENAME", "mc2").putExtra(X + "MERGE_AND_DELETE", true));
        next();
        await(() -> !app.getFileStreamPath("mc2").exists());
        assertFalse(app.getFileStreamPath("mc2").exists());
        // The current entry u1 is kept and u2 from the merged file is added, while mc2 is marked
        // not found and has no registered map.
        assertTrue(service.hasItem("u1") && service.isCached("u2"));
        assertTrue(AudioCacheService.isNotFound(app, "mc2"));
        assertNull(AudioCacheService.getCacheMap("mc2"));
    }
}
