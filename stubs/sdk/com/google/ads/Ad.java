/* Stand-in for the AdMob SDK (not rebuilt): a plain view that lets the app's AdsManager run. */
package com.google.ads;

public interface Ad {
}
