/*
 * Reacts to the unlock broadcast registered by LockerService and opens LockScreen. Before that it
 * runs checks that each return early with a log line: ads must be cached, the lock screen enabled,
 * a member key present, the phone idle and the network reachable.
 */
package com.syvania.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.syvania.android.util.Config;
import com.syvania.android.util.Utility;

public class PhoneStatusReceiver extends BroadcastReceiver {
	Context mContext;
	private Utility util;

	private static Intent lockScreenIntent;

	@Override
	public void onReceive(Context context, Intent intent) {

		Utility.log("PhoneStatusReceiver::screenOffReceive : "
				+ intent.getAction());

		Config cfg = new Config(context);
		util = Utility.getInstance(context);
		// 광고 가져왔나?
		if (cfg.getEnt("ad").equals("")) {
			Utility.log("NO_AD");
			return;
		}

		// 광고 사용 설정 여부
		if (!cfg.getEnt("use_lock").equals("1")) {
			Utility.log("NOT_USE_LOCKER");
			return;
		}

		// 회원 가입 여부
		if (cfg.getMemberKey().equals("")) {
			Utility.log("NOT_LOGINED_MEMEBER");
			return;
		}

		try {

			if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
				// 잠금 해제 후..
				Utility.log("ACTION_USER_PRESENT");

				// A ringing or active call makes the state non-idle, so the lock screen does not
				// cover a call.
				TelephonyManager mTelMgr = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				// 전화 상태가 IDLE 상태가 아니면..
				if (mTelMgr.getCallState() != TelephonyManager.CALL_STATE_IDLE) {

					Utility.log("Phone status is not idle");
					return;
				}
				// 인터넷 사용이 가능한 상태
				if (!util.isOnline()) {
					Utility.log("Can not access internet.");
					return;
				}

				Utility.log("Start LockScreen");
				// LockScreen Start Activity
				lockScreenIntent = new Intent(context, LockScreen.class);
				// NEW_TASK is needed to start an activity from a receiver's context; SINGLE_TOP
				// reuses a LockScreen already on top instead of stacking another.
				lockScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				lockScreenIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				context.startActivity(lockScreenIntent);

			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
