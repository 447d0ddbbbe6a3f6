/*
 * Wraps an AdMob banner behind the IAd contract. configure builds the banner once inside the
 * layout's admobContainer and attaches a listener. Each received ad makes the outer layout
 * visible, reports ready, and schedules the next refresh after refreshIn seconds, so loading and
 * refreshing repeat until stop or destroy cancels the pending callback. A failed load is only
 * reported and schedules nothing. configure must run before stop or destroy, because both use the
 * handler it creates.
 */
package ads;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.calrozo.cureit.R;
import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class AdMobAd extends IAd {
	/**
	 * One shared instance is posted each time, so removeCallbacks can cancel exactly the pending
	 * refresh.
	 */
	private class RefreshRunnable implements Runnable{

		@Override
		public void run() {
			refresh();
		}
		
	}
	private RefreshRunnable runnable=new RefreshRunnable();
	private ViewGroup adsContainer;
	private Handler handler;
	@Override
	public void configure(Activity activity, final IAdListener listener,View parentLayout) {
		ViewGroup container=(ViewGroup) parentLayout.findViewById(R.id.admobContainer);
		adsContainer=(ViewGroup)parentLayout;
		// A second configure keeps the existing banner, though adsContainer above is still
		// replaced.
		if(adView==null){
			handler=new Handler();
			adView=new AdView(activity,AdSize.BANNER,accountId);
			((AdView)adView).setAdListener(new AdListener(){

				@Override
				public void onReceiveAd(Ad arg0) {
					adsContainer.setVisibility(View.VISIBLE);
					listener.onAdReady(AdMobAd.this);
					// For example, a refreshIn of 30 posts the next refresh 30000 ms later.
					handler.postDelayed(runnable, refreshIn*1000);
				}

				@Override
				public void onPresentScreen(Ad arg0) {
					
				}

				@Override
				public void onLeaveApplication(Ad arg0) {
					
				}

				@Override
				public void onFailedToReceiveAd(Ad arg0, AdRequest.ErrorCode arg1) {
					listener.onAdFailed(AdMobAd.this);
				}

				@Override
				public void onDismissScreen(Ad arg0) {
					
				}
				
			});
			container.addView(adView);
		}
		
	}

	@Override
	public void refresh() {
		if(adView!=null){
			((AdView)adView).loadAd(new AdRequest());
		}
		
	}

	@Override
	public void stop() {
		handler.removeCallbacks(runnable);		
	}
	@Override
	public void destroy() {
		try{
			if(adView!=null){
				((AdView)adView).stopLoading();
				((AdView)adView).destroy();
				((ViewGroup)adView.getParent()).removeAllViews();
				// Clearing the view lets a later configure build a new banner.
				adView=null;
			}
		}catch(Throwable e){
			//Ignore error
		}
		handler.removeCallbacks(runnable);
	}

}
