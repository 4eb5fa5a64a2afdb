/*
 * Checks the share flow: following the SHARE link opens a dialog, a channel button closes it, and
 * each channel's SDK entry point records what it was given. share does the link-and-click step and
 * checks that the dialog closed. weChat clears WXAPIFactory.lastReq first and waits for a new
 * request, so a request left over from an earlier share is never read; the QQ and Qzone checks
 * clear their static params fields the same way. answer builds WXEntryActivity with an error code
 * and reads back the SHARE_RESULT config entry it leaves.
 */
package com.syvania.android.buyer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.syvania.android.app.R;
import com.syvania.android.app.wxapi.WXEntryActivity;
import com.syvania.android.host.Host;
import com.syvania.android.util.Config;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 10: the page's share link → share dialog → each channel's service gets the page's title, text, link and picture. */
@RunWith(RobolectricTestRunner.class)
public class ShopShareTest {
    private static final String ICON = "http://cdn.shop.example/img/share-icon.png";
    private static final String LINK = "http://shop.example/wap/goods.html?id=5";
    /**
     * The query carries the title, text, picture and link; the text's %26 must decode to an
     * ampersand. image_url and link_url are Uri.encode'd, so each value must be decoded exactly
     * once to equal ICON and LINK.
     */
    private static final String SHARE = "app://share.shop?title=Silk%20tea&content=Green%20tea%20%26%20cups&image_url="
            + Uri.encode(ICON) + "&link_url=" + Uri.encode(LINK);

    @Test
    public void weChatAndCircleGetPageAndPictureAndWeChatsAnswerSetsTheResult() throws Exception {
        ShoppingmalPage page = Shop.open(null);
        SendMessageToWX.Req chat = weChat(page, R.id.btnShareWechat);
        assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
        assertEquals("Silk tea", chat.message.title);
        assertEquals("Green tea & cups", chat.message.description);
        assertEquals(LINK, ((WXWebpageObject) chat.message.mediaObject).webpageUrl);
        // The share picture is fetched into the cache dir as a file whose name starts with tmp.
        // Its bytes must equal those read from the icon URL, and a non-empty thumbnail must be
        // built from it.
        File[] fetched = page.getCacheDir().listFiles((dir, name) -> name.startsWith("tmp"));
        assertArrayEquals(new URL(ICON).openStream().readAllBytes(), Files.readAllBytes(fetched[0].toPath()));
        assertTrue(chat.message.thumbData.length > 0);

        SendMessageToWX.Req circle = weChat(page, R.id.btnShareWechatCircle);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, circle.scene);
        assertEquals("Silk tea", circle.message.title);
        // A circle share leaves WEIXIN_CIRCLE as SHARE_MODE in Config.
        assertEquals("WEIXIN_CIRCLE", new Config(page).getEnt("SHARE_MODE"));

        // Error code 0 leaves OK in SHARE_RESULT; -2 leaves an empty string.
        assertEquals("OK", answer(0));
        assertEquals("", answer(-2));
    }

    @Test
    public void qqQzoneAndSmsGetThePage() {
        ShoppingmalPage page = Shop.open(null);
        QQShare.lastParams = null;
        share(page, R.id.btnShareQQ);
        // The QQ wait also needs SHARE_RESULT to read OK, so the share's result is in place before
        // the params are checked.
        Host.until(() -> QQShare.lastParams != null && "OK".equals(new Config(page).getEnt("SHARE_RESULT")));
        Bundle qq = QQShare.lastParams;
        assertEquals(Arrays.asList("Silk tea", "Green tea & cups", LINK, ICON), Arrays.asList(qq.getString("title"),
                qq.getString("summary"), qq.getString("targetUrl"), qq.getString("imageUrl")));

        Tencent.lastQzoneParams = null;
        share(page, R.id.btnShareQQzone);
        Host.until(() -> Tencent.lastQzoneParams != null);
        Bundle zone = Tencent.lastQzoneParams;
        assertEquals(Arrays.asList("Silk tea", "Green tea & cups", LINK), Arrays.asList(zone.getString("title"),
                zone.getString("summary"), zone.getString("targetUrl")));
        // Qzone takes the picture as a string list under imageUrl, while QQ takes it as a single
        // string.
        assertEquals(Arrays.asList(ICON), zone.getStringArrayList("imageUrl"));

        share(page, R.id.btnShareSms);
        Intent sms = Host.started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        // The SMS body joins the title, text and link as "title:text, link" and is sent to an
        // empty smsto: address.
        assertEquals("Silk tea:Green tea & cups, " + LINK, sms.getStringExtra("sms_body"));
    }

    private static void share(ShoppingmalPage page, int button) {
        assertTrue(Shop.follow(page, SHARE));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
    }

    private static SendMessageToWX.Req weChat(ShoppingmalPage page, int button) {
        WXAPIFactory.lastReq = null;
        share(page, button);
        Host.until(() -> WXAPIFactory.lastReq != null);
        return (SendMessageToWX.Req) WXAPIFactory.lastReq;
    }

    /** WeChat answers the share through WXEntryActivity; the SHARE_RESULT it leaves. */
    private static String answer(int errCode) {
        Intent intent = new Intent(Host.app(), WXEntryActivity.class).putExtra(WXAPIFactory.EXTRA_ERRCODE, errCode);
        Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
        return new Config(Host.app()).getEnt("SHARE_RESULT");
    }
}
