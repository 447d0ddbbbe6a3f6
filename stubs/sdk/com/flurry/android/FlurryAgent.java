/*
 * Stand-in for the Flurry analytics SDK (not rebuilt): FlurryAgent's session calls, which only
 * log, and the package-private classes that the app's com/flurry/android/n.java uses, with just
 * the members it calls, kept plain.
 */
package com.flurry.android;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

public final class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
		Log.i(n.a, "session started");
	}

	public static void onEndSession(Context context) {
		Log.i(n.a, "session ended");
	}

	static String c() {
		return "";
	}
}

/** The settings an ad session starts from. */
final class a {
	String a, b, f, g;
	long c, d, e;
	Handler h;
}

/** The ad store of a session: holds no ads. */
final class s {
	s(Context context, a settings) {
	}

	boolean b() {
		return false;
	}

	void d() {
	}

	void e() {
	}

	void a(Map map) {
	}

	void a(Map map, Map map1, Map map2, Map map3) {
	}

	long c() {
		return 0;
	}

	Set a() {
		return Collections.emptySet();
	}

	AdImage a(short id) {
		return null;
	}

	AdImage a(long id) {
		return null;
	}

	e b(String hook) {
		return null;
	}

	o[] a(String hook) {
		return new o[0];
	}
}

/** An ad shown for a hook. */
final class y {
	String a;
	o b;
	private final long time;

	y(String hook, byte type, long time) {
		this.a = hook;
		this.time = time;
	}

	long a() {
		return time;
	}

	void a(i event) {
	}
}

/** An ad's description. */
final class o {
	long a;
	String d;
	long e;
	byte[] g = new byte[0];
	AdImage h;
}

/** A hook (ad space). */
final class e {
}

/** An event in an ad's life. */
final class i {
	i(byte type, long time) {
	}
}

/** The view of one ad. */
final class r extends View {
	private final y ad;
	private String query = "";

	r(Context context, n session, y ad, e hook, int index, boolean flag) {
		super(context);
		this.ad = ad;
	}

	void a(String query) {
		this.query = query;
	}

	y a() {
		return ad;
	}

	String b(String base) {
		return base + query;
	}
}

/** Logging. */
final class z {
	static void a(String tag, String msg) {
		Log.i(tag, msg);
	}

	static void c(String tag, String msg) {
		Log.e(tag, msg);
	}

	static void c(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}

	static void d(String tag, String msg) {
		Log.w(tag, msg);
	}

	static void d(String tag, String msg, Throwable t) {
		Log.w(tag, msg, t);
	}
}

/** Query-string encoding. */
final class h {
	static String b(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (Exception ex) {
			return "";
		}
	}
}

/** Sends the click of an ad to its URL. */
final class ab implements Runnable {
	private final String url;

	ab(n session, String url, Context context, y ad) {
		this.url = url;
	}

	public void run() {
		n.c(url);
	}
}

final class AdImage {
}

final class Offer {
	final String name, url;
	final AdImage image;

	Offer(String name, String url, AdImage image) {
		this.name = name;
		this.url = url;
		this.image = image;
	}
}
