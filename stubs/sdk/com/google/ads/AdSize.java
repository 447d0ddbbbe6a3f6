/* Stand-in for the AdMob SDK (not rebuilt): a plain view that lets the app's AdsManager run. */
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize(320, 50);
	public final int width, height;

	public AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}
}
