package com.mm.android.hsy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TextView;

import com.mm.android.hsy.TestCloud;
import com.mm.android.hsy.app.App;
import com.mm.android.hsy.service.BindP2PService;
import com.mm.android.hsy.service.SoftAPService;
import com.mm.android.hsy.webservice.UserInfoHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = TestCloud.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private MainActivity start() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("isPush", false))
				.setup().get();
		for (int i = 0; i < 200 && App.getUnReadCount() == 0; i++) {
			Thread.sleep(25);
		}
		ShadowLooper.idleMainLooper();
		return main;
	}

	@Test
	public void alarmTabShowsUnreadCount() throws Exception {
		TestCloud.login("demo", "demo123");
		MainActivity main = start();
		TextView alarmTab = (TextView) shadowOf(shadowOf(main.getTabHost()).getSpecByTag("alarm")).getIndicatorAsView();
		assertEquals("Alarms (8)", alarmTab.getText().toString());
	}

	@Test
	public void exitReturnsOne() throws Exception {
		TestCloud.login("demo", "demo123");
		MainActivity main = start();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.isFinishing());
		assertEquals(1, shadowOf(main).getResultCode());
	}

	@Test
	public void logOutClearsTheSession() throws Exception {
		TestCloud.login("demo", "demo123");
		MainActivity main = start();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(main.isFinishing());
		assertEquals(0, shadowOf(main).getResultCode());
		assertNull(UserInfoHelper.getInstance().mSession);
		assertNull(UserInfoHelper.getInstance().getDeviceList());
		assertEquals(0, App.getUnReadCount());
		assertTrue(App.getAlarmList().isEmpty());
		assertEquals(SoftAPService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
		assertEquals(BindP2PService.class.getName(), shadowOf(main).getNextStoppedService().getComponent().getClassName());
	}
}
