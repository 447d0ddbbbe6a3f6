/* Stand-in for the InMobi SDK (not rebuilt): a plain view that lets the app's AdsManager run. */
package com.inmobi.androidsdk;

public interface IMAdListener {
	void onAdRequestCompleted(IMAdView adView);
	void onAdRequestFailed(IMAdView adView, IMAdRequest.ErrorCode errorCode);
	void onShowAdScreen(IMAdView adView);
	void onDismissAdScreen(IMAdView adView);
	void onLeaveApplication(IMAdView adView);
}
