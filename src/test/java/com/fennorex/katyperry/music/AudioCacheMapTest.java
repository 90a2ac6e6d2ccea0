/*
 * Checks AudioCacheMap through its own calls alone, with no cache service: two maps merged key by
 * key, the listener fed by status changes, eviction once the item count passes the size given to
 * the constructor, and a save and load through the app's file storage. Each test builds its own
 * maps, so nothing passes between tests. The second constructor argument is the callback told of
 * evicted files, and it is null wherever no eviction is expected.
 */
package com.fennorex.katyperry.music;

import static org.junit.Assert.*;

import android.app.Application;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cache map's rules: merge, status changes, eviction, its file. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void mergeTakesTheLaterChangeOfEachKeyAsACopy() {
        // Per key, the change stamped with the larger number wins: a has 100 here and 200 in
        // other, so other's DOWNLOADED and file path come over; b keeps its own PLAYING at 300
        // over other's 200; c exists only in other and is added.
        AudioCacheMap open = new AudioCacheMap(10, null);
        AudioCacheMap other = new AudioCacheMap(10, null);
        open.setItemStatus("a", 100, CacheItem.Status.QUEUED);
        other.setItemStatus("a", 200, CacheItem.Status.DOWNLOADED);
        other.setItemFilename("a", "/x/a.mp3");
        open.setItemStatus("b", 300, CacheItem.Status.PLAYING);
        other.setItemStatus("b", 200, CacheItem.Status.STOPPED);
        other.setItemStatus("c", 100, CacheItem.Status.READY);
        open.merge(other);
        assertEquals(CacheItem.Status.DOWNLOADED, open.getStatus("a"));
        assertEquals("/x/a.mp3", open.getFilePath("a"));
        assertEquals(CacheItem.Status.PLAYING, open.getStatus("b"));
        assertEquals(CacheItem.Status.READY, open.getStatus("c"));
        // Pinning c in the merged map leaves other's c unpinned, which shows that merge stores
        // copies rather than sharing item objects.
        open.setPinned("c", true);
        assertFalse(other.getItem("c").pinned);
    }

    @Test
    public void onlyRealStatusChangesReachTheListener() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        List<String> heard = new ArrayList<>();
        map.statusListener = (key, status) -> heard.add(key + "=" + status);
        // Expected trace: the repeated QUEUED at the same stamp is silent, the ERROR stamped 50
        // after 100 adds no entry, pinning is not a status, progress 40 reports DOWNLOADING and
        // progress 100 reports DOWNLOADED.
        map.setItemStatus("a", 100, CacheItem.Status.QUEUED);
        map.setItemStatus("a", 100, CacheItem.Status.QUEUED);
        map.setItemStatus("a", 50, CacheItem.Status.ERROR);
        map.setPinned("a", true);
        map.setItemProgress("a", 40);
        map.setItemProgress("a", 100);
        assertEquals(Arrays.asList("a=QUEUED", "a=DOWNLOADING", "a=DOWNLOADED"), heard);
    }

    @Test
    public void pastItsSizeTheOldestUnpinnedItemAndItsFileGo() throws Exception {
        List<String> deleted = new ArrayList<>();
        // Size 2 with three keys: the callback gets key, filename and a result, and the expected
        // true comes together with the file really gone from disk.
        AudioCacheMap map = new AudioCacheMap(2, (key, filename, result) -> deleted.add(key + " " + result));
        File file = new File(app.getFilesDir(), "old.mp3");
        assertTrue(file.createNewFile());
        // kept is created first but pinned, so when new makes three items, old is the oldest item
        // eviction may take.
        map.setPinned("kept", true);
        map.setItemFilename("old", file.getPath());
        map.setItemStatus("new", CacheItem.Status.QUEUED);
        assertEquals(Arrays.asList("old true"), deleted);
        assertFalse(file.exists());
        assertFalse(map.hasItem("old"));
        assertTrue(map.hasItem("kept") && map.hasItem("new"));
    }

    @Test
    public void saveThenLoadKeepsItemsStatusesAndPaths() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemFilename("http://h/a.mp3", "/files/a.mp3");
        map.setPinned("http://h/a.mp3", true);
        map.setItemStatus("http://h/a.mp3", CacheItem.Status.DOWNLOADED);
        map.setItemStatus("http://h/b.mp3", CacheItem.Status.ERROR);
        // The map is written under the app's file storage and read into a fresh map, so everything
        // loaded reports came through the file.
        map.save(app, "map.dat");
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.load(app, "map.dat");
        CacheItem a = loaded.getItem("http://h/a.mp3");
        assertEquals(CacheItem.Status.DOWNLOADED, a.status);
        assertTrue(a.pinned);
        assertEquals("/files/a.mp3", loaded.getFilePath("http://h/a.mp3"));
        // isCached holds for a DOWNLOADED item with a path, and not for an ERROR item.
        assertTrue(loaded.isCached("http://h/a.mp3"));
        assertEquals(CacheItem.Status.ERROR, loaded.getStatus("http://h/b.mp3"));
        assertFalse(loaded.isCached("http://h/b.mp3"));
        // Loading a name that was never saved throws FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> loaded.load(app, "none.dat"));
    }
}
