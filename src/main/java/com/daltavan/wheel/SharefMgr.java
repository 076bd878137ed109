/*
 * Reads and writes one string under last_addr in the private preferences file wheel.
 */
package com.daltavan.wheel;

import android.content.Context;

/**
 * Remembers the address of the last wheel that connected, so the app can reconnect on its next
 * start.
 */
public class SharefMgr {
	private static final String PREFS_NAME = "wheel";
	private static final String LAST_ADDR = "last_addr";

	/** The remembered address, or "" when none was saved. */
	public static String getLastAddr(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(LAST_ADDR, "");
	}

	public static void setLastAddr(Context context, String addr) {
		// apply writes to disk in the background, yet a getLastAddr right afterwards already sees
		// the new value.
		context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(LAST_ADDR, addr).apply();
	}
}
