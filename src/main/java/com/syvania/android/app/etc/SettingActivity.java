/*
 * Binds three switches to stored flags that hold "1" for on and "0" for off, and writes the flag
 * back through cfg whenever a switch changes. The lock switch also starts or stops the ADManager
 * service to match its new state.
 */
package com.syvania.android.app.etc;

import android.os.Bundle;
import android.widget.CompoundButton;

import com.syvania.android.app.R;
import com.syvania.android.core.ADManager;
import com.syvania.android.ui.NTHTemplateActivity;
import com.syvania.android.ui.SwitchButton;

public class SettingActivity extends NTHTemplateActivity {
	
	private SwitchButton swhPush, swhLockScreen, swhDataNetwork;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tab_etc_setting);
		setTitle(getString(R.string.etc_setting));
		
		init();
	}
	
	private void init() {
		swhPush = (SwitchButton) findViewById(R.id.swhPush);
		// The stored state is applied before the listener is attached, so opening the screen
		// neither rewrites the flag nor toggles the service.
		swhPush.setChecked(cfg.getEnt("use_push").equals("1"));
		swhPush.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				cfg.set("use_push", isChecked ? "1" : "0");
			}
		});
		
		swhLockScreen = (SwitchButton) findViewById(R.id.swhLockScreen);
		// Any stored value other than "1", including "0", shows the switch as off.
		swhLockScreen.setChecked(cfg.getEnt("use_lock").equals("1"));
		swhLockScreen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				cfg.set("use_lock", isChecked ? "1" : "0");
				
				// The flag is written before the service call, so it already holds the new state
				// when the service is started or stopped.
				ADManager adManager = ADManager.getInstance(cntxt);
				if (!isChecked) {
					adManager.stopService();
				} else {
					adManager.startService();
				}
			}
		});
		
		swhDataNetwork = (SwitchButton) findViewById(R.id.swhDataNetwork);
		swhDataNetwork.setChecked(cfg.getEnt("use_data_network").equals("1"));
		swhDataNetwork.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				cfg.set("use_data_network", isChecked ? "1" : "0");
			}
		});
	}
}
