package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/**
 * Stand-in for the WeChat SDK's WXAPIFactory: not the real SDK; keeps what the app hands it so
 * that a run can read it (the registered app id and the last request sent).
 *
 * WeChat's answer reaches the app as an intent; here a run puts it into the intent's extras:
 * EXTRA_ERRCODE (int, required: its presence marks a response), EXTRA_ERRSTR (String) and
 * EXTRA_TRANSACTION (String). handleIntent turns them into a BaseResp for handler.onResp.
 */
public class WXAPIFactory {
	public static final String EXTRA_ERRCODE = "_wxapi_baseresp_errcode";
	public static final String EXTRA_ERRSTR = "_wxapi_baseresp_errstr";
	public static final String EXTRA_TRANSACTION = "_wxapi_baseresp_transaction";

	/** The app id given to the last registerApp. */
	public static volatile String registeredAppId = null;
	/** The last request handed to sendReq. */
	public static volatile BaseReq lastReq = null;

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			@Override
			public boolean registerApp(String id) {
				registeredAppId = id;
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || handler == null || !intent.hasExtra(EXTRA_ERRCODE))
					return false;
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra(EXTRA_ERRCODE, BaseResp.ErrCode.ERR_OK);
				resp.errStr = intent.getStringExtra(EXTRA_ERRSTR);
				resp.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
				handler.onResp(resp);
				return true;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				lastReq = req;
				return true;
			}
		};
	}
}
