package com.syvania.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.syvania.android.core.ADManager;
import com.syvania.android.util.Config;
import com.syvania.android.util.Utility;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Credits a CPI ad when its app gets installed: ADManager.logClick keeps each clicked CPI ad
 * (ad_type 4) in Config's CPI_LOG as the ad's JSON text, and the ad names the package it installs
 * under ad_package. An entry already credited (ADManager.logAction stores action_log_&lt;sq_ad&gt;
 * when the server credits it) is not handed on again.
 */
public class PackageReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Utility.log("PackageReceiver::onReceive : " + intent.getAction());

		if (!Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction()))
			return;

		Uri data = intent.getData();
		if (data == null)
			return;
		String packageName = data.getSchemeSpecificPart();

		Config cfg = new Config(context);
		ArrayList<String> cpiLog = cfg.get("CPI_LOG");
		for (int i = 0; i < cpiLog.size(); i++) {
			try {
				JSONObject ad = new JSONObject(cpiLog.get(i));
				if (!packageName.equals(ad.optString("ad_package")))
					continue;
				if (!cfg.getEnt("action_log_" + ad.getString("sq_ad")).equals("")) {
					Utility.log("CPI already credited : " + ad.getString("sq_ad"));
					continue;
				}
				ADManager.getInstance(context).logAction(cpiLog.get(i));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
