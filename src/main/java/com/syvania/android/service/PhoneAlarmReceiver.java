/*
 * Runs on each LockerService alarm tick. For a member with a network connection, it reloads ads
 * through ADManager once the configured interval has passed. For everyone, it deletes week-old
 * files from the app's private files directory. The last reload time is kept in Config as a
 * millisecond string.
 */
package com.syvania.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.syvania.android.core.ADManager;
import com.syvania.android.util.Config;
import com.syvania.android.util.Utility;

import java.io.File;

public class PhoneAlarmReceiver extends BroadcastReceiver {

	private static Context cntxt;
	private Config cfg;
	private Utility util;

	@Override
	public void onReceive(Context context, Intent intent) {
		Utility.log("PhoneAlarmReceiver.onReceive");

		cntxt = context;
		cfg = new Config(context);
		util = Utility.getInstance(context);

		try {
			if (!cfg.getMemberKey().equals("") && util.isOnline()) {
				
				/* Ad Load At Network Load */
				try {
					refreshAd();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			/* Delete Data File At One Week */
			refreshAdFiles();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void refreshAd() {

		// Ad Refresh
		long time = System.currentTimeMillis();
		
		String strUpdateMinute = cfg.getEnt("updateMinute");
		// The interval is in minutes and defaults to 30 when unset. At 30 it is 1,800,000 ms, so a
		// last update 20 minutes ago logs 10 minutes still to wait and skips the reload.
		if (strUpdateMinute.equals("")) strUpdateMinute = "30";
		int updateMinute = Integer.parseInt(strUpdateMinute, 10);
		
		// On the first run the current time is stored, so the first reload waits a full interval
		// instead of firing at once.
		if (cfg.getEnt("lastUpdateTime").equals("")) {
			cfg.set("lastUpdateTime", time + "");
		}
		
		long lastUpdateTime = Long.valueOf(cfg.getEnt("lastUpdateTime"), 10);

		Utility.log("-- Now Time : " + time);
		Utility.log("-- Last Update Time : " + lastUpdateTime);
		Utility.log("-- Last Update Time - cfg : " + cfg.getEnt("lastUpdateTime"));
		Utility.log("-- Now Time - LastUpdateTime : " + (time - lastUpdateTime));
		Utility.log("-- Need Time " + ((updateMinute * 60 * 1000) - (time - lastUpdateTime)) / 1000 / 60 + "Minutes");

		if (time - lastUpdateTime >= updateMinute * 60 * 1000) {
			Utility.log("PhoneAlarmReceiver.refreshAd");
			ADManager manager = ADManager.getInstance(cntxt);
			manager.loadAd();
			
			// 현재 시간 저장
			cfg.set("lastUpdateTime", time + "");
		}

	}
	
	
	void refreshAdFiles() {

		Utility.log("PhoneAlarmReceiver.refreshAdFiles");

		File path = new File(cntxt.getFilesDir().getAbsolutePath());
		
		for (final File file : path.listFiles()) {
			
			Long fileDate = file.lastModified();
			
			// Seven days is 604,800,000 ms, still within int range. This also removes video files
			// LockScreen saved, which it then streams and downloads again.
			if (fileDate < System.currentTimeMillis() - 1000 * 60 * 60 * 24 * 7
					&& file.exists()) {
				
				file.delete();
		    }
		}
		
	}
}
