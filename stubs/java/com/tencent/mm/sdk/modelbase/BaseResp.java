package com.tencent.mm.sdk.modelbase;

/**
 * Stand-in for the WeChat SDK's BaseResp: not the real SDK; WeChat's answer as the WXAPIFactory
 * stand-in builds it from an intent.
 */
public class BaseResp {
	public interface ErrCode {
		int ERR_OK = 0;
	}

	public int errCode;
	public String errStr;
	public String transaction;
}
