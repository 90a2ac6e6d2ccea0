package com.fennorex.katyperry.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {

    @Test
    public void playerScreenOpensWithTitleMenuTracksAndControls() {
        Audio619854 activity = Host.launch().get();

        Toolbar toolbar = activity.findViewById(android.support.v7.appcompat.R.id.action_bar);
        assertEquals(activity.getString(R.string.Audio619854_activity_title), toolbar.getTitle());
        assertNotNull(toolbar.getMenu().findItem(R.id.share));
        assertNotNull(toolbar.getMenu().findItem(R.id.repeat_mode));

        RecyclerView list = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio619854_track_titles);
        assertEquals(titles.length, list.getAdapter().getItemCount());
        View row = list.getLayoutManager().findViewByPosition(0);
        assertEquals(titles[0], ((TextView) row.findViewById(R.id.track_row_title)).getText().toString());

        assertEquals(activity.getString(R.string.no_track), ((TextView) activity.findViewById(R.id.track_title)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_current)).getText().toString());
        assertEquals("0:00", ((TextView) activity.findViewById(R.id.time_total)).getText().toString());
        for (int id : new int[]{R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat}) {
            assertTrue(activity.findViewById(id).isShown());
        }
        LinearLayout ad = activity.findViewById(R.id.contentAdLayout);
        assertEquals(0, ad.getChildCount());
    }
}
