/*
 * Follows a CPI ad from click to credit: logClick on ad 605 adds one entry to CPI_LOG but gives no
 * points. Once LockerService has registered the package receiver, installing some other package
 * credits nothing. Installing the ad's own package credits ad_point once and sets action_log_605,
 * and a second install adds nothing more.
 */
package com.syvania.android.service;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import com.syvania.android.core.ADManager;
import com.syvania.android.host.Host;
import com.syvania.android.util.Config;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** A clicked CPI ad is credited when its package is installed, once, and not on another package's install. */
@RunWith(RobolectricTestRunner.class)
public class PackageReceiverTest {
	private static final String PHONE = "13800138000";

	/**
	 * Sends the package-added broadcast with a package: URI, as the platform does on an install.
	 */
	private static void installed(String pkg) {
		Host.app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
	}

	@Test
	public void installOfTheClickedAdsPackageCreditsItOnce() throws Exception {
		StubServer server = Host.server();
		Host.signIn(PHONE, "test1234");
		Config cfg = new Config(Host.app());
		String pkg = server.state.ad("605").getString("ad_package");
		// Only ad 605 is stored, so index 0 in logClick refers to it.
		cfg.set("ad", new JSONArray().put(server.state.ad("605")).toString());
		int before = server.state.points(PHONE);

		ADManager.getInstance(Host.app()).logClick(0);
		Host.until(() -> cfg.get("CPI_LOG").size() == 1);
		assertEquals(before, server.state.points(PHONE));

		// Creating the service registers the receiver that hears installs.
		Robolectric.buildService(LockerService.class).create();
		installed("com.example.blockrun");
		Host.settle(500);
		assertEquals(before, server.state.points(PHONE));

		installed(pkg);
		Host.until(() -> server.state.points(PHONE) > before);
		// Waiting for action_log_605 as well means the repeat install comes only after the first
		// credit is fully recorded.
		Host.until(() -> !cfg.getEnt("action_log_605").equals(""));
		installed(pkg);
		Host.settle(500);
		// Exactly one credit: the starting points plus ad 605's ad_point.
		assertEquals(before + server.state.ad("605").getInt("ad_point"), server.state.points(PHONE));
	}
}
