package com.baidu.android.pushservice;

import android.content.Context;

/**
 * Stand-in for the Baidu push SDK's PushManager: not the real SDK; keeps what the app hands it
 * (the api key given to startWork and the notification builder) so that a run can read it.
 */
public class PushManager {
	/** The login type and api key of the last startWork. */
	public static int loginType = -1;
	public static String apiKey = null;
	/** The builder of the last setNotificationBuilder and its id. */
	public static int builderId = -1;
	public static CustomPushNotificationBuilder notificationBuilder = null;

	public static void startWork(Context context, int type, String key) {
		loginType = type;
		apiKey = key;
	}

	public static void setNotificationBuilder(Context context, int id, CustomPushNotificationBuilder builder) {
		builderId = id;
		notificationBuilder = builder;
	}
}
