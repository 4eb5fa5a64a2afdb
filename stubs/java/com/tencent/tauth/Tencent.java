package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * Stand-in for the QQ SDK's Tencent: not the real SDK; keeps what the app hands it so that a run
 * can read it (the app id and the last Qzone share parameters) and tells the listener the share
 * completed, as the service does after the user sends it.
 */
public class Tencent {
	/** The parameters of the last shareToQzone. */
	public static volatile Bundle lastQzoneParams = null;

	public final String appId;

	private Tencent(String appId) {
		this.appId = appId;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
		lastQzoneParams = new Bundle(params);
		if (listener != null)
			listener.onComplete(new JSONObject());
	}
}
