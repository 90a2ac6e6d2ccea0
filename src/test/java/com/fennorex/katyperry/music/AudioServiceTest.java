/*
 * Drives AudioService with start intents shaped like the app's own and checks its state, position,
 * current track and playlist. Host runs each started intent through the real service class and
 * idles the main looper. Robolectric's media player shadow reports every source as 2000 ms long,
 * so idling the clock by a set number of milliseconds moves playback exactly that far. setUp gives
 * the service a playlist built from app resource arrays before each test, and the last two tests
 * clear it again to follow a PLAY that must find its playlist by itself.
 */
package com.fennorex.katyperry.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The service's rules: advancing at a track's end, resuming after pause, state broadcasts, a PLAY from a download. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Prefix of every action, extra and broadcast name the service reads or sends.
     */
    private static final String P = "com.devstudio.katyperry.music.";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Playlist list;

    @Before
    public void setUp() {
        // MediaInfo(2000, 0): each track lasts 2000 ms with no preparation delay, and the
        // track-end and resume timings below are measured against that length.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        // Destroys services left by an earlier test and binds fresh ones, so service below is a
        // new instance.
        Host.install();
        service = Host.service(AudioService.class);
        Playlist.Builder b = new Playlist.Builder(app);
        b.path = "Audio619854/playlist_1067251_872899_619854";
        b.setTracks(res(R.array.Audio619854_track_files), res(R.array.Audio619854_track_titles),
                res(R.array.Audio619854_track_descriptions), res(R.array.Audio619854_track_types));
        list = b.build();
        service.setPlaylist(list);
    }

    private String[] res(int id) {
        return app.getResources().getStringArray(id);
    }

    /**
     * A negative index leaves TRACK_INDEX out, as for PAUSE and STOP. PLAYER_TYPE 3 comes back in
     * the state broadcasts checked below, and Host.pump runs the intent before this returns.
     */
    private void start(String action, int index) {
        Intent i = new Intent(P + "audio.action." + action, null, app, AudioService.class);
        if (index >= 0) {
            i.putExtra(P + "extra.TRACK_INDEX", index);
        }
        i.putExtra(P + "extra.PLAYER_TYPE", 3);
        app.startService(i);
        Host.pump();
    }

    /**
     * Moves the main looper's clock, which fires playback's timed work, then lets Host run any
     * intents that work started.
     */
    private static void advance(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.pump();
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        // Each row holds the repeat mode, the index of the track expected after the end (-1 for a
        // stop) and the playlist's expected current index. Track 2 plays; after 1500 ms it is
        // still going and the next 500 ms reach its 2000 ms end. OFF stops with position -1 and
        // the index left at 2, ONE_TRACK replays track 2 from 0, ALL_TRACKS moves to track 0 at 0.
        Object[][] cases = {{Playlist.RepeatMode.OFF, -1, 2}, {Playlist.RepeatMode.ONE_TRACK, 2, 2},
                {Playlist.RepeatMode.ALL_TRACKS, 0, 0}};
        for (Object[] c : cases) {
            service.setRepeatMode((Playlist.RepeatMode) c[0]);
            start("PLAY", 2);
            advance(1500);
            assertEquals(AudioService.State.Playing, service.getState());
            advance(500);
            boolean stops = (int) c[1] < 0;
            assertEquals(c[0].toString(), stops ? AudioService.State.Stopped : AudioService.State.Playing, service.getState());
            assertEquals(c[0].toString(), c[2], list.getCurrentIndex());
            assertEquals(c[0].toString(), stops ? -1 : 0, service.getPosition());
            if (!stops) {
                assertEquals(list.getItem((int) c[1]), service.getCurrentItem());
            }
            // Stops so the next row starts from a stopped player.
            start("STOP", -1);
        }
    }

    @Test
    public void pauseKeepsPositionAndPlayResumesIt() {
        start("PLAY", 1);
        advance(700);
        start("PAUSE", -1);
        // 700 ms of the 2000 ms track had played when PAUSE arrived.
        assertEquals(700, service.resumePosition);
        advance(1500);
        assertEquals(700, service.getPosition());
        service.resumePosition = 0; // as the play button does
        // Resumes rather than restarts: 300 ms later the position is 700 + 300 = 1000 even though
        // resumePosition was cleared, and resumePosition stays 0.
        start("PLAY", 1);
        assertEquals(AudioService.State.Playing, service.getState());
        advance(300);
        assertEquals(1000, service.getPosition());
        assertEquals(0, service.resumePosition);
    }

    @Test
    public void statesAreBroadcastAndKeptInPlaylist() {
        List<String> states = new ArrayList<>();
        // The receiver appends the echoed player type to the state name, so Preparing3 means the
        // PLAY sent with PLAYER_TYPE 3 passed through Preparing before Playing.
        IntentFilter f = new IntentFilter(P + "broadcast.STATE_CHANGED");
        f.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                states.add(i.getStringExtra(P + "extra.STATE") + i.getIntExtra(P + "extra.PLAYER_TYPE", 0));
            }
        }, f);
        start("PLAY", 0);
        // After each intent the same state is also held in the playlist's playerState field.
        assertEquals(AudioService.State.Playing, list.playerState);
        start("PAUSE", -1);
        assertEquals(AudioService.State.Paused, list.playerState);
        start("STOP", -1);
        assertEquals(AudioService.State.Stopped, list.playerState);
        assertEquals(List.of("Preparing3", "Playing3", "Paused3", "Stopped3"), states);
    }

    /** The PLAY a finished download sends while the service has no playlist, as the screen builds it. */
    private void playFromDownload() {
        service.setPlaylist(null);
        // The PendingIntent gives the service a way to load the playlist itself: it carries the
        // load intent for the saved JSON file, and PLAYLIST_ID names the list to look for.
        Intent play = new Intent(P + "audio.action.PLAY", null, app, AudioService.class);
        play.putExtra(P + "extra.TRACK_INDEX", 0);
        play.putExtra(P + "extra.PLAYLIST_ID", list.id);
        play.putExtra(P + "extra.TITLE", "Tone E"); // the list has changed order since: the title wins
        play.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                Audio619854_PlaylistManager.createLoadIntent(app, "Audio619854_playlist.json"), 0));
        // Not pumped here: each caller pumps in its own way.
        app.startService(play);
    }

    @Test
    public void playFromDownloadLoadsSavedPlaylistThenPlaysTrack() throws Exception {
        new Playlist.Storage(list).save(app, "Audio619854_playlist.json");
        playFromDownload();
        Host.pumpUntil(service::isPlaying);
        assertEquals(list.id, service.getPlaylist().id);
        assertEquals("Tone E", service.getTrackTitle());
        // TRACK_INDEX was 0, yet the current index is 2, where Tone E sits in the saved list: the
        // title chose the track.
        assertEquals(2, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void playFromDownloadWithNoSavedPlaylistPlaysOnceTheScreenHasItExpanded() {
        playFromDownload();
        // Runs the PLAY first, while there is no saved playlist for it to load.
        Host.pump();
        // nothing saved: the screen has the playlist expanded from its arrays, as on a first start
        ActivityController<Audio619854> screen = Robolectric.buildActivity(Audio619854.class).setup();
        // Playback begins only once the screen exists, and the title still selects Tone E.
        Host.pumpUntil(service::isPlaying);
        assertEquals("Tone E", service.getTrackTitle());
        screen.pause().stop().destroy();
    }
}
