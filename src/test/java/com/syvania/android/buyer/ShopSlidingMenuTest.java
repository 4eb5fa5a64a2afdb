/*
 * Drives the sliding menu. open follows the open.dialog.native link, checks that the menu web view
 * loaded open_url, signals that the page finished, and checks that the menu is then showing. click
 * hands a URL to the menu web view's client, which must claim it, then settles so the result
 * lands. With ret_mode 0 the URL goes back to the page's script; with ret_mode 1 a child page is
 * started for a result.
 */
package com.syvania.android.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvania.android.app.R;
import com.syvania.android.host.Host;
import com.syvania.android.slidingmenu.SlidingMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12: app://open.dialog.native opens the sliding menu page; its links call back into the page (ret_mode 0) or open a child page (1). */
@RunWith(RobolectricTestRunner.class)
public class ShopSlidingMenuTest {
    private static final String MENU = "http://shop.example/wap/menu.html";

    @Test
    public void menuLinkCallsBackIntoThePage() {
        ShoppingmalPage page = Shop.open(null);
        WebView menu = open(page, 0, "slideRight");
        click(menu, "http://shop.example/wap/cate.html?name=tea%20cups");
        // The callback receives the URL percent-decoded: the %20 in the menu link arrives as a
        // space.
        assertEquals("javascript:BridgeController.resNativeDialog('http://shop.example/wap/cate.html?name=tea cups')",
                Shop.loaded(page));
        // After the callback the menu is closed; slidingMenu is read through Host.getField by its
        // field name.
        assertFalse(((SlidingMenu) Host.getField(page, "slidingMenu")).isMenuShowing());
    }

    @Test
    public void menuLinkOpensChildPage() {
        ShoppingmalPage page = Shop.open(null);
        WebView menu = open(page, 1, "slideLeft");
        click(menu, "http://shop.example/wap/cate.html?id=3");
        Intent child = shadowOf(page).getNextStartedActivityForResult().intent;
        assertEquals("http://shop.example/wap/cate.html?id=3", child.getStringExtra("content"));
        assertTrue(child.getBooleanExtra("childPage", false));
    }

    /** Follows the page's menu link; once the menu page has loaded, the menu shows on either side. */
    private static WebView open(ShoppingmalPage page, int retMode, String side) {
        assertTrue(Shop.follow(page, "app://open.dialog.native?open_url=" + android.net.Uri.encode(MENU)
                + "&ret_mode=" + retMode + "&open_mode=" + side));
        WebView menu = page.findViewById(R.id.sliding_menu_webview);
        assertEquals(MENU, shadowOf(menu).getLastLoadedUrl());
        // The test calls onPageFinished itself, and the menu must be showing once that call has
        // run and the host has settled.
        shadowOf(menu).getWebViewClient().onPageFinished(menu, MENU);
        Host.settle(0);
        assertTrue(((SlidingMenu) Host.getField(page, "slidingMenu")).isMenuShowing());
        return menu;
    }

    private static void click(WebView menu, String url) {
        WebViewClient client = shadowOf(menu).getWebViewClient();
        // A true answer means the page handled the URL rather than letting the menu web view load
        // it.
        assertTrue(client.shouldOverrideUrlLoading(menu, url));
        Host.settle(0);
    }
}
