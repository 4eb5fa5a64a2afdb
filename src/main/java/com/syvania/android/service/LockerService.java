/*
 * Background service whose lifetime holds the lock-screen triggers. onCreate registers a
 * five-minute wake-up alarm aimed at PhoneAlarmReceiver, an unlock receiver and a package
 * add/remove receiver, and onDestroy removes them again. The handles are static so unregisterAlram
 * can reach what registerAlram created.
 */
package com.syvania.android.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.syvania.android.util.Utility;

public class LockerService extends Service {

	public static PendingIntent pItnt;// 실행할 서비스를 저장하기 위한 그릇
	public static AlarmManager manager;// 명령을 스케쥴 할 alarm서비스 선언
	private static IntentFilter filter;
	private static PhoneStatusReceiver receiver;
	static PackageReceiver packageReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		Utility.log("LockerService.onBind()");
		return null;
	}

	static AlarmManager cpiAlram;
	static PendingIntent cpiIntent;
	static IntentFilter cpiFilter;
	
	@SuppressLint("InlinedApi")
	public void registerAlram() {

		Utility.log("LockerService.registerAlram()");

		
		

		manager = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent phoneItnt = new Intent(this, PhoneAlarmReceiver.class);
		pItnt = PendingIntent.getBroadcast(this, 0, phoneItnt, 0);

		// A trigger time of 0 on the elapsed-time clock is already past, so the first broadcast
		// fires at once. It then repeats every 1000*60*5 = 300,000 ms and wakes the device if it
		// is asleep.
		manager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, 0, 1000 * 60 * 5, pItnt); // 5분 마다 실생

		filter = new IntentFilter();
		filter.addAction(Intent.ACTION_USER_PRESENT);

		filter.setPriority(1000);
		receiver = new PhoneStatusReceiver();
		registerReceiver(receiver, filter);// BroadcastReceiver등록

		packageReceiver = new PackageReceiver();
		cpiFilter = new IntentFilter();
		cpiFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		cpiFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		// Package broadcasts carry a package: data URI, so without this scheme the filter would
		// match none of them.
		cpiFilter.addDataScheme("package");
				
		registerReceiver(packageReceiver, cpiFilter);
	}

	public void unregisterAlram() {

		Utility.log("LockerService.unregisterAlram()");

		// The alarm is cancelled with the same PendingIntent that scheduled it, before that
		// PendingIntent itself is cancelled.
		if (manager != null) {
			if (pItnt != null) {
				manager.cancel(pItnt);
			}
			manager = null;
		}

		if (pItnt != null) {
			pItnt.cancel();
			pItnt = null;
		}

		if (receiver != null) {
			unregisterReceiver(receiver);
		}
		
		if (packageReceiver != null) {
			unregisterReceiver(packageReceiver);
		}
	}

	@Override
	public void onCreate() {
		Utility.log("LockerService.onCreate()");
		super.onCreate();
		registerAlram();
	}

	@Override
	public void onDestroy() {
		Utility.log("LockerService.onDestroy()");
		super.onDestroy();
		unregisterAlram();
	}

}
