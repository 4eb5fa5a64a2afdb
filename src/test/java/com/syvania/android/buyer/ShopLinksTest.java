/*
 * Tests the ShoppingmalPage WebViewClient's link handling, its chain of child pages and their home
 * link, the network-error view, and the native link that switches pull-to-refresh. Each test opens
 * the page with Shop.open(null), which signs in the fixed member. Shop.follow asks the client
 * about a URL and returns whether the client handled it itself.
 */
package com.syvania.android.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvania.android.app.DashBoardActivity;
import com.syvania.android.app.R;
import com.syvania.android.app.etc.TabEtcActivity;
import com.syvania.android.buyer.view.PullToRefreshWebView;
import com.syvania.android.host.Host;
import com.syvania.android.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Job 8: the shop page's links, child pages and home, the network-error view and the pull-to-refresh switch. */
@RunWith(RobolectricTestRunner.class)
public class ShopLinksTest {
    private static final String DASHBOARD = "http://shop.example/app/DashBoardActivity";

    @Test
    public void dashboardAndSettingsLinksOpenTheirScreens() {
        ShoppingmalPage page = Shop.open(null);
        // The dashboard link is handled natively: it starts DashBoardActivity and the web view
        // stays on the index.
        assertTrue(Shop.follow(page, DASHBOARD));
        assertEquals(DashBoardActivity.class.getName(), Host.started().getComponent().getClassName());
        assertEquals("http://shop.example/wap/index.html", Shop.loaded(page));

        assertTrue(Shop.follow(page, "http://shop.example/app/TabEtcActivity"));
        assertEquals(TabEtcActivity.class.getName(), Host.started().getComponent().getClassName());

        // With an empty member key the same link starts nothing and loads the login page, with the
        // link URL-encoded as its referer.
        new Config(page).setMemberKey("");
        assertTrue(Shop.follow(page, DASHBOARD));
        assertNull(Host.started());
        assertEquals("http://shop.example/wap/user/login.html?referer=http%3A%2F%2Fshop.example%2Fapp%2FDashBoardActivity",
                Shop.loaded(page));
    }

    @Test
    public void shopLinkOpensChildPageWhoseHomeLinkGoesBackHome() {
        ShoppingmalPage page = Shop.open(null);
        // A shop link opens a child page for result, marked with the childPage extra.
        assertTrue(Shop.follow(page, "http://shop.example/wap/goods/detail.html?id=5"));
        ShadowActivity.IntentForResult child = shadowOf(page).getNextStartedActivityForResult();
        assertTrue(child.intent.getBooleanExtra("childPage", false));

        ShoppingmalPage first = Shop.page(child.intent);
        assertEquals("http://shop.example/wap/goods/detail.html?id=5", Shop.loaded(first));
        Shop.follow(first, "http://shop.example/wap/goods/list.html");
        ShoppingmalPage second = Shop.page(shadowOf(first).getNextStartedActivityForResult().intent);
        // An outside link in a child page loads in that page itself.
        Shop.follow(second, "http://outside.example/page.html");
        assertEquals("http://outside.example/page.html", Shop.loaded(second));

        // The home link in a child page finishes it with RESULT_OK. Handing that result to the
        // first child finishes it too with gotoHome set, so the chain unwinds back to the root
        // page.
        assertTrue(Shop.follow(second, "http://shop.example/wap/index.html"));
        assertTrue(second.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(second).getResultCode());
        shadowOf(first).receiveResult(second.getIntent(), Activity.RESULT_OK, shadowOf(second).getResultIntent());
        assertTrue(first.isFinishing());
        assertTrue(shadowOf(first).getResultIntent().getBooleanExtra("gotoHome", false));

        // On the root page the home link just loads in place and the page stays open.
        Shop.follow(page, "http://shop.example/wap/index.html?from=home");
        assertEquals("http://shop.example/wap/index.html?from=home", Shop.loaded(page));
        assertFalse(page.isFinishing());
    }

    @Test
    public void netErrorViewReloadsAndPullToRefreshFollowsThePageSwitch() {
        ShoppingmalPage page = Shop.open(null);
        View error = page.findViewById(R.id.net_error_view);
        WebView web = Shop.web(page);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String url = "http://shop.example/wap/index.html";
        // Runs twice: recovery by the error view's reload, then by the page following a link.
        for (boolean byReload : new boolean[] {true, false}) {
            // a failed load, as the WebView reports it
            client.onPageStarted(web, url, null);
            // -2 is WebViewClient.ERROR_HOST_LOOKUP; the error view appears once the failed load
            // finishes.
            client.onReceivedError(web, -2, "offline", url);
            client.onPageFinished(web, url);
            assertEquals(View.VISIBLE, error.getVisibility());
            assertEquals(View.GONE, web.getVisibility());
            if (byReload) { // the error view reloads; the reload goes through
                error.performClick();
                assertEquals(1, shadowOf(web).getReloadInvocations());
                client.onPageStarted(web, url, null);
                client.onPageFinished(web, url);
            } else { // or the page follows a link
                Shop.follow(page, url);
            }
            assertEquals(View.GONE, error.getVisibility());
            assertEquals(View.VISIBLE, web.getVisibility());
        }

        PullToRefreshWebView pull = page.findViewById(R.id.pull_refresh_webview);
        assertTrue(Shop.follow(page, "app://action.page.native?page_refresh=false"));
        assertFalse(pullDown(pull));
        assertTrue(Shop.follow(page, "app://action.page.native?page_refresh=true"));
        assertTrue(pullDown(pull));
        // Two reloads in all: one from the error view's click and one from the pull.
        assertEquals(2, shadowOf(Shop.web(page)).getReloadInvocations());
        // Finishing the reloaded page ends the refresh.
        shadowOf(Shop.web(page)).getWebViewClient().onPageFinished(Shop.web(page), "http://shop.example/wap/index.html");
        assertFalse(pull.isRefreshing());
    }

    /** A finger drawn down the page from its top; whether the page is refreshing after it. */
    private static boolean pullDown(PullToRefreshWebView pull) {
        // Three events sharing one down time: down at y 10, move to 400, up at 800, all at x 100,
        // sent straight to the view's onTouchEvent.
        long t = SystemClock.uptimeMillis();
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 800}}) {
            MotionEvent e = MotionEvent.obtain(t, t, step[0], 100, step[1], 0);
            pull.onTouchEvent(e);
            e.recycle();
        }
        return pull.isRefreshing();
    }
}
