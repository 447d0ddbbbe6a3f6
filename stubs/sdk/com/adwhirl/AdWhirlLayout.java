/* Stand-in for the AdWhirl SDK (not rebuilt): only the interface the app implements. */
package com.adwhirl;

public class AdWhirlLayout {
	public interface AdWhirlInterface {
		void adWhirlGeneric();
	}
}
