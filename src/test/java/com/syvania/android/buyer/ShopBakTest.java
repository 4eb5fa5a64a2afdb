package com.syvania.android.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.syvania.android.app.R;
import com.syvania.android.buyer.view.PullToRefreshWebView;
import com.syvania.android.host.Host;
import com.syvania.android.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

/** ShoppingmalPageBak, the earlier shop page: the member's shopping key, links and back, and a member signed in elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class ShopBakTest {

    private static WebView open() {
        ShoppingmalPageBak page = Robolectric.buildActivity(ShoppingmalPageBak.class).setup().get();
        WebView web = ((PullToRefreshWebView) page.findViewById(R.id.pull_refresh_webview)).getRefreshableView();
        Host.until(() -> shadowOf(web).getLastLoadedUrl() != null);
        return web;
    }

    @Test
    public void memberOpensWithShoppingKeyFollowsLinksAndGoesBack() {
        Host.server();
        Host.signIn(Shop.PHONE, "test1234");
        WebView web = open();
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://mall.example/wap/index.html?key=" + new Config(Host.app()).getEnt("shopping_key"),
                shadow.getLastLoadedUrl());

        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"); // a link with no path
        shadow.pushEntryToHistory("http://mall.example/wap/index.html");
        shadow.pushEntryToHistory("http://mall.example/wap/goods.html");
        ShoppingmalPageBak page = (ShoppingmalPageBak) web.getContext();
        page.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(page.isFinishing());
    }

    @Test
    public void memberSignedInElsewhereGetsTheLoginPage() throws Exception {
        Host.server();
        Host.signIn(Shop.PHONE, "test1234");
        StubServer.get().state.member(Shop.PHONE).put("deviceId", "another-device");
        assertEquals("http://mall.example/wap/user/login.html", shadowOf(open()).getLastLoadedUrl());
    }
}
