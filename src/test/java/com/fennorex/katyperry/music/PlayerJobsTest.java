/*
 * Drives the player screen of Audio619854 under Robolectric and checks each control against the
 * AudioService it is bound to. Before every test, setUp gives every media source a 125000 ms
 * duration and then launches the activity. The activity is kept in a and the service in s. The
 * helpers tap, click and menu act on a row, view or menu item and then call Host.pump, so the
 * asserts that follow read the state after that step. advance moves the main looper's clock the
 * same way. Tests check both sides: the service's state and modes, and the views' text, visibility
 * and seek bar.
 */
package com.fennorex.katyperry.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/** The player jobs, from the screen through the real AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {
    /**
     * Kept so a test can drive the lifecycle itself, as stopUnbindsAndRestartShowsServiceState
     * does; launch replaces it together with a and s.
     */
    private ActivityController<Audio619854> controller;
    private Audio619854 a;
    private AudioService s;

    @Before
    public void setUp() {
        // ShadowMediaPlayer asks this provider for every data source: 125000 ms is the duration
        // and 0 the preparation delay. 125000 ms is 125 seconds, shown as 2:05.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(125000, 0));
        launch();
    }

    /**
     * Also called mid-test by shuffleTogglesFollowsOrderAndPersists, to open a new activity and
     * read the service again, so the mode can be checked across launches.
     */
    private void launch() {
        controller = Host.launch();
        a = controller.get();
        s = Host.service(AudioService.class);
    }

    private View row(int i) {
        RecyclerView rv = a.findViewById(R.id.recycler);
        // Measures and lays out the list at a fixed 480 by 1600 so the rows have view holders;
        // without a layout pass findViewHolderForAdapterPosition returns null and itemView would
        // throw.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 1600);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    private void tap(int i) {
        row(i).performClick();
        Host.pump();
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        Host.pump();
    }

    private void menu(int id) {
        shadowOf(a).clickMenuItem(id);
        Host.pump();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Idles the main looper for the given time, so delayed work such as position updates and
     * blinking gets its turn before the pump.
     */
    private static void advance(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.pump();
    }

    /**
     * Samples the current-time view before and after 500 ms: true means its visibility flipped,
     * which the tests read as blinking; a view that stays steady gives false.
     */
    private boolean blinks() {
        boolean before = shown(R.id.time_current);
        advance(500);
        return before != shown(R.id.time_current);
    }

    @Test
    public void tapOnRowPlaysItAndShowsControls() {
        tap(1);
        SeekBar bar = a.findViewById(R.id.seekbar);
        assertTrue(s.isPlaying());
        assertEquals("Tone C", text(R.id.track_title));
        assertEquals("2:05", text(R.id.time_total));
        assertEquals("0:00", text(R.id.time_current));
        // The seek bar's max equals the duration in milliseconds, so its progress is a position in
        // ms.
        assertTrue(bar.isEnabled() && bar.getMax() == 125000);
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        // The tapped row is marked current by its background color.
        assertEquals(a.getColor(R.color.track_row_current), ((ColorDrawable) row(1).getBackground()).getColor());
        // After 1000 ms of playing, progress has passed 1000 and the time reads 0:01.
        advance(1000);
        assertTrue(bar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
    }

    @Test
    public void pauseBlinksAndPlayResumes() {
        tap(0);
        advance(3000);
        click(R.id.pause);
        // The position is captured at the pause; the blink check below lets 500 ms pass, and the
        // position must not move during it.
        int paused = s.getPosition();
        assertTrue(s.isPaused() && shown(R.id.play) && !shown(R.id.pause));
        assertTrue(blinks());
        assertEquals(paused, s.getPosition());
        click(R.id.play);
        assertTrue(s.isPlaying() && shown(R.id.pause));
        // Play resumes where it paused: the position is at least 3000 ms and less than 100 ms past
        // the captured one.
        assertTrue(s.getPosition() >= 3000 && s.getPosition() - paused < 100);
        // Once playing again, the time stays visible and steady.
        assertTrue(!blinks() && shown(R.id.time_current));
    }

    @Test
    public void stopFromMenuResetsControls() {
        tap(0);
        advance(2000);
        menu(R.id.stop);
        assertTrue(s.isStopped());
        assertEquals(0, ((SeekBar) a.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousPlayNeighbours() {
        tap(0);
        // From row 0, next plays row 1 (Tone C); then two prev steps go to row 0 and wrap back to
        // row 2 (Tone E).
        click(R.id.next);
        assertTrue(s.isPlaying());
        assertEquals("Tone C", text(R.id.track_title));
        click(R.id.prev);
        click(R.id.prev);
        assertTrue(s.isPlaying());
        assertEquals("Tone E", text(R.id.track_title));
    }

    @Test
    public void gotoCurrentTrackShowsItsRowOrSaysNoneIsPlaying() {
        menu(R.id.goto_current_track);
        assertEquals(a.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        tap(2);
        RecyclerView rv = a.findViewById(R.id.recycler);
        // At 40 px high the list lays out only its top row, so row 2 has no view holder until the
        // menu item scrolls to it.
        rv.setLayoutParams(new LinearLayout.LayoutParams(480, 40)); // room for one row
        rv.scrollToPosition(0);
        Host.pump();
        assertEquals(null, rv.findViewHolderForAdapterPosition(2));
        int toasts = ShadowToast.shownToastCount();
        menu(R.id.goto_current_track);
        assertTrue(rv.findViewHolderForAdapterPosition(2) != null);
        // An unchanged toast count shows the menu item did not repeat the no-current-track toast.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void draggingSeekBarSeeks() {
        tap(0);
        SeekBar bar = a.findViewById(R.id.seekbar);
        bar.setProgress(60000);
        // setProgress from code reports fromUser as false, so the listener is called directly with
        // true, as for a drag.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
        Host.pump();
        // 60000 ms is one minute, so the time reads 1:00 and the service lands within 100 ms of
        // it.
        assertTrue(s.getPosition() >= 60000 && s.getPosition() < 60100);
        assertEquals("1:00", text(R.id.time_current));
    }

    @Test
    public void shuffleTogglesFollowsOrderAndPersists() {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        tap(0);
        List<Integer> order = s.getPlaylist().shuffleOrder;
        click(R.id.next);
        // The next track is the one after index 0 in the shuffle order: with order [2, 0, 1], 0
        // sits at 1, and (1 + 1) % 3 = 2 gives order[2], track 1.
        assertEquals(order.get((order.indexOf(0) + 1) % 3).intValue(), s.getPlaylist().getCurrentIndex());
        // A new activity still finds SHUFFLE, read from the service.
        launch();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.getShuffleMode());
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, s.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, s.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void repeatButtonCyclesAndMenuSets() {
        // Both arrays are indexed by the click count: starting from OFF, each click moves to
        // ONE_TRACK, ALL_TRACKS, then back to OFF.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            assertEquals(modes[i], s.getRepeatMode());
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            // Only ONE_TRACK uses the repeat-one icon; the other two modes share the plain repeat
            // icon.
            int icon = i == 0 ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp;
            assertEquals(icon, shadowOf(((ImageView) a.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId());
        }
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, s.getRepeatMode());
    }

    @Test
    public void shareSendsListeningToText() {
        tap(2);
        menu(R.id.share);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Tone E", sent.getStringExtra(Intent.EXTRA_TEXT));
        // After a stop the share text still names the last track played.
        menu(R.id.stop);
        menu(R.id.share);
        assertEquals("Listening to Tone E", shadowOf(a).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unplayableTrackShowsErrorInTitle() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(125000, 0);
            // An error at offset 1 ms fires well within the 100 ms advanced below.
            info.scheduleErrorAtOffset(1, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
            return info;
        });
        tap(0);
        advance(100);
        assertTrue(s.isStopped());
        assertEquals("Unable to play Tone A", text(R.id.track_title));
        assertTrue(shown(R.id.play));
    }

    @Test
    public void stopUnbindsAndRestartShowsServiceState() {
        tap(0);
        advance(1000);
        // Pausing and stopping the activity must leave no bound service connections.
        controller.pause().stop();
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());
        // paused while the screen is away (as from a notification): no broadcast reaches it
        RuntimeEnvironment.getApplication().startService(new Intent(s.getPauseAction(), null, a, AudioService.class));
        Host.pump();
        assertTrue(shown(R.id.pause));
        // On restart it binds again and rebuilds from the service: paused at 0:01, play shown and
        // the time blinking.
        controller.restart().resume();
        Host.pump();
        assertNotEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("Tone A", text(R.id.track_title));
        assertEquals("0:01", text(R.id.time_current));
        assertTrue(blinks());
    }
}
