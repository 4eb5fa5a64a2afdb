/*
 * Checks DashBoardOldActivity's four tabs and its first-run coach overlay. The test reads the
 * private mLocalActivityManager by reflection to learn which activity each tab currently hosts,
 * and steps through all four tabs in order. It then taps the coach and checks that it hides and
 * that the used_tutorials entry is set. A second instance must start with the coach already
 * hidden.
 */
package com.syvania.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.LocalActivityManager;
import android.view.View;
import android.widget.TabHost;

import com.syvania.android.app.dashboard.TabDashBoardOldActivity;
import com.syvania.android.app.etc.TabEtcActivity;
import com.syvania.android.app.point.TabPointActivity;
import com.syvania.android.app.store.TabStoreActivity;
import com.syvania.android.host.Host;
import com.syvania.android.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 31: DashBoardOldActivity's four tabs and its first-run coach. */
@RunWith(RobolectricTestRunner.class)
public class DashBoardOldTest {

    @Test
    public void tabsOpenTheirActivitiesAndTheCoachHidesForGood() {
        Host.server();
        Host.signIn("13800138000", "test1234");
        DashBoardOldActivity dash = Robolectric.buildActivity(DashBoardOldActivity.class).setup().get();
        TabHost tabs = dash.findViewById(R.id.tabHost);
        // The string must match the private field's name exactly, or the reflective read fails.
        LocalActivityManager lam = (LocalActivityManager) Host.getField(dash, "mLocalActivityManager");

        assertEquals(4, tabs.getTabWidget().getChildCount());
        assertTrue(Host.keyReaches(dash, tabs.getTabWidget().getChildTabViewAt(1)));
        // Entry i is the activity class expected when tab i is current, in tab order.
        Class<?>[] kinds = {TabDashBoardOldActivity.class, TabStoreActivity.class, TabPointActivity.class,
                TabEtcActivity.class};
        for (int i = 0; i < 4; i++) {
            tabs.setCurrentTab(i);
            assertTrue(kinds[i].isInstance(lam.getCurrentActivity()));
        }

        View coach = dash.findViewById(R.id.coachLayout);
        assertEquals(View.VISIBLE, coach.getVisibility());
        coach.performClick();
        assertEquals(View.GONE, coach.getVisibility());
        assertEquals("1", new Config(dash).getEnt("used_tutorials"));

        // A fresh instance shows the hidden coach came from the stored entry, not from the first
        // instance's view state.
        DashBoardOldActivity again = Robolectric.buildActivity(DashBoardOldActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.coachLayout).getVisibility());
    }
}
