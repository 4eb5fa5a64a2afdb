package com.tencent.connect.auth;

/**
 * Stand-in for the QQ SDK's QQToken: not the real SDK; holds the app id QQAuth was made with.
 */
public class QQToken {
	public final String appId;

	public QQToken(String appId) {
		this.appId = appId;
	}
}
