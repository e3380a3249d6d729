/*
 * Counts app launches and the time since the first counted launch in the package-named private
 * preferences. Once both thresholds are reached it shows a three-button dialog. Rate and "No,
 * thanks" stop all later prompts. Later clears both counters, so counting starts over.
 * app_launched is the only entry point and expects one call per launch. Each call saves the
 * counters before it decides whether to prompt.
 */
package com.dorrelix.jesuit.prayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks the user to rate the app once it has been launched often enough, over enough days.
 * Its counts live in the app's preferences, under keys of its own.
 */
public class AppRater {
	/**
	 * Counted from the stored first launch. Three days is 3 * 24L * 60 * 60 * 1000 = 259,200,000
	 * ms, worked out in long arithmetic.
	 */
	private final static int DAYS_UNTIL_PROMPT = 3;
	private final static int LAUNCHES_UNTIL_PROMPT = 7;

	public static void app_launched(final Context context) {
		final SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		// Once Rate or "No, thanks" has set this flag, launches are no longer counted.
		if (preferences.getBoolean("AppRater_dontShowAgain", false)) {
			return;
		}
		
		long now = System.currentTimeMillis();
		// The count includes this launch, so the seventh call is the first that can reach
		// LAUNCHES_UNTIL_PROMPT.
		long launch_count = preferences.getLong("AppRater_launchCount", 0) + 1;
		long first_launch = preferences.getLong("AppRater_firstLaunch", 0);
		// A stored 0 means no start yet, as on a fresh install or after Later. This launch then
		// opens the days window.
		if (first_launch == 0) {
			first_launch = now;
		}
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong("AppRater_launchCount", launch_count);
		editor.putLong("AppRater_firstLaunch", first_launch);
		// Saved before the threshold check, so every launch is counted even when no dialog
		// follows.
		editor.commit();
		
		// Both limits must be met. Seven launches with the first only two days back still return.
		// Eight launches with the first four days back prompt.
		if (launch_count < LAUNCHES_UNTIL_PROMPT || now < first_launch + DAYS_UNTIL_PROMPT * 24L * 60 * 60 * 1000) {
			return;
		}
		
		new AlertDialog.Builder(context)
		.setTitle("Rate " + context.getString(R.string.app_name))
		.setMessage("If you enjoy using " + context.getString(R.string.app_name) + ", please take a moment to rate it. Thanks for your support!")
		.setPositiveButton("Rate", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The flag is committed before the store page for this package is opened.
				preferences.edit().putBoolean("AppRater_dontShowAgain", true).commit();
				context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName())));
			}
		})
		.setNeutralButton("Later", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The launches and days are counted again from here.
				preferences.edit().remove("AppRater_launchCount").remove("AppRater_firstLaunch").commit();
			}
		})
		.setNegativeButton("No, thanks", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Sets the same flag as Rate but opens nothing.
				preferences.edit().putBoolean("AppRater_dontShowAgain", true).commit();
			}
		}).show();
	}
}
