package com.mm.android.hsy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.mm.android.hsy.R;
import com.mm.android.hsy.TestCloud;
import com.mm.android.hsy.ui.CamreaReNameActivity;
import com.mm.android.hsy.ui.RegisterTwoActivity;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.WebServiceHelper;
import com.mm.android.hsy.widget.DialogHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

import server.CloudServer;

/** The input rules of util/Utils as the register and rename screens apply them (Chinese UI: phone numbers are checked). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class InputRulesTest {

	private CloudServer server;
	private ActivityController<?> controller;

	@Before
	public void setUp() throws Exception {
		server = TestCloud.start();
		// DialogHelper shows no progress dialog while one shows or within 500 ms of the last one.
		DialogHelper.instance().dismissProgressDialog();
		Thread.sleep(500);
	}

	@After
	public void tearDown() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		server.stop();
	}

	private static void waitFor(Callable<Boolean> done) throws Exception {
		for (long end = System.nanoTime() + 5_000_000_000L; System.nanoTime() < end; Thread.sleep(10)) {
			ShadowLooper.idleMainLooper();
			if (done.call()) {
				return;
			}
		}
		throw new AssertionError("timed out");
	}

	private static EditText edit(android.app.Activity a, int id, String text) {
		EditText e = (EditText) a.findViewById(id);
		e.setText(text);
		e.setError(null);
		return e;
	}

	/** Fills the form, taps the view and gives the first field showing an error, as "field: message". */
	private static String refused(RegisterTwoActivity a, int tap, String name, String pwd, String confirm, String phone) {
		int[] ids = { R.id.register_user, R.id.register_password, R.id.register_pd_confirm, R.id.register_phone, R.id.register_authcode };
		String[] values = { name, pwd, confirm, phone, "" };
		for (int i = 0; i < ids.length; i++) {
			edit(a, ids[i], values[i]);
		}
		a.findViewById(tap).performClick();
		ShadowLooper.idleMainLooper();
		String[] fields = { "user", "password", "confirm", "phone", "authcode" };
		for (int i = 0; i < ids.length; i++) {
			CharSequence error = ((EditText) a.findViewById(ids[i])).getError();
			if (error != null) {
				return fields[i] + ": " + error;
			}
		}
		return null;
	}

	@Test
	public void registerRefusesBadNamesPasswordsAndPhones() throws Exception {
		controller = Robolectric.buildActivity(RegisterTwoActivity.class).setup();
		RegisterTwoActivity a = (RegisterTwoActivity) controller.get();
		int auth = R.id.register_getAuth;
		String ok = "abc123", phone = "13900000009";
		assertEquals("user: " + a.getString(R.string.login_username_null), refused(a, auth, "", ok, ok, phone));
		assertEquals("user: " + a.getString(R.string.common_msg_pwd_contine_null), refused(a, auth, "new user", ok, ok, phone));
		assertEquals("user: " + a.getString(R.string.register_username_short), refused(a, auth, "abc", ok, ok, phone));
		String badName = "user: " + a.getString(R.string.register_username_invalidate);
		assertEquals(badName, refused(a, auth, "new-user", ok, ok, phone));
		assertEquals(badName, refused(a, auth, "new.user", ok, ok, phone));
		assertEquals(badName, refused(a, auth, "新的用户", ok, ok, phone));
		assertEquals("password: " + a.getString(R.string.common_msg_pwd_contine_null), refused(a, auth, "new_user1", "abc 123", "abc 123", phone));
		assertEquals("password: " + a.getString(R.string.common_msg_pwd_modify_low_safe), refused(a, auth, "new_user1", "abc12", "abc12", phone));
		assertEquals("confirm: " + a.getString(R.string.common_msg_pwd_modify_dif_pwd), refused(a, auth, "new_user1", ok, "abc124", phone));
		String badPhone = "phone: " + a.getString(R.string.register_phone_error);
		for (String p : new String[] { "", "1390000000", "139000000091", "12900000009", "1390000000a", "+8613900000" }) {
			assertEquals(p, badPhone, refused(a, auth, "new_user1", ok, ok, p));
		}
		assertEquals("authcode: " + a.getString(R.string.register_auth_null), refused(a, R.id.register_complete, "new_user1", ok, ok, phone));
		// What is typed into a password field keeps printable ASCII only.
		assertEquals("abc123", edit(a, R.id.register_password, "密码abc123").getText().toString());
		assertEquals("abc 123", edit(a, R.id.register_pd_confirm, "abc 123").getText().toString());

		// A valid form gets the SMS code and starts the countdown.
		final TextView getAuth = (TextView) a.findViewById(auth);
		String code = TestCloud.smsCode(phone, new Runnable() {
			@Override
			public void run() {
				assertNull(refused(a, R.id.register_getAuth, "new_user1", "abc123", "abc123", "13900000009"));
				try {
					waitFor(() -> getAuth.getText().toString().matches("\\d+"));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		});
		assertNotNull(code);
		assertFalse(getAuth.isEnabled());
	}

	@Test
	public void renameDropsSymbolsAndRefusesEmptyNames() throws Exception {
		TestCloud.login("demo", "demo123");
		Intent intent = new Intent().putExtra("deviceId", "HSY4D0002");
		controller = Robolectric.buildActivity(CamreaReNameActivity.class, intent).setup();
		CamreaReNameActivity a = (CamreaReNameActivity) controller.get();
		EditText name = (EditText) a.findViewById(R.id.camera_rename_text);
		assertEquals("Shop DVR", name.getText().toString());

		// Symbols and quotes are taken out as they are typed; letters of any script and spaces stay.
		assertEquals("Shop 2 DVR", edit(a, R.id.camera_rename_text, "Shop \"#2\" DVR!").getText().toString());
		assertEquals("店铺 DVR_1", edit(a, R.id.camera_rename_text, "店铺 【DVR_1】？").getText().toString());
		assertEquals("", edit(a, R.id.camera_rename_text, "'\"<>").getText().toString());
		for (String empty : new String[] { "", "   ", "'\"" }) {
			edit(a, R.id.camera_rename_text, empty);
			a.findViewById(R.id.camera_rename_btn).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals(a.getString(R.string.preview_group_name_null), String.valueOf(name.getError()));
		}
		assertEquals("Shop DVR", UserInfoHelper.getInstance().getDevice("HSY4D0002").name);

		// A kept name reaches the service trimmed.
		edit(a, R.id.camera_rename_text, "  Shop DVR (2)  ");
		a.findViewById(R.id.camera_rename_btn).performClick();
		waitFor(() -> "Shop DVR 2".equals(UserInfoHelper.getInstance().getDevice("HSY4D0002").name));
		String session = UserInfoHelper.getInstance().mSession;
		assertEquals("Shop DVR 2", WebServiceHelper.getInstance().getDeviceList(session).get("HSY4D0002").name);
	}
}
