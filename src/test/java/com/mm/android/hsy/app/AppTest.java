/*
 * Checks App's start-up side effects: a stored phone id, TrafficService as the first started
 * service, and the hsy.db database with its sys_message table.
 */
package com.mm.android.hsy.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.mm.android.hsy.db.PreferencesHelper;
import com.mm.android.hsy.service.TrafficService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void startStoresPhoneIdStartsTrafficServiceAndCreatesDatabase() {
		App app = (App) RuntimeEnvironment.getApplication();
		assertNotNull(PreferencesHelper.getInstance(app).getPhoneUID());
		// getNextStartedService takes the earliest service start recorded since the app was
		// created.
		assertEquals(TrafficService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The database is opened read-only, so the check cannot create the file or the table
		// itself.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("hsy.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor table = db.rawQuery("SELECT name FROM sqlite_master WHERE name = ?", new String[] { "sys_message" });
		assertEquals(1, table.getCount());
		table.close();
		db.close();
	}
}
