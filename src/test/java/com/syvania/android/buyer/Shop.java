package com.syvania.android.buyer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.syvania.android.app.Main;
import com.syvania.android.app.R;
import com.syvania.android.buyer.view.PullToRefreshWebView;
import com.syvania.android.host.Host;
import com.syvania.android.util.Config;

import org.robolectric.Robolectric;

/** The shop page tests' runs: the app started from Main up to its shop page, and the page's web view driven by hand. */
final class Shop {
    static final String PHONE = "13800138000";

    private Shop() {
    }

    /** Starts the app as a user does (member signed in, or the given member key) and returns the shop page once it loads its first URL. */
    static ShoppingmalPage open(String memberKey) {
        Host.server();
        UserInfo.mPushUserID = null;
        if (memberKey == null)
            Host.signIn(PHONE, "test1234");
        else
            new Config(Host.app()).setMemberKey(memberKey);
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Host.answered(main);
        return page(Host.started());
    }

    /** Builds the shop page the intent opens and waits until its web view loads its first URL. */
    static ShoppingmalPage page(Intent intent) {
        ShoppingmalPage page = Robolectric.buildActivity(ShoppingmalPage.class, intent).setup().get();
        Host.until(() -> page.isFinishing() || loaded(page) != null);
        return page;
    }

    static WebView web(ShoppingmalPage page) {
        return ((PullToRefreshWebView) page.findViewById(R.id.pull_refresh_webview)).getRefreshableView();
    }

    static String loaded(ShoppingmalPage page) {
        return shadowOf(web(page)).getLastLoadedUrl();
    }

    /** The page's WebViewClient asked about a link, as the WebView asks when the page follows it. */
    static boolean follow(ShoppingmalPage page, String url) {
        boolean overridden = shadowOf(web(page)).getWebViewClient().shouldOverrideUrlLoading(web(page), url);
        Host.settle(0);
        return overridden;
    }

    /** Calls the page's javascript bridge (connectHelper) as the page's script does. */
    static Object js(ShoppingmalPage page, String name, Object... args) {
        return Host.js(web(page), "connectHelper", name, args);
    }
}
