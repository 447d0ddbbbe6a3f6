/*
 * Static helpers that show one-button OK dialogs built from strings, resource ids or an
 * ErrorMessage's title and msg, and that report whether the active network is connected.
 */
package com.calrozo.cureit.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.calrozo.cureit.network.ErrorMessage;

public class Utils {

	public static void showMessageBox(Context ctx, String title, String msg) {
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(msg)
				.setPositiveButton(android.R.string.ok, null).show();
	}

	/**
	 * A titleRes of -1 shows the message without a title.
	 */
	public static void showMessageBox(Context ctx, int titleRes, int msgRes) {
		showMessageBox(ctx, titleRes == -1 ? null : ctx.getString(titleRes), ctx.getString(msgRes));
	}

	public static void displayErrorMsg(Context ctx, ErrorMessage msg) {
		showMessageBox(ctx, msg.title, msg.msg);
	}

	public static boolean hasInternet(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, and that case counts as
		// offline.
		return info != null && info.isConnected();
	}
}
