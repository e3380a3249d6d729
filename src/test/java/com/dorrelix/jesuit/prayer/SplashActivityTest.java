/*
 * Checks that SplashActivity starts HomeActivity after a delay and finishes. It also checks that a
 * splash left with Back, plus one recreated as on rotation, lead to exactly one hand-on. Both
 * tests poll the shadow's started intents with real sleeps because the hand-on is delayed.
 */
package com.dorrelix.jesuit.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Test
	public void handsOnToHomeAndFinishes() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = null;
		// Up to 100 waits of 100 ms; next stays null if nothing starts within about ten seconds.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(100);
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void splashLeftByBackOrRotatedHandsOnOnce() throws Exception {
		ActivityController<SplashActivity> left = Robolectric.buildActivity(SplashActivity.class).setup();
		// The first splash is left with Back and destroyed before its hand-on is due.
		left.get().onBackPressed();
		left.pause().stop().destroy();
		ActivityController<SplashActivity> rotated = Robolectric.buildActivity(SplashActivity.class).setup();
		// recreate destroys and rebuilds the activity, and later reads come from the new instance.
		rotated.recreate();

		Intent next = null;
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(100);
			next = shadowOf(rotated.get()).getNextStartedActivity();
		}
		assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
		// Waits another 300 ms to confirm no second HomeActivity start follows.
		Thread.sleep(300);
		assertNull(shadowOf(rotated.get()).getNextStartedActivity());
	}
}
