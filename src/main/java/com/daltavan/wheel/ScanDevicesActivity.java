/*
 * Listens for the service's scan broadcasts from onCreate to onDestroy and keeps two parallel
 * lists: addrs holds addresses and the adapter holds display lines.
 */
package com.daltavan.wheel;

import android.app.ListActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists each wheel the service's scan finds, once. A tap answers RESULT_FIRST_USER (1) with the
 * wheel's address in the extra "addr".
 */
public class ScanDevicesActivity extends ListActivity {
	/**
	 * Positions match the adapter's because both lists grow only together in onReceive, and
	 * onListItemClick relies on that.
	 */
	private final ArrayList<String> addrs = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		setListAdapter(adapter);
		registerReceiver(mReceiver, new IntentFilter("bluetooth_device"));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mReceiver);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent data = new Intent();
		data.putExtra("addr", addrs.get(position));
		setResult(RESULT_FIRST_USER, data);
		finish();
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String addr = intent.getStringExtra("addr");
			// Duplicates are detected by address only, so a repeat with a different name keeps the
			// first line. Two adverts from 00:11:22:33:44:55 give one row.
			if (!addrs.contains(addr)) {
				addrs.add(addr);
				adapter.add(intent.getStringExtra("name") + "\n" + addr);
			}
		}
	};
}
