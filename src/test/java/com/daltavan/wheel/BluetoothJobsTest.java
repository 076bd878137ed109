package com.daltavan.wheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCanvas;

public class BluetoothJobsTest extends AppTestBase {
	/** 62.40 V, 12.34 km/h, 1234.5 km in all, 15.50 A, 36 degrees, ride mode. */
	static final byte[] READINGS = frame(0xA9, 0x60, 0x18, 0xD2, 0x04, 0x12, 0x00, 0x44, 0xD6, 0x0E, 0x06, 0x10, 0x0E, 0x01, 0xE0);
	/** 3.5 km this trip, 3725 s riding, 30 km/h top speed. */
	static final byte[] TRIP = frame(0xB9, 0x00, 0x00, 0xAC, 0x0D, 0x8D, 0x0E, 0xB8, 0x0B);

	@Test
	public void connectPicksTheWheelFromTheScanList() {
		startMain();
		home.findViewById(R.id.bluetooth).performClick();
		Intent scan = shadowOf(app).getNextStartedActivity();
		ListActivity list = (ListActivity) Robolectric.buildActivity(ScanDevicesActivity.class, scan).setup().get();
		// Advertising twice checks that the list holds each address only once.
		wheel.advertise();
		wheel.advertise();
		idle();
		ListView listView = list.getListView();
		assertEquals(1, listView.getAdapter().getCount());
		assertEquals("ROCKWHEEL\n" + ADDR, listView.getAdapter().getItem(0));

		shadowOf(listView).performItemClick(0);
		ShadowActivity picked = shadowOf(list);
		assertTrue(list.isFinishing());
		assertEquals(ADDR, picked.getResultIntent().getStringExtra("addr"));
		// The result is handed back to HomeActivity by hand, together with the intent that started
		// the list.
		Shadow.<ShadowActivity>extract(home).receiveResult(scan, picked.getResultCode(), picked.getResultIntent());
		idle();
		assertEquals(app.getString(R.string.connecting), tip());
		linkUp();
		assertEquals(app.getString(R.string.connectsuccess), tip());
		assertNotNull(lastFrame(0x9B));
		// The picked address is remembered, which is what reconnectsToTheRememberedWheelOnStart
		// depends on.
		assertEquals(ADDR, SharefMgr.getLastAddr(app));
	}

	@Test
	public void reconnectsToTheRememberedWheelOnStart() {
		SharefMgr.setLastAddr(app, ADDR);
		startMain();
		assertEquals(app.getString(R.string.connecting), tip());
		linkUp();
		assertTrue(HomeActivity.connectState);
		assertNotNull(lastFrame(0x9B));
	}

	@Test
	public void disconnectDropsTheGaugesBack() {
		startConnected("ROCKWHEEL");
		wheel.send(READINGS);
		idle();
		// Pressed while connected, the bluetooth button disconnects.
		home.findViewById(R.id.bluetooth).performClick();
		idle();
		assertFalse(HomeActivity.connectState);
		assertEquals(app.getString(R.string.disconnect), tip());
		// After a disconnect the voltage gauge shows 45.00, unlike the 0.00 of a fresh start in
		// RulesTest, while current and speed drop to zero.
		assertEquals(Arrays.asList("45", ".00"), drawnText(home.findViewById(R.id.voltage_view)));
		assertEquals(Arrays.asList("0", ".00"), drawnText(home.findViewById(R.id.current_view)));
		assertEquals("0", drawnText(home.findViewById(R.id.meter_view)).get(0));
		assertEquals(0f, drawn(home.findViewById(R.id.meter_view)).getDrawnArc(2).sweepAngle, 0.01f); // 0 degrees
	}

