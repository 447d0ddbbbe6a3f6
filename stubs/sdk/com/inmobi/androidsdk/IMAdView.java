/* Stand-in for the InMobi SDK (not rebuilt): a plain view that lets the app's AdsManager run. */
package com.inmobi.androidsdk;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** Shows a plain placeholder banner when asked to load, then reports the request completed. */
public class IMAdView extends TextView {
	private final String appId;
	private IMAdListener listener;

	public IMAdView(Activity activity, int adSize, String appId) {
		super(activity);
		this.appId = appId;
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(187, 222, 251));
		setTextColor(Color.BLACK);
	}

	public void setIMAdListener(IMAdListener listener) {
		this.listener = listener;
	}

	/** The placeholder never reloads by itself, so the interval is not kept. */
	public void setRefreshInterval(int seconds) {
	}

	public void loadNewAd() {
		setText("InMobi ad " + appId);
		post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onAdRequestCompleted(IMAdView.this);
			}
		});
	}

	public void stopLoading() {
	}

	public void destroy() {
		listener = null;
	}
}
