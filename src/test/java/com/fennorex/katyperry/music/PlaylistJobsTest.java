/*
 * Checks how the track list of Audio619854 is loaded, expanded, saved and restored through
 * Audio619854_PlaylistManager, by watching the manager's local broadcasts and the rows on screen.
 * listen registers one receiver before each test for five broadcast actions. The receiver turns
 * each broadcast into a short string in seen, so a test can assert the exact order of events.
 * launch keeps the controller in launched, and unlisten both unregisters the receiver and tears
 * that activity down. Saved state lives in FILE under the app's files directory, which some tests
 * write or edit before launching.
 */
package com.fennorex.katyperry.music;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.os.Handler;
import android.os.Looper;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The track list's jobs through the player screen and the real playlist manager. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistJobsTest {
    /**
     * Prefix of the manager's intent actions: broadcasts are PM + "broadcast." + name, and jobs
     * are PM + "action." + name.
     */
    private static final String PM = "com.devstudio.katyperry.music.Audio619854.PlaylistManager.";
    private static final String FILE = "Audio619854_playlist.json";
    /**
     * The rows a launch builds when no fresh saved file exists, in the same "title|description"
     * form that rows returns.
     */
    private static final List<String> TONES = Arrays.asList("Tone A|A short tone in A (placeholder track)",
            "Tone C|A short tone in C (placeholder track)", "Tone E|A short tone in E (placeholder track)");

    private final Application app = RuntimeEnvironment.getApplication();
    /** The manager's broadcasts, "ACTION STATUS". */
    private final List<String> seen = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String status = intent.getStringExtra("com.devstudio.katyperry.music.PlaylistManager.extra.STATUS");
            // Cuts the prefix and the 10 characters of "broadcast.": PM + "broadcast.ERROR" with
            // status CANCELLED_LOADING becomes "ERROR CANCELLED_LOADING"; with no status only the
            // action is kept.
            seen.add(intent.getAction().substring(PM.length() + 10) + (status == null ? "" : " " + status));
        }
    };

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String s : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + s);
        }
        // An intent matches only if the filter lists every category the intent carries, so
        // broadcasts sent with the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    private ActivityController<Audio619854> launched;

    private Audio619854 launch() {
        launched = Host.launch();
        return launched.get();
    }

    @After
    public void unlisten() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        if (launched != null) {
            // its receivers stay in the shared LocalBroadcastManager until it stops
            launched.pause().stop().destroy();
        }
    }

    /** The rows the list shows, "title|description", the current one marked with "*". */
    private static List<String> rows(Audio619854 activity) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Idles 100 ms so pending adapter and layout work lands first; only attached children are
        // read, so rows scrolled off the screen are left out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.track_row_title);
            TextView description = list.getChildAt(i).findViewById(R.id.track_row_description);
            // A bold title is how the current row shows, so it gets the "*" mark.
            boolean bold = title.getTypeface() != null && (title.getTypeface().getStyle() & Typeface.BOLD) != 0;
            rows.add((bold ? "*" : "") + title.getText() + "|" + description.getText());
        }
        return rows;
    }

    private File savedFile() {
        return new File(app.getFilesDir(), FILE);
    }

    @Test
    public void firstStartExpandsTheArraysAndSavesThem() {
        Audio619854 activity = launch();
        // With no file yet the load fails with NOT_FOUND, so the list is expanded from the arrays
        // and saved at once.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
        assertEquals(TONES, rows(activity));
        assertTrue(savedFile().exists());
        // refresh expands again, its progress showing until the answer
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        seen.clear();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // The refresh item's action view stays expanded while the job runs and collapses once the
        // answer has been pumped.
        assertTrue(refresh.isActionViewExpanded());
        Host.pump();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
    }

    @Test
    public void savedFileLoadsWhileFreshAndIsExpandedAgainWhenStale() throws Exception {
        // A one-track list under the same folder path is saved first; list() uses each title as
        // the description too, so its row reads T0|T0.
        new Playlist.Storage(PlaylistTest.list("Audio619854/playlist_1067251_872899_619854", 1)).save(app, FILE);
        assertEquals(Arrays.asList("T0|T0"), rows(launch()));
        assertEquals("PLAYLIST_LOADED", seen.get(0));
        launched.pause().stop().destroy();
        Host.pump();

        JSONObject saved = new JSONObject(new String(Files.readAllBytes(savedFile().toPath()), StandardCharsets.UTF_8));
        // Moves the saved timestamp 25 hours back, which the next launch reports as STALE before
        // expanding again.
        saved.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(savedFile().toPath(), saved.toString().getBytes(StandardCharsets.UTF_8));
        seen.clear();
        assertEquals(TONES, rows(launch()));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), seen);
    }

    @Test
    public void stopSavesRestartFollowsTheStatusAndTheListKeepsItsPlace() throws Exception {
        new Playlist.Storage(PlaylistTest.list("Audio619854/playlist_1067251_872899_619854", 30)).save(app, FILE);
        Audio619854 activity = launch();
        // Scrolls a 30-row list to row 20; first > 0 proves the list really moved before it is
        // saved.
        activity.recyclerView.scrollToPosition(20);
        rows(activity);
        int first = activity.layoutManager.findFirstCompletelyVisibleItemPosition();
        assertTrue(first > 0);
        seen.clear();
        // Stopping saves; restarting loads and saves again; a fully new launch must put the same
        // row first.
        launched.pause().stop();
        Host.pump();
        assertEquals(Arrays.asList("PLAYLIST_SAVED"), seen);
        seen.clear();
        launched.restart().resume();
        Host.pump();
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), seen);
        launched.pause().stop().destroy();
        Host.pump();
        Audio619854 again = launch();
        rows(again);
        assertEquals(first, again.layoutManager.findFirstCompletelyVisibleItemPosition());
    }

    @Test
    public void offlineStartBuildsFromTheArraysWithoutRefresh() {
        // A null active network means offline: nothing is broadcast, the refresh item is left out
        // of the menu, and the other items stay.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Audio619854 activity = launch();
        assertEquals(TONES, rows(activity));
        assertEquals(new ArrayList<String>(), seen);
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNull(menu.findItem(R.id.refresh));
        assertNotNull(menu.findItem(R.id.shuffle_mode));
    }

    /** Gives one manager a job and then a CANCEL while the job waits in its queue, as the two can meet. */
    private void cancelWhileQueued(Intent job) throws Exception {
        Audio619854_PlaylistManager manager = Host.service(Audio619854_PlaylistManager.class);
        // Reads IntentService's private mServiceLooper, the looper of its worker thread, so work
        // can be posted onto it.
        Field field = IntentService.class.getDeclaredField("mServiceLooper");
        field.setAccessible(true);
        Looper worker = (Looper) field.get(manager);
        CountDownLatch gate = new CountDownLatch(1);
        // Blocks the worker on the latch, so both start commands below wait in the queue behind it
        // and CANCEL arrives while the job is still queued.
        new Handler(worker).post(() -> {
            try {
                gate.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        // Start ids 1 and 2 keep the two commands distinct to the service.
        manager.onStartCommand(job, 0, 1);
        manager.onStartCommand(new Intent(PM + "action.CANCEL", null, app, Audio619854_PlaylistManager.class), 0, 2);
        gate.countDown();
        // Opening the gate and idling the worker runs the job and CANCEL in order; the pump then
        // delivers their broadcasts.
        shadowOf(worker).idle();
        Host.pump();
    }

    @Test
    public void managerAnswersCancelAndMissingFileNamesWithErrors() throws Exception {
        Host.install();
        Audio619854_PlaylistManager.setCurrentPlaylist(PlaylistTest.list("p", 0));
        cancelWhileQueued(Audio619854_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(Arrays.asList("ERROR CANCELLED_LOADING"), seen);
        seen.clear();
        cancelWhileQueued(new Intent(PM + "action.EXPAND", null, app, Audio619854_PlaylistManager.class));
        assertEquals(Arrays.asList("ERROR CANCELLED_EXPANDING"), seen);
        seen.clear();
        // LOAD and SAVE sent without a file name each answer with an error broadcast, and no file
        // is written.
        app.startService(new Intent(PM + "action.LOAD", null, app, Audio619854_PlaylistManager.class));
        app.startService(new Intent(PM + "action.SAVE", null, app, Audio619854_PlaylistManager.class));
        Host.pump();
        assertEquals(Arrays.asList("ERROR ERROR_LOADING", "ERROR ERROR_SAVING"), seen);
        assertFalse(savedFile().exists());
    }

    @Test
    public void tapPlaysARowAndLongPressOpensTheTrackContextMenu() {
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        Audio619854 activity = launch();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // With the list at the top, child 2 is the third row.
        assertTrue(list.getChildAt(2).performClick());
        Host.pump();
        assertEquals(2, Host.service(AudioService.class).getPlaylist().getCurrentIndex());
        assertEquals("*" + TONES.get(2), rows(activity).get(2));
        assertTrue(list.getChildAt(1).performLongClick());
        Host.pump();
        // The long press shows the track menu as an AlertDialog whose list adapter holds the
        // MenuItems.
        ListAdapter menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) {
            entries.add(((MenuItem) menu.getItem(i)).getTitle().toString());
        }
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
                "Share"), entries);
    }

    @Test
    public void prevAndNextMoveTheSelectionWhileAnotherListPlays() {
        Audio619854 activity = launch();
        // The service is given a different one-track list, so next and prev on the screen only
        // move the selection within the screen's own list.
        Host.service(AudioService.class).setPlaylist(PlaylistTest.list("other", 1));
        activity.findViewById(R.id.next).performClick();
        Host.pump();
        assertEquals("*" + TONES.get(0), rows(activity).get(0));
        activity.findViewById(R.id.prev).performClick();
        Host.pump();
        // After next picked row 0, prev wraps back to the last row.
        assertEquals(Arrays.asList(TONES.get(0), TONES.get(1), "*" + TONES.get(2)), rows(activity));
    }
}
