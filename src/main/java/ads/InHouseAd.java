/*
 * Shows an ad image from url in the layout's existing inhouse image view, and a tap opens
 * BrowserScreen at onClickUrl. refresh loads the image and, when it completes, shows the view and
 * its container and reports ready. This source never reports a failure, and stop does nothing.
 */
package ads;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.calrozo.cureit.R;
import com.calrozo.cureit.screens.BrowserScreen;
import com.loopj.android.image.SmartImageTask;
import com.loopj.android.image.SmartImageView;

public class InHouseAd extends IAd {
	public String url;
	private IAdListener listener;
	private ViewGroup adContainer;
	public String onClickUrl;

	@Override
	public void configure(final Activity activity, IAdListener listener,View parent) {
		if(adView==null){
			// Reuses the inhouse view already in the layout instead of creating one, so destroy
			// hides it.
			adView=parent.findViewById(R.id.inhouse);
			this.listener=listener;
			adContainer=(ViewGroup)parent;
			// onClickUrl is read when the tap happens, so a value set after configure is still
			// used.
			adView.setOnClickListener(new View.OnClickListener(){				
				public void onClick(View v) {
					Intent intent=new Intent(activity,BrowserScreen.class);
					intent.putExtra(BrowserScreen.URL_KEY,onClickUrl);
					activity.startActivity(intent);
				}				
			});
		}
		

	}

	@Override
	public void refresh() {
		((SmartImageView)adView).setImageUrl(url,new SmartImageTask.OnCompleteListener() {			
			@Override
			public void onComplete() {
				// The container is shown first, so the image is visible even if it was hidden
				// while another ad had its turn.
				adContainer.setVisibility(View.VISIBLE);
				adView.setVisibility(View.VISIBLE);			
				listener.onAdReady(InHouseAd.this);				
			}
		});

	}

	@Override
	public void stop() {
		
	}

	@Override
	public void destroy() {
		if(adView!=null)
			adView.setVisibility(View.GONE);
	}

}
