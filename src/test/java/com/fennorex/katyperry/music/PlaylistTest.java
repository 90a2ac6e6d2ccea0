/*
 * Unit-tests Playlist on its own: stepping with next and previous under each repeat and shuffle
 * mode, identity through isSame, and a save and load round trip through Playlist.Storage. The
 * static list helper builds the playlists here and is reused by PlaylistJobsTest. next takes an
 * AdvanceTrigger, so each step is checked both as a user's move (MANUAL) and as the end of a track
 * (TRACK_ENDED).
 */
package com.fennorex.katyperry.music;

import static org.junit.Assert.*;

import android.content.Context;
import com.fennorex.katyperry.music.Playlist.AdvanceTrigger;
import com.fennorex.katyperry.music.Playlist.RepeatMode;
import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules the player and the manager rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final AdvanceTrigger MANUAL = AdvanceTrigger.MANUAL, ENDED = AdvanceTrigger.TRACK_ENDED;

    /**
     * Builds a playlist of the given size: files t0.wav, t1.wav and so on, with titles T0, T1, all
     * of type "asset"; a size of 0 gives an empty list.
     */
    static Playlist list(String path, int tracks) {
        String[] files = new String[tracks], titles = new String[tracks], types = new String[tracks];
        for (int i = 0; i < tracks; i++) {
            files[i] = "t" + i + ".wav";
            titles[i] = "T" + i;
            types[i] = "asset";
        }
        Playlist.Builder b = new Playlist.Builder(RuntimeEnvironment.getApplication());
        b.path = path;
        // The titles are passed twice, so each description equals its title.
        b.setTracks(files, titles, titles, types);
        return b.build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist p = list("p", 3);
        assertEquals(0, p.next(MANUAL));            // nothing current: the first
        assertEquals(2, p.previous());              // back from the first wraps to the last
        assertEquals(0, p.next(MANUAL));            // a user's next wraps to the first
        p.setCurrentIndex(2);
        assertEquals(-1, p.next(ENDED));            // OFF: the end of the last track ends the list
        // A -1 answer leaves the current index where it was.
        assertEquals(2, p.getCurrentIndex());
        p.repeatMode = RepeatMode.ALL_TRACKS;
        assertEquals(0, p.next(ENDED));
        p.repeatMode = RepeatMode.ONE_TRACK;
        assertEquals(0, p.next(ENDED));             // the same track again
        assertEquals(1, p.next(MANUAL));            // but the user moves on
        Playlist empty = list("e", 0);
        assertEquals(-1, empty.next(MANUAL));
        assertEquals(-1, empty.previous());
    }

    @Test
    public void shuffleModeFollowsTheShuffleOrder() {
        Playlist p = list("p", 3);
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        assertEquals(new HashSet<>(Arrays.asList(0, 1, 2)), new HashSet<>(p.shuffleOrder));
        // Sets the order by hand so the steps are known: next goes 2, 0, 1, and previous from 2,
        // the first in the order, wraps to 1, the last.
        p.shuffleOrder = Arrays.asList(2, 0, 1);
        assertEquals(2, p.next(MANUAL));
        assertEquals(0, p.next(ENDED));
        assertEquals(1, p.next(ENDED));
        assertEquals(-1, p.next(ENDED));            // 1 is last in the order
        assertEquals(2, p.next(MANUAL));
        assertEquals(1, p.previous());              // back from the first of the order wraps
    }

    @Test
    public void sameListMeansSameIdAndVersion() {
        Playlist p = list("Audio619854/x", 3);
        // An Expander built with the list's own id and version makes a list that isSame accepts
        // even though its tracks differ; the folder comes from the id.
        Playlist.Expander ex = new Playlist.Expander(p.id, p.version);
        // The "url" type string becomes AudioItem.Type.URL.
        Playlist expanded = ex.expand(new String[] {"a"}, new String[] {"A"}, new String[] {""}, new String[] {"url"}).build();
        assertTrue(p.isSame(expanded));
        assertEquals("Audio619854/x", expanded.folder);
        assertEquals(AudioItem.Type.URL, expanded.getItem(0).type);
        assertFalse(p.isSame(list("Audio619854/y", 3)));
        assertFalse(p.isSame(null));
        Playlist.Expander other = new Playlist.Expander(p.id, p.version + 1);
        // A version one higher is enough for isSame to answer false.
        assertFalse(p.isSame(other.expand(new String[0], null, null, null).build()));
    }

    @Test
    public void savedPlaylistLoadsWithItsTracksAndTimestamp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Playlist p = list("Audio619854/x", 3);
        p.setCurrentIndex(1);
        p.repeatMode = RepeatMode.ALL_TRACKS;
        Playlist.Storage saver = new Playlist.Storage(p);
        long before = System.currentTimeMillis();
        saver.save(ctx, "p.json");
        // The timestamp is set during save, so it falls between the two clock reads.
        assertTrue(saver.timestamp >= before && saver.timestamp <= System.currentTimeMillis());

        Playlist.Storage loader = new Playlist.Storage();
        loader.load(ctx, "p.json");
        assertEquals(Playlist.Storage.State.DONE, loader.state);
        assertEquals(saver.timestamp, loader.timestamp);
        // A Playlist built from the loaded Storage gets back the items, identity, folder, current
        // index and repeat mode.
        Playlist q = new Playlist(loader, ctx);
        assertEquals(p.items, q.items);
        assertTrue(q.isSame(p));
        assertEquals(p.folder, q.folder);
        assertEquals(1, q.getCurrentIndex());
        assertEquals(RepeatMode.ALL_TRACKS, q.repeatMode);
        try {
            // Loading a name that was never saved throws FileNotFoundException rather than leaving
            // the Storage in some state.
            new Playlist.Storage().load(ctx, "none.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }
}
