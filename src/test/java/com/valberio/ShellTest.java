/*
 * Drives the main activity: its side menu, its tab switching, and its home tiles before and after
 * login. The GPS tests feed a fix through Robolectric's LocationManager shadow, which
 * LocationClient reads, then check that fix in the map text and in the share link.
 */
package com.valberio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.HorizontalScrollView;

import com.valberio.activity.HelperActivity;
import com.valberio.activity.LoginActivity;
import com.valberio.activity.MainActivity;
import com.valberio.activity.R;
import com.valberio.activity.RecordActivity;
import com.valberio.activity.RelativesActivity;
import com.valberio.activity.TrainActivity;
import com.valberio.activity.addimage.CreateBingLiActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ShellTest extends AppTest {
	/**
	 * Parallel to SCREENS: after login, the tile at index i must open SCREENS[i], so both arrays
	 * keep the same length and order.
	 */
	private static final int[] TILES = {R.id.iv_createBingLi, R.id.iv_train, R.id.iv_binglis, R.id.iv_relatives, R.id.iv_zhushou};
	private static final Class<?>[] SCREENS = {CreateBingLiActivity.class, TrainActivity.class, RecordActivity.class,
			RelativesActivity.class, HelperActivity.class};

	@Test
	public void startShowsTabsAndMenu() {
		MainActivity main = start(MainActivity.class);
		for (int id : new int[] {R.id.tv_zhanghao, R.id.tv_set, R.id.tv_version, R.id.tv_zhuxiao}) {
			assertFalse(text(main, id).isEmpty());
		}
		assertEquals("登录/注册", text(main, R.id.tv_userName));
		assertTrue(main.findViewById(R.id.iv_train).isShown());
		HorizontalScrollView menu = (HorizontalScrollView) main.findViewById(R.id.slidingmenu);
		// The closed menu sits at a positive scrollX; tapping the avatar scrolls it back to 0,
		// which the wait takes as open.
		int closed = menu.getScrollX();
		assertTrue(closed > 0);
		click(main, R.id.civ_top);
		waitFor(() -> menu.getScrollX() == 0);
		click(main, R.id.tv_GPS);
		// The map view may not exist until the tab is first opened, so each wait checks for null
		// before isShown.
		waitFor(() -> main.findViewById(R.id.mapView) != null && main.findViewById(R.id.mapView).isShown());
		assertFalse(main.findViewById(R.id.iv_train).isShown());
		click(main, R.id.tv_hardware);
		waitFor(() -> main.findViewById(R.id.rg_choose) != null && main.findViewById(R.id.rg_choose).isShown());
		assertFalse(main.findViewById(R.id.mapView).isShown());
		waitFor(() -> main.findViewById(R.id.lv_hardware) != null && main.findViewById(R.id.lv_hardware).isShown());
	}

	@Test
	public void homeTiles() {
		MainActivity main = start(MainActivity.class);
		for (int tile : TILES) {
			// Reset first, so that getTextOfLatestToast reads this tile's toast rather than the
			// one the previous tile left.
			ShadowToast.reset();
			click(main, tile);
			assertEquals("您还没有登录，请先登录！", ShadowToast.getTextOfLatestToast());
			next(main, LoginActivity.class);
		}
		login(newUser("韩梅梅"), "secret1");
		for (int i = 0; i < TILES.length; i++) {
			click(main, TILES[i]);
			next(main, SCREENS[i].asSubclass(Activity.class));
		}
	}

	/**
	 * Returns the controller, not the activity, so that a test can drive pause, stop and destroy
	 * itself.
	 */
	private static ActivityController<MainActivity> gpsTab() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		click(main.get(), R.id.tv_GPS);
		waitFor(() -> main.get().findViewById(R.id.mapView) != null);
		return main;
	}

	@Test
	public void gpsCentresOnTheFixAndSharesIt() {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(39.915);
		fix.setLongitude(116.404);
		fix.setAccuracy(20);
		LocationManager manager = (LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Set before the activity starts, so LocationClient.start() already finds this fix as the
		// last known GPS location and delivers it at once.
		shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(manager).simulateLocation(fix);
		ActivityController<MainActivity> screen = gpsTab();
		MainActivity main = screen.get();
		// The map text is formatted with Locale.US to six decimals, so 39.915 reads 39.915000; the
		// whole text is the failure message.
		assertTrue(text(main, R.id.mapView), text(main, R.id.mapView).contains("中心 39.915000,116.404000"));
		click(main, R.id.iv_send);
		// ShareUrlSearch answers through a post on the main looper, so the chooser is only started
		// after that post runs.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("http://map.example/s?l=39.915000,116.404000"));
		// One listener is registered while the tab is live; after destroy, none may remain.
		assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());
		screen.pause().stop().destroy();
		assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void gpsWithoutFixCannotShare() {
		MainActivity main = gpsTab().get();
		click(main, R.id.iv_send);
		waitForToast("对不起，没有定位到您的位置！");
	}
}
