/*
 * Drives the LockScreen activity against the stub server and checks what it shows, what it reports
 * and where taps lead. member() gives each test a reset server and a signed-in member with the
 * three step keys set, then stores the requested ads. viewed() reads the member's record on the
 * server to see whether a view was reported. Most tests pop the next started intent through
 * Host.started(), so each check sees only the screen its own tap opened.
 */
package com.syvania.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.syvania.android.core.ADManagerTest.storeAds;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.google.ads.AdView;
import com.syvania.android.app.DashBoardActivity;
import com.syvania.android.app.R;
import com.syvania.android.app.game.TabGameActivity;
import com.syvania.android.buyer.ShoppingmalPage;
import com.syvania.android.core.ADManager;
import com.syvania.android.host.Host;
import com.syvania.android.ui.NTHAdsBrowser;
import com.syvania.android.ui.NTHNewsBrowser;
import com.syvania.android.util.Config;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Job 20: the lock screen's image and video ads, tutorial ad, logos, taps and screen off. */
@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {
    private final Application app = (Application) Host.app();
    private final Config cfg = new Config(app);
    private StubServer server;

    /**
     * This calls Host.server(), which resets the server and clears the ADManager singleton, so
     * repeating it in the middle of a test starts again with no views recorded.
     */
    private void member(String... ads) throws Exception {
        server = Host.server();
        Host.signIn("13800138000", "test1234");
        for (String step : new String[] {"do_step1", "do_step2", "do_step3"})
            cfg.set(step, "1");
        storeAds(ads);
    }

    /**
     * Returns true once the server lists ad sq as viewed by the member. Matching the quoted id
     * keeps "601" from matching inside a longer id, and a missing array means nothing has been
     * viewed yet.
     */
    private boolean viewed(String sq) {
        JSONArray v = server.state.member("13800138000").optJSONArray("viewed");
        return v != null && v.toString().contains("\"" + sq + "\"");
    }

    @Test
    public void imageAdWithBannerReportsViewAndTapsOpenTheBrowsers() throws Exception {
        member("601");
        LockScreen ls = Robolectric.buildActivity(LockScreen.class).setup().get();
        // The banner is the first child of the admob container, and a non-null lastRequest shows
        // that the lock screen asked it to load.
        AdView banner = (AdView) ((LinearLayout) ls.findViewById(R.id.admob)).getChildAt(0);
        assertNotNull(banner.lastRequest);
        // An image ad leaves the video view GONE.
        assertEquals(View.GONE, ls.findViewById(R.id.videoView).getVisibility());
        // The view report reaches the server off the main thread, so the test polls until it
        // arrives.
        Host.until(() -> viewed("601"));
        ls.findViewById(R.id.imageView).performClick();
        assertBrowser(NTHAdsBrowser.class, ls);

        storeAds("607"); // a news ad opens the news browser
        // Clearing the singleton makes the next lock screen start from a new ADManager that reads
        // the newly stored ad 607.
        Host.setStatic(ADManager.class, "__inst", null);
        ls = Robolectric.buildActivity(LockScreen.class).setup().get();
        ls.findViewById(R.id.imageView).performClick();
        assertBrowser(NTHNewsBrowser.class, ls);
    }

    @Test
    public void anAdLackingAFieldClosesWithoutReportingAView() throws Exception {
        member("601");
        // Removes ad_play_limit from the first stored ad, so this lock screen has to finish at
        // once.
        JSONArray ads = new JSONArray(cfg.getEnt("ad"));
        ads.getJSONObject(0).remove("ad_play_limit");
        cfg.set("ad", ads.toString());
        LockScreen ls = Robolectric.buildActivity(LockScreen.class).setup().get();
        assertTrue(ls.isFinishing());
        // Gives any background report 300 ms to arrive, so that the check that none came means
        // something.
        Host.settle(300);
        assertFalse(viewed("601"));
    }

    @Test
    public void videoAdMutedCountsDownReportsAtEndOrTouchAndUnmutesOnClose() throws Exception {
        member("602");
        // The music stream is muted while the video plays and is unmuted only when the activity is
        // destroyed.
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        ActivityController<LockScreen> c = Robolectric.buildActivity(LockScreen.class).setup();
        assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals("5 seconds", Host.text(c.get(), R.id.txtRemain));
        // After 200 ms, with the countdown still running, no view has been reported yet.
        Host.settle(200);
        assertFalse(viewed("602"));
        // Moves the main looper's clock 5.2 s ahead, past the 5-second countdown, which clears the
        // remaining-time text and sends the report.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5200));
        assertEquals("", Host.text(c.get(), R.id.txtRemain));
        Host.until(() -> viewed("602"));
        c.pause().stop().destroy();
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));

        // Starts again with a clean server so that the touch, not the earlier playback, is what
        // reports ad 602.
        member("602");
        LockScreen ls = Robolectric.buildActivity(LockScreen.class).setup().get();
        long t = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (5, 5) on the video, before the countdown ends, reports the view
        // and opens the ads browser.
        ls.findViewById(R.id.videoView).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        Host.until(() -> viewed("602"));
        assertBrowser(NTHAdsBrowser.class, ls);
    }

    @Test
    public void tutorialAdOnceADay() throws Exception {
        // Stores 99 copies of ad 601 and then ad 635 at index 99.
        String[] ads = new String[100];
        java.util.Arrays.fill(ads, "601");
        ads[99] = "635";
        member(ads);
        // With do_step2 cleared, the first lock screen shows index 99 and stamps today's date in
        // dtLastLog.
        cfg.set("do_step2", "");
        LockScreen ls = Robolectric.buildActivity(LockScreen.class).setup().get();
        assertEquals(99, Host.getField(ls, "adIndex"));
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), cfg.getEnt("dtLastLog"));
        // Two more lock screens on the same day; since each index is at most 99, a sum of 198
        // would mean both showed 99, so the check proves at least one did not.
        int a = (Integer) Host.getField(Robolectric.buildActivity(LockScreen.class).setup().get(), "adIndex");
        int b = (Integer) Host.getField(Robolectric.buildActivity(LockScreen.class).setup().get(), "adIndex");
        assertNotEquals(99 * 2, a + b);
    }

    @Test
    public void logosOpenTheirScreensAndScreenOffCloses() throws Exception {
        member("601");
        // The two arrays run in parallel: logo i must open screens[i], and the ifs below check the
        // extras that each one needs.
        int[] logos = {R.id.lockScreenMediaLogo, R.id.lockScreenShoppingLogo, R.id.lockScreenVideoLogo, R.id.lockScreenGameLogo};
        Class<?>[] screens = {DashBoardActivity.class, ShoppingmalPage.class, ShoppingmalPage.class, TabGameActivity.class};
        for (int i = 0; i < logos.length; i++) {
            // Each round builds a new lock screen, because every logo tap finishes the one it was
            // on.
            LockScreen ls = Robolectric.buildActivity(LockScreen.class).setup().get();
            ls.findViewById(logos[i]).performClick();
            Intent next = Host.started();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            assertTrue(ls.isFinishing());
            if (i == 0 || i == 3)
                assertEquals(ls.getString(R.string.game_home_url), next.getStringExtra("page_url"));
            if (i == 1)
                assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
            if (i == 2)
                assertEquals(ls.getString(R.string.video_home_url) + "?hright=hide&footer=hide", next.getStringExtra("content"));
        }
        LockScreen ls = Robolectric.buildActivity(LockScreen.class).setup().get();
        // The screen-off broadcast finishes a lock screen that is still showing, and the 20 ms
        // settle lets it be delivered.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.settle(20);
        assertTrue(ls.isFinishing());
    }

    /**
     * Checks the browser intent and that the lock screen finished. Index 0 is the position of the
     * only stored ad, and the -1 default makes a missing extra fail.
     */
    private static void assertBrowser(Class<?> browser, LockScreen ls) {
        Intent next = Host.started();
        assertEquals(browser.getName(), next.getComponent().getClassName());
        assertEquals(0, next.getIntExtra("index", -1));
        assertTrue(ls.isFinishing());
    }
}
