/*
 * Drives TrafficService under set network states and reads the byte counters it stores in the
 * "shadow_traffic" preferences. UidTrafficShadow gives fixed per-app totals (1000 sent, 3000
 * received). countOn sets the Wi-Fi and mobile network info, creates the service, and waits until
 * the service has written its first tick. Each test then checks which counters grew and by how
 * much.
 */
package com.mm.android.hsy.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = TrafficServiceTest.UidTrafficShadow.class)
public class TrafficServiceTest {

	/** Robolectric reports per-app counts as unsupported; this gives the app's UID real numbers. */
	@Implements(TrafficStats.class)
	public static class UidTrafficShadow {
		/**
		 * The fields are volatile because the service reads them from its own thread.
		 */
		static volatile long tx = 1000, rx = 3000;

		@Implementation
		protected static long getUidTxBytes(int uid) {
			return tx;
		}

		@Implementation
		protected static long getUidRxBytes(int uid) {
			return rx;
		}
	}

	private ServiceController<TrafficService> controller;

	@After
	public void tearDown() {
		if (controller != null) {
			controller.destroy();
		}
	}

	/** type -1: mobile on a device without Wi-Fi hardware (no Wi-Fi network info). */
	private SharedPreferences countOn(int type) throws InterruptedException {
		Context context = RuntimeEnvironment.getApplication();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		boolean wifi = type == ConnectivityManager.TYPE_WIFI;
		// A negative type leaves no Wi-Fi network info at all, which stands for a device without
		// Wi-Fi; otherwise Wi-Fi is connected only when type is TYPE_WIFI.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, type < 0 ? null : ShadowNetworkInfo.newInstance(
				wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		// Mobile is connected whenever Wi-Fi is not, including the no-Wi-Fi case.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
				wifi ? NetworkInfo.DetailedState.DISCONNECTED : NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true,
				wifi ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED));
		controller = Robolectric.buildService(TrafficService.class).create();
		SharedPreferences pref = context.getSharedPreferences("shadow_traffic", Context.MODE_PRIVATE);
		// Waits up to 100 × 50 ms = 5 s until "first" is false and "month" differs from "2000-01";
		// that default also matches the month seeded in the new-month test, so the wait lasts
		// until the service writes the current month.
		for (int i = 0; i < 100 && (pref.getBoolean("first", true) || pref.getString("month", "2000-01").equals("2000-01")); i++) {
			Thread.sleep(50);
		}
		return pref;
	}

	@Test
	public void countsMobileTrafficWhenOnlyMobileIsConnected() throws Exception {
		SharedPreferences pref = countOn(ConnectivityManager.TYPE_MOBILE);
		// On a first tick the totals are stored as they are: 1000 sent and 3000 received.
		assertEquals(1000, pref.getLong("send", 0));
		assertEquals(3000, pref.getLong("rev", 0));
		// Wi-Fi is disconnected in this case, so the Wi-Fi counter stays untouched.
		assertEquals(0, pref.getLong("wisend", 0));
		assertTrue(pref.getString("month", "").matches("\\d{4}-\\d{2}"));
	}

	@Test
	public void aNewMonthCountsOnlyTheBytesSinceLastMonthsLastTick() throws Exception {
		// Seeds a previous month whose last tick saw totals of 400 sent and 1000 received, with
		// the same values as that month's counts.
		RuntimeEnvironment.getApplication().getSharedPreferences("shadow_traffic", Context.MODE_PRIVATE).edit()
				.putString("month", "2000-01").putBoolean("first", false).putLong("besend", 400)
				.putLong("berev", 1000).putLong("send", 400).putLong("rev", 1000).commit();
		SharedPreferences pref = countOn(ConnectivityManager.TYPE_MOBILE);
		// The new month counts only the growth since that tick: 1000 − 400 = 600 sent and 3000 −
		// 1000 = 2000 received.
		assertEquals(600, pref.getLong("send", 0));
		assertEquals(2000, pref.getLong("rev", 0));
	}

	@Test
	public void countsMobileTrafficOnADeviceWithoutWifi() throws Exception {
		SharedPreferences pref = countOn(-1);
		assertEquals(1000, pref.getLong("send", 0));
		assertEquals(3000, pref.getLong("rev", 0));
	}

	@Test
	public void countsWifiTrafficWhenWifiIsConnected() throws Exception {
		SharedPreferences pref = countOn(ConnectivityManager.TYPE_WIFI);
		assertEquals(1000, pref.getLong("wisend", 0));
		assertEquals(3000, pref.getLong("wirev", 0));
		// Wi-Fi traffic leaves the mobile counter at 0.
		assertEquals(0, pref.getLong("send", 0));
	}
}
