/*
 * Checks what HomeActivity loads into its WebView. It covers the start URL built from saved
 * settings and the ANDROID_ID, the page picked by an alarm's "loadUrl" extra, and the buttons. It
 * also checks how the WebViewClient keeps on-site links in the WebView and hands other links to an
 * outside activity. Shadows report the last loaded URL and started intents.
 */
package com.dorrelix.jesuit.prayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings.Secure;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Fixes ANDROID_ID so the deviceid parameter of each expected URL is known.
		Secure.putString(context.getContentResolver(), Secure.ANDROID_ID, "device42");
	}

	private HomeActivity start(Intent intent) {
		return Robolectric.buildActivity(HomeActivity.class, intent).setup().get();
	}

	private static String loadedUrl(HomeActivity home) {
		return shadowOf((WebView) home.findViewById(R.id.web_view)).getLastLoadedUrl();
	}

	@Test
	public void loadsHomeUrlFromSavedSettingsOrTheAlarmsPage() {
		// Only P_isOn is set, so prayerreq reads on and examen reads off. With nothing saved both
		// read off, as the refresh test shows.
		context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("P_isOn", true).commit();
		assertEquals("http://daily-reflection.example?appcall&prayerreq=on&examen=off&deviceid=device42",
				loadedUrl(start(null)));

		// The same Intent is reused; the second putExtra replaces "loadUrl", so each start sees
		// one value.
		Intent intent = new Intent(context, HomeActivity.class);
		assertEquals("http://daily-reflection.example?appcall&", loadedUrl(start(intent.putExtra("loadUrl", "palarm"))));
		assertEquals("http://daily-reflection.example?appcall=examen", loadedUrl(start(intent.putExtra("loadUrl", "ealarm"))));
	}

	@Test
	public void buttonsOpenSettingsAndRefresh() {
		HomeActivity home = start(null);
		home.findViewById(R.id.button_set).performClick();
		assertEquals(SettingActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		WebView webView = (WebView) home.findViewById(R.id.web_view);
		// Loading another page first shows that refresh returns to the start URL rather than
		// reloading the current page.
		webView.loadUrl("http://daily-reflection.example/other");
		home.findViewById(R.id.button_refresh).performClick();
		assertEquals("http://daily-reflection.example?appcall&prayerreq=off&examen=off&deviceid=device42", loadedUrl(home));
	}

	@Test
	public void linksOffTheSiteOpenOutside() {
		HomeActivity home = start(null);
		WebView webView = (WebView) home.findViewById(R.id.web_view);
		WebViewClient client = shadowOf(webView).getWebViewClient();

		// A link on the site's www host loads in the WebView and starts nothing.
		client.shouldOverrideUrlLoading(webView, "http://www.daily-reflection.example/day");
		assertEquals("http://www.daily-reflection.example/day", loadedUrl(home));
		assertNull(shadowOf(home).getNextStartedActivity());

		// A link to another host goes out as an ACTION_VIEW intent, and the WebView keeps its last
		// page.
		client.shouldOverrideUrlLoading(webView, "http://elsewhere.example/page");
		Intent outside = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, outside.getAction());
		assertEquals("http://elsewhere.example/page", outside.getDataString());
		assertEquals("http://www.daily-reflection.example/day", loadedUrl(home));
	}
}
