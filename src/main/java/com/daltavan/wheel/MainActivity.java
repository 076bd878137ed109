/*
 * Builds the three tabs in onCreate. Home and about run as embedded activities, while settings is
 * a view inside this layout. Clicks on the two settings entries add a fragment over that view.
 */
package com.daltavan.wheel;

import android.app.Fragment;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;

/**
 * Holds the dashboard, the settings and the about screen as tabs. The settings tab lists two
 * entries; each puts its fragment over them onto the back stack, and the fragment's back button
 * pops it.
 */
public class MainActivity extends TabActivity implements View.OnClickListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; Android throws if a window feature is requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.layout_main);

		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("home").setIndicator(getString(R.string.tab_home))
				.setContent(new Intent(this, HomeActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("settings").setIndicator(getString(R.string.tab_settings))
				.setContent(R.id.settings));
		tabHost.addTab(tabHost.newTabSpec("about").setIndicator(getString(R.string.tab_about))
				.setContent(new Intent(this, AboutActivity.class)));

		findViewById(R.id.alarm_speed_entry).setOnClickListener(this);
		findViewById(R.id.spare_speed_entry).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Fragment fragment;
		// Any id other than the alarm entry opens QiaobanFragment, so only the two registered
		// entries may use this listener.
		if (v.getId() == R.id.alarm_speed_entry) {
			fragment = new AlarmSpeedFragment();
		} else {
			fragment = new QiaobanFragment();
		}
		// add, rather than replace, leaves the entry list underneath. The back-stack entry lets
		// popping it show the list again.
		getFragmentManager().beginTransaction().add(R.id.settings, fragment)
				.addToBackStack(null).commit();
	}
}
