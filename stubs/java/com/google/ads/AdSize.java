package com.google.ads;

/**
 * Stand-in for the old AdMob SDK's AdSize: not the real SDK; the banner size LockScreen asks for.
 */
public class AdSize {
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
