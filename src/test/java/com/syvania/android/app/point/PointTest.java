/*
 * Checks the points screens for the signed-in member: the summary tab with balance and newest
 * entries, and the full list that filters by type and pages as it is scrolled to its end. Each
 * test signs in through the @Before method. The local answered helper lets the main looper run for
 * 100 ms between two Host.answered calls, so work the screens post later is also done before the
 * asserts.
 */
package com.syvania.android.app.point;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.syvania.android.app.R;
import com.syvania.android.host.Host;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 29: my points (balance, newest six) and the full list by type, paged, negatives red. */
@RunWith(RobolectricTestRunner.class)
public class PointTest {

    @Before
    public void signIn() {
        Host.server();
        Host.signIn("13800138000", "test1234");
    }

    private static void answered(Activity a) {
        Host.answered(a);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Host.answered(a);
    }

    /**
     * Builds a fresh row from the adapter with no recycled view, so it reads what the adapter
     * binds at that position even when the row is off screen.
     */
    private static TextView cell(ListView list, int position, int id) {
        View row = list.getAdapter().getView(position, null, list);
        return row.findViewById(id);
    }

    @Test
    public void myPointsShowsBalanceAndNewestSixAndOpensTheFullList() {
        TabMyPointActivity my = Robolectric.buildActivity(TabMyPointActivity.class).setup().get();
        answered(my);
        ListView list = my.findViewById(R.id.lvPoint);

        assertEquals("2140", Host.text(my, R.id.now_Point));
        assertEquals(6, list.getCount());
        assertEquals("2024-05-01", cell(list, 0, R.id.cellLeft).getText().toString());
        // "Ad: Fitness app" (15 characters) is cut to its first 12 and five dots
        assertEquals("Ad: Fitness .....", cell(list, 0, R.id.cellCenter).getText().toString());
        assertEquals("30", cell(list, 0, R.id.cellRight).getText().toString());

        my.findViewById(R.id.goto_morePointList).performClick();
        assertEquals(TabPointActivity.class.getName(), Host.started().getComponent().getClassName());
    }

    @Test
    public void fullListFiltersByTypeAndLoadsPagesUntilAShortOne() {
        TabPointActivity points = Robolectric.buildActivity(TabPointActivity.class).setup().get();
        answered(points);
        ListView list = points.findViewById(R.id.lvPointDetail);
        LinearLayout types = points.findViewById(R.id.pointTypeLayout);

        // 28 entries: a page of 25, the end asks for page 2 (3 rows), a short page ends the paging
        assertEquals(25, list.getCount());
        // Selecting row 24, the last of the first page, makes the screen request page 2.
        list.setSelection(24);
        answered(points);
        assertEquals(28, list.getCount());
        list.setSelection(27);
        answered(points);
        assertEquals(28, list.getCount());
        // Page 2 held only 3 rows, fewer than 25, so scrolling to row 27 requested nothing and the
        // page counter stays 2.
        assertEquals(2, Host.getField(points, "page"));

        // newest first; "Purchase: Coffee voucher" (-300) is the 10th newest, shown red
        assertEquals("-300", cell(list, 9, R.id.cellRight).getText().toString());
        // Negative amounts are red and positive ones blue.
        assertEquals(Color.RED, cell(list, 9, R.id.cellRight).getCurrentTextColor());
        assertEquals(Color.BLUE, cell(list, 0, R.id.cellRight).getCurrentTextColor());

        // The type tabs are the children of pointTypeLayout. A tapped tab turns black, and tab 2
        // lists only negative entries.
        types.getChildAt(2).performClick();
        answered(points);
        assertEquals(Color.BLACK, ((TextView) types.getChildAt(2)).getCurrentTextColor());
        assertEquals(4, list.getCount());
        for (int i = 0; i < 4; i++)
            assertTrue(cell(list, i, R.id.cellRight).getText().toString().startsWith("-"));

        // Tab 1 lists the 24 positive entries, all blue; with tab 2's 4 negatives that makes all
        // 28.
        types.getChildAt(1).performClick();
        answered(points);
        assertEquals(24, list.getCount());
        for (int i = 0; i < 24; i++)
            assertEquals(Color.BLUE, cell(list, i, R.id.cellRight).getCurrentTextColor());

        // a type tapped while a page loads: the earlier type's rows are dropped, the new type loads
        types.getChildAt(2).performClick();
        types.getChildAt(0).performClick();
        answered(points);
        // Only the last tapped type's rows remain: tab 0 shows 25 rows, one full first page of the
        // 28 entries.
        assertEquals(25, list.getCount());
        assertEquals(Color.BLACK, ((TextView) types.getChildAt(0)).getCurrentTextColor());
    }
}
