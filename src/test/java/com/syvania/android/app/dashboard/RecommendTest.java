/*
 * Checks RecommendActivity's sharing buttons and its QR dialog, with the shortUrl entry preset in
 * Config by open before the screen is built. The first test clicks the two WeChat buttons, QQ,
 * Qzone and SMS in turn. It reads each request the share classes recorded in static fields and
 * checks that the URL is SHORT, along with the SHARE_MODE and SHARE_RESULT entries. The second
 * test decodes the dialog's image with ZXing and expects SHORT back.
 */
package com.syvania.android.app.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.syvania.android.app.R;
import com.syvania.android.host.Host;
import com.syvania.android.util.Config;
import com.tencent.connect.share.QQShare;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 28: RecommendActivity's five channels carry shortUrl; the QR dialog shows its QR code. */
@RunWith(RobolectricTestRunner.class)
public class RecommendTest {
    /**
     * Every channel and the QR code are compared against this exact string.
     */
    private static final String SHORT = "http://shop.example/wap/register.html?recommend=13800138000&from=app";

    /**
     * shortUrl is written before buildActivity, so the activity has the value from its first
     * frame.
     */
    private RecommendActivity open() {
        Host.server();
        new Config(Host.app()).set("shortUrl", SHORT);
        return Robolectric.buildActivity(RecommendActivity.class).setup().get();
    }

    @Test
    public void fiveChannelsReachTheirStandInsWithTheShortUrl() {
        RecommendActivity rec = open();
        Config cfg = new Config(rec);

        int[] weChat = {R.id.btnWeChat, R.id.btnWeChatCircle};
        int[] scenes = {SendMessageToWX.Req.WXSceneSession, SendMessageToWX.Req.WXSceneTimeline};
        for (int i = 0; i < 2; i++) {
            // Clearing the static request before each click means a request left from the previous
            // iteration cannot satisfy the check.
            WXAPIFactory.lastReq = null;
            rec.findViewById(weChat[i]).performClick();
            SendMessageToWX.Req req = (SendMessageToWX.Req) WXAPIFactory.lastReq;
            assertEquals(scenes[i], req.scene);
            assertEquals(SHORT, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        }
        // Both WeChat buttons write SHARE_MODE, so after the loop the last click, the timeline
        // one, decides the value.
        assertEquals("WEIXIN_CIRCLE", cfg.getEnt("SHARE_MODE"));

        QQShare.lastParams = null;
        rec.findViewById(R.id.btnQQ).performClick();
        // The QQ parameters arrive later than the click, so the test polls for them and then
        // separately for SHARE_RESULT to become "OK".
        Host.until(() -> QQShare.lastParams != null);
        assertEquals(SHORT, QQShare.lastParams.getString("targetUrl"));
        Host.until(() -> "OK".equals(cfg.getEnt("SHARE_RESULT")));

        Tencent.lastQzoneParams = null;
        rec.findViewById(R.id.btnQQZone).performClick();
        Host.until(() -> Tencent.lastQzoneParams != null);
        assertEquals(SHORT, Tencent.lastQzoneParams.getString("targetUrl"));
        assertEquals("QQ_ZONE", cfg.getEnt("SHARE_MODE"));

        rec.findViewById(R.id.btnSms).performClick();
        Intent sms = Host.started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS body ends with a space followed by the URL; the text before that is not checked.
        assertTrue(sms.getStringExtra("sms_body").endsWith(" " + SHORT));
    }

    @Test
    public void qrDialogShowsTheQrCodeOfTheShortUrl() throws Exception {
        RecommendActivity rec = open();
        rec.findViewById(R.id.btnQrCode).performClick();
        ImageView qr = ShadowDialog.getLatestDialog().findViewById(R.id.imgQrCode);
        // The image view may hold no bitmap at first, so the test waits until it holds a
        // BitmapDrawable with a bitmap.
        Host.until(() -> qr.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) qr.getDrawable()).getBitmap() != null);

        Bitmap b = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        // getPixels fills one ARGB int per pixel row by row, which is the layout
        // RGBLuminanceSource expects; QRCodeReader.decode throws if no code is found.
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)));
        assertEquals(SHORT, new QRCodeReader().decode(image).getText());

        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel).performClick();
        // Cancel must close the same dialog, so it is no longer showing.
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }
}
