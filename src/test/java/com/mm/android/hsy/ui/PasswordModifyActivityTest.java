/*
 * Walks through the password reset and its error paths against a local test service. The first
 * test starts on the login screen with remember-me on and a stale password stored, goes on to the
 * forget screen, gets an SMS code from the service, sets a new password on the modify screen, and
 * checks that the new password replaced the old one for the next automatic login. The second test
 * gives the modify screen a wrong code. The third checks that back still leaves at once while a
 * request to a silent port is pending.
 */
package com.mm.android.hsy.ui;

import static com.mm.android.hsy.ui.Screens.toast;
import static com.mm.android.hsy.ui.Screens.type;
import static com.mm.android.hsy.ui.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.mm.android.hsy.R;
import com.mm.android.hsy.TestCloud;
import com.mm.android.hsy.db.PreferencesHelper;
import com.mm.android.hsy.webservice.WebServiceHelper;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class PasswordModifyActivityTest {
	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = TestCloud.start();
		// Waits out DialogHelper's 500 ms gap, so the first tap in a test can open its progress
		// dialog.
		Screens.nextTap();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void forgottenPasswordResetWithCodeLogsInAndIsOffered() throws Exception {
		// a user who keeps remember-me on, with an outdated password stored, asks for a reset on the login screen
		PreferencesHelper preferences = PreferencesHelper.getInstance(RuntimeEnvironment.getApplication());
		preferences.setRemember(true);
		preferences.saveUserName("demo");
		preferences.savePassword("oldpass1");
		// Points the stored service address at this test's server port, so the automatic login
		// goes there.
		preferences.saveServiceURL("127.0.0.1:" + server.getPort());
		ActivityController<LoginActivity> first = Robolectric.buildActivity(LoginActivity.class).setup();
		// With the stale password the automatic login fails and shows a toast.
		Screens.until("the automatic login to fail", () -> ShadowToast.getTextOfLatestToast() != null);
		Screens.nextTap();
		first.get().findViewById(R.id.login_forget).performClick();
		// The "forgot password" link starts PasswordForgetActivity, and its intent is replayed
		// here.
		Intent open = shadowOf(first.get()).getNextStartedActivity();
		final PasswordForgetActivity forget = Robolectric.buildActivity(PasswordForgetActivity.class, open).setup().get();
		type(forget, R.id.forget_phone, "13800000001");
		// toast throws a checked Exception that the callback cannot pass on, so it is rethrown as
		// an AssertionError.
		String code = TestCloud.smsCode("13800000001", () -> {
			forget.findViewById(R.id.forget_getAuth).performClick();
			try {
				toast("Verification code sent");
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		assertNotNull(code);
		type(forget, R.id.forget_authcode, code);
		Screens.nextTap();
		forget.findViewById(R.id.forget_next).performClick();
		// The next screen only starts after the service has checked the code, so the test polls
		// for it.
		Screens.until("next screen", () -> shadowOf(forget).peekNextStartedActivity() != null);
		Intent next = shadowOf(forget).getNextStartedActivity();
		assertEquals(PasswordModifyActivity.class.getName(), next.getComponent().getClassName());

		PasswordModifyActivity modify = Robolectric.buildActivity(PasswordModifyActivity.class, next).setup().get();
		assertEquals("Account: demo", text(modify, R.id.password_modify_account));
		type(modify, R.id.password_modify_password, "newpass1");
		type(modify, R.id.password_modify_confirm, "newpass1");
		Screens.nextTap();
		modify.findViewById(R.id.password_modify_done).performClick();
		Screens.until("modify screen closing", () -> modify.isFinishing());
		assertEquals("Password changed", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(modify).getResultCode());
		// Hands RESULT_OK back to the forget screen, which then finishes too.
		shadowOf(forget).receiveResult(next, Activity.RESULT_OK, null);
		assertTrue(forget.isFinishing());
		// The old password is now refused with 1011, whereas the unchanged account in the next
		// test logs in with 1.
		assertEquals(1011, WebServiceHelper.getInstance().login("demo", "demo123", "test-phone").errorCode);

		// the login screen returned to is closed; the next one fills in the new password and signs in
		first.destroy();
		Screens.nextTap();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The stored password is now newpass1, so the modify screen saved it for remember-me.
		assertEquals("newpass1", text(login, R.id.login_password));
		Screens.until("next screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void differentPasswordsAndWrongCodeAreRefused() throws Exception {
		// Asks for a real code for the phone, so that the "wrong" code in the extras is refused by
		// the service and not for lack of any code.
		WebServiceHelper.getInstance().getAccountAuthCode("13800000001");
		Intent open = new Intent().putExtra("phone", "13800000001").putExtra("auth", "wrong").putExtra("userName", "");
		PasswordModifyActivity modify = Robolectric.buildActivity(PasswordModifyActivity.class, open).setup().get();
		type(modify, R.id.password_modify_password, "newpass1");
		type(modify, R.id.password_modify_confirm, "newpass2");
		modify.findViewById(R.id.password_modify_done).performClick();
		// The mismatch is reported and the screen stays open.
		toast("The passwords do not match");
		type(modify, R.id.password_modify_confirm, "newpass1");
		modify.findViewById(R.id.password_modify_done).performClick();
		toast("Wrong verification code");
		assertFalse(modify.isFinishing());
		// The password is unchanged, so demo123 still logs in with 1.
		assertEquals(1, WebServiceHelper.getInstance().login("demo", "demo123", "test-phone").errorCode);
	}

	@Test
	public void backFromTheForgetScreenLeavesAtOnceWhileTheServiceIsSilent() throws Exception {
		// Port 0 picks a free port; nothing is ever accepted on it, so requests sent there get no
		// reply.
		try (ServerSocket silent = new ServerSocket(0)) {
			WebServiceHelper.setURL("127.0.0.1:" + silent.getLocalPort());
			PasswordForgetActivity forget = Robolectric.buildActivity(PasswordForgetActivity.class).setup().get();
			type(forget, R.id.forget_phone, "13800000001");
			forget.findViewById(R.id.forget_getAuth).performClick();
			Screens.backLeavesAtOnce(forget);
		}
	}
}
