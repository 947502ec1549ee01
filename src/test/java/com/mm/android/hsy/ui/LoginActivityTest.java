/*
 * Tests the login screen's input checks and outcomes against a fresh test cloud server. setUp
 * clears any session, builds the screen and types this server's address into the URL field;
 * tapLogin fills in the name and password and taps the button. Refused input must leave no
 * activity started. A good login must start MainActivity and fill UserInfoHelper, and with
 * remember checked it must save the name and address in PreferencesHelper.
 */
package com.mm.android.hsy.ui;

import static com.mm.android.hsy.ui.Screens.toast;
import static com.mm.android.hsy.ui.Screens.type;
import static com.mm.android.hsy.ui.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.mm.android.hsy.R;
import com.mm.android.hsy.TestCloud;
import com.mm.android.hsy.db.PreferencesHelper;
import com.mm.android.hsy.webservice.UserInfoHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private CloudServer server;
	private LoginActivity login;

	@Before
	public void setUp() throws Exception {
		server = TestCloud.start();
		Screens.nextTap();
		// UserInfoHelper is a singleton shared by every test in the run, so a session left by an
		// earlier test is cleared before the screen is built.
		UserInfoHelper.getInstance().mSession = null;
		login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The address carries the port this server was started on, so the screen talks to this
		// test's server.
		type(login, R.id.login_url, "127.0.0.1:" + server.getPort());
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void tapLogin(String name, String password) {
		type(login, R.id.login_username, name);
		type(login, R.id.login_password, password);
		login.findViewById(R.id.login_login).performClick();
	}

	@Test
	public void emptyNameAndShortPasswordAreRefused() throws Exception {
		tapLogin("", "demo123");
		toast("Please enter the user name");
		// demo1 has five characters, one short of the minimum.
		tapLogin("demo", "demo1");
		toast("The password must have at least 6 characters");
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void registeredAccountOpensMainWithSessionAndRememberKeepsName() throws Exception {
		login.findViewById(R.id.login_remember).performClick();
		tapLogin("demo", "demo123");
		// peek leaves the intent in place, so the next line can still take it.
		Screens.until("next screen", () -> shadowOf(login).peekNextStartedActivity() != null);
		Intent main = shadowOf(login).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertNotNull(UserInfoHelper.getInstance().mSession);
		assertEquals("demo", UserInfoHelper.getInstance().mName);
		// an English-language phone signs in with its GCM registration id as the phone id
		assertTrue(UserInfoHelper.getInstance().mPhoneId.startsWith("gcm-"));
		assertEquals(GCMRegistrar.getRegistrationId(login), UserInfoHelper.getInstance().mPhoneId);
		PreferencesHelper preferences = PreferencesHelper.getInstance(login);
		assertTrue(preferences.isRemember());
		assertEquals("demo", preferences.getUserName());
		// The saved URL is exactly the text typed in setUp.
		assertEquals("127.0.0.1:" + server.getPort(), preferences.getServiceURL());
	}

	@Test
	public void wrongPasswordAndUnknownNameShowTheirMessages() throws Exception {
		tapLogin("demo", "wrong12");
		toast("Wrong user name or password");
		Screens.nextTap();
		tapLogin("nobody", "wrong12");
		// An unknown name gets a different message than a wrong password and also empties the
		// password field; the wait covers both together.
		Screens.until("login failed, password emptied", () -> "Login failed".equals(ShadowToast.getTextOfLatestToast()) && text(login, R.id.login_password).isEmpty());
		assertNull(shadowOf(login).getNextStartedActivity());
	}
}
