/*
 * Builds the menu of account, setting and information screens, and opens the matching activity
 * when an entry is tapped. getMenuItems() decides which entries exist from the stored is_temp_user
 * flag. The click handler maps a tapped entry back to its screen by comparing its title with the
 * same string resources used to build it. Entry titles must therefore stay distinct, since the
 * first matching branch wins.
 */
package com.syvania.android.app.etc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syvania.android.app.R;
import com.syvania.android.app.member.RegisterPolicyActivity;
import com.syvania.android.ui.NTHMenuAdapter;
import com.syvania.android.ui.NTHMenuItem;
import com.syvania.android.ui.NTHTemplateActivity;
import com.syvania.android.util.Utility;

import java.util.ArrayList;

public class TabEtcActivity extends NTHTemplateActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Layout
		setContentView(R.layout.tab_etc);
		setTitle(getString(R.string.menu_etc));
		
		ListView etcMenu = ((ListView) findViewById(R.id.etcMenu));
		
		NTHMenuAdapter adapter = new NTHMenuAdapter(cntxt, getMenuItems());
		etcMenu.setAdapter(adapter);
		etcMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item is read from the adapter by position, and dispatch relies only on its
				// title. A title that matches no branch does nothing.
				NTHMenuItem item = (NTHMenuItem) parent.getAdapter().getItem(position);
				
				if (item.getTitle().equals(getString(R.string.etc_formally_register))) {
					Intent itnt = new Intent(cntxt, RegisterPolicyActivity.class);
					startActivity(itnt);
				} else if (item.getTitle().equals(getString(R.string.etc_account))) {
					Intent itnt = new Intent(cntxt, AccountActivity.class);
					startActivity(itnt);
				} else if (item.getTitle().equals(getString(R.string.etc_change_phone_no))) {
					Intent itnt = new Intent(cntxt, ChangePhoneNoActivity.class);
					startActivity(itnt);
				} else if (item.getTitle().equals(getString(R.string.etc_media))) {
					Intent itnt = new Intent(cntxt, PasswordActivity.class);
					startActivity(itnt);
				} else if (item.getTitle().equals(getString(R.string.etc_setting))) {
					Intent itnt = new Intent(cntxt, SettingActivity.class);
					startActivity(itnt);
				} else if (item.getTitle().equals(getString(R.string.etc_notice))) {
					Intent itnt = new Intent(cntxt, NoticeActivity.class);
					startActivity(itnt);
				} else if (item.getTitle().equals(getString(R.string.etc_faq))) {
					Intent itnt = new Intent(cntxt, FaqActivity.class);
					startActivity(itnt);
				} else if (item.getTitle().equals(getString(R.string.etc_contact))) {
					Intent itnt = new Intent(cntxt, ContactActivity.class);
					startActivity(itnt);
				} else if (item.getTitle().equals(getString(R.string.etc_about))) {
					Intent itnt = new Intent(cntxt, AboutActivity.class);
					startActivity(itnt);
				}
			}
		});
	}
	
	/**
	 * With is_temp_user "1" the list is register, account, setting, notice, FAQ, contact and
	 * about, seven entries. With "0" it is account, phone number, password and the same five
	 * closing entries, eight in all. Any other value yields only the six entries that are always
	 * added.
	 */
	private ArrayList<NTHMenuItem> getMenuItems() {
		ArrayList<NTHMenuItem> items = new ArrayList<NTHMenuItem>();
		
		// temporary users get the formal registration entry
		Utility.log("is_temp_user : " + cfg.getEnt("is_temp_user"));
		if (cfg.getEnt("is_temp_user").equals("1")) {
			NTHMenuItem mFormally = new NTHMenuItem(getString(R.string.etc_formally_register));
			// The highlighted background and its place at the top set this entry apart from the
			// rest.
			mFormally.setBackgoundColor("#FFFFCC");
			mFormally.setUseMore(true);
			items.add(mFormally);
		}
		
		NTHMenuItem mAccount = new NTHMenuItem(getString(R.string.etc_account));
		mAccount.setUseMore(true);
		items.add(mAccount);
		
		// phone number and password entries only for formally registered users
		if (cfg.getEnt("is_temp_user").equals("0")) {	
			NTHMenuItem mPhone = new NTHMenuItem(getString(R.string.etc_change_phone_no));
			mPhone.setUseMore(true);
			items.add(mPhone);
			
			NTHMenuItem mPassword = new NTHMenuItem(getString(R.string.etc_media));
			mPassword.setUseMore(true);
			items.add(mPassword);
		}
		
		// The remaining five entries are added for every user, in this order.
		NTHMenuItem mSetting = new NTHMenuItem(getString(R.string.etc_setting));
		mSetting.setUseMore(true);
		items.add(mSetting);
		
		NTHMenuItem mNotice = new NTHMenuItem(getString(R.string.etc_notice));
		mNotice.setUseMore(true);
		items.add(mNotice);
		
		NTHMenuItem mFaq = new NTHMenuItem(getString(R.string.etc_faq));
		mFaq.setUseMore(true);
		items.add(mFaq);
		
		NTHMenuItem mContact = new NTHMenuItem(getString(R.string.etc_contact));
		mContact.setUseMore(true);
		items.add(mContact);
		
		NTHMenuItem mAbout = new NTHMenuItem(getString(R.string.etc_about));
		mAbout.setUseMore(true);
		items.add(mAbout);
		
		return items;
	}
}
