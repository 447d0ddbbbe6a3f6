/* Stand-in for the AdMob SDK (not rebuilt): a plain view that lets the app's AdsManager run. */
package com.google.ads;

public class AdRequest {
	public enum ErrorCode {
		NO_FILL, NETWORK_ERROR, INTERNAL_ERROR, INVALID_REQUEST
	}
}
