/*
 * Checks the home tab TabDashBoardActivity: the dashboard data it stores, its banner pager and dot
 * navigator, and its buttons. The first test gives the member a viewed slide, confirms the Config
 * entries the dashboard writes, advances the looper clock to see the pager and navigator move
 * together, and reads dot colours from pixels. It then opens slide 0 in CommonBrowser. The second
 * clears the server's slides and expects four local banners and three buttons that open their
 * screens. dots and pagerChildAt find views by drawn pixels and geometry, not by child index.
 */
package com.syvania.android.app.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.syvania.android.app.R;
import com.syvania.android.app.etc.SettingActivity;
import com.syvania.android.app.game.TabGameActivity;
import com.syvania.android.app.information.FavoritesListActivity;
import com.syvania.android.host.Host;
import com.syvania.android.ui.CommonBrowser;
import com.syvania.android.util.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Job 24: the home tab's dashboard_new, banners with dots, its buttons. */
@RunWith(RobolectricTestRunner.class)
public class TabDashBoardTest {

    private TabDashBoardActivity open() {
        TabDashBoardActivity home = Robolectric.buildActivity(TabDashBoardActivity.class).setup().get();
        Host.answered(home);
        return home;
    }

    @Test
    public void storesTheDashboardAndCyclesTheServersSlides() throws Exception {
        StubServer server = Host.server();
        JSONObject m = server.state.member("13800138000");
        // The member's viewed list is set before signing in so the dashboard's answer already
        // includes slide 601 as viewed.
        m.put("viewed", new org.json.JSONArray().put("601"));
        Host.signIn("13800138000", "test1234");
        TabDashBoardActivity home = open();

        Config cfg = new Config(home);
        // The dashboard stores these server fields in Config; with slide 601 viewed, do_step1 is
        // "1" and do_step2 is "0".
        assertEquals("http://shop.example/wap/register.html?recommend=13800138000", cfg.getEnt("shortUrl"));
        assertEquals("30", cfg.getEnt("updateMinute"));
        assertEquals("1", cfg.getEnt("do_step1"));
        assertEquals("0", cfg.getEnt("do_step2"));

        View navi = home.findViewById(R.id.navi);
        ViewPager pager = home.findViewById(R.id.view_banner);
        // The navigator's size and position fields are read by reflection; size follows the number
        // of slides, here 3.
        assertEquals(3, Host.getField(navi, "size"));
        assertEquals(0, Host.getField(navi, "position"));
        // Advancing the clock 3000 ms moves the pager from item 0 to item 1, and the navigator's
        // position follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(1, Host.getField(navi, "position"));
        List<Integer> dots = dots(navi);
        assertEquals(3, dots.size());
        // Only the current dot differs, so dot 1 differs from dot 0 while dots 0 and 2 share the
        // inactive colour.
        assertNotEquals(dots.get(0), dots.get(1));
        assertEquals(dots.get(0), dots.get(2));

        // the first slide opens its page in the browser with its id
        pager.setCurrentItem(0, false);
        // Jumping back to item 0 without animation, then settling, gives the pager time to lay out
        // that page before it is located and clicked.
        Host.settle(50);
        pagerChildAt(pager, 0).performClick();
        Intent browse = Host.started();
        assertEquals(CommonBrowser.class.getName(), browse.getComponent().getClassName());
        // The browser gets the slide's page URL and the slide id as separate extras.
        assertEquals("http://shop.example/wap/index.html?from=slide601", browse.getStringExtra("page_url"));
        assertEquals("601", browse.getStringExtra("sq_ad"));
    }

    @Test
    public void noSlidesShowsTheFourLocalBannersAndButtonsOpenTheirScreens() {
        StubServer server = Host.server();
        // Emptying the server's slides makes the screen fall back to its four built-in banner
        // images.
        server.state.slides.clear();
        Host.signIn("13800138000", "test1234");
        TabDashBoardActivity home = open();

        assertEquals(4, Host.getField(home.findViewById(R.id.navi), "size"));
        ViewPager pager = home.findViewById(R.id.view_banner);
        assertEquals(R.drawable.img_banner1, shadowOf(((android.widget.ImageView) pagerChildAt(pager, 0))
                .getDrawable()).getCreatedFromResId());

        // buttons[i] must open screens[i]; the two arrays are parallel.
        int[] buttons = {R.id.img_btn_game, R.id.img_btn_favorites, R.id.img_btn_setting};
        Class<?>[] screens = {TabGameActivity.class, FavoritesListActivity.class, SettingActivity.class};
        for (int i = 0; i < buttons.length; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(screens[i].getName(), Host.started().getComponent().getClassName());
        }
    }

    /** The colour at the middle of each dot on the navigator's centre row, drawn on the page's white. */
    private static List<Integer> dots(View navi) {
        // The bitmap matches the navigator's current size, so the navigator must be laid out;
        // createBitmap throws on a zero side.
        Bitmap b = Bitmap.createBitmap(navi.getWidth(), navi.getHeight(), Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.WHITE);
        navi.draw(new Canvas(b));
        List<Integer> dots = new ArrayList<>();
        int y = b.getHeight() / 2;
        // Letting x reach the width adds one extra column that counts as white, so a dot touching
        // the right edge still closes its run.
        for (int x = 0, start = -1; x <= b.getWidth(); x++) {
            boolean ink = x < b.getWidth() && b.getPixel(x, y) != Color.WHITE;
            if (ink && start < 0)
                start = x;
            if (!ink && start >= 0) {
                // A run from x=10 to x=19 ends when x=20 is white, and the pixel sampled is at
                // (10+20-1)/2 = 14.
                dots.add(b.getPixel((start + x - 1) / 2, y));
                start = -1;
            }
        }
        return dots;
    }

    /** The pager's page showing item position (the pager adds each page at index 0). */
    private static View pagerChildAt(ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View child = pager.getChildAt(i);
            // A page at position p sits (p - current) widths away from the current scroll; with a
            // width of 720, current item 1 and scrollX 720, position 0 expects left 0.
            if (child.getLeft() == (position - pager.getCurrentItem()) * pager.getWidth() + pager.getScrollX())
                return child;
        }
        // Reaching here means no child sits at that offset, for example when the page was never
        // added.
        throw new AssertionError("no page at " + position);
    }
}
