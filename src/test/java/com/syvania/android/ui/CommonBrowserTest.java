/*
 * Opens CommonBrowser through open(), which passes the URL as the page_url extra. Any URL that is
 * not a web address finishes the activity before anything loads. A web page loads with working
 * back, forward, reload and close buttons, and its script bridge shares the configured shortUrl.
 * Links to web addresses load in the same view, other schemes are not followed, and after
 * navigating away the bridge shares nothing.
 */
package com.syvania.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.syvania.android.app.R;
import com.syvania.android.host.Host;
import com.syvania.android.util.Config;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Job 27: CommonBrowser opens web pages only, with back, forward, reload, close and the share bridge. */
@RunWith(RobolectricTestRunner.class)
public class CommonBrowserTest {

    private static CommonBrowser open(String url) {
        Intent intent = new Intent(Host.app(), CommonBrowser.class).putExtra("page_url", url);
        return Robolectric.buildActivity(CommonBrowser.class, intent).setup().get();
    }

    @Test
    public void refusesAPageThatIsNotOnTheWeb() {
        for (String url : new String[] {"file:///sdcard/page.html", "javascript:alert(1)", ""}) {
            CommonBrowser browser = open(url);
            assertTrue(url, browser.isFinishing());
            // No loaded URL means loadUrl was never called for the refused address.
            assertNull(shadowOf((WebView) browser.findViewById(R.id.borwserWebView)).getLastLoadedUrl());
        }
    }

    @Test
    public void loadsAWebPageWithItsButtonsAndBridge() throws Exception {
        // Set before opening, this is the link the share bridge sends.
        new Config(Host.app()).set("shortUrl", "http://shop.example/wap/register.html?recommend=1");
        CommonBrowser browser = open("http://mall.example/ad/603.html");
        WebView web = browser.findViewById(R.id.borwserWebView);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("http://mall.example/ad/603.html", shadow.getLastLoadedUrl());
        Host.pressedPicture(browser.findViewById(R.id.btnBrowserBack), browser.findViewById(R.id.btnBrowserFoward),
                browser.findViewById(R.id.btnBrowserReload), browser.findViewById(R.id.btnBrowserClose));

        // the page's share bridge, called as its script does, sends the app's short link to WeChat
        WXAPIFactory.lastReq = null;
        // Calls the bridge on a separate thread, as the page's script would, and then runs
        // whatever it posted to the main thread.
        Host.js(web, "jsObject", "weChatCircle");
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("http://shop.example/wap/register.html?recommend=1", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // A key typed in the activity reaches the focused reload button instead of being
        // swallowed.
        assertTrue(Host.keyReaches(browser, browser.findViewById(R.id.btnBrowserReload)));

        // links: web ones load in place, others are not followed; a site a link led to gets no bridge
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://shop.example/wap/b.html"));
        // The web link loads in the same WebView, and the client returns true because it handled
        // it.
        assertEquals("https://shop.example/wap/b.html", shadow.getLastLoadedUrl());
        // On the page the link led to, the same bridge call sends no share request.
        WXAPIFactory.lastReq = null;
        Host.js(web, "jsObject", "weChatCircle");
        assertNull(WXAPIFactory.lastReq);
        // A non-web scheme is not loaded, so the last URL stays the web page.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "tel:10086");
        assertEquals("https://shop.example/wap/b.html", shadow.getLastLoadedUrl());

        shadow.pushEntryToHistory("http://mall.example/ad/603.html"); // the two pages as loaded
        shadow.pushEntryToHistory("https://shop.example/wap/b.html");
        browser.findViewById(R.id.btnBrowserBack).performClick();
        // Back goes to the first entry, so the view's original URL becomes the first page.
        assertEquals("http://mall.example/ad/603.html", web.getOriginalUrl());
        browser.findViewById(R.id.btnBrowserFoward).performClick();
        browser.findViewById(R.id.btnBrowserReload).performClick();
        // Each button made exactly one call to its WebView method.
        assertEquals(1, shadow.getGoBackInvocations());
        assertEquals(1, shadow.getGoForwardInvocations());
        assertEquals(1, shadow.getReloadInvocations());

        // Only the close button finishes the browser, since back, forward and reload left it
        // running.
        assertFalse(browser.isFinishing());
        browser.findViewById(R.id.btnBrowserClose).performClick();
        assertTrue(browser.isFinishing());
    }
}
