/*
 * Drives the app from its launch screen Main to the shop page against the stub server, with a
 * member already signed in. The test builds Main, logs the text it shows and saves a screenshot,
 * then takes the intent Main started, which must name ShoppingmalPage. It builds that page from
 * the same intent, polls until its WebView has loaded a URL, and checks that URL against a login
 * address carrying the encoded member key. Three recursive helpers walk the view tree: findWebView
 * and texts search depth-first in child order, and screenshot renders the decor view into a PNG
 * file.
 */
package com.syvania.android.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.syvania.android.buyer.ShoppingmalPage;
import com.syvania.android.host.Host;
import com.syvania.android.util.Config;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Main opened as a user opens the app, against the stub server. It prints what each
 * screen shows and the URL the shop page loads, and writes the screens to target/splash.png and target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void splashThenShopPageWithItsFirstUrl() throws Exception {
        Host.server();
        Host.signIn("13800138000", "test1234");

        // setup() drives the activity through create, start and resume, so the splash is fully
        // shown before its text is read.
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        System.out.println("splash shows: " + texts(main.getWindow().getDecorView()));
        screenshot(main, new File("target/splash.png"));
        // Host.answered has to come before Host.started, because the assertion expects Main to
        // have started the shop page by the time the intent is read.
        Host.answered(main);
        Intent next = Host.started();
        assertEquals(ShoppingmalPage.class.getName(), next.getComponent().getClassName());

        // Building the page from the intent Main produced gives it the same extras the app would
        // pass.
        ShoppingmalPage page = Robolectric.buildActivity(ShoppingmalPage.class, next).setup().get();
        // The shadow WebView reports null until something has called loadUrl, so the test polls
        // instead of reading the URL once.
        Host.until(() -> shadowOf(findWebView(page.getWindow().getDecorView())).getLastLoadedUrl() != null);
        String url = shadowOf(findWebView(page.getWindow().getDecorView())).getLastLoadedUrl();
        System.out.println("shop page shows: " + texts(page.getWindow().getDecorView()));
        System.out.println("shop page loads: " + url);
        // Only the prefix is checked, so any push_token value after it passes; the key part must
        // equal what Config encodes for the signed-in member.
        assertTrue(url.startsWith("http://shop.example/mobile/index.php?act=login&op=zhuike&client=android&zhuikeKey="
                + new Config(main).getEncodeMemberKey() + "&push_token="));
        // Reaching the shop page also leaves the addedShortCut entry set to "1".
        assertEquals("1", new Config(main).getEnt("addedShortCut"));
        screenshot(page, new File("target/start.png"));
    }

    /**
     * Returns the first WebView in depth-first child order, or null when the subtree holds none.
     */
    private static WebView findWebView(View v) {
        if (v instanceof WebView)
            return (WebView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null)
                    return w;
            }
        return null;
    }

    /**
     * A shown TextView (buttons and edit fields included) yields its own text and ends the
     * descent; hidden ones and non-group views yield "". Two visible labels A and B give "[A] [B]
     * ".
     */
    private static String texts(View v) {
        if (v instanceof TextView && v.isShown())
            return "[" + ((TextView) v).getText() + "] ";
        StringBuilder s = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                s.append(texts(((ViewGroup) v).getChildAt(i)));
        return s.toString();
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Bitmap.createBitmap throws on a zero width or height, which a view that was never laid
        // out has, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
