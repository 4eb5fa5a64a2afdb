/*
 * Looks up a single value from the application's manifest meta-data.
 */
package com.syvania.android.buyer;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.syvania.android.util.Utility;

public class PushMessageUtils {

	/**
	 * The value of the application's &lt;meta-data android:name="name"&gt; in the manifest, or
	 * null when there is none.
	 */
	public static String getMetaValue(Context context, String name) {
		if (context == null || name == null)
			return null;
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			// metaData is null when the application declares no meta-data at all.
			if (ai.metaData == null)
				return null;
			Object value = ai.metaData.get(name);
			// Meta-data values may be numbers or booleans, so any value is returned as its
			// toString text.
			return value == null ? null : value.toString();
		} catch (PackageManager.NameNotFoundException e) {
			Utility.log("PushMessageUtils::getMetaValue " + e.getMessage());
			return null;
		}
	}
}
