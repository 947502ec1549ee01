/*
 * Checks that BindP2PService binds exactly the online devices of the signed-in user. The service
 * is created after a login and after P2PHelper's ports are cleared, and then the test polls,
 * because the binding is done off the test thread.
 */
package com.mm.android.hsy.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dh.mm.android.client.P2PHelper;
import com.mm.android.hsy.TestCloud;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class BindP2PServiceTest {
	private CloudServer server;
	private ServiceController<BindP2PService> controller;

	@After
	public void tearDown() {
		controller.destroy();
		server.stop();
	}

	@Test
	public void bindsTheOnlineDevices() throws Exception {
		server = TestCloud.start();
		TestCloud.login("demo", "demo123");
		// Clears earlier bindings so that isBound reflects only what this service does.
		P2PHelper.instance().deleteAllPort();
		controller = Robolectric.buildService(BindP2PService.class).create();
		// Runs work posted to the main looper so that the service's start-up can proceed.
		ShadowLooper.idleMainLooper();
		P2PHelper p2p = P2PHelper.instance();
		List<String> online = Arrays.asList("HSY1C0001", "HSY4D0002", "HSY8N0003", "HSY1C0005", "HSY1C0006");
		// Polls for up to 400 × 25 ms = 10 s and stops early once every online device is bound.
		for (int i = 0; i < 400 && !online.stream().allMatch(p2p::isBound); i++) {
			Thread.sleep(25);
		}
		for (String code : online) {
			assertTrue(code, p2p.isBound(code));
		}
		// A device outside the online list must stay unbound.
		assertFalse(p2p.isBound("HSY1C0004"));
	}
}
