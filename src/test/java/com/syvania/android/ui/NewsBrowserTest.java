/*
 * Tests NewsBrowser opened from an intent carrying the news id, title, page URL and thumbnail URL.
 * The first test covers three favorite cases: a fresh save; a save the server already holds
 * because the id was added after the page opened; and a page whose id is a favorite before it
 * opens. The second test checks that the share dialog's labels fit, and follows its WeChat and QQ
 * paths and the page's JavaScript bridge. It reads what reached the SDKs from WXAPIFactory.lastReq
 * and QQShare.lastParams.
 */
package com.syvania.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syvania.android.app.R;
import com.syvania.android.host.Host;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Job 26: NewsBrowser's favorite button and its share dialog. */
@RunWith(RobolectricTestRunner.class)
public class NewsBrowserTest {

    private static final String URL = "http://mall.example/news/5.html";
    private static final String THUMB = "http://app.example/files/news_5_320x180.png";

    /**
     * Waits for the activity's server replies before returning, so the favorite icon already
     * reflects the server's answer.
     */
    private NewsBrowser open(String id) {
        Intent intent = new Intent(Host.app(), NewsBrowser.class).putExtra("news_id", id)
                .putExtra("news_title", "New tablet announced").putExtra("page_url", URL).putExtra("news_thumb_url", THUMB);
        NewsBrowser browser = Robolectric.buildActivity(NewsBrowser.class, intent).setup().get();
        Host.answered(browser);
        return browser;
    }

    private static int icon(NewsBrowser b) {
        return shadowOf(((ImageButton) b.findViewById(R.id.btnNewsFavorite)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void savesAFavoriteOnceAndSaysSoWhenAlreadySaved() throws Exception {
        StubServer server = Host.server();
        Host.signIn("13800138000", "test1234");
        // The member's live server record; adding to its favorites array later changes what the
        // server answers.
        JSONObject member = server.state.member("13800138000");

        NewsBrowser browser = open("5");
        assertEquals(URL, shadowOf((android.webkit.WebView) browser.findViewById(R.id.borwserWebView)).getLastLoadedUrl());
        assertEquals(R.drawable.btn_browser_favorite, icon(browser));
        browser.findViewById(R.id.btnNewsFavorite).performClick();
        Host.answered(browser);
        assertEquals(browser.getString(R.string.success_share_news), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.browser_favorite_ok, icon(browser));
        assertTrue(member.getJSONArray("favorites").toString().contains("\"5\""));

        // saved elsewhere after this page checked: the server's ALREADY_SAVED gives its message
        browser = open("9");
        // Added after the page loaded, so the page still shows the item unfavorited when the click
        // is made.
        member.getJSONArray("favorites").put("9");
        browser.findViewById(R.id.btnNewsFavorite).performClick();
        Host.answered(browser);
        assertEquals(browser.getString(R.string.already_share_news), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.browser_favorite_ok, icon(browser));

        // a page already known as a favorite shows it at once
        assertEquals(R.drawable.browser_favorite_ok, icon(open("3")));
    }

    @Test
    public void sharesTheNewsToWeChatWithItsPictureAndToQQ() {
        Host.server();
        Host.signIn("13800138000", "test1234");
        NewsBrowser browser = open("5");

        Host.pressedPicture(browser.findViewById(R.id.btnNewsBack), browser.findViewById(R.id.btnNewsShare));

        WXAPIFactory.lastReq = null;
        browser.findViewById(R.id.btnNewsShare).performClick();
        Dialog share = ShadowDialog.getLatestDialog();
        Host.onWindow(share.findViewById(R.id.btnShareWechat));
        // Each of the five share labels must fit on a single line.
        for (int id : new int[] {R.id.btnShareWechat, R.id.btnShareWechatCircle, R.id.btnShareQQ, R.id.btnShareQQzone, R.id.btnShareSms})
            assertEquals(1, ((TextView) share.findViewById(id)).getLineCount());
        share.findViewById(R.id.btnShareWechat).performClick();
        // The WeChat request is not there right after the click, so the test polls for it.
        Host.until(() -> WXAPIFactory.lastReq != null);
        SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals(browser.getString(R.string.title_share_news), req.message.title);
        assertEquals("New tablet announced", req.message.description);
        assertEquals(URL, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // the news picture (320x180), read at a quarter for the thumbnail
        assertEquals(80, ((android.graphics.Bitmap) Host.getField(browser, "news_img_bitmap")).getWidth());

        // Cleared so that the wait below sees only this share's parameters.
        QQShare.lastParams = null;
        browser.findViewById(R.id.btnNewsShare).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnShareQQ).performClick();
        // The dialog is dismissed by the click, before the share parameters are checked.
        assertTrue(!dialog.isShowing());
        Host.until(() -> QQShare.lastParams != null);
        assertEquals(URL, QQShare.lastParams.getString("targetUrl"));
        // QQ gets the thumbnail URL itself, while the WeChat message got the picture through the
        // browser's bitmap.
        assertEquals(THUMB, QQShare.lastParams.getString("imageUrl"));
        assertEquals("New tablet announced", QQShare.lastParams.getString("summary"));

        // the page's own bridge, called as its script does, shares too; keys reach the page
        WXAPIFactory.lastReq = null;
        android.webkit.WebView web = browser.findViewById(R.id.borwserWebView);
        Host.js(web, "jsObject", "weChat");
        // The bridge's weChat call sends to a chat session (WXSceneSession), not to the timeline.
        assertEquals(SendMessageToWX.Req.WXSceneSession, ((SendMessageToWX.Req) WXAPIFactory.lastReq).scene);
        assertTrue(Host.keyReaches(browser, browser.findViewById(R.id.btnNewsShare)));
    }
}
