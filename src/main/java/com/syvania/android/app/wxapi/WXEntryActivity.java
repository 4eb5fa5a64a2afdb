/*
 * Receives callbacks from the WeChat SDK. onCreate registers the app, passes the launching intent
 * to the SDK with this activity as the handler, and then finishes at once without showing any UI.
 * A share response is stored through Config under SHARE_RESULT. It is stored as "OK" when errCode
 * equals ERR_OK and as an empty string for any other code, so other code can read the outcome
 * later.
 */
package com.syvania.android.app.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.syvania.android.app.R;
import com.syvania.android.util.Config;
import com.syvania.android.util.Utility;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;
	private Config cfg = null;
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
 
		setContentView(R.layout.empty_layout);
		cfg = new Config(this);
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
        api.registerApp("YOUR_WECHAT_APP_ID");
		api.handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {
		Utility.log("Share::onReq");
		Utility.log("Transation : " + req.transaction);
	}

	@Override
	public void onResp(BaseResp resp) {
		Utility.log("Share::onResp");
		Utility.log("ERR STR  " + resp.errStr);
		Utility.log("ERR CODE : " + resp.errCode);
		if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
			/**
			 * success
			 */
			cfg.set("SHARE_RESULT", "OK");
		} else {
			cfg.set("SHARE_RESULT", "");
			
		}
	}
}
