/*
 * Shared setup for the app tests. Every test gets a fresh application with the real
 * BluetoothLeService bound and a WheelStandIn named ROCKWHEEL at ADDR. The helpers drive the app
 * in a user's order: start, connect, open a settings entry, then inspect what the wheel received
 * and what the views drew. Frames are built and matched by the code in byte 16. The main looper
 * advances only when idle or linkUp is called, so every step that posts work must be followed by
 * one of them.
 */
package com.daltavan.wheel;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.daltavan.wheel.stubs.WheelStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

/** Starts the app as a phone does, with the wheel stand-in in range. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	static final String ADDR = "00:11:22:33:44:55";
	Application app;
	WheelStandIn wheel;
	MainActivity main;
	HomeActivity home;

	@Before
	public void setUpHost() {
		// Each start of the app is a new process on a phone, with these statics at their defaults.
		HomeActivity.connectState = false;
		HomeActivity.isInvalidDevice = true;
		app = RuntimeEnvironment.getApplication();
		// Any bind to BluetoothLeService gets this binder, so the app talks to a real service
		// instance created here.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
				Robolectric.buildService(BluetoothLeService.class).create().get().onBind(null));
		wheel = new WheelStandIn(app, "ROCKWHEEL", ADDR);
	}

	void startMain() {
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Right after start the home tab is current, so the current activity is the HomeActivity.
		home = (HomeActivity) main.getCurrentActivity();
		idle();
	}

	/** Starts with the wheel remembered, so the app connects by itself, and answers its serial query. */
	void startConnected(String name) {
		SharefMgr.setLastAddr(app, ADDR);
		startMain();
		linkUp();
		// The 0xBB reply carries the name from byte 2, which leaves room for 14 characters before
		// the code at byte 16. A longer name overwrites the code.
		byte[] reply = frame(0xBB);
		for (int i = 0; i < name.length(); i++) {
			reply[2 + i] = (byte) name.charAt(i);
		}
		wheel.send(reply);
		idle();
	}

	/** Levels 20, 25 and 30 km/h, spare 15 km/h. */
	static final byte[] LEVELS = frame(0xB5, 0, 0, 20, 0, 25, 0, 30, 0, 15, 0);

	/** Connects, opens a settings entry and answers its read request; returns the screen. */
	View open(int entry) {
		startConnected("ROCKWHEEL");
		main.getTabWidget().getChildTabViewAt(1).performClick();
		main.findViewById(entry).performClick();
		idle();
		// Fails unless opening the entry made the app send a 0x98 frame first; the levels are
		// answered after it, as a wheel would do.
		assertNotNull(lastFrame(0x98));
		wheel.send(LEVELS);
		idle();
		// The view is fetched after the levels arrive, so it already shows them.
		return main.getFragmentManager().findFragmentById(R.id.settings).getView();
	}

	/** Drags the dial's node to the given angle, 0 pointing up and clockwise positive. */
	static void turnDial(View screen, double degrees) {
		// Places the point on a circle of radius 80 around (100,100), with y growing downwards.
		// For example, 0° gives (100,20), 90° gives (180,100) and -28° gives about (62.4,29.4).
		// Only an ACTION_MOVE is dispatched, with no down or up event, so the dial must act on
		// moves alone.
		double rad = Math.toRadians(degrees);
		screen.findViewById(R.id.chooser).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
				(float) (100 + 80 * Math.sin(rad)), (float) (100 - 80 * Math.cos(rad)), 0));
	}

	static int background(View screen, int id) {
		// Gives the drawable resource id the background was created from, so tests can compare it
		// with R.drawable ids.
		return shadowOf(screen.findViewById(id).getBackground()).getCreatedFromResId();
	}

	static void idle() {
		// Runs everything already due on the main looper, but not delayed tasks whose time has not
		// yet come.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the time pass that the wheel's link takes to come up. */
	static void linkUp() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(WheelStandIn.LINK_DELAY_MS));
	}

	/** A 20-byte frame with the given code in byte 16 and the given bytes from byte 2 on. */
	static byte[] frame(int code, int... body) {
		// Layout: 0xAA 0x55 header, body from byte 2, code in byte 16, then 0x14 0x5A 0x5A. More
		// than 14 body values overwrite the code, and more than 18 throw. For example, frame(0xA4,
		// 1, 0) sets byte 2 to 1, byte 3 to 0 and byte 16 to 0xA4.
		byte[] f = new byte[20];
		f[0] = (byte) 0xAA;
		f[1] = 0x55;
		for (int i = 0; i < body.length; i++) {
			f[2 + i] = (byte) body[i];
		}
		f[16] = (byte) code;
		f[17] = 0x14;
		f[18] = 0x5A;
		f[19] = 0x5A;
		return f;
	}

	/** The last frame the wheel received with this code, or null. */
	byte[] lastFrame(int code) {
		byte[] found = null;
		// The loop never stops early, so the latest matching frame wins.
		for (byte[] f : wheel.received()) {
			// Masks because Java bytes are signed: 0xBB is stored as -69, and -69 & 0xff gives
			// 187, which equals the int code.
			if ((f[16] & 0xff) == code) {
				found = f;
			}
		}
		return found;
	}

	String tip() {
		// Reads the message line of the home screen's progress dialog, where the app shows its
		// status tips.
		return ((TextView) home.progressDialog.findViewById(R.id.message)).getText().toString();
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The canvas a view draws on, to read its drawn text and arcs. */
	static ShadowCanvas drawn(View view) {
		// A Canvas without a bitmap is enough here, because the shadow records the draw calls, and
		// those records are all the tests read.
		Canvas canvas = new Canvas();
		view.draw(canvas);
		return shadowOf(canvas);
	}

	static List<String> drawnText(View view) {
		ShadowCanvas canvas = drawn(view);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
			texts.add(canvas.getDrawnTextEvent(i).text);
		}
		return texts;
	}
}
