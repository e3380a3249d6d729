/*
 * Runs the app's start-up path with no device and prints the result, asserting nothing. It
 * resolves the launcher intent, starts that activity, and polls up to 100 times at 100 ms for the
 * intent it starts. It then starts that activity and prints the home screen's WebView URL and the
 * visibility of its four buttons.
 */
package com.dorrelix.jesuit.prayer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: Robolectric stands in for the phone, and this does the launcher's part. It starts
 * the app's launch activity, lets the splash hand on, starts the activity it handed on to and
 * prints what the home screen shows. Run with: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Resolved from the manifest's launcher entry, so the first activity is not named here.
		Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Activity splash = start(launchIntent);

		Intent next = null;
		// Polls because the hand-on is delayed. If nothing starts within about ten seconds, next
		// stays null and start throws.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(100);
			next = shadowOf(splash).getNextStartedActivity();
		}
		Activity home = start(next);

		WebView webView = (WebView) home.findViewById(R.id.web_view);
		System.out.println("Screen: " + home.getClass().getSimpleName());
		System.out.println("WebView loaded: " + shadowOf(webView).getLastLoadedUrl());
		int[] buttons = { R.id.button_back, R.id.button_home, R.id.button_refresh, R.id.button_set };
		for (int id : buttons) {
			View button = home.findViewById(id);
			System.out.println("Button " + context.getResources().getResourceEntryName(id) + ": "
					+ (button.getVisibility() == View.VISIBLE ? "visible" : "hidden"));
		}
	}

	/**
	 * Builds whichever Activity subclass the intent's component names, so one helper serves both
	 * steps.
	 */
	private Activity start(Intent intent) throws ClassNotFoundException {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(type, intent).setup().get();
	}
}
