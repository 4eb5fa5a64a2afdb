package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's BaseReq: not the real SDK; a request the app sends.
 */
public abstract class BaseReq {
	public String transaction;
}
