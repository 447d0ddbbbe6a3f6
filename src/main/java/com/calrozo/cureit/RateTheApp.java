/*
 * Keeps a launch counter and an opt-out flag in a private SharedPreferences file, and shows a
 * three-button dialog on any launch that brings the counter to five or more. The dialog's
 * listeners write back to that same file, so the button the user picks decides what later launches
 * do.
 */
package com.calrozo.cureit;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Counts launches and, once there have been LAUNCHES_UNTIL_PROMPT of them, asks the user to rate
 * the app. "Later" starts the count again; "Rate" and "No, thanks" stop the prompt for good.
 */
public class RateTheApp {
	private static final int LAUNCHES_UNTIL_PROMPT = 5;
	private static final String PREFS = "rate_the_app";
	private static final String LAUNCH_COUNT = "launch_count";
	private static final String DONT_SHOW_AGAIN = "dont_show_again";

	public static void app_launched(final Context ctx) {
		final SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs.getBoolean(DONT_SHOW_AGAIN, false))
			return;
		// The counter is raised and committed before the threshold check, so launches 1 to 4
		// return early and the fifth shows the dialog. A dialog dismissed without a button writes
		// nothing, so each later launch prompts again.
		int launches = prefs.getInt(LAUNCH_COUNT, 0) + 1;
		prefs.edit().putInt(LAUNCH_COUNT, launches).commit();
		if (launches < LAUNCHES_UNTIL_PROMPT)
			return;

		new AlertDialog.Builder(ctx)
				.setTitle(ctx.getString(R.string.review_cureit))
				.setMessage("If you enjoy " + ctx.getString(R.string.app_name)
						+ ", please take a moment to rate it. Thanks for your support!")
				.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The flag is committed before the market intent starts, so the opt-out
						// still holds if startActivity throws.
						prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
						ctx.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + ctx.getPackageName())));
					}
				})
				.setNeutralButton("Later", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Resetting to zero means another five launches pass before the next
						// prompt: the counter runs 1 to 4 silently and reaches 5 on the fifth.
						prefs.edit().putInt(LAUNCH_COUNT, 0).commit();
					}
				})
				.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean(DONT_SHOW_AGAIN, true).commit();
					}
				}).show();
	}
}
