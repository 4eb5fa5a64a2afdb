/*
 * Robolectric tests of the news and ads screen against the StubServer. open builds the activity
 * and takes the inner ListView out of its PullToRefreshListView, and answered runs after each
 * action that reaches the server. The tests cover paging by scrolling, the news and ads tabs and
 * switching them by swipe, and row clicks that open NewsBrowser or CommonBrowser with extras. They
 * also cover pull to refresh, a tab switch during a load, a sign-in notice from another device,
 * and a category choice saved by SubscriptionActivity that narrows the news. The private fields
 * page, curInfoType and isLoading are read through Host.getField.
 */
package com.syvania.android.app.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.syvania.android.app.R;
import com.syvania.android.buyer.view.PullToRefreshListView;
import com.syvania.android.host.Host;
import com.syvania.android.ui.CommonBrowser;
import com.syvania.android.ui.NewsBrowser;
import com.syvania.android.util.Config;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;

/** Job 25: news and ads by tab and swipe, paging, pull to refresh, rows to browsers, categories. */
@RunWith(RobolectricTestRunner.class)
public class NewsAndAdsTest {

    /**
     * Set by open and used by answered and title, so each test must call open first.
     */
    private NewsAndAdsActivity info;
    private ListView list;

    private void open() {
        info = Robolectric.buildActivity(NewsAndAdsActivity.class).setup().get();
        // Rows, selections and clicks go to the refreshable inner list, not to the pull wrapper.
        list = ((PullToRefreshListView) info.findViewById(R.id.info_list)).getRefreshableView();
        answered();
    }

    /**
     * Answers twice with 100 ms of main-looper idling in between, so work posted after the first
     * reply, such as a follow-up page request, is answered too.
     */
    private void answered() {
        Host.answered(info);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Host.answered(info);
    }

    private String title(int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.txtTitle)).getText().toString();
    }

    @Test
    public void newsPagesTabsSwipeRefreshAndRows() {
        StubServer server = Host.server();
        Host.signIn("13800138000", "test1234");
        open();

        // 12 news: a page of 10, the end of the list asks for page 2, whose short page is the last
        list.setSelection(9);
        answered();
        assertEquals(12, list.getCount());
        list.setSelection(11);
        answered();
        assertEquals(2, Host.getField(info, "page"));
        assertEquals("Phone prices fall", title(0));

        list.performItemClick(null, 0, 0);
        Intent news = Host.started();
        assertEquals(NewsBrowser.class.getName(), news.getComponent().getClassName());
        assertEquals("1", news.getStringExtra("news_id"));
        assertEquals("http://mall.example/news/1.html", news.getStringExtra("page_url"));
        assertEquals("http://app.example/files/news_1_320x180.png", news.getStringExtra("news_thumb_url"));

        // ads tab
        info.findViewById(R.id.tab_ads).performClick();
        answered();
        assertEquals(server.state.ads.size(), list.getCount());
        // The chosen tab's text turns black.
        assertEquals(info.getResources().getColor(R.color.black), ((TextView) info.findViewById(R.id.tab_ads)).getCurrentTextColor());
        assertEquals("Spring sale", title(0));
        list.performItemClick(null, 0, 0);
        Intent ad = Host.started();
        assertEquals(CommonBrowser.class.getName(), ad.getComponent().getClassName());
        assertEquals("601", ad.getStringExtra("sq_ad"));

        // a long swipe right goes back to news, a short one does nothing
        swipe(list, 100, 200);
        assertEquals(0, Host.getField(info, "curInfoType"));
        swipe(list, 20, 400);
        answered();
        assertEquals(1, Host.getField(info, "curInfoType"));
        assertEquals("Phone prices fall", title(0));

        // pull to refresh reloads page 1 from the server
        server.state.news.remove(0);
        PullToRefreshListView pull = info.findViewById(R.id.info_list);
        long t = SystemClock.uptimeMillis();
        // DOWN at y 10, then moves to y 150 and y 400, pull the list down 390 px. Refreshing must
        // be on right after UP and off once the server has answered.
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 150, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(pull.isRefreshing());
        answered();
        assertFalse(pull.isRefreshing());
        assertEquals("Markets rise", title(0));

        // a tab switch while a page loads: the earlier tab's rows are dropped, the new tab loads
        info.findViewById(R.id.tab_ads).performClick();
        info.findViewById(R.id.tab_news).performClick();
        answered();
        assertEquals("Markets rise", title(0));
        assertEquals(10, list.getCount());
    }

    @Test
    public void aSignInNoticeLeavesTheListFreeToLoad() throws Exception {
        StubServer server = Host.server();
        Host.signIn("13800138000", "test1234");
        open();
        // A different deviceId on the server makes the next request report a sign-in on another
        // device.
        server.state.member("13800138000").put("deviceId", "another-phone");
        info.findViewById(R.id.tab_ads).performClick();
        answered();
        assertEquals(info.getString(R.string.error_diff_device_logined),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // isLoading must be false after the notice, so the list can load again.
        assertEquals(false, Host.getField(info, "isLoading"));
    }

    /**
     * DOWN and then UP 100 ms later at toX. y changes only 20 px, so the motion is mostly
     * horizontal.
     */
    private static void swipe(View v, int fromX, int toX) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 120, 0));
    }

    @Test
    public void chosenCategoriesAreSavedAndNarrowTheNews() {
        StubServer server = Host.server();
        Host.signIn("13800138000", "test1234");
        open();

        info.findViewById(R.id.right_button).performClick();
        // right_button starts SubscriptionActivity for a result. The same intent builds the
        // activity and is used to deliver the result back.
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        SubscriptionActivity sub = Robolectric.buildActivity(SubscriptionActivity.class, pick).setup().get();
        GridView grid = sub.findViewById(R.id.favor_grid);
        // all start checked; leave World (0) and Shopping (2)
        for (int i : new int[] {1, 3, 4, 5})
            grid.performItemClick(grid.getChildAt(i), i, i);
        sub.finish();
        // The chosen grid indexes are saved joined by colons, with a colon at each end: indexes 0
        // and 2 give ":0:2:".
        assertEquals(":0:2:", new Config(sub).getEnt("favor_info_cates"));
        assertEquals(Activity.RESULT_OK, shadowOf(sub).getResultCode());

        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, null);
        answered();
        // The expected titles are the news of category 1 or 3, in server order. Grid index i
        // stands for category i + 1: 0 gives 1, and 2 gives 3.
        java.util.List<String> wanted = new java.util.ArrayList<String>();
        for (org.json.JSONObject n : server.state.news)
            if (n.optInt("category") == 1 || n.optInt("category") == 3)
                wanted.add(n.optString("title"));
        assertEquals(wanted.size(), list.getCount());
        for (int i = 0; i < wanted.size(); i++)
            assertEquals(wanted.get(i), title(i));

        // a second visit shows the saved choice
        sub = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        grid = sub.findViewById(R.id.favor_grid);
        assertTrue(((android.widget.CheckBox) grid.getChildAt(2).findViewById(R.id.checkbox)).isChecked());
        assertFalse(((android.widget.CheckBox) grid.getChildAt(1).findViewById(R.id.checkbox)).isChecked());
    }
}
