/*
 * Checks that the screen shows one row per title in the track arrays, in order, and that it uses
 * its title string. layOut is shared with the other tests that need rows.
 */
package com.evlanex.masterburungglatikpikat;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    /** Measures and lays out the screen so that the list makes its rows. */
    static void layOut(Audio273789 activity) {
        View root = activity.getWindow().getDecorView();
        // 1600 px must fit every row, since the test counts children; a shorter screen would make
        // fewer rows.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
    }

    @Test
    public void theScreenListsEveryTrackOfTheArrays() {
        // The Host is created before the activity, as in the other tests, though its value is not
        // kept.
        new Host();
        Audio273789 activity = Robolectric.buildActivity(Audio273789.class).setup().get();
        layOut(activity);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        String[] titles = activity.getResources().getStringArray(R.array.Audio273789_track_titles);
        // Equal counts mean every track is on screen at once.
        assertEquals(titles.length, recycler.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            TextView title = ((ViewGroup) recycler.getChildAt(i)).findViewById(R.id.row_title);
            assertEquals(titles[i], title.getText().toString());
        }
        assertEquals(activity.getString(R.string.Audio273789_activity_title), activity.getTitle().toString());
    }
}
