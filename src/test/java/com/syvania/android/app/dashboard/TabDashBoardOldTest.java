/*
 * Checks the old home tab TabDashBoardOldActivity for two kinds of user against the stub server.
 * open builds the screen and waits on Host.answered, so each assertion sees the data the server
 * returned. A signed-in member sees their point total and rank, one notice that opens
 * NoticeActivity and three ranking rows, and has is_temp_user set to "0". A user holding only a
 * member key sees rank 3 and a register row above the notice that opens RegisterPolicyActivity.
 */
package com.syvania.android.app.dashboard;

import static org.junit.Assert.assertEquals;

import android.widget.LinearLayout;
import android.widget.TextView;

import com.syvania.android.app.R;
import com.syvania.android.app.etc.NoticeActivity;
import com.syvania.android.app.member.RegisterPolicyActivity;
import com.syvania.android.host.Host;
import com.syvania.android.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 31: the old home tab's point, rank, first notice, ranking, and a temp user's register row. */
@RunWith(RobolectricTestRunner.class)
public class TabDashBoardOldTest {

    private static TabDashBoardOldActivity open() {
        TabDashBoardOldActivity home = Robolectric.buildActivity(TabDashBoardOldActivity.class).setup().get();
        Host.answered(home);
        return home;
    }

    /**
     * Each notice row holds its text in a noticeTitle view; i is the row's index in the list.
     */
    private static String title(LinearLayout notices, int i) {
        return ((TextView) notices.getChildAt(i).findViewById(R.id.noticeTitle)).getText().toString();
    }

    @Test
    public void memberSeesPointRankFirstNoticeAndRanking() {
        Host.server();
        Host.signIn("13800138000", "test1234");
        TabDashBoardOldActivity home = open();

        // These figures are the values the stub server holds for this member.
        assertEquals("2140", Host.text(home, R.id.txtDashboardNowPoint));
        assertEquals("1", Host.text(home, R.id.txtDashboardMyRank));
        LinearLayout notices = home.findViewById(R.id.noticeLayout);
        assertEquals(1, notices.getChildCount());
        assertEquals("Store opens on weekends", title(notices, 0));
        notices.getChildAt(0).performClick();
        assertEquals(NoticeActivity.class.getName(), Host.started().getComponent().getClassName());

        LinearLayout ranking = home.findViewById(R.id.rankerLayout);
        // Ranking rows follow the server's order; row 1 is the second-ranked member with 210
        // points.
        assertEquals(3, ranking.getChildCount());
        assertEquals("13900139000", ((TextView) ranking.getChildAt(1).findViewById(R.id.rankerName)).getText().toString());
        assertEquals("210", ((TextView) ranking.getChildAt(1).findViewById(R.id.rankerPoint)).getText().toString());
        assertEquals("0", new Config(home).getEnt("is_temp_user"));
    }

    @Test
    public void tempUserGetsTheRegisterRowOnTop() {
        Host.server();
        // Here the key is set directly without signing in; the screen then treats the user as
        // temporary and adds the register row.
        new Config(Host.app()).setMemberKey("c0ffee11d2e34f5a6b7c8d9e0f1a2b3c");
        TabDashBoardOldActivity home = open();

        assertEquals("3", Host.text(home, R.id.txtDashboardMyRank));
        LinearLayout notices = home.findViewById(R.id.noticeLayout);
        // The register row comes first, pushing the server's notice down to row 1, so the list has
        // two rows.
        assertEquals(2, notices.getChildCount());
        assertEquals(home.getString(R.string.temp_user_message), title(notices, 0));
        // Only the row's noticeBg view is clicked, and that click opens the register policy
        // screen.
        notices.getChildAt(0).findViewById(R.id.noticeBg).performClick();
        assertEquals(RegisterPolicyActivity.class.getName(), Host.started().getComponent().getClassName());
    }
}
