/*
 * Wires a shadowed adapter, device and GATT so the app's real service code runs against them, with
 * a Recorder around the app's callback to capture its writes.
 */
package com.daltavan.wheel.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the wheel, a Bluetooth LE device, played through Robolectric's Bluetooth shadows.
 * It is found by an LE scan under its name and address, accepts a GATT connection offering the
 * serial service 0000ffe0 with its characteristic 0000ffe1, keeps every frame the app writes in
 * order, delivers the frames it is handed as notifications, and can drop the connection. It has
 * no protocol logic of its own: whoever drives it hands it the frames.
 */
public class WheelStandIn {
	/** How long the link takes to come up once the app asks to connect. */
	public static final long LINK_DELAY_MS = 100;
	private final BluetoothAdapter adapter;
	private final BluetoothDevice device;
	private final BluetoothGattCharacteristic serial;
	private final List<byte[]> received = new ArrayList<byte[]>();
	private BluetoothGatt gatt;
	private BluetoothGattCallback app;

	public WheelStandIn(Context context, String name, final String address) {
		adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		shadowOf(adapter).setEnabled(true);
		device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		final BluetoothGattService service = new BluetoothGattService(
				UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
		serial = new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
				BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PERMISSION_WRITE);
		service.addCharacteristic(serial);
		shadowOf(device).setGattConnectionInterceptor(newGatt -> {
			gatt = newGatt;
			final ShadowBluetoothGatt shadow = shadowOf(newGatt);
			shadow.addDiscoverableService(service);
			shadow.allowCharacteristicNotification(serial);
			app = shadow.getGattCallback();
			shadow.setGattCallback(new Recorder());
			// The link comes up a moment later, as over the air.
			new Handler(Looper.getMainLooper()).postDelayed(() -> shadow.notifyConnection(address), LINK_DELAY_MS);
		});
	}

	/** Answers the app's running LE scans. */
	public void advertise() {
		for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
			// Every report carries rssi -60 and an empty scan record, unlike a real advertisement,
			// which carries the device's advertising data.
			callback.onLeScan(device, -60, new byte[0]);
		}
	}

	/** Sends one frame to the app as a notification. */
	public void send(byte[] frame) {
		serial.setValue(frame);
		// Calls the app's callback directly on the caller's thread, whereas Android delivers
		// notifications on a background thread.
		app.onCharacteristicChanged(gatt, serial);
	}

	/** Drops the connection, as when the wheel is switched off or out of range. */
	public void drop() {
		shadowOf(gatt).notifyDisconnection(device.getAddress());
	}

	/** The frames the app wrote, oldest first. */
	public List<byte[]> received() {
		return received;
	}

	/** Passes the shadows' callbacks on to the app's, keeping each frame it writes. */
	private class Recorder extends BluetoothGattCallback {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			app.onConnectionStateChange(g, status, newState);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			app.onServicesDiscovered(g, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
			received.add(c.getValue().clone());
			app.onCharacteristicWrite(g, c, status);
		}
	}
}
