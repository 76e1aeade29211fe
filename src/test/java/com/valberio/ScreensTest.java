/*
 * Lists the app's activities through its own package info and starts each one with a shared intent
 * of extras, asserting that a view sits in its content frame. Screens whose class name contains
 * ".Xue" get a copy of that intent that differs only in "id".
 */
package com.valberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.ViewGroup;

import com.valberio.bean.Device;
import com.valberio.bean.Relatives;
import com.valberio.bean.UserInfo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

public class ScreensTest extends AppTest {

	/** Every activity of the manifest opens with its layout, given the extras its callers put. */
	@Test
	public void everyActivityOpens() throws Exception {
		Relatives friend = new Relatives();
		friend.setId("1");
		friend.setGender("1");
		UserInfo info = new UserInfo();
		info.setId("1");
		Intent extras = new Intent().putExtra("mobile", "13800000000").putExtra("checkCode", "123456")
				.putExtra("info", info).putExtra("friendId", "1").putExtra("friend", friend).putExtra("id", 1)
				.putIntegerArrayListExtra("list_id", new ArrayList<>(Arrays.asList(1))).putExtra("intro", "")
				.putExtra("device", new Device()).putExtra("type", "血糖").putExtra("title", "寻物启事");
		// the measurement screens read their type id as a string
		Intent measure = new Intent(extras).putExtra("id", "1");
		ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		// Pinned at 45, so adding or removing an activity in the manifest fails here until this
		// number is changed.
		assertEquals(45, activities.length);
		for (ActivityInfo activity : activities) {
			// forName or asSubclass throws if a manifest entry has no class or names a class that
			// is not an Activity.
			Class<? extends Activity> screen = Class.forName(activity.name).asSubclass(Activity.class);
			Intent intent = new Intent(activity.name.contains(".Xue") ? measure : extras)
					.setClassName(RuntimeEnvironment.getApplication(), activity.name);
			Activity opened = start(screen, intent);
			// Child 0 of android.R.id.content is the root given to setContentView; null means no
			// layout was shown, and the activity name is the failure message.
			assertNotNull(activity.name, ((ViewGroup) opened.findViewById(android.R.id.content)).getChildAt(0));
		}
		waitFor(() -> true);
	}
}
