/*
 * Runs the app start-up against a local service as a single Robolectric test and prints the first
 * screen as text. The test starts the service, points the stored service URL and the LAN search at
 * loopback addresses, builds the login activity, and walks its view tree with print. The order
 * matters: the URL must be saved before the activity is built so that the screen reads it when it
 * is created. The service is always stopped in the finally block.
 */
package com.mm.android.hsy;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.mm.android.hsy.app.App;
import com.mm.android.hsy.db.PreferencesHelper;
import com.mm.android.hsy.ui.LoginActivity;
import com.mm.android.hsy.util.SearchDeviceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.CloudServer;

/**
 * The start command (README "Start"): the service replacement on 127.0.0.1, then App and the
 * launcher LoginActivity in Robolectric, with the login screen's service URL set to that service
 * and the LAN search kept on loopback; prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Port 0 lets the server take any free port, which getPort then reports.
		CloudServer server = new CloudServer(0);
		server.start();
		try {
			System.out.println("service replacement listening on 127.0.0.1:" + server.getPort());
			// Robolectric creates App before the test body runs, so App's start-up work, such as
			// storing the phone id, can already be read here.
			App app = (App) RuntimeEnvironment.getApplication();
			System.out.println("App started, phone id " + PreferencesHelper.getInstance(app).getPhoneUID());
			PreferencesHelper.getInstance(app).saveServiceURL("127.0.0.1:" + server.getPort());
			// Keeps the device search off the network: it goes to a loopback address instead of
			// the broadcast address used elsewhere.
			SearchDeviceHelper.searchAddress = "127.0.0.2";
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
			System.out.println("First screen: " + login.getClass().getSimpleName());
			print(login.getWindow().getDecorView());
		} finally {
			server.stop();
		}
	}

	/**
	 * Depth-first walk that prints only visible views; an invisible group is skipped together with
	 * all its children.
	 */
	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// EditText and Button both extend TextView, so they must be tested before TextView or they
		// would print as plain text.
		if (view instanceof EditText) {
			EditText edit = (EditText) view;
			System.out.println("  field  " + edit.getHint() + ": " + edit.getText());
		} else if (view instanceof Button) {
			System.out.println("  button [" + ((Button) view).getText() + "]");
		} else if (view instanceof TextView) {
			TextView text = (TextView) view;
			// A clickable TextView prints as a tap target, and a selected one also gets an [x]
			// mark.
			String prefix = text.isClickable() ? (text.isSelected() ? "  tap    [x] " : "  tap    ") : "  text   ";
			System.out.println(prefix + text.getText());
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
