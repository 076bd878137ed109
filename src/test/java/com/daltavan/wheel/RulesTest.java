/*
 * Tests the limits the app keeps. Frames with a wrong header or a short length are ignored, and
 * readings above the gauges' ranges are held at the top. Nothing is sent without a remembered
 * wheel. The alarm dial and confirm refuse some values.
 */
package com.daltavan.wheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowToast;

public class RulesTest extends AppTestBase {

	@Test
	public void onlyWholeRepliesAreRead() {
		startConnected("ROCKWHEEL");
		// One frame has header byte 1 changed and one is cut to 19 bytes. Neither may reach the
		// gauges, which stay at 0.00.
		byte[] badHeader = BluetoothJobsTest.READINGS.clone();
		badHeader[1] = 0x56;
		wheel.send(badHeader);
		wheel.send(Arrays.copyOf(BluetoothJobsTest.READINGS, 19));
		idle();
		assertEquals(Arrays.asList("0", ".00"), drawnText(home.findViewById(R.id.voltage_view)));
	}

	@Test
	public void readingsAreClampedToTheGauges() {
		startConnected("ROCKWHEEL");
		// 80 V, 70 km/h, 75 A, 120 degrees; byte 15 is not 0xE0, so the mode byte is not read.
		wheel.send(frame(0xA9, 0x40, 0x1F, 0x58, 0x1B, 0, 0, 0, 0, 0x4C, 0x1D, 0xE0, 0x2E, 0x01, 0x00));
		idle();
		// 80 V arrives as 0x1F40 = 8000 and shows 75.00. 75 A arrives as 7500 and shows 70.00, and
		// 70 km/h shows 60, so each gauge stops at its top.
		assertEquals(Arrays.asList("75", ".00"), drawnText(home.findViewById(R.id.voltage_view)));
		assertEquals(Arrays.asList("70", ".00"), drawnText(home.findViewById(R.id.current_view)));
		View meter = home.findViewById(R.id.meter_view);
		assertEquals("60", drawnText(meter).get(0));
		ShadowCanvas arcs = drawn(meter);
		assertEquals(-59f, arcs.getDrawnArc(1).sweepAngle, 0.01f);
		assertEquals(-54f, arcs.getDrawnArc(2).sweepAngle, 0.01f);
		assertEquals("", text(home.getWindow().getDecorView(), R.id.mode));
	}

	@Test
	public void withoutARememberedWheelOrConnectionNothingIsSent() {
		startMain();
		// With no remembered address, no connecting dialog appears at start, and opening a
		// settings entry sends no read request.
		assertFalse(home.progressDialog.isShowing());
		main.getTabWidget().getChildTabViewAt(1).performClick();
		main.findViewById(R.id.alarm_speed_entry).performClick();
		idle();
		assertTrue(wheel.received().isEmpty());
	}

	@Test
	public void dialAndConfirmRules() {
		View screen = open(R.id.alarm_speed_entry);
		// Before any field is tapped the dial changes nothing; with speed1 tapped, a turn to 60°
		// still leaves it at 20.
		turnDial(screen, -28);
		assertEquals("20", text(screen, R.id.alarm_speed1));
		screen.findViewById(R.id.alarm_speed1).performClick();
		turnDial(screen, 60);
		assertEquals("20", text(screen, R.id.alarm_speed1));

		// The wheel's new levels replace the fields, and equal levels of 20 and 20 are still sent
		// on confirm.
		wheel.send(frame(0xB5, 0, 0, 20, 0, 20, 0, 30, 0, 15, 0));
		idle();
		screen.findViewById(R.id.confirm).performClick();
		assertNotNull(lastFrame(0x85));
		// A 0xA4 reply with byte 2 of 2 shows no toast on this screen.
		wheel.send(frame(0xA4, 2, 0));
		idle();
		assertNull(ShadowToast.getTextOfLatestToast());
	}
}
