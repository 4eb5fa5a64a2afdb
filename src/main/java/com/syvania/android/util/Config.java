package com.syvania.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * The app's settings, kept across restarts in the SharedPreferences file "config".
 * Every value is stored as a String; a list is stored as the text of a JSON array.
 */
public class Config {
	private static final String PREFS_NAME = "config";
	private static final String KEY_MEMBER = "memberKey";
	private final SharedPreferences prefs;

	public Config(Context context) {
		prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public String getMemberKey() {
		return prefs.getString(KEY_MEMBER, "");
	}

	public void setMemberKey(String key) {
		set(KEY_MEMBER, key);
	}

	/** The member key TripleDes-encrypted and URL-encoded, as the shop login URL takes it; "" for none. */
	public String getEncodeMemberKey() {
		String key = getMemberKey();
		if (key.equals("")) return "";
		try {
			return URLEncoder.encode(TripleDes.encrypt(key), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			Utility.sendException(e);
			return "";
		}
	}

	/** The value stored under key, "" when unset. */
	public String getEnt(String key) {
		return prefs.getString(key, "");
	}

	public void set(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public void set(String key, long value) {
		set(key, String.valueOf(value));
	}

	/** The list stored under key (empty when unset). */
	public ArrayList<String> get(String key) {
		ArrayList<String> list = new ArrayList<String>();
		String str = getEnt(key);
		if (str.equals("")) return list;
		try {
			JSONArray arr = new JSONArray(str);
			for (int i = 0; i < arr.length(); i++) {
				list.add(arr.getString(i));
			}
		} catch (JSONException e) {
			Utility.sendException(e);
		}
		return list;
	}

	/** Appends value to the list stored under key. */
	public void add(String key, String value) {
		synchronized (Config.class) {
			ArrayList<String> list = get(key);
			list.add(value);
			set(key, new JSONArray(list).toString());
		}
	}
}
