package com.fennorex.katyperry.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShoutcastInfoTaskTest {
    @Test
    public void completeLineGivesEveryFieldAndTheWholeTitle() {
        StreamInfo info = ShoutcastInfoTask.parse("<html><head></head><body>12,1,40,500,9,128,Artist - Song, Part 2</body></html>");
        assertEquals(12, info.currentListeners);
        assertEquals(1, info.status);
        assertEquals(40, info.peakListeners);
        assertEquals(500, info.maxListeners);
        assertEquals(9, info.uniqueListeners);
        assertEquals(128, info.bitrate);
        assertEquals("Artist - Song, Part 2", info.getStreamTitle());
    }

    @Test
    public void shortOrMalformedLineGivesNull() {
        assertNull(ShoutcastInfoTask.parse("<html><body>12,1,40,500</body></html>"));
        assertNull(ShoutcastInfoTask.parse("<html><body>12,1,forty,500,9,128,Song</body></html>"));
        assertNull(ShoutcastInfoTask.parse("<html><body></body></html>"));
    }
}
