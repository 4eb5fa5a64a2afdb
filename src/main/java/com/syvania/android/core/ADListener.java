/*
 * Callbacks for ad events; ADManager calls onReceived with each load's outcome.
 */
package com.syvania.android.core;

public interface ADListener {
	public void onReceived(boolean result,String msg);
	public void onAdClick();
	public void onAdDismiss();
	public void onPresentAd();
}
