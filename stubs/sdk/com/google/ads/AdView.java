/* Stand-in for the AdMob SDK (not rebuilt): a plain view that lets the app's AdsManager run. */
package com.google.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

/** Shows a plain placeholder banner when asked to load, then reports it received. */
public class AdView extends TextView implements Ad {
	private final String adUnitId;
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
		this.adUnitId = adUnitId;
		setGravity(Gravity.CENTER);
		setBackgroundColor(Color.rgb(255, 236, 179));
		setTextColor(Color.BLACK);
		setMinHeight((int) (size.height * activity.getResources().getDisplayMetrics().density));
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		setText("AdMob ad " + adUnitId);
		post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.onReceiveAd(AdView.this);
			}
		});
	}

	public void stopLoading() {
	}

	public void destroy() {
		listener = null;
	}
}
