/*
 * Covers ShoppingmalPageBak through its web view. It checks which URL the page first loads for a
 * member, for a guest given a link, and for a member whose server record names another device. It
 * also checks how the page's WebViewClient handles links, back and the share link. open() builds
 * the page from an intent, null for a plain start, waits until the web view has loaded a URL and
 * returns the view; tests reach the page again through web.getContext().
 */
package com.syvania.android.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import com.syvania.android.app.DashBoardActivity;
import com.syvania.android.app.R;
import com.syvania.android.buyer.view.PullToRefreshWebView;
import com.syvania.android.host.Host;
import com.syvania.android.util.Config;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

/** ShoppingmalPageBak, the earlier shop page: the member's shopping key, links, back and share, a guest's linked page, a member signed in elsewhere. */
@RunWith(RobolectricTestRunner.class)
public class ShopBakTest {

    private static WebView open(Intent intent) {
        ShoppingmalPageBak page = Robolectric.buildActivity(ShoppingmalPageBak.class, intent).setup().get();
        WebView web = ((PullToRefreshWebView) page.findViewById(R.id.pull_refresh_webview)).getRefreshableView();
        Host.until(() -> shadowOf(web).getLastLoadedUrl() != null);
        return web;
    }

    @Test
    public void memberOpensWithShoppingKeyFollowsLinksAndGoesBack() {
        Host.server();
        Host.signIn(Shop.PHONE, "test1234");
        WebView web = open(null);
        ShadowWebView shadow = shadowOf(web);
        // A member's first URL is the shop index with the stored shopping_key appended as the key
        // parameter.
        assertEquals("http://mall.example/wap/index.html?key=" + new Config(Host.app()).getEnt("shopping_key"),
                shadow.getLastLoadedUrl());

        // The result is not checked; handing the client this link must only not break the page.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086"); // a link with no path
        // Two history entries let the web view go back, so the back press goes back once in the
        // web view instead of finishing the page.
        shadow.pushEntryToHistory("http://mall.example/wap/index.html");
        shadow.pushEntryToHistory("http://mall.example/wap/goods.html");
        ShoppingmalPageBak page = (ShoppingmalPageBak) web.getContext();
        page.onBackPressed();
        assertEquals(1, shadow.getGoBackInvocations());
        assertFalse(page.isFinishing());

        // the page's share link, then Moments: WeChat's timeline
        WXAPIFactory.lastReq = null;
        // The share link carries title, content, image and link as query parameters, the URLs
        // encoded. It opens a dialog whose Moments button sends a timeline request.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "app://share.shop?title=Tea&content=Cups&image_url="
                + Uri.encode("http://cdn.shop.example/img/share-icon.png") + "&link_url=" + Uri.encode("http://mall.example/wap/goods.html"));
        ShadowDialog.getLatestDialog().findViewById(R.id.btnShareWechatCircle).performClick();
        Host.until(() -> WXAPIFactory.lastReq != null);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) WXAPIFactory.lastReq).scene);
    }

    @Test
    public void guestSeesTheLinkedPageAndOnceSignedInOnThePageTheDashboard() {
        Host.server();
        String goods = "http://mall.example/wap/goods.html?id=5";
        // With content and childPage extras, the page loads the given link instead of the index.
        WebView web = open(new Intent(Host.app(), ShoppingmalPageBak.class).putExtra("content", goods).putExtra("childPage", true));
        assertEquals(goods, shadowOf(web).getLastLoadedUrl());

        Host.signIn(Shop.PHONE, "test1234"); // the key stored, as the page's sign-in hands it to the bridge
        // Once a member key is stored, the dashboard link starts DashBoardActivity.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://mall.example/app/DashBoardActivity");
        assertEquals(DashBoardActivity.class.getName(), Host.started().getComponent().getClassName());
    }

    @Test
    public void memberSignedInElsewhereGetsTheLoginPage() throws Exception {
        Host.server();
        Host.signIn(Shop.PHONE, "test1234");
        // The member record's deviceId is changed on the server, so the next plain open loads the
        // login page.
        StubServer.get().state.member(Shop.PHONE).put("deviceId", "another-device");
        assertEquals("http://mall.example/wap/user/login.html", shadowOf(open(null)).getLastLoadedUrl());
    }
}
