/*
 * Shows the splash layout and checks each server reply, closing with the reply's message unless
 * its result field equals "OK". Lookup failures are printed and passed to Utility.sendException.
 */
package com.syvania.android.app.information;

import android.os.Bundle;

import com.syvania.android.app.R;
import com.syvania.android.ui.NTHTemplateActivity;
import com.syvania.android.util.Utility;

public class ActivityTemple extends NTHTemplateActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
	}

	@Override
	protected void response() {
		super.response();
		try {
			// Reading a missing result or message key throws, which the catch below handles.
			if (!jsonResponse.get("result").toString().equals("OK")) {
				closeMsg(jsonResponse.get("message").toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utility.sendException(e);
		}
	}

}
