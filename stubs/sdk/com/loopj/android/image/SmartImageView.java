/*
 * Stand-in for the smart-image-view library (no registry serves it): an ImageView that downloads
 * its URL off the main thread, shows it (or the fallback resource) and calls the listener.
 */
package com.loopj.android.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SmartImageView extends ImageView {
	private static final ExecutorService threadPool = Executors.newFixedThreadPool(2);

	public SmartImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImageUrl(String url) {
		setImageUrl(url, null, null);
	}

	public void setImageUrl(String url, Integer fallbackResource) {
		setImageUrl(url, fallbackResource, null);
	}

	public void setImageUrl(String url, SmartImageTask.OnCompleteListener completeListener) {
		setImageUrl(url, null, completeListener);
	}

	private void setImageUrl(String url, final Integer fallbackResource,
			final SmartImageTask.OnCompleteListener completeListener) {
		threadPool.execute(new SmartImageTask(url, new SmartImageTask.OnBitmapListener() {
			public void onBitmap(Bitmap bitmap) {
				if (bitmap != null) {
					setImageBitmap(bitmap);
					if (completeListener != null)
						completeListener.onComplete();
				} else if (fallbackResource != null) {
					setImageResource(fallbackResource);
				}
			}
		}));
	}
}