	@Test
	public void readingsReachTheGauges() {
		startConnected("ROCKWHEEL");
		wheel.send(READINGS);
		wheel.send(TRIP);
		idle();
		View meter = home.findViewById(R.id.meter_view);
		String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		assertEquals(Arrays.asList("12", ".34", "3.50", "01:02", today, "1234.5"), drawnText(meter));
		ShadowCanvas arcs = drawn(meter);
		// A top speed of 30 on a 60 km/h scale sweeps half of 180°. The battery and temperature
		// arcs are drawn the other way round, so their sweeps are negative.
		assertEquals(90f, arcs.getDrawnArc(0).sweepAngle, 0.01f); // top speed 30 of 60
		assertEquals(-45f, arcs.getDrawnArc(1).sweepAngle, 0.01f); // battery 75 %
		assertEquals(-19.8f, arcs.getDrawnArc(2).sweepAngle, 0.01f); // 36 degrees
		assertEquals(Arrays.asList("15", ".50"), drawnText(home.findViewById(R.id.current_view)));
		assertEquals(Arrays.asList("62", ".40"), drawnText(home.findViewById(R.id.voltage_view)));
		assertEquals(app.getString(R.string.ride_mode), text(home.getWindow().getDecorView(), R.id.mode));
	}

	@Test
	public void commandsNeedAConnectedAcceptedWheel() {
		startMain();
		// First there is no connection at all. Then a second start connects to a wheel whose name
		// reply is not ROCKWHEEL. Both cases must stop the horn before any 0x88 frame is sent.
		home.findViewById(R.id.alarm).performClick();
		idle();
		assertEquals(app.getString(R.string.msg_not_connected), tip());

		startConnected("OTHERWHEEL");
		home.findViewById(R.id.alarm).performClick();
		idle();
		assertEquals(app.getString(R.string.illegaldevice), tip());
		assertNull(lastFrame(0x88));
	}

	@Test
	public void hornBeeps() {
		startConnected("ROCKWHEEL");
		home.findViewById(R.id.alarm).performClick();
		idle();
		assertNotNull(lastFrame(0x88));
		assertTrue(home.progressDialog.isShowing());
		assertEquals(View.VISIBLE, home.progressDialog.findViewById(R.id.beeing).getVisibility());
	}

	@Test
	public void modeDialogSetsTheRidingMode() {
		startConnected("ROCKWHEEL");
		home.findViewById(R.id.mode_btn).performClick();
		assertTrue(home.modeSelectDialog.isShowing());
		home.modeSelectDialog.findViewById(R.id.mode_study).performClick();
		// Study mode goes out as 0x87 with 2 in byte 2 and 0xE0 in byte 3. The label changes at
		// once, before the wheel answers.
		byte[] sent = lastFrame(0x87);
		assertEquals(2, sent[2]);
		assertEquals((byte) 0xE0, sent[3]);
		assertEquals(app.getString(R.string.study_mode), text(home.getWindow().getDecorView(), R.id.mode));
		assertFalse(home.modeSelectDialog.isShowing());

		// For 0xA2, byte 2 of 0 is a failure. Byte 2 of 1 with byte 4 of 1 reports ride mode,
		// while byte 4 of 0xFF is a failure.
		wheel.send(frame(0xA2, 0x00, 0x00));
		idle();
		assertEquals(app.getString(R.string.msg_mssz_failure), tip());
		wheel.send(frame(0xA2, 0x01, 0x00, 0x01));
		idle();
		assertEquals(app.getString(R.string.ride_mode), tip());
		wheel.send(frame(0xA2, 0x01, 0x00, 0xFF));
		idle();
		assertEquals(app.getString(R.string.msg_mssz_failure), tip());
		// For 0xA4 on the home screen, byte 3 picks the success or failure tip.
		wheel.send(frame(0xA4, 0x00, 0x01));
		idle();
		assertEquals(app.getString(R.string.msg_xssz_success), tip());
		wheel.send(frame(0xA4, 0x00, 0x00));
		idle();
		assertEquals(app.getString(R.string.msg_xssz_failure), tip());
	}
}
