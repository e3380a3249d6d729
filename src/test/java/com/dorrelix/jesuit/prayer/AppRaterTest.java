/*
 * Drives AppRater through real HomeActivity launches and reads the dialog back from
 * ShadowAlertDialog. The days window is steered by rewriting AppRater_firstLaunch.
 * getLatestAlertDialog returns the same instance while no new dialog is built, which is how the
 * tests detect a missing prompt.
 */
package com.dorrelix.jesuit.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Each call builds and resumes a fresh HomeActivity, and each such launch counts once in
	 * AppRater.
	 */
	private HomeActivity launch() {
		return Robolectric.buildActivity(HomeActivity.class).setup().get();
	}

	/** Seven launches within a day do not ask yet; once the first is four days back, the next does. */
	private HomeActivity launchEnough() {
		for (int i = 0; i < 7; i++) {
			launch();
		}
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Moving the first launch four days back clears the three-day limit, so the eighth launch
		// meets both limits.
		context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
				.putLong("AppRater_firstLaunch", System.currentTimeMillis() - 4 * 24 * 60 * 60 * 1000L).commit();
		HomeActivity home = launch();
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		return home;
	}

	/**
	 * Idling the main looper runs whatever the click posted, so the handler's preference writes
	 * and activity start are done on return.
	 */
	private static AlertDialog click(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	@Test
	public void asksAfterEnoughLaunchesAndDaysAndRateOpensTheStore() {
		HomeActivity home = launchEnough();
		AlertDialog asked = click(AlertDialog.BUTTON_POSITIVE);

		Intent store = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("market://details?id=com.dorrelix.jesuit.prayer", store.getDataString());
		// The same dialog is still the latest: Rate set the don't-show flag, so this launch built
		// no new one.
		launch();
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void noThanksStopsItForGood() {
		launchEnough();
		AlertDialog asked = click(AlertDialog.BUTTON_NEGATIVE);
		// Counters far past both limits still prompt nothing, because the flag check returns
		// before they are read.
		context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
				.putLong("AppRater_firstLaunch", 1).putLong("AppRater_launchCount", 100).commit();
		launch();
		assertSame(asked, ShadowAlertDialog.getLatestAlertDialog());
	}
}
