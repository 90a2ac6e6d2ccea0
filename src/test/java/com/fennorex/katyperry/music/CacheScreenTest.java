/*
 * Runs the player screen with both services through Host. It checks how the audio cache service
 * takes in the screen's own cache file, and how the screen's download-and-play menu choice ends in
 * playback. Each own cache file is written beforehand with AudioCacheMap.save and points a pinned
 * key at a file in the app's files directory that never exists. The download test serves the track
 * from a local HTTP server, so the real download path runs without network access.
 */
package com.fennorex.katyperry.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.support.v7.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The player screen joined to the audio cache: merge on binding, the sync pass, download and play. */
@RunWith(RobolectricTestRunner.class)
public class CacheScreenTest {
    private static final String OWN = "Audio619854_cache.dat";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every key gets the same missing gone.wav path, so any pass that checks files finds it
     * absent.
     */
    private void writeOwnCache(String key) throws Exception {
        AudioCacheMap.init(app);
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        map.setItemFilename(key, new File(app.getFilesDir(), "gone.wav").getPath());
        map.setPinned(key, true);
        map.save(app, OWN);
    }

    @Test
    public void bindingMergesTheScreensCacheOnceAndTheSyncUnpinsAMissingFile() throws Exception {
        writeOwnCache("tone_a.wav");
        ActivityController<Audio619854> screen = Host.launch();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // The own file is deleted once it has been merged, so waiting for that also waits for the
        // merge on its background thread.
        Host.pumpUntil(() -> !app.getFileStreamPath(OWN).exists());
        // After the merge the service works on audio_cache.dat, and isNotFound reports the own
        // file as absent.
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertTrue(cache.hasItem("tone_a.wav"));
        assertTrue(AudioCacheService.isNotFound(app, OWN));

        // a new start: the sync pass finds the pinned item's file gone; the own file is not merged again
        writeOwnCache("tone_c.wav");
        // Restarting the same screen, instead of launching a new one, keeps Host's services and
        // their merged state.
        screen.pause().stop().restart().resume();
        // tone_a's pinned file gone.wav does not exist, so the sync unpins it. tone_c's own file
        // stays on disk and its key never enters the cache.
        Host.pumpUntil(() -> !cache.getItem("tone_a.wav").pinned);
        assertTrue(app.getFileStreamPath(OWN).exists());
        assertFalse(cache.hasItem("tone_c.wav"));
    }

    @Test
    public void downloadAndPlayPlaysTheTrackOnceItIsDownloaded() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with 4000 zero bytes typed audio/mpeg. Port 0 let the system pick a free port,
        // which is read back for the URL.
        server.createContext("/song.mp3", ex -> {
            byte[] body = new byte[4000];
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
            Audio619854 activity = Host.launch().get();
            Playlist list = Audio619854_PlaylistManager.getCurrentPlaylist();
            // Appended as a URL item, so its index is the last one.
            list.items.add(new AudioItem(url, "Song", "", AudioItem.Type.URL));
            int index = list.size() - 1;

            // Calls the screen's context menu handler directly, with group 11 and the new track's
            // index as the item id.
            activity.onContextItemSelected(new MenuBuilder(activity).add(11, index, 0, "download and play"));
            AudioService player = Host.service(AudioService.class);
            Host.pumpUntil(() -> player.isPlaying());
            assertEquals(url, player.getCurrentItem().uri);
            // The downloaded item is also pinned in the cache.
            assertTrue(Host.service(AudioCacheService.class).getItem(url).pinned);
        } finally {
            // Stopped in finally so that a failed assertion still frees the port.
            server.stop(0);
        }
    }
}
