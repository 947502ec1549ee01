/*
 * Drives the system message screen against a local test service that holds three system messages
 * for the demo account. Each test starts the service and logs in, then open() builds the activity
 * and waits until the list has loaded. stored() reads the same messages back from the local
 * database, so each assertion can compare the list on screen with the stored rows. tearDown relies
 * on open() having set controller, so every test must call it.
 */
package com.mm.android.hsy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.android.hsy.R;
import com.mm.android.hsy.TestCloud;
import com.mm.android.hsy.app.App;
import com.mm.android.hsy.db.DBHelper;
import com.mm.android.hsy.db.PreferencesHelper;
import com.mm.android.hsy.webservice.entity.SystemMessage;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.CloudServer;

/** The system message tab with the demo account; the service holds system messages 1 to 3. */
@RunWith(RobolectricTestRunner.class)
public class MessageSystemActivityTest {
	private CloudServer server;
	private ActivityController<MessageSystemActivity> controller;
	private MessageSystemActivity system;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		// Runs before the service starts and before the login, so no earlier test's App state
		// carries over.
		App.clear();
		server = TestCloud.start();
		TestCloud.login("demo", "demo123");
	}

	@After
	public void tearDown() {
		// controller is only assigned in open(), so a test that never opens the screen would fail
		// here.
		controller.destroy();
		server.stop();
	}

	private void open() throws Exception {
		controller = Robolectric.buildActivity(MessageSystemActivity.class).setup();
		system = controller.get();
		list = (ListView) system.findViewById(R.id.list_view);
		// The adapter holds one row more than there are messages, so three messages give a count
		// of 4.
		Screens.until("the system messages", () -> list.getAdapter().getCount() - 1 == 3);
	}

	/**
	 * Opens a new DBHelper on the application each time and closes it after reading, so every call
	 * sees the latest stored rows.
	 */
	private List<SystemMessage> stored() {
		DBHelper db = new DBHelper();
		db.open(RuntimeEnvironment.getApplication());
		List<SystemMessage> messages = db.getSysMessage();
		db.close();
		return messages;
	}

	@Test
	public void fetchesIntoTheDatabaseAndLists() throws Exception {
		open();
		assertEquals(3, stored().size());
		String first = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.message_sys_info))
				.getText().toString();
		assertEquals("New firmware\n\nNew firmware 2.420 is available for HSY-C20W cameras.\n\n2024-05-03 15:30:00", first);
		// After the fetch, the highest of the three message ids is kept as the last system ID.
		assertEquals("3", PreferencesHelper.getInstance(system).getLastSystemID());
	}

	private View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void marksReadAndDeletesOne() throws Exception {
		open();
		// Creates the list's child views so that performItemClick has a row to click.
		shadowOf(list).populateItems();
		assertEquals(View.VISIBLE, row(1).findViewById(R.id.message_sys_icon).getVisibility());
		// Clicking row 1 marks only that message read, and its unread icon goes away.
		shadowOf(list).performItemClick(1);
		assertEquals("Maintenance", stored().get(1).title);
		assertEquals(1, stored().get(1).isRead);
		assertEquals(0, stored().get(0).isRead);
		assertEquals(View.GONE, row(1).findViewById(R.id.message_sys_icon).getVisibility());
		// A long press enters edit mode; the row's delete removes that message alone.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row(1), 1, 1));
		// The delete control shows on the row once the long press has put the list in edit mode.
		row(1).findViewById(R.id.message_sys_delete).performClick();
		assertEquals(2, list.getAdapter().getCount() - 1);
		assertEquals("New firmware", stored().get(0).title);
		assertEquals("Welcome", stored().get(1).title);
		assertEquals(2, stored().size());
	}

	@Test
	public void deletesAllFromTheTitleBar() throws Exception {
		// MainActivity has to finish its own load first, which stores "3" as the last system ID,
		// before the system tab is opened.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Screens.until("the main screen's loading", () -> "3".equals(PreferencesHelper.getInstance(main).getLastSystemID()));
		open();
		// Only with the "system" tab current does the title bar's right button act on system
		// messages.
		main.getTabHost().setCurrentTabByTag("system");
		main.findViewById(R.id.title_right).performClick();
		// The first item of the dialog that the title button opens asks for all messages to be
		// deleted.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Screens.until("the deletion of all", () -> list.getAdapter().getCount() - 1 == 0);
		assertTrue(stored().isEmpty());
	}
}
