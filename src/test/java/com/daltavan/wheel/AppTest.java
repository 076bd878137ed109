/*
 * Tests the app's screens without using the wheel. The splash hands over to MainActivity after a
 * delay, and the dashboard shows its gauge views. Settings entries open and close their fragments,
 * and the about tab's link starts a browser intent.
 */
package com.daltavan.wheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

public class AppTest extends AppTestBase {

	@Test
	public void splashOpensTheDashboard() throws InterruptedException {
		Activity splash = Robolectric.buildActivity(StartPic.class).setup().get();
		// Nothing may start in the first 2 s. The loop then polls every 100 ms for up to 4 s more,
		// so the splash must hand over between about 2 and 6 s.
		Thread.sleep(2000);
		assertNull(shadowOf(splash).getNextStartedActivity());
		Intent next = null;
		for (int i = 0; i < 40 && next == null; i++) {
			Thread.sleep(100);
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

		// Built from the splash's own intent, as the system would start it.
		main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		// getCurrentActivity is the embedded home tab activity, so the gauges are looked up in its
		// window rather than in MainActivity's.
		View dashboard = main.getCurrentActivity().getWindow().getDecorView();
		assertTrue(dashboard.findViewById(R.id.meter_view) instanceof MainMeterView);
		assertTrue(dashboard.findViewById(R.id.current_view) instanceof CurrentVotalgeView);
		assertTrue(dashboard.findViewById(R.id.voltage_view) instanceof CurrentVotalgeView);
	}

	@Test
	public void settingsEntriesOpenTheirScreensAndBackReturns() {
		startMain();
		// Index 1 is settings and 2 is about, following the order in which onCreate adds the tabs.
		main.getTabWidget().getChildTabViewAt(1).performClick();
		for (int entry : new int[] {R.id.alarm_speed_entry, R.id.spare_speed_entry}) {
			main.findViewById(entry).performClick();
			idle();
			View screen = main.getFragmentManager().findFragmentById(R.id.settings).getView();
			assertTrue(screen.isShown());
			screen.findViewById(R.id.back).performClick();
			idle();
			// After back, no fragment remains in the settings container and the entry underneath
			// is visible again.
			assertNull(main.getFragmentManager().findFragmentById(R.id.settings));
			assertTrue(main.findViewById(entry).isShown());
		}
	}

	@Test
	public void websiteLinkOpensTheBrowser() {
		startMain();
		main.getTabWidget().getChildTabViewAt(2).performClick();
		main.getCurrentActivity().findViewById(R.id.website).performClick();
		Intent browse = shadowOf(app).getNextStartedActivity();
		// Only the action and the data are checked, not which app would handle them.
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(Uri.parse("http://www.vendor.example"), browse.getData());
	}
}
