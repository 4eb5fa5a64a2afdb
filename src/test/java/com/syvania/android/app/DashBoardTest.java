/*
 * Checks DashBoardActivity's four tabs: which activity each hosts, where its view sits, and how
 * selecting a tab restyles the titles and icons. The test reads the private mLocalActivityManager
 * by reflection to find the current tab's activity, and reads each tab's title and icon through
 * the title and colour helpers. Tab 0 starts selected with the highlight colour; selecting tab 1
 * and then tab 2 moves the highlight and greys the tab left behind.
 */
package com.syvania.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.LocalActivityManager;
import android.graphics.Color;
import android.widget.TabHost;
import android.widget.TextView;

import com.syvania.android.app.dashboard.RecommendActivity;
import com.syvania.android.app.dashboard.TabDashBoardActivity;
import com.syvania.android.app.information.NewsAndAdsActivity;
import com.syvania.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 23: DashBoardActivity's four tabs show their activities and switching restyles them. */
@RunWith(RobolectricTestRunner.class)
public class DashBoardTest {

    @Test
    public void tabsShowTheirActivitiesAndSwitchingRestylesThem() {
        Host.server();
        Host.signIn("13800138000", "test1234");
        DashBoardActivity dash = Robolectric.buildActivity(DashBoardActivity.class).setup().get();
        TabHost tabs = dash.findViewById(R.id.tabHost);
        LocalActivityManager lam = (LocalActivityManager) Host.getField(dash, "mLocalActivityManager");

        assertEquals(4, tabs.getTabWidget().getChildCount());
        // TextView.getLineCount returns 0 before a layout exists, so pending main-looper work is
        // run before the labels are measured.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        for (int i = 0; i < 4; i++) // each label on one line
            assertEquals(1, ((TextView) tabs.getTabWidget().getChildAt(i).findViewById(R.id.tabTitle)).getLineCount());
        assertEquals("Home", title(tabs, 0));
        assertTrue(lam.getCurrentActivity() instanceof TabDashBoardActivity);
        // #D05D16 marks the selected tab's title; #B4B4B4 later marks unselected ones.
        assertEquals(Color.parseColor("#D05D16"), titleColor(tabs, 0));

        tabs.setCurrentTab(1);
        assertTrue(lam.getCurrentActivity() instanceof NewsAndAdsActivity);
        // the tab's activity shows inside the dashboard's tab content
        assertSame(tabs.getTabContentView(), tabs.getCurrentView().getParent());
        // The current tab view is the hosted activity's whole decor view, so the activity's own
        // views, such as info_list, render inside the dashboard.
        assertSame(lam.getCurrentActivity().getWindow().getDecorView(), tabs.getCurrentView());
        assertTrue(lam.getCurrentActivity().findViewById(R.id.info_list).isShown());
        assertTrue(Host.keyReaches(dash, tabs.getTabWidget().getChildTabViewAt(0)));
        assertEquals(Color.parseColor("#B4B4B4"), titleColor(tabs, 0));
        assertEquals(Color.parseColor("#D05D16"), titleColor(tabs, 1));
        // The selected tab swaps its icon to the "on" drawable, identified here by the resource id
        // it was created from.
        assertEquals(R.drawable.tab_2_on, shadowOf(((android.widget.ImageView) tabs.getTabWidget().getChildAt(1)
                .findViewById(R.id.tabIcon)).getDrawable()).getCreatedFromResId());

        tabs.setCurrentTab(2);
        // Leaving tab 1 greys its title again, so only the current tab keeps the highlight.
        assertTrue(lam.getCurrentActivity() instanceof RecommendActivity);
        assertEquals(Color.parseColor("#B4B4B4"), titleColor(tabs, 1));
    }

    /**
     * Assumes every tab view contains a TextView with id tabTitle; a missing one throws
     * NullPointerException.
     */
    private static String title(TabHost tabs, int i) {
        return ((TextView) tabs.getTabWidget().getChildAt(i).findViewById(R.id.tabTitle)).getText().toString();
    }

    private static int titleColor(TabHost tabs, int i) {
        return ((TextView) tabs.getTabWidget().getChildAt(i).findViewById(R.id.tabTitle)).getCurrentTextColor();
    }
}
