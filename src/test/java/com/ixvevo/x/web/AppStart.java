/*
 * The test finds the launcher through the package's launch intent instead of naming a class, so it
 * follows whichever activity the manifest marks as launcher.
 */
package com.ixvevo.x.web;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's start: launches its launcher activity in Robolectric and prints what the screen shows. */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		// setup() drives the activity through create, start and resume, so its list is filled
		// before it is read.
		Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();

		System.out.println("Screen: " + activity.getTitle());
		// The cast throws ClassCastException if the launcher is not a ListActivity; each row
		// prints through its toString().
		ListAdapter rows = ((ListActivity) activity).getListAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			System.out.println("  " + rows.getItem(i));
		}
	}
}
