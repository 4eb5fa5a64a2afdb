package com.tencent.connect.share;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;

import org.json.JSONObject;

/**
 * Stand-in for the QQ SDK's QQShare: not the real SDK; keeps the last share parameters the app
 * hands it so that a run can read them, and tells the listener the share completed, as the
 * service does after the user sends it.
 */
public class QQShare {
	/** The parameters of the last shareToQQ. */
	public static volatile Bundle lastParams = null;

	public final QQToken token;

	public QQShare(Context context, QQToken token) {
		this.token = token;
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		lastParams = new Bundle(params);
		if (listener != null)
			listener.onComplete(new JSONObject());
	}
}
