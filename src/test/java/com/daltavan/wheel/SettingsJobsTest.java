/*
 * Round trips for the two settings screens. The levels from the wheel fill the fields, and a
 * tapped field turns yellow and takes the dial's value. Confirm then writes all four levels back
 * with code 0x85, each as the value followed by 0.
 */
package com.daltavan.wheel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SettingsJobsTest extends AppTestBase {
	@Test
	public void alarmSpeedsAreReadChangedAndWritten() {
		View screen = open(R.id.alarm_speed_entry);
		assertEquals(Arrays.asList("20", "25", "30"), Arrays.asList(text(screen, R.id.alarm_speed1),
				text(screen, R.id.alarm_speed2), text(screen, R.id.alarm_speed3)));
		screen.findViewById(R.id.alarm_speed1).performClick();
		assertEquals(R.drawable.km_back_yellow, background(screen, R.id.alarm_speed1));
		assertEquals(R.drawable.km_back, background(screen, R.id.alarm_speed2));
		// With speed1 tapped, -28° gives 23; for comparison, -40° gives 20 and -50° gives 18 in
		// the steps below.
		turnDial(screen, -28);
		assertEquals("23", text(screen, R.id.alarm_speed1));
		screen.findViewById(R.id.confirm).performClick();
		assertArrayEquals(new byte[] {23, 0, 25, 0, 30, 0, 15, 0}, Arrays.copyOfRange(lastFrame(0x85), 2, 10));

		screen.findViewById(R.id.alarm_speed2).performClick();
		turnDial(screen, -40);
		assertEquals("20", text(screen, R.id.alarm_speed2));
		// With speed1 at 23 and speed2 at 20, confirm sends no frame and shows parameter_invalid.
		int written = wheel.received().size();
		screen.findViewById(R.id.confirm).performClick();
		assertEquals(written, wheel.received().size());
		assertEquals(app.getString(R.string.parameter_invalid), ShadowToast.getTextOfLatestToast());

		// On this screen, byte 2 of the 0xA4 reply, 1 or 0, picks the success or failure toast.
		wheel.send(frame(0xA4, 1, 0));
		idle();
		assertEquals(app.getString(R.string.setting_success), ShadowToast.getTextOfLatestToast());
		wheel.send(frame(0xA4, 0, 0));
		idle();
		assertEquals(app.getString(R.string.setting_failed), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void spareAlarmSpeedIsReadChangedAndWritten() {
		View screen = open(R.id.spare_speed_entry);
		assertEquals("15", text(screen, R.id.alarm_speed4));
		screen.findViewById(R.id.alarm_speed4).performClick();
		assertEquals(R.drawable.km_back_yellow, background(screen, R.id.alarm_speed4));
		turnDial(screen, -50);
		assertEquals("18", text(screen, R.id.alarm_speed4));
		screen.findViewById(R.id.confirm).performClick();
		// The spare level goes in bytes 8 and 9, after the three alarm levels from LEVELS, which
		// are unchanged.
		assertArrayEquals(new byte[] {20, 0, 25, 0, 30, 0, 18, 0}, Arrays.copyOfRange(lastFrame(0x85), 2, 10));
	}
}
