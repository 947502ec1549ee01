/*
 * Points WebServiceHelper at a local port with nothing listening and checks that login reports
 * errorCode -1.
 */
package com.mm.android.hsy.webservice;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;

/** What the screens rest on and no screen test reaches: a service that can't be reached gives -1. */
@RunWith(RobolectricTestRunner.class)
public class WebServiceHelperTest {

	@Test
	public void unreachableServiceGivesMinusOne() throws Exception {
		int port;
		// Binding port 0 gets a free port, and closing the socket straight away leaves nothing
		// listening on it.
		try (ServerSocket closed = new ServerSocket(0)) {
			port = closed.getLocalPort();
		}
		WebServiceHelper.setURL("127.0.0.1:" + port);
		assertEquals(-1, WebServiceHelper.getInstance().login("demo", "demo123", "phone-1").errorCode);
	}
}
