package com.syvania.android.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

/**
 * China's provincial-level regions and their cities, read from the app's assets/area.json:
 * [{"name": province, "cities": [city, ...]}, ...].
 */
public class Area {
	private String[] provinces = new String[0];
	private String[][] cities = new String[0][];

	public Area(Context context) {
		try {
			JSONArray arr = new JSONArray(Utility.readString(context.getAssets().open("area.json")));
			String[] pro = new String[arr.length()];
			String[][] cit = new String[arr.length()][];
			for (int i = 0; i < arr.length(); i++) {
				JSONObject item = arr.getJSONObject(i);
				pro[i] = item.getString("name");
				JSONArray list = item.getJSONArray("cities");
				cit[i] = new String[list.length()];
				for (int j = 0; j < list.length(); j++) {
					cit[i][j] = list.getString(j);
				}
			}
			provinces = pro;
			cities = cit;
		} catch (IOException e) {
			Utility.sendException(e);
		} catch (JSONException e) {
			Utility.sendException(e);
		}
	}

	/** The province names, in the file's order. */
	public String[] getProSet() {
		return provinces;
	}

	/** The cities of the province at position in getProSet(); empty for a position out of range. */
	public String[] getCitSet(int position) {
		if (position < 0 || position >= cities.length) return new String[0];
		return cities[position];
	}
}
