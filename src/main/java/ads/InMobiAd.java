/*
 * Wraps an InMobi banner behind the IAd contract. configure adds a fixed-size banner, centred in
 * the layout's inmobiContainer, and hands the refresh interval to the SDK. The SDK listener turns
 * completed and failed requests into onAdReady and onAdFailed. refresh and stop switch the SDK's
 * own refreshing on and off, and destroy stops it, releases it and empties its container.
 */
package ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calrozo.cureit.R;
import com.inmobi.androidsdk.IMAdListener;
import com.inmobi.androidsdk.IMAdView;

public class InMobiAd extends IAd {
	private ViewGroup adContainer;
	private IAdListener listener;
	
	@Override
	public void configure(Activity context,final IAdListener listener, View parent) {
		if(adView==null){
			adView=new IMAdView(context, 12,accountId);
			this.listener=listener;
			// Converts 320x50 dp to pixels, and the +0.5 rounds before the int cast truncates. At
			// density 1.5, width is 320*1.5+0.5=480.5, which becomes 480, and height is 75.5,
			// which becomes 75.
			float density = context.getResources().getDisplayMetrics().density;
			int width =(int) (320 * density + 0.5f);
			int height = (int) (50 * density + 0.5f);
			RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(width,height);
			lparams.addRule(RelativeLayout.CENTER_IN_PARENT);
			((ViewGroup)parent.findViewById(R.id.inmobiContainer)).addView(adView,lparams);
			((IMAdView)adView).setRefreshInterval(refreshIn);
			adContainer=(ViewGroup)parent;
			((IMAdView)adView).setIMAdListener(new IMAdListener(){
				public void onAdRequestCompleted(com.inmobi.androidsdk.IMAdView imAdView) {					
					// The listener is told before the container is made visible.
					listener.onAdReady(InMobiAd.this);	
					adContainer.setVisibility(View.VISIBLE);	
				}

				public void onAdRequestFailed(com.inmobi.androidsdk.IMAdView imAdView, com.inmobi.androidsdk.IMAdRequest.ErrorCode errorCode) {
					listener.onAdFailed(InMobiAd.this);	
				}

				public void onShowAdScreen(com.inmobi.androidsdk.IMAdView imAdView) {
					adContainer.setVisibility(View.VISIBLE);
				}

				public void onDismissAdScreen(com.inmobi.androidsdk.IMAdView imAdView) {
					
				}

				public void onLeaveApplication(com.inmobi.androidsdk.IMAdView imAdView) {
										
				}	
			});
		}
	}	
	
	@Override
	public void refresh() {
		((IMAdView)adView).setRefreshInterval(refreshIn);
		((IMAdView)adView).loadNewAd();		
	}
	
	@Override
	public void stop() {
		((IMAdView)adView).setRefreshInterval(-1);
		((IMAdView)adView).stopLoading();
	}

	@Override
	public void destroy() {
		// The null check makes a repeated destroy do nothing, and clearing adView lets configure
		// rebuild the banner.
		if(adView!=null){
			stop();
			((IMAdView)adView).destroy();
			((ViewGroup)adView.getParent()).removeAllViews();
			adView=null;
		}
	}

}
