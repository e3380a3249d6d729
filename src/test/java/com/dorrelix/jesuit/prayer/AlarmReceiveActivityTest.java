/*
 * Robolectric tests of AlarmReceiveActivity, started with an "alarm_type" extra naming the alarm
 * that fired. Each test seeds preferences or uses the settings screen, starts the activity, then
 * reads the shadow AlarmManager's scheduled alarms and the activities the ringing one started.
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
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiveActivityTest {

	/**
	 * The activity uses this same application context, so preferences and alarms seen here are the
	 * ones it used.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * setup() runs create, start and resume, so everything the activity does on arrival is done
	 * when this returns.
	 */
	private AlarmReceiveActivity ring(Intent intent) {
		return Robolectric.buildActivity(AlarmReceiveActivity.class, intent).setup().get();
	}

	/**
	 * Reads the shadow list on each call, so it reflects alarms replaced since an earlier call.
	 */
	private List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	@Test
	public void alarmThatIsOnRingsAgainTomorrowAndOpensItsPage() {
		// Seeds the keys read for the "palarm" type: switched on, P_isUpon set, and a time of
		// 06:00.
		context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit()
				.putBoolean("P_isOn", true).putBoolean("P_isUpon", true).putInt("P_hour", 6).putInt("P_minute", 0).commit();
		AlarmReceiveActivity alarm = ring(new Intent(context, AlarmReceiveActivity.class).putExtra("alarm_type", "palarm"));

		assertTrue(alarm.isFinishing());
		// Only one alarm exists, so ringing replaced the alarm rather than adding a second.
		assertEquals(1, alarms().size());
		assertEquals("palarm", shadowOf(alarms().get(0).operation).getSavedIntent().getStringExtra("alarm_type"));
		// The next ring must fall on the following day at 06:00 whatever the current time. For
		// example, ringing on day 100 schedules day 101.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_YEAR, 1);
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarms().get(0).triggerAtTime);
		assertEquals(tomorrow.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
		assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, at.get(Calendar.MINUTE));

		// The alarm type is passed on as "loadUrl", which HomeActivity turns into a page.
		Intent home = shadowOf(alarm).getNextStartedActivity();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertEquals("palarm", home.getStringExtra("loadUrl"));
	}

	@Test
	public void alarmThatIsOffOnlyFinishes() {
		// Nothing is seeded, so this alarm counts as off: nothing is rescheduled and no page is
		// opened.
		AlarmReceiveActivity alarm = ring(new Intent(context, AlarmReceiveActivity.class).putExtra("alarm_type", "ealarm"));
		assertTrue(alarm.isFinishing());
		assertTrue(alarms().isEmpty());
		assertNull(shadowOf(alarm).getNextStartedActivity());
	}

	@Test
	public void examenAlarmLeavesThePrayerAlarmScheduled() {
		// Both alarms are scheduled through the real settings screen, so the PendingIntents are
		// the ones the app itself creates.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		((TimePicker) settings.findViewById(R.id.p_time_picker)).setCurrentHour(6);
		settings.findViewById(R.id.p_button_save).performClick();
		((TimePicker) settings.findViewById(R.id.e_time_picker)).setCurrentHour(21);
		settings.findViewById(R.id.e_button_save).performClick();

		// Rings the examen alarm with the exact intent its PendingIntent saved.
		ring(shadowOf(byType().get("ealarm").operation).getSavedIntent());

		Map<String, ScheduledAlarm> byType = byType();
		// Both types still have an alarm and neither is cancelled, so rescheduling the examen
		// alarm left the prayer alarm alone.
		assertEquals(2, byType.size());
		assertFalse(shadowOf(byType.get("palarm").operation).isCanceled());
		assertFalse(shadowOf(byType.get("ealarm").operation).isCanceled());
	}

	/**
	 * Keys each alarm by the alarm_type of its saved intent. If two alarms share a type, the later
	 * one in list order wins.
	 */
	private Map<String, ScheduledAlarm> byType() {
		Map<String, ScheduledAlarm> byType = new HashMap<String, ScheduledAlarm>();
		for (ScheduledAlarm alarm : alarms()) {
			byType.put(shadowOf(alarm.operation).getSavedIntent().getStringExtra("alarm_type"), alarm);
		}
		return byType;
	}
}
