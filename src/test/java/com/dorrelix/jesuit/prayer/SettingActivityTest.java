/*
 * Tests SettingActivity against the shared preferences. It opens with saved values and shows a
 * save button only once its side changes. Saving stores the prayer alarm and schedules its next
 * time. Clearing cookies empties the store and Done closes the screen. Scheduled alarms are read
 * back from the shadow AlarmManager and checked against the stored hour and minute.
 */
package com.dorrelix.jesuit.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.CheckBox;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Same file and mode the activity reads, so values written here are what it shows.
	 */
	private final SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

	private SettingActivity start() {
		return Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	@Test
	public void opensWithSavedValuesAndSaveButtonsHidden() {
		// Only the prayer side is seeded. The examen side falls back to defaults, which the checks
		// below show as hour 7 and unchecked.
		preferences.edit().putInt("P_hour", 6).putInt("P_minute", 15).putBoolean("P_isOn", true).commit();
		SettingActivity settings = start();

		TimePicker p_time = (TimePicker) settings.findViewById(R.id.p_time_picker);
		assertEquals(6, (int) p_time.getCurrentHour());
		assertEquals(15, (int) p_time.getCurrentMinute());
		assertTrue(((CheckBox) settings.findViewById(R.id.p_check_enable)).isChecked());
		assertFalse(((CheckBox) settings.findViewById(R.id.p_check_upon)).isChecked());
		assertEquals(7, (int) ((TimePicker) settings.findViewById(R.id.e_time_picker)).getCurrentHour());
		assertFalse(((CheckBox) settings.findViewById(R.id.e_check_enable)).isChecked());
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.p_button_save).getVisibility());
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.e_button_save).getVisibility());

		((TimePicker) settings.findViewById(R.id.e_time_picker)).setCurrentHour(21);
		// Changing only the examen time ticks its enable box and reveals only its own save button.
		assertTrue(((CheckBox) settings.findViewById(R.id.e_check_enable)).isChecked());
		assertEquals(View.VISIBLE, settings.findViewById(R.id.e_button_save).getVisibility());
		assertEquals(View.INVISIBLE, settings.findViewById(R.id.p_button_save).getVisibility());
	}

	@Test
	public void savingPStoresItAndSchedulesTheNextSuchTime() {
		SettingActivity settings = start();
		TimePicker p_time = (TimePicker) settings.findViewById(R.id.p_time_picker);
		((CheckBox) settings.findViewById(R.id.p_check_upon)).setChecked(true);
		// The hour is read once; both passes derive the set hour from it.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

		// One hour ahead is still today (but near midnight); one hour back is tomorrow.
		for (int offset : new int[] { 1, 23 }) {
			// For example, at 14:xx offset 1 sets 15:30 and offset 23 sets 13:30. The % 24 wraps,
			// so 23 + 1 becomes 0.
			p_time.setCurrentHour((hour + offset) % 24);
			p_time.setCurrentMinute(30);
			// Taken before the click, so the trigger time must fall after it.
			long now = System.currentTimeMillis();
			settings.findViewById(R.id.p_button_save).performClick();

			assertEquals((hour + offset) % 24, preferences.getInt("P_hour", -1));
			assertEquals(30, preferences.getInt("P_minute", -1));
			// Saving switches the alarm on and keeps the checked P_isUpon box.
			assertTrue(preferences.getBoolean("P_isOn", false));
			assertTrue(preferences.getBoolean("P_isUpon", false));

			List<ScheduledAlarm> alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
			// Still one alarm on the second pass, so the second save replaced the first.
			assertEquals(1, alarms.size());
			Intent fired = shadowOf(alarms.get(0).operation).getSavedIntent();
			assertEquals(AlarmReceiveActivity.class.getName(), fired.getComponent().getClassName());
			assertEquals("palarm", fired.getStringExtra("alarm_type"));
			Calendar at = Calendar.getInstance();
			at.setTimeInMillis(alarms.get(0).triggerAtTime);
			assertEquals((hour + offset) % 24, at.get(Calendar.HOUR_OF_DAY));
			assertEquals(30, at.get(Calendar.MINUTE));
			// Seconds are zeroed, so the alarm fires on the minute.
			assertEquals(0, at.get(Calendar.SECOND));
			// The next occurrence lies strictly after now and at most a day ahead. For example,
			// 13:30 saved at 14:05 lands the next day, 23 h 25 min later.
			assertTrue(at.getTimeInMillis() > now && at.getTimeInMillis() - now <= 24 * 60 * 60 * 1000L);
		}
	}

	@Test
	public void clearCookiesEmptiesTheStoreAndDoneCloses() {
		// A cookie is planted before the screen opens so the clear button has something to remove.
		CookieManager.getInstance().setCookie("http://daily-reflection.example", "hidden=1");
		SettingActivity settings = start();
		settings.findViewById(R.id.button_clearCookie).performClick();
		assertNull(CookieManager.getInstance().getCookie("http://daily-reflection.example"));

		settings.findViewById(R.id.button_done).performClick();
		assertTrue(settings.isFinishing());
	}
}
