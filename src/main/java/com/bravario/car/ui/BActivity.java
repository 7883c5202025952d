/*
 * Registers each subclass screen in one static list when it is created and drops it when it is
 * destroyed, which lets exit finish whatever is still open from any screen.
 */
package com.bravario.car.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of every screen of the app. It keeps the open screens so that exit() can close them all.
 */
public class BActivity extends FragmentActivity {

	/**
	 * Static, so it holds the screens for the whole process; an activity leaves the list only
	 * through onDestroy.
	 */
	private static final List<Activity> sActivities = new ArrayList<Activity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sActivities.add(this);
	}

	@Override
	protected void onDestroy() {
		sActivities.remove(this);
		super.onDestroy();
	}

	/** Closes every open screen of the app. */
	protected void exit() {
		// Loops over a copy so that screens leaving sActivities do not disturb the iteration.
		for (Activity activity : new ArrayList<Activity>(sActivities)) {
			activity.finish();
		}
	}
}
