/*
 * Opens NTHNewsBrowser twice with the same intent against one server state. The first instance
 * starts unfavorited, saves the favorite and refuses a second save. The second instance learns
 * from the server at start that the item is already a favorite. Host.answered waits for the
 * activity's server replies before each icon check, and favorite() reads which drawable resource
 * the button shows. The share dialog's SMS button is then checked for the text it puts in
 * sms_body.
 */
package com.syvania.android.ui;

import static com.syvania.android.core.ADManagerTest.storeAds;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageButton;

import com.syvania.android.app.R;
import com.syvania.android.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Job 22: the news ad browser's favorite state and save, and its share dialog. */
@RunWith(RobolectricTestRunner.class)
public class NTHNewsBrowserTest {
    /**
     * One intent serves both instances; index 0 is the position of the ad stored by storeAds.
     */
    private final Intent open = new Intent(Host.app(), NTHNewsBrowser.class).putExtra("index", 0);

    @Test
    public void favoriteShownAndSavedOnceThenSharedBySms() throws Exception {
        StubServer server = Host.server();
        Host.signIn("13800138000", "test1234");
        storeAds("607");
        NTHNewsBrowser news = Robolectric.buildActivity(NTHNewsBrowser.class, open).setup().get();
        Host.answered(news);
        assertEquals(R.drawable.btn_browser_favorite, favorite(news));

        news.findViewById(R.id.btnNewsFavorite).performClick();
        Host.answered(news);
        assertEquals(R.drawable.browser_favorite_ok, favorite(news));
        assertEquals(news.getString(R.string.success_share_news), ShadowToast.getTextOfLatestToast());
        // The favorites array holds ids as JSON strings, so the quoted "607" is searched for in
        // its text.
        assertTrue(server.state.member("13800138000").getJSONArray("favorites").toString().contains("\"607\""));
        // The toast is read straight after this click, without waiting on Host.answered.
        news.findViewById(R.id.btnNewsFavorite).performClick();
        assertEquals(news.getString(R.string.already_share_news), ShadowToast.getTextOfLatestToast());

        // A fresh instance; its icon can only come from the favorite saved by the first one.
        news = Robolectric.buildActivity(NTHNewsBrowser.class, open).setup().get();
        Host.answered(news);
        assertEquals(R.drawable.browser_favorite_ok, favorite(news)); // the server says YES

        news.findViewById(R.id.btnNewsShare).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnShareSms).performClick();
        Intent sms = Host.started();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The body is the share title string, a colon, then the news text followed by its page
        // URL.
        assertEquals(news.getString(R.string.title_share_news) + ":Daily news: markets rise, http://mall.example/news/607.html",
                sms.getStringExtra("sms_body"));
        assertTrue(Host.keyReaches(news, news.findViewById(R.id.btnNewsShare)));
    }

    /**
     * getCreatedFromResId gives the resource id the button's drawable was made from, which is
     * compared with R.drawable ids.
     */
    private static int favorite(NTHNewsBrowser news) {
        return shadowOf(((ImageButton) news.findViewById(R.id.btnNewsFavorite)).getDrawable()).getCreatedFromResId();
    }
}
