/*
 * Registers a new account through RegisterTwoActivity against a local test service. The first test
 * opens the screen from the login screen's register link, using the address typed there. It gets
 * the SMS code from the service, completes the registration and logs in as the new user. The
 * second test points the service address at a port that never answers and checks that back still
 * closes the screen at once while the code request is pending.
 */
package com.mm.android.hsy.ui;

import static com.mm.android.hsy.ui.Screens.toast;
import static com.mm.android.hsy.ui.Screens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.mm.android.hsy.R;
import com.mm.android.hsy.TestCloud;
import com.mm.android.hsy.webservice.WebServiceHelper;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterTwoActivityTest {
	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = TestCloud.start();
		Screens.nextTap();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void registerWithCodeFromServiceThenLogIn() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The typed address is the one the register screen's requests go to.
		type(login, R.id.login_url, "127.0.0.1:" + server.getPort());
		login.findViewById(R.id.login_register).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(RegisterTwoActivity.class.getName(), next.getComponent().getClassName());

		final RegisterTwoActivity register = Robolectric.buildActivity(RegisterTwoActivity.class, next).setup().get();
		type(register, R.id.register_user, "newcomer");
		type(register, R.id.register_password, "secret1");
		type(register, R.id.register_pd_confirm, "secret1");
		type(register, R.id.register_phone, "13800000009");
		// Taps for a code and waits for its toast, while the code sent to the phone is captured;
		// toast's checked Exception is rethrown as an AssertionError.
		String code = TestCloud.smsCode("13800000009", () -> {
			register.findViewById(R.id.register_getAuth).performClick();
			try {
				toast("Verification code sent");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertNotNull(code);

		type(register, R.id.register_authcode, code);
		// Waits out the 500 ms dialog gap so that the completion request can open its dialog.
		Screens.nextTap();
		register.findViewById(R.id.register_complete).performClick();
		toast("Registered");
		// Runs the main looper's tasks for one second, so the screen finishes after the
		// "Registered" toast.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertTrue(register.isFinishing());
		// The new account logs in, with code 1.
		assertEquals(1, WebServiceHelper.getInstance().login("newcomer", "secret1", "test-phone").errorCode);
	}

	@Test
	public void backLeavesAtOnceWhileTheServiceIsSilent() throws Exception {
		try (ServerSocket silent = new ServerSocket(0)) {
			WebServiceHelper.setURL("127.0.0.1:" + silent.getLocalPort());
			RegisterTwoActivity register = Robolectric.buildActivity(RegisterTwoActivity.class).setup().get();
			type(register, R.id.register_user, "newcomer");
			type(register, R.id.register_password, "secret1");
			type(register, R.id.register_pd_confirm, "secret1");
			type(register, R.id.register_phone, "13800000009");
			register.findViewById(R.id.register_getAuth).performClick();
			// The code button stays disabled while its request is waiting on the silent port.
			assertFalse(register.findViewById(R.id.register_getAuth).isEnabled());
			Screens.backLeavesAtOnce(register);
		}
	}
}
