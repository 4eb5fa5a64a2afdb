/*
 * Drives one NTHAdsBrowser, opened on the first ad stored by storeAds, through a single scenario
 * whose steps build on each other. Page progress must reach 100 before one click is reported and
 * points are credited. The JavaScript bridge answers only on the ad's own page. A share result
 * waiting in Config is sent into the page on resume. APK downloads go to the app's own download
 * folder. Finally, a goods link hands off to ShoppingmalPage and closes the browser. The anonymous
 * ADManager subclass is built only so that clicks counts its logClick calls.
 */
package com.syvania.android.ui;

import static com.syvania.android.core.ADManagerTest.storeAds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.syvania.android.app.R;
import com.syvania.android.buyer.ShoppingmalPage;
import com.syvania.android.core.ADManager;
import com.syvania.android.host.Host;
import com.syvania.android.util.Config;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import stubserver.StubServer;

/** Job 21: the ad browser's click report, goods links, APK download and share result. */
@RunWith(RobolectricTestRunner.class)
public class NTHAdsBrowserTest {
    /**
     * Android package MIME type, passed as onDownloadStart's mimetype so the download is handled
     * as an APK.
     */
    private static final String APK = "application/vnd.android.package-archive";

    @Test
    public void clickReportedOnceGoodsLinkToShopApkDownloadAndShareResult() throws Exception {
        StubServer server = Host.server();
        Host.signIn("13800138000", "test1234");
        storeAds("603");
        // Points before any click; the later wait expects exactly 15 more, the credit for one
        // reported click.
        int points = server.state.points("13800138000");
        // One-element array so the anonymous subclass, which can only capture effectively final
        // locals, can still increment the count.
        int[] clicks = {0};
        new ADManager(Host.app()) { // the app's ADManager, counting its click reports
            @Override
            public void logClick(int index) {
                clicks[0]++;
                super.logClick(index);
            }
        };
        ActivityController<NTHAdsBrowser> c = Robolectric.buildActivity(NTHAdsBrowser.class,
                new Intent(Host.app(), NTHAdsBrowser.class).putExtra("index", 0)).setup();
        WebView web = c.get().findViewById(R.id.borwserWebView);
        ShadowWebView shadow = shadowOf(web);
        // Only the start is checked; the query string after '?' can vary.
        assertTrue(shadow.getLastLoadedUrl().startsWith("http://mall.example/ad/603.html?"));

        // At 40% no click is reported yet.
        shadow.getWebChromeClient().onProgressChanged(web, 40);
        assertEquals(0, clicks[0]);
        // Completion is reported twice, so the later count of 1 shows a repeated 100 does not
        // report again.
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        shadow.getWebChromeClient().onProgressChanged(web, 100);
        // The report reaches the server asynchronously, so the test polls until the points are
        // credited before it checks the count.
        Host.until(() -> server.state.points("13800138000") == points + 15);
        assertEquals(1, clicks[0]);

        // the ad's bridge, called as its script does, shares; keys reach the page; a site a link led to gets no bridge
        WXAPIFactory.lastReq = null;
        Host.js(web, "jsObject", "weChat");
        assertNotNull(WXAPIFactory.lastReq);
        assertTrue(Host.keyReaches(c.get(), c.get().findViewById(R.id.btnBrowserReload)));
        // After following a link to another site, the same bridge call must send nothing.
        shadow.getWebViewClient().shouldOverrideUrlLoading(web, "https://shop.example/wap/b.html");
        // Reset so that a null afterwards proves no new request was sent.
        WXAPIFactory.lastReq = null;
        Host.js(web, "jsObject", "weChat");
        assertNull(WXAPIFactory.lastReq);

        Config cfg = new Config(Host.app());
        cfg.set("SHARE_MODE", "QQ");
        cfg.set("SHARE_RESULT", "1");
        // Pausing and resuming makes the browser read SHARE_MODE and SHARE_RESULT from Config and
        // pass the mode to the page's shareResult.
        c.pause().resume();
        assertEquals("javascript:shareResult('QQ')", shadow.getLastLoadedUrl());
        // SHARE_RESULT is cleared to the empty string, the same value getEnt gives for a key never
        // set.
        assertEquals("", cfg.getEnt("SHARE_RESULT"));

        // a file of that name in the shared download folder is not installed: the app downloads its own
        String apk = "http://app.example/files/starfarm.apk";
        File shared = new File(Environment.getExternalStorageDirectory(), "download/starfarm.apk");
        shared.getParentFile().mkdirs();
        // The shared file has different content, so an install intent pointing here instead of the
        // app's own folder would be caught.
        Files.write(shared.toPath(), "another app's file".getBytes());
        DownloadListener download = shadow.getDownloadListener();
        download.onDownloadStart(apk, "", "", APK, 0);
        // A dialog is showing as soon as the download starts.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The download finishes in the background, so the installer intent is polled for.
        Intent install = waitStarted();
        File saved = new File(Host.app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "starfarm.apk");
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(saved.getPath(), install.getData().getPath());
        download.onDownloadStart(apk, "", "", APK, 0); // saved: straight to the installer
        assertEquals(saved.getPath(), Host.started().getData().getPath());

        // Returning true means the app handles the goods link itself instead of letting the
        // WebView load it.
        assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(web, "http://shop.example/wap/goods.html?goods_id=7"));
        Intent shop = Host.started();
        assertEquals(ShoppingmalPage.class.getName(), shop.getComponent().getClassName());
        assertEquals("http://shop.example/wap/goods.html?goods_id=7", shop.getStringExtra("content"));
        assertTrue(shop.getBooleanExtra("childPage", false));
        assertTrue(c.get().isFinishing());
    }

    /**
     * Polls Host.started() until it gives a non-null intent. The array lets the lambda store that
     * intent for the caller.
     */
    private static Intent waitStarted() {
        Intent[] next = {null};
        Host.until(() -> (next[0] = Host.started()) != null);
        return next[0];
    }
}
