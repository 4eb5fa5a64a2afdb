package com.google.ads;

/**
 * Stand-in for the old AdMob SDK's AdRequest: not the real SDK; the request AdView.loadAd keeps.
 */
public class AdRequest {
	public AdRequest() {
	}
}
