package ads;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.calrozo.cureit.network.ServerClient;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Shows ads one at a time in priority order, each for its showFor seconds. After the last one it
 * refetches the list for the same remedy.
 */
public class AdsManager implements ServerClient.ServerResponseListener,IAd.IAdListener {
	private class ShowNextAdRunnable implements Runnable{

		@Override
		public void run() {
			currentAd++;
			// Moving past the last ad restarts everything through init, which destroys every ad
			// and asks the server again.
			if(currentAd>=adsToShow.size()){
				init(currentRemedyGuid);
			}else{
				showAds();
			}
			
		}
		
	}
	private List<IAd> adsToShow;
	private int currentAd;
	private ShowNextAdRunnable runnable=new ShowNextAdRunnable();
	private ServerClient client;
	private String currentRemedyGuid;
	private Activity activity;
	private ViewGroup parent;
	private Handler handler;
	
	public AdsManager(Activity activity,ServerClient client,View parentLayout){
		this.client=client;
		handler=new Handler();
		this.activity=activity;
		parent=(ViewGroup)parentLayout;
	}
	
	/**
	 * The new list arrives later in onResponse. Until then currentAd is 0 and the old list is
	 * empty.
	 */
	public void init(String remedyGuid){
		if(adsToShow!=null){
			for(IAd ad:adsToShow){
				ad.destroy();
			}
			adsToShow.clear();
		}
		handler.removeCallbacks(runnable);
		currentRemedyGuid=remedyGuid;
		currentAd=0;
		handler.removeCallbacks(runnable);
		client.getAdsInfo(remedyGuid,this);	
		
		showOnlyAd(0);
	}
	
	public void cleanup(){
		handler.removeCallbacks(runnable);
		if(adsToShow!=null){
			for(IAd ad:adsToShow){
				ad.destroy();
			}
			adsToShow.clear();
		}
	}
	
	/**
	 * Needs a non-empty adsToShow with currentAd in range, because get throws otherwise.
	 */
	private void showAds(){
		handler.removeCallbacks(runnable);		
		adsToShow.get(currentAd).refresh();
		for(int i=0;i<adsToShow.size();i++){
			if(i!=currentAd){
				adsToShow.get(i).stop();
			}
		}
		
		// showFor is in seconds. For example, 15 keeps this ad for 15000 ms before the next one.
		handler.postDelayed(runnable, adsToShow.get(currentAd).showFor*1000);
	}

	@Override
	public void onResponse(boolean success, Object responseObject) {
		if(success){
			// The server response must be a List of IAd. It is sorted in place.
			adsToShow=(List<IAd>)responseObject;
			Collections.sort(adsToShow,new Comparator<IAd>(){

				@Override
				public int compare(IAd a1, IAd a2) {
					// Lower priority values are shown first.
					return a1.priority-a2.priority;
				}
				
			});	
			for(IAd ad:adsToShow){
				ad.configure(activity,this,parent);		
			}
			handler.removeCallbacks(runnable);		
			// An empty list leaves nothing to show or rotate.
			if(!adsToShow.isEmpty())
				showAds();
		}
		
	}

	@Override
	public void onAdReady(IAd ad) {
		// IAd does not override equals, so this matches by reference. An ad that reports ready
		// after its turn is hidden again, and the current one stays on show.
		if(adsToShow.contains(ad)){
			showOnlyAd(currentAd);
		}
	}

	@Override
	public void onAdFailed(IAd ad) {
		 for(int i=0;i<adsToShow.size();i++){
			 if(adsToShow.get(i).equals(ad)){
				 //if the failed ad is the one on show, move to the next ad immediately
				 if(i==currentAd){
					 handler.removeCallbacks(runnable);	
					 // Runs the advance now instead of waiting for showFor to expire.
					 runnable.run();
				 }
			 }
		 }	
	}
	
	/**
	 * index is a position in adsToShow. Every other ad is hidden along with its own container,
	 * unless that container is the shared parent.
	 */
	private void showOnlyAd(int index){
		if(adsToShow!=null){
			for(int i=0;i<adsToShow.size();i++){
				View ad=adsToShow.get(i).adView;
				if(ad!=null){
					if(i==index){
						if(ad!=null){
							View theParent=(View)ad.getParent();
							if(theParent!=null&&!parent.equals(theParent)){
								theParent.setVisibility(View.VISIBLE);
							}
							ad.setVisibility(View.VISIBLE);
						}		
					}else{
						ad.setVisibility(View.GONE);
						// A hidden ad's view must already have a parent here.
						if(!ad.getParent().equals(parent))
							((ViewGroup)ad.getParent()).setVisibility(View.GONE);
						adsToShow.get(i).stop();
					}
				}
				
			}
		}
	}

}
