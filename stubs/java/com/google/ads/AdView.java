package com.google.ads;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the old AdMob SDK's banner AdView: not the real SDK; an empty view that keeps what
 * the app hands it (size, ad unit id, the last request) so that a run can read it. It shows no ad.
 */
public class AdView extends LinearLayout {
	public final AdSize adSize;
	public final String adUnitId;
	public AdRequest lastRequest = null;
	public boolean destroyed = false;

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
		this.adSize = adSize;
		this.adUnitId = adUnitId;
	}

	public void loadAd(AdRequest request) {
		lastRequest = request;
	}

	public void destroy() {
		destroyed = true;
	}
}
