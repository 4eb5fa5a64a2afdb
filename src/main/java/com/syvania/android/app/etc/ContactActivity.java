/*
 * Collects an email address and a message, checks that neither is blank, and sends them as a
 * contact request built on the base activity's default parameters. The reply is handled in
 * response(), which matches on the request's method name and clears the form after a successful
 * send.
 */
package com.syvania.android.app.etc;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.syvania.android.app.R;
import com.syvania.android.ui.NTHTemplateActivity;

public class ContactActivity extends NTHTemplateActivity {

	private EditText txtEmail;
	private EditText txtMessage;
	private Button btnContact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tab_etc_contact);
		setTitle(getString(R.string.etc_contact));
		
		init();
	}
	
	private void init() {
		txtEmail = (EditText) findViewById(R.id.txtEmail);
		txtMessage = (EditText) findViewById(R.id.txtMessage);
		btnContact = (Button) findViewById(R.id.btnContact);
		btnContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String email = txtEmail.getText().toString().trim();
				String message = txtMessage.getText().toString().trim();
				
				// Both inputs are trimmed first, so whitespace-only text counts as empty. The
				// email is checked before the message, so only one prompt shows at a time.
				if (email.equals("")) {
					msg(getString(R.string.enter_email));
				} else if (message.equals("")) {
					msg(getString(R.string.enter_message));
				} else {
					try {
						jsonRequest = util.getDefaultParams();
						jsonRequest.put("method", "contact");
						jsonRequest.put("memberKey", cfg.getMemberKey());
						// The email address is sent under the subject key.
						jsonRequest.put("subject", email);
						jsonRequest.put("message", message);
						request();
					} catch(Exception e) {
						e.printStackTrace();
						msg(getString(R.string.error_message));
					}
				}
			}
		});
	}
	
	protected void response() {
		super.response();
		if (!needLogin) {
			try {
				// Only replies to a contact request are handled here.
				if (jsonRequest.get("method").toString().equals("contact")) {
					if (jsonResponse.get("result").toString().equals("OK")) {
						// The fields are cleared only on success, so a failed send keeps the typed
						// text.
						txtEmail.setText("");
						txtMessage.setText("");
						closeMsg(jsonResponse.get("message").toString());
					} else {
						closeMsg(jsonResponse.get("message").toString());
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				msg(getString(R.string.error_message));
			}
		}
	}
}
