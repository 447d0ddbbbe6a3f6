/*
 * Stand-in for the smart-image-view library (no registry serves it): downloads one image URL off
 * the main thread and hands the bitmap back on it.
 */
package com.loopj.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SmartImageTask implements Runnable {
	public interface OnCompleteListener {
		void onComplete();
	}

	interface OnBitmapListener {
		void onBitmap(Bitmap bitmap);
	}

	private final String url;
	private final OnBitmapListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	SmartImageTask(String url, OnBitmapListener listener) {
		this.url = url;
		this.listener = listener;
	}

	/**
	 * Fetches the URL on every run, unlike the library, whose WebImage keeps fetched bitmaps in
	 * memory and disk caches.
	 */
	public void run() {
		Bitmap bitmap = null;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(10000);
			InputStream in = conn.getInputStream();
			try {
				bitmap = BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		final Bitmap result = bitmap;
		handler.post(new Runnable() {
			public void run() {
				listener.onBitmap(result);
			}
		});
	}
}
