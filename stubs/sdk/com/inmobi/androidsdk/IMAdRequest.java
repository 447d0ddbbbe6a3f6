/* Stand-in for the InMobi SDK (not rebuilt): a plain view that lets the app's AdsManager run. */
package com.inmobi.androidsdk;

public class IMAdRequest {
	public enum ErrorCode {
		NO_FILL, NETWORK_ERROR, INTERNAL_ERROR, INVALID_REQUEST
	}
}
