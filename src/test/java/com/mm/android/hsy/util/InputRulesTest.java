/*
 * Checks the register screen's field rules under a Chinese locale, where phone numbers are
 * validated too. refused() fills all five fields, taps a button, runs the main looper and reports
 * the first field, in form order, that shows an error. Each case therefore changes one value from
 * a passing set and expects that field's message.
 */
package com.mm.android.hsy.util;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import com.mm.android.hsy.R;
import com.mm.android.hsy.ui.RegisterTwoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** The input rules of util/Utils as the register screen applies them (Chinese UI: phone numbers are checked). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class InputRulesTest {

	private static EditText edit(android.app.Activity a, int id, String text) {
		EditText e = (EditText) a.findViewById(id);
		e.setText(text);
		// Clearing the error keeps one case's message from being reported again in the next case.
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
		// Idling the looper lets any work the tap posted finish before the errors are read.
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
	public void registerRefusesBadNamesPasswordsAndPhones() {
		RegisterTwoActivity a = Robolectric.buildActivity(RegisterTwoActivity.class).setup().get();
		// The code button is tapped for the name, password and phone cases. The empty auth code is
		// checked through the complete button in the last case.
		int auth = R.id.register_getAuth;
		String ok = "abc123", phone = "13900000009";
		assertEquals("user: " + a.getString(R.string.login_username_null), refused(a, auth, "", ok, ok, phone));
		assertEquals("user: " + a.getString(R.string.common_msg_pwd_contine_null), refused(a, auth, "new user", ok, ok, phone));
		assertEquals("user: " + a.getString(R.string.register_username_short), refused(a, auth, "abc", ok, ok, phone));
		assertEquals("user: " + a.getString(R.string.register_username_invalidate), refused(a, auth, "new-user", ok, ok, phone));
		assertEquals("password: " + a.getString(R.string.common_msg_pwd_contine_null), refused(a, auth, "new_user1", "abc 123", "abc 123", phone));
		// Five characters, as in abc12, are refused as too weak, while the six of abc123 pass.
		assertEquals("password: " + a.getString(R.string.common_msg_pwd_modify_low_safe), refused(a, auth, "new_user1", "abc12", "abc12", phone));
		assertEquals("confirm: " + a.getString(R.string.common_msg_pwd_modify_dif_pwd), refused(a, auth, "new_user1", ok, "abc124", phone));
		// Ten digits are refused, while the eleven of 13900000009 pass.
		assertEquals("phone: " + a.getString(R.string.register_phone_error), refused(a, auth, "new_user1", ok, ok, "1390000000"));
		assertEquals("authcode: " + a.getString(R.string.register_auth_null), refused(a, R.id.register_complete, "new_user1", ok, ok, phone));
		// What is typed into a password field keeps printable ASCII only.
		assertEquals("abc123", edit(a, R.id.register_password, "密码abc123").getText().toString());
	}
}
