/*
 * Shows the service policy text and lets the user open the registration form only after ticking
 * the agree box. onCreate asks for the "service_policy" setting through loadSetting, and
 * response() puts that setting into the text view. The checkbox listener keeps isAgreePolicy equal
 * to the box's state, and the button checks that flag before starting RegisterFormActivity.
 */
package com.syvania.android.app.member;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.syvania.android.app.R;
import com.syvania.android.ui.NTHTemplateActivity;
import com.syvania.android.util.Utility;

import java.util.ArrayList;

public class RegisterPolicyActivity extends NTHTemplateActivity {
	/**
	 * Starts false, so the button refuses until the box has been ticked at least once.
	 */
	private boolean isAgreePolicy = false;
	private TextView txtServicePolicy;
	private CheckBox chkAgree;
	private Button btnAgreeCheck;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.register_policy);
        this.setTitle(this.getString(R.string.title_member_policy));
        this.init();
        
        ArrayList<String> keys = new ArrayList<String>();
        keys.add("service_policy");
        this.loadSetting(keys);
    }
	
	@Override
    protected void response() {
		super.response();
		try {
			// Only the getSetting reply is handled here. Any exception is printed and passed to
			// Utility.sendException, and the policy text stays as the layout left it.
			if(this.jsonRequest.get("method").toString().equals("getSetting")) {
				txtServicePolicy.setText(setting.get("service_policy").toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			Utility.sendException(e);
		}
	}
    
    private void init() {
    	txtServicePolicy = (TextView) this.findViewById(R.id.txtServicePolicy);
    	chkAgree = (CheckBox) this.findViewById(R.id.chkAgree);
    	chkAgree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				// Unticking sets the flag back to false, so the button refuses again.
				isAgreePolicy = isChecked;
			}
    	});
    	
    	// The button with id btnRegisterFrom is stored in btnAgreeCheck.
    	btnAgreeCheck = (Button) this.findViewById(R.id.btnRegisterFrom);
    	btnAgreeCheck.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(!isAgreePolicy) {
					msg(getString(R.string.need_agree_policy));
					return;
				}
				Intent itnt = new Intent(cntxt, RegisterFormActivity.class);
				cntxt.startActivity(itnt);
			}
    	});
    }
}
