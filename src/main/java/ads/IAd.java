/*
 * Base type for ad sources. The public fields hold per-ad settings and the view, and IAdListener
 * carries each load's result back.
 */
package ads;

import android.app.Activity;
import android.view.View;

public abstract class IAd {
	public static interface IAdListener{
		public void onAdReady(IAd ad);
		public void onAdFailed(IAd ad);
	}
	public int priority;
	public int refreshIn;
	public String accountId;
	public View adView;
	public int showFor;	
	public abstract void configure(Activity context,IAdListener listener,View parent);
	public abstract void refresh();	
	public abstract void stop();	
	public abstract void destroy();

}
