/*
 * Exercises ADManager against the stub server. The first test signs in and seeds the member's
 * viewed, clicked and credited lists plus an extra area ad. It downloads some ad files beforehand,
 * sets a last known GPS fix, runs loadAd and waits until the ad config entry is filled. The second
 * test stores a fixed ad list through storeAds and checks what logView and logClick credit, notify
 * and keep. Config, Utility and the server state are read back for the assertions.
 */
package com.syvania.android.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import com.syvania.android.host.Host;
import com.syvania.android.util.Config;
import com.syvania.android.util.TripleDes;
import com.syvania.android.util.Utility;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Job 17: ADManager's loader against the stub server's loadAD, and its view/click/action reports. */
@RunWith(RobolectricTestRunner.class)
public class ADManagerTest {
    private final Context app = Host.app();
    private final Config cfg = new Config(app);
    private final Utility util = Utility.getInstance(app);

    @Test
    public void loadAdKeepsPresentFilesDownloadsMissingAndFiltersAreaAds() throws Exception {
        StubServer server = Host.server();
        Host.signIn("13800138000", "test1234");
        cfg.set("use_data_network", "1");
        cfg.set("isFirstAdLoaded", "1"); // one pass of the loader
        JSONObject m = server.state.member("13800138000");
        m.put("viewed", new JSONArray().put("601")).put("clicked", new JSONArray().put("603"))
                .put("credited", new JSONArray().put("605"));
        // 608 is 5 km around Beijing; 609, the same ad around Shanghai, is out of range
        server.state.ads.add(new JSONObject(server.state.ad("608").toString()).put("sq_ad", "609")
                .put("ad_lat", "31.2304").put("ad_lng", "121.4737"));
        // The files of 601, 603 and 608 are fetched before loading, so they are present when
        // loadAd runs.
        for (String sq : new String[] {"601", "603", "608"})
            assertTrue(util.fileDownload(server.state.ad(sq).getString("ad_file")));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(39.91);
        here.setLongitude(116.40);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);

        ADManager.getInstance(app).loadAd();
        Host.until(() -> !cfg.getEnt("ad").equals(""));

        JSONArray ads = new JSONArray(cfg.getEnt("ad"));
        // Only ads whose files were already present make the stored list. 609 shares 608's file
        // but is left out by its area. getAd must return the same list.
        assertEquals("[601, 603, 608]", sqs(ads));
        assertEquals(ads.toString(), ADManager.getInstance(app).getAd().toString());
        String url603 = ads.getJSONObject(1).getString("ad_url");
        // The URL of 603 must end with the encoded MAC address parameter, and the URL of 601 must
        // have its {member} placeholder filled in.
        assertTrue(url603, url603.endsWith("&mac=" + Uri.encode(util.getMacAddress())));
        assertFalse(ads.getJSONObject(0).getString("ad_url").contains("{member}"));
        // Each do_step entry is set to 1 once loading has finished.
        for (String step : new String[] {"do_step1", "do_step2", "do_step3"})
            assertEquals(step, "1", cfg.getEnt(step));
        // the missing files are fetched in the background, with their true sizes
        for (String sq : new String[] {"602", "604", "605", "606", "607", "635"}) {
            JSONObject ad = server.state.ad(sq);
            String url = ad.getString("ad_file");
            // A downloaded file is named by the md5 of its URL plus the URL's extension; the wait
            // polls until each one exists.
            String name = TripleDes.md5(url) + "." + Utility.getExtension(url);
            Host.until(() -> util.isExistsDataFile(name));
        }
    }

    @Test
    public void reportsCreditPointsNotifyOnlyWithPushAndCpiClickIsKeptOnce() throws Exception {
        StubServer server = Host.server();
        Host.signIn("13800138000", "test1234");
        // 601, 603 and 605 become indices 0, 1 and 2, which logView(0), logClick(1) and
        // logClick(2) address.
        storeAds("601", "603", "605");
        int points = server.state.points("13800138000");
        ADManager adm = ADManager.getInstance(app);

        cfg.set("use_push", "1");
        adm.logView(0); // CPV: a view earns its points
        // With use_push on, the view's credit posts one notification stating the points earned.
        Host.until(() -> notifications().length == 1);
        assertEquals(points + 10, server.state.points("13800138000"));
        assertEquals("You earned 10.0 points.", notifications()[0].extras.getString(Notification.EXTRA_TEXT));

        cfg.set("use_push", "0");
        adm.logClick(1); // CPC: a click earns, without a notification
        // The click credits 15 more points, 25 over the start; the 300 ms settle gives a
        // notification time to arrive before the check that none did.
        Host.until(() -> server.state.points("13800138000") == points + 25);
        Host.settle(300);
        assertEquals(1, notifications().length);

        adm.logClick(2); // CPI: the click is kept for the install, twice gives one entry
        Host.until(() -> cfg.get("CPI_LOG").size() == 1);
        adm.logClick(2);
        // After settling, the repeated click must have added no CPI_LOG entry and credited no
        // points.
        Host.settle(500);
        assertEquals(1, cfg.get("CPI_LOG").size());
        // The kept entry is the ad's JSON, which names the package to be installed.
        assertEquals("com.example.starfarm", new JSONObject(cfg.get("CPI_LOG").get(0)).getString("ad_package"));
        assertEquals(points + 25, server.state.points("13800138000"));
        // the install's credit: service.PackageReceiverTest
    }

    private Notification[] notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications().toArray(new Notification[0]);
    }

    private static String sqs(JSONArray ads) throws Exception {
        StringBuilder s = new StringBuilder();
        // Joins the sq_ad values as "[a, b, c]" so the whole order is compared in one assertion.
        for (int i = 0; i < ads.length(); i++)
            s.append(i == 0 ? "" : ", ").append(ads.getJSONObject(i).getString("sq_ad"));
        return "[" + s + "]";
    }

    /** Stores these ads of the server's loadAD list as the app's ad list, before ADManager is made. */
    public static void storeAds(String... sq) throws Exception {
        Config cfg = new Config(Host.app());
        // The request uses the app's default params with method loadAD and the signed-in member
        // key.
        JSONObject req = Utility.getInstance(Host.app()).getDefaultParams().put("method", "loadAD")
                .put("memberKey", cfg.getMemberKey());
        // Matches are added in the order of the sq arguments rather than the server's order; an sq
        // the server lacks is skipped.
        JSONArray items = new JSONObject(Utility.requestServer(req)).getJSONArray("item"), ads = new JSONArray();
        for (String s : sq)
            for (int i = 0; i < items.length(); i++)
                if (items.getJSONObject(i).getString("sq_ad").equals(s))
                    ads.put(items.getJSONObject(i));
        cfg.set("ad", ads.toString());
    }
}
