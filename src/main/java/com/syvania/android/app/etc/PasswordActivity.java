/*
 * Sends the current password, plus a new one entered twice, in an updatePassword request when the
 * button is pressed. The texts are sent exactly as typed, without trimming. No check is made here
 * that the two new entries match or that any field is non-empty.
 */
package com.syvania.android.app.etc;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.syvania.android.app.R;
import com.syvania.android.ui.NTHTemplateActivity;

public class PasswordActivity extends NTHTemplateActivity {
	
	private EditText txtNowPass, txtNewPass, txtNewRePass;
	private Button	btnPasswordUpdate;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tab_etc_password);
		setTitle(getString(R.string.etc_media));
		
		init();
	}
	
	private void init() {
		txtNowPass = (EditText) findViewById(R.id.txtNowPass);
		txtNewPass = (EditText) findViewById(R.id.txtNewPass);
		txtNewRePass = (EditText) findViewById(R.id.txtNewRePass);
		btnPasswordUpdate = (Button) findViewById(R.id.btnPasswordUpdate);
		
		btnPasswordUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					jsonRequest = util.getDefaultParams();
					jsonRequest.put("method", "updatePassword");
					jsonRequest.put("memberKey", cfg.getMemberKey());
					jsonRequest.put("nowPassword", txtNowPass.getText().toString());
					jsonRequest.put("newPassword", txtNewPass.getText().toString());
					jsonRequest.put("newRePassword", txtNewRePass.getText().toString());
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// request() sits outside the try, so it is reached even when building the
				// parameters throws.
				request();
			}
		});
	}
	
	protected void response() {
		super.response();
		if (!needLogin) {
			try {
				if (jsonRequest.get("method").toString().equals("updatePassword")) {
					// A successful result passes the server text to closeMsg, and any other result
					// passes it to msg. Exceptions here are only logged.
					if (jsonResponse.get("result").toString().equals("OK")) {
						closeMsg(jsonResponse.get("message").toString());
					} else {
						msg(jsonResponse.get("message").toString());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
