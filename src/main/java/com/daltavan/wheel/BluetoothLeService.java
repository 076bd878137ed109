/*
 * Keeps at most one GATT connection. connect closes any earlier one. Once the link is up, the GATT
 * callback discovers services and subscribes to notifications on the serial characteristic, and
 * only then stores the characteristic and reports the link as up. Writes go through that stored
 * characteristic, so they are dropped until discovery has finished and again after any disconnect.
 * initialize must run before scanning or connecting, because both use the adapter it sets without
 * a null check. Results reach the rest of the app only as broadcasts.
 */
package com.daltavan.wheel;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * Talks to the wheel over Bluetooth LE: scans, connects, and writes and receives 20-byte frames on
 * the wheel's serial characteristic. Found wheels are broadcast as "bluetooth_device" (extras
 * "name" and "addr"), the connection state as "bluetooth_connection_state" (boolean extra of that
 * name) and each frame from the wheel as "bluetooth_data" (byte[] extra "data").
 */
public class BluetoothLeService extends Service {
	private final static String TAG = BluetoothLeService.class.getSimpleName();
	private final static UUID SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	private final static UUID SERIAL_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	/**
	 * This is the standard Bluetooth client characteristic configuration descriptor; writing the
	 * enable-notification value to it makes the wheel push frames.
	 */
	private final static UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final IBinder mBinder = new LocalBinder();
	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCharacteristic mCharacteristic;

	/**
	 * Hands bound clients this same service object, so they call its methods directly in the same
	 * process.
	 */
	public class LocalBinder extends Binder {
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/** Takes the Bluetooth adapter; false where the device has none. */
	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		if (manager != null) {
			mBluetoothAdapter = manager.getAdapter();
		}
		return mBluetoothAdapter != null;
	}

	/**
	 * Fires for every advertisement received, so one wheel is broadcast many times;
	 * ScanDevicesActivity drops the repeats by address.
	 */
	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			Intent intent = new Intent("bluetooth_device");
			intent.putExtra("name", device.getName());
			intent.putExtra("addr", device.getAddress());
			sendBroadcast(intent);
		}
	};

	public void scanLeDevice(boolean enable) {
		if (enable) {
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		} else {
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}
	}

	/**
	 * Closes the old GATT rather than only disconnecting it, which releases its client. It clears
	 * the characteristic so that writes are dropped until the new link finishes discovery.
	 * autoConnect false asks for one direct connection attempt.
	 */
	public void connect(String address) {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.close();
		}
		mCharacteristic = null;
		BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
		mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
	}

	/**
	 * Only asks the stack to disconnect. The GATT object lives on until the next connect closes
	 * it, and the characteristic is cleared in onConnectionStateChange.
	 */
	public void disconnect() {
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
		}
	}

	/** Writes one frame to the wheel; dropped while no wheel is connected. */
	public void writeBluetoothGattCharacteristic(byte[] data) {
		if (mBluetoothGatt == null || mCharacteristic == null) {
			Log.w(TAG, "not connected, frame dropped");
			return;
		}
		// writeCharacteristic sends the value stored on the characteristic object, so setValue
		// must come first.
		mCharacteristic.setValue(data);
		mBluetoothGatt.writeCharacteristic(mCharacteristic);
	}

	private void broadcastConnectionState(boolean connected) {
		Intent intent = new Intent("bluetooth_connection_state");
		intent.putExtra("bluetooth_connection_state", connected);
		sendBroadcast(intent);
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// A successful connect only starts discovery; the connected broadcast waits for
			// onServicesDiscovered. Any disconnect, whatever its status, clears the characteristic
			// and broadcasts false. Other states, such as connecting, are ignored.
			if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				mCharacteristic = null;
				broadcastConnectionState(false);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// getService gives null when the wheel lacks the serial service, so this one null
			// check covers a missing service and a missing characteristic. Either way the link is
			// dropped, which later broadcasts false through onConnectionStateChange.
			BluetoothGattService service = gatt.getService(SERIAL_SERVICE);
			BluetoothGattCharacteristic characteristic =
					service == null ? null : service.getCharacteristic(SERIAL_CHARACTERISTIC);
			if (characteristic == null) {
				Log.e(TAG, "no serial characteristic on " + gatt.getDevice().getAddress());
				gatt.disconnect();
				return;
			}
			// This turns on local delivery of notifications, while the descriptor write asks the
			// wheel itself to send them. If the descriptor is missing, only the remote step is
			// skipped.
			gatt.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG);
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);
			}
			// The characteristic is stored only after the subscription is requested, so writes
			// work from the moment true is broadcast.
			mCharacteristic = characteristic;
			broadcastConnectionState(true);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			Intent intent = new Intent("bluetooth_data");
			// Nothing checks length or header here; every notification is forwarded, and receivers
			// must validate it.
			intent.putExtra("data", characteristic.getValue());
			sendBroadcast(intent);
		}
	};
}
