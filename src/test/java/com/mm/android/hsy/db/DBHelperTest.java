package com.mm.android.hsy.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.mm.android.hsy.webservice.entity.SystemMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	private static SystemMessage message(String remoteId, String title) {
		SystemMessage m = new SystemMessage();
		m.remoteId = remoteId;
		m.title = title;
		m.content = "content " + remoteId;
		m.publishtime = "2024-05-0" + remoteId + " 10:00:00";
		return m;
	}

	private static String remoteIds(List<SystemMessage> list) {
		StringBuilder b = new StringBuilder();
		for (SystemMessage m : list) {
			b.append(m.remoteId).append(m.isRead == 1 ? "r " : "u ");
		}
		return b.toString().trim();
	}

	/** Stores unread, skips a remoteId already stored, lists newest first, marks read, deletes one, then all; kept across connections. */
	@Test
	public void storesListsMarksReadAndDeletesSystemMessages() {
		Context context = RuntimeEnvironment.getApplication();
		DBHelper db = new DBHelper();
		db.open(context);
		db.initDataBase();
		assertTrue(db.getSysMessage().isEmpty());

		SystemMessage first = message("1", "Welcome");
		db.insertSysMessage(Arrays.asList(first, message("2", "Maintenance")));
		// A later fetch that repeats message 2 stores only message 3.
		db.insertSysMessage(Arrays.asList(message("2", "Maintenance again"), message("3", "New firmware")));
		List<SystemMessage> list = db.getSysMessage();
		assertEquals("3u 2u 1u", remoteIds(list));
		assertEquals("Maintenance", list.get(1).title);
		assertEquals("content 3", list.get(0).content);
		assertEquals("2024-05-03 10:00:00", list.get(0).publishtime);
		assertEquals(first.localId, list.get(2).localId);

		db.updateSysMessage(list.get(1).localId, 1);
		db.close();

		// A second connection, as the message screen opens its own, sees the same rows.
		DBHelper other = new DBHelper();
		other.open(context);
		assertEquals("3u 2r 1u", remoteIds(other.getSysMessage()));
		other.deleteSysMessageById(first.localId);
		assertEquals("3u 2r", remoteIds(other.getSysMessage()));
		other.deleteSysMessage();
		assertTrue(other.getSysMessage().isEmpty());
		// Once deleted, the same message can be stored again.
		other.insertSysMessage(Arrays.asList(message("3", "New firmware")));
		assertEquals("3u", remoteIds(other.getSysMessage()));
		other.close();
	}
}
