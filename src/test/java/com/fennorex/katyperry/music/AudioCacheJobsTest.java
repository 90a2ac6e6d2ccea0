/*
 * Runs the audio cache's download, delete, save and load jobs end to end against a local HTTP
 * server under Robolectric. It checks them through the local broadcasts they send, the item states
 * in AudioCacheService and the files on disk. start serves three paths, registers one receiver
 * that records every AudioCache broadcast in heard, and gets the service. Each test then starts
 * jobs, pumps until the expected broadcast or status appears, and asserts. stop unregisters the
 * receiver and stops the server, so one test does not leak into the next.
 */
package com.fennorex.katyperry.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The audio cache's jobs through AudioCacheService and the helpers it starts, from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheJobsTest {
    /**
     * The prefix of every action and extra name used below: broadcasts are named
     * "AudioCache.broadcast.*" and extras "extra.*" under it.
     */
    private static final String P = "com.example.katyperry.music.";
    /**
     * Refilled before each test from Random(7), so the served bytes are the same on every run and
     * can be compared with the stored file.
     */
    private static final byte[] SONG = new byte[50000];

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every broadcast received, in order of arrival; heard(name, filename) searches it.
     */
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    /**
     * Counts requests to /song.mp3, so a cached or repeated download can be shown to add none.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Written on a server thread and read on the test thread, hence volatile.
     */
    private volatile String accept;
    private HttpServer server;
    private String base;
    private AudioCacheService cache;

    @Before
    public void start() throws IOException {
        new Random(7).nextBytes(SONG);
        // Port 0 lets the system pick a free port; base records which one it was.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A thread pool, so the slow handler does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/song.mp3", ex -> {
            hits.incrementAndGet();
            accept = ex.getRequestHeaders().getFirst("Accept");
            reply(ex, "audio/mpeg", SONG);
        });
        // Answers HTML under an .mp3 name, to show that the type is judged by Content-Type.
        server.createContext("/page.mp3", ex -> reply(ex, "text/html; charset=utf-8", "<html></html>".getBytes()));
        server.createContext("/slow.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces 1 MiB and sends it in 1 KiB pieces 20 ms apart, about 20 s in all, so a
            // cancel lands in the middle of the transfer.
            ex.sendResponseHeaders(200, 1 << 20);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 1024; i++) {
                    out.write(new byte[1024]);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (IOException | InterruptedException e) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // One filter covers all six broadcasts the tests wait on.
        for (String s : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED"}) {
            filter.addAction(P + "AudioCache.broadcast." + s);
        }
        // Listed so that broadcasts sent with CATEGORY_DEFAULT still match this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        Host.install();
        cache = Host.service(AudioCacheService.class);
    }

    @After
    public void stop() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    private static void reply(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // Sends the exact body length, so the client receives a complete fixed-length answer.
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The first AudioCache broadcast of that name (extra FILENAME too when given), or null. */
    private Intent heard(String name, String filename) {
        // Returns the first match only, so a later broadcast of the same name is never seen.
        for (Intent i : heard) {
            if (i.getAction().equals(P + "AudioCache.broadcast." + name)
                    && (filename == null || filename.equals(i.getStringExtra(P + "extra.FILENAME")))) {
                return i;
            }
        }
        return null;
    }

    private Intent cacheIntent(String action, String extra, String value) {
        // Builds an explicit intent to AudioCacheService carrying one string extra under its
        // prefixed name.
        return new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class).putExtra(P + "extra." + extra, value);
    }

    @Test
    public void downloadFetchesOnceKeepsTheFileAndSavesTheCache() throws Exception {
        // Gives this test a cache file of its own, so the saved file checked below holds only this
        // test's item.
        cache.switchCache("jobs_dl.dat", false);
        // Pumped so the switch has run before the download starts.
        Host.pump();
        String url = base + "/song.mp3";
        assertTrue(cache.download(url));
        // A second call while the first is still pending is also accepted, but as hits shows
        // below, it does not fetch again.
        assertTrue(cache.download(url));
        // Waits for both the download and the save of jobs_dl.dat.
        Host.pumpUntil(() -> heard("DOWNLOADED", null) != null && heard("SAVED", "jobs_dl.dat") != null);
        String path = heard("DOWNLOADED", null).getStringExtra(P + "extra.TO_PATH");
        assertEquals(cache.getFilePath(url), path);
        // The stored file must hold exactly the served bytes.
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getItem(url).status);
        // A downloaded item comes back pinned.
        assertTrue(cache.getItem(url).pinned);
        assertEquals(1, hits.get());
        // The download asks for audio of any type.
        assertEquals("audio/*", accept);
        // A separate map loaded from disk shows that DOWNLOADED was written to the file, not only
        // held in memory.
        AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.load(app, "jobs_dl.dat");
        assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(url));

        // Through the intent path, an item already stored is answered with ALREADY_IN_CACHE and
        // its path, and no new request reaches the server.
        app.startService(cacheIntent("DOWNLOAD", "FROM_URI", url));
        Host.pump();
        assertEquals(path, heard("ALREADY_IN_CACHE", null).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(1, hits.get());
        // No download notification is showing once the jobs are done.
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        String url = base + "/page.mp3";
        cache.download(url);
        Host.pumpUntil(() -> heard("ERROR", null) != null);
        // The error's FILE extra names the refused content type.
        assertTrue(heard("ERROR", null).getStringExtra(P + "extra.FILE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getItem(url).status);
        // Nothing is left at the item's cache path.
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void anUnreachableAddressEndsInErrorWithItsMessage() throws IOException {
        int port;
        // A port that was bound and then closed, so nothing listens there and the connection is
        // refused.
        try (ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            port = closed.getLocalPort();
        }
        String url = "http://127.0.0.1:" + port + "/song.mp3";
        cache.download(url);
        Host.pumpUntil(() -> cache.getItem(url).status == CacheItem.Status.ERROR);
        // The error carries a non-empty message from the failed connection.
        assertFalse(heard("ERROR", null).getStringExtra(P + "extra.FILE").isEmpty());
    }

    @Test
    public void cancelStopsARunningDownload() {
        String url = base + "/slow.mp3";
        cache.download(url);
        // Waits until the download is under way before cancelling.
        Host.pumpUntil(() -> cache.getItem(url).status == CacheItem.Status.DOWNLOADING);
        // The cancel goes straight to FileDownloader, keyed by the same source URL.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url));
        Host.pumpUntil(() -> cache.getItem(url).status == CacheItem.Status.CANCELLED);
        // The partial download is removed.
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void offlineDownloadStartsNothing() {
        // Removes the active network, then sends the connectivity broadcast so the service
        // notices.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.pump();
        // Refused at once: download returns false and no service is started.
        assertFalse(cache.download(base + "/song.mp3"));
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesTheFileOrTellsWhyNot() throws IOException {
        String url = base + "/song.mp3";
        // Seeds a stored, pinned, DOWNLOADED item by writing its file by hand at the cache's temp
        // path.
        File file = new File(cache.currentCache.getTempPath(url));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), SONG);
        cache.currentCache.setItemFilename(url, file.getPath());
        cache.setPinned(url, true);
        cache.setItemStatus(url, CacheItem.Status.DOWNLOADED);
        app.startService(cacheIntent("DELETE", "FROM_URI", url));
        Host.pumpUntil(() -> heard("DELETED", null) != null);
        // Deleting removes the file, unpins the item and returns it to READY.
        assertFalse(file.exists());
        assertFalse(cache.getItem(url).pinned);
        assertEquals(CacheItem.Status.READY, cache.getItem(url).status);

        String stuck = base + "/stuck.mp3";
        // A non-empty directory sits in place of the file, and File.delete fails on it.
        File dir = new File(cache.currentCache.getTempPath(stuck));
        assertTrue(new File(dir, "inside").mkdirs());
        cache.currentCache.setItemFilename(stuck, dir.getPath());
        // The job is accepted; the failure arrives later as ERROR, with the localized message
        // naming the path.
        assertTrue(cache.delete(stuck));
        Host.pumpUntil(() -> heard("ERROR", null) != null);
        assertEquals(app.getString(R.string.unable_to_delete_file, dir.getPath()),
                heard("ERROR", null).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void savedCacheIsLoadedByANewInstanceAndAMissingFileIsAnError() {
        // Loading a cache file that does not exist ends in ERROR.
        app.startService(cacheIntent("LOAD_CACHE", "FILENAME", "jobs_missing.dat"));
        Host.pump();
        assertNotNull(heard("ERROR", null));

        cache.currentCache.setItemFilename("http://h/a.mp3", "/files/a.mp3");
        cache.setPinned("http://h/a.mp3", true);
        cache.setItemStatus("http://h/a.mp3", CacheItem.Status.DOWNLOADED);
        // One pinned stored item and one item that is only queued, to show that both states
        // survive a save and a load.
        cache.setItemStatus("http://h/b.mp3", CacheItem.Status.QUEUED);
        app.startService(cacheIntent("SAVE_CACHE", "FILENAME", "jobs_saved.dat"));
        Host.pump();
        assertNotNull(heard("SAVED", "jobs_saved.dat"));
        AudioCacheService.registerCache("jobs_saved.dat", null);

        // A second service instance, so the values below can only come from the saved file.
        ServiceController<AudioCacheService> second = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService fresh = second.get();
        fresh.switchCache("jobs_saved.dat", false);
        Host.pump();
        assertNotNull(heard("LOADED", "jobs_saved.dat"));
        assertEquals(CacheItem.Status.DOWNLOADED, fresh.getItem("http://h/a.mp3").status);
        assertTrue(fresh.getItem("http://h/a.mp3").pinned);
        assertEquals("/files/a.mp3", fresh.getFilePath("http://h/a.mp3"));
        // QUEUED is kept as saved and is not reset on load.
        assertEquals(CacheItem.Status.QUEUED, fresh.getItem("http://h/b.mp3").status);
        // Destroyed so the extra instance does not outlive the test.
        second.destroy();
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        // The download is started while jobs_other.dat is the open cache.
        cache.switchCache("jobs_other.dat", false);
        Host.pump();
        String url = base + "/song.mp3";
        cache.download(url);
        // Switching caches before the download finishes must not redirect its result.
        cache.switchCache("jobs_open.dat", false);
        Host.pumpUntil(() -> heard("DOWNLOADED", null) != null);
        String path = heard("DOWNLOADED", null).getStringExtra(P + "extra.TO_PATH");
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.load(app, "jobs_other.dat");
        // The result lands in the cache that was open when the download started, pinned and with
        // its path.
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus(url));
        assertTrue(other.getItem(url).pinned);
        assertEquals(path, other.getFilePath(url));
        // The cache opened later never gains the item.
        assertFalse(cache.hasItem(url));
    }
}
