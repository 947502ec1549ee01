/*
 * Test helpers shared by the UI and service tests. start launches a fresh service and points
 * WebServiceHelper at it, and it must run before login, which signs in and fills the
 * UserInfoHelper singleton the screens read. smsCode briefly redirects the service's static
 * console stream to capture a verification code.
 */
package com.mm.android.hsy;

import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.WebServiceHelper;
import com.mm.android.hsy.webservice.entity.LoginResult;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import server.CloudServer;

/** Starts the cloud-service replacement on a free port and signs in as the screens expect. */
public final class TestCloud {
	private TestCloud() {
	}

	/** A fresh service (seeded state) on 127.0.0.1, with WebServiceHelper pointed at it. */
	public static CloudServer start() throws Exception {
		// Port 0 lets the server pick a free port, so tests never clash over a fixed one.
		CloudServer server = new CloudServer(0);
		server.start();
		WebServiceHelper.setURL("127.0.0.1:" + server.getPort());
		return server;
	}

	/** Runs the request that sends an SMS and returns the code the service printed for the phone. */
	public static String smsCode(String phone, Runnable send) {
		// CloudServer.out is a static stream, so it is swapped only while send runs and is
		// restored in finally even if the request throws.
		PrintStream old = CloudServer.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		CloudServer.out = new PrintStream(console, true);
		try {
			send.run();
		} finally {
			CloudServer.out = old;
		}
		// Every match is scanned and the last one is kept, so when several codes went to the phone
		// the newest is returned; the result is null when none was printed.
		Matcher m = Pattern.compile("SMS to " + Pattern.quote(phone) + ": (\\d+)").matcher(console.toString());
		String code = null;
		while (m.find()) {
			code = m.group(1);
		}
		return code;
	}

	/** Signs in and loads the device list into UserInfoHelper, as login and the main screen do. */
	public static UserInfoHelper login(String name, String password) {
		LoginResult r = WebServiceHelper.getInstance().login(name, password, "test-phone");
		// Only errorCode 1 counts as success; any other value stops the test with that code in the
		// message.
		if (r.errorCode != 1) {
			throw new IllegalStateException("login failed: " + r.errorCode);
		}
		UserInfoHelper user = UserInfoHelper.getInstance();
		user.mSession = r.session;
		user.mUserId = r.userId;
		user.mName = r.userName;
		user.mPassword = password;
		// The device list is fetched with the new session, so later getDevice lookups see the
		// devices the service holds for this user.
		user.setDeviceList(WebServiceHelper.getInstance().getDeviceList(r.session));
		return user;
	}
}
