package com.syvania.android.util;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * China's provincial-level regions and their cities, read from the app's assets/area.json:
 * [{"name": province, "cities": [city, ...]}, ...].
 */
public class Area {
	private String[] provinces = new String[0];
	private String[][] cities = new String[0][];

	public Area(Context context) {
		try {
			InputStream in = context.getAssets().open("area.json");
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int n;
			while ((n = in.read(b)) != -1) {
				buf.write(b, 0, n);
			}
			in.close();

			JSONArray arr = new JSONArray(buf.toString("UTF-8"));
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
