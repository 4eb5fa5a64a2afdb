/*
 * Drives the shop page's connectHelper javascript bridge through Shop.js and shows that its calls
 * depend on the URL the page last started. On an outside URL, logout and setMemberKey change
 * nothing, and getPushToken and getParams return empty strings; on a shop URL they act. started()
 * fires onPageStarted on the page's WebViewClient to set that URL without loading anything.
 */
package com.syvania.android.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.syvania.android.host.Host;
import com.syvania.android.util.Config;
import com.syvania.android.util.Utility;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 9: the page bridge (connectHelper); what changes the sign-in acts only while a shop page is loaded. */
@RunWith(RobolectricTestRunner.class)
public class ShopBridgeTest {
    @Test
    public void bridgeActsOnlyWhileShopPageIsLoaded() throws Exception {
        // The push id is stored under userInfo's pushID before the page opens, so getPushToken has
        // a value to return.
        Host.app().getSharedPreferences("userInfo", 0).edit().putString("pushID", "push-9").commit();
        ShoppingmalPage page = Shop.open(null);
        Config cfg = new Config(page);
        String key = cfg.getMemberKey();
        assertEquals(true, Shop.js(page, "isLogin"));

        started(page, "http://outside.example/");
        Shop.js(page, "logout");
        Shop.js(page, "setMemberKey", "other-key");
        assertEquals(key, cfg.getMemberKey());
        assertEquals("", Shop.js(page, "getPushToken"));
        assertEquals("", Shop.js(page, "getParams"));

        started(page, "http://shop.example/wap/user/user-center.html");
        assertEquals("push-9", Shop.js(page, "getPushToken"));
        JSONObject params = new JSONObject((String) Shop.js(page, "getParams"));
        assertEquals("getAccount", params.getString("method"));
        // getParams yields a ready getAccount request; sending it through Utility.requestServer
        // returns the signed-in member's account.
        assertEquals(Shop.PHONE, new JSONObject(Utility.requestServer(params)).getString("recvPhoneNo"));
        Shop.js(page, "logout");
        assertEquals("", cfg.getMemberKey());
        assertEquals(false, Shop.js(page, "isLogin"));
        Shop.js(page, "setMemberKey", key);
        assertEquals(key, cfg.getMemberKey());
        // Restoring the key through the bridge also sets use_lock to "1".
        assertEquals("1", cfg.getEnt("use_lock"));
        assertTrue((Boolean) Shop.js(page, "isLogin"));
        assertFalse(page.isFinishing());
    }

    private static void started(ShoppingmalPage page, String url) {
        shadowOf(Shop.web(page)).getWebViewClient().onPageStarted(Shop.web(page), url, null);
    }
}
