/*
 * Tests the alarm list tab for the demo account: ordering, marking alarms read, deleting one or
 * all, and leaving during a slow refresh. setUp builds the main screen, waits for its unread
 * count, selects the alarm tab, and then builds MessageCameraActivity on its own with main as its
 * parent. The helpers read rows, dates and the tab label from the screen, and the alarm list from
 * the service, so each test checks both. Every test starts from the first page of 10 rows.
 */
package com.mm.android.hsy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.mm.android.hsy.R;
import com.mm.android.hsy.TestCloud;
import com.mm.android.hsy.app.App;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.WebServiceHelper;
import com.mm.android.hsy.webservice.entity.AlarmMessage;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import server.CloudServer;

/** The alarm tab, started as the tab host would with the signed-in demo account (13 alarms, 8 unread). */
@RunWith(RobolectricTestRunner.class)
public class MessageCameraActivityTest {
	private CloudServer server;
	private MainActivity main;
	/**
	 * Kept so the last test can run the pause, stop and destroy steps itself.
	 */
	private ActivityController<MessageCameraActivity> controller;
	private MessageCameraActivity alarms;
	private ListView list;

	@Before
	public void setUp() throws Exception {
		App.clear();
		server = TestCloud.start();
		TestCloud.login("demo", "demo123");
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// An unread count of 8 means main's load is done before the alarm tab is chosen.
		Screens.until("the main screen's loading", () -> App.getUnReadCount() == 8);
		main.getTabHost().setCurrentTabByTag("alarm");
		controller = Robolectric.buildActivity(MessageCameraActivity.class).setup();
		alarms = controller.get();
		// Setting main as the parent ties the list to the screen whose title button and tab label
		// the tests use.
		shadowOf(alarms).setParent(main);
		list = (ListView) alarms.findViewById(R.id.list_view);
		Screens.until("the first page", () -> rows() == 10);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private int rows() {
		// The adapter also counts the load-more footer, so one is taken off: 10 rows means an
		// adapter count of 11.
		return list.getAdapter().getCount() - 1;
	}

	private View row(int position) {
		return list.getAdapter().getView(position, null, list);
	}

	private String date(int position) {
		return ((TextView) row(position).findViewById(R.id.message_alarm_date)).getText().toString();
	}

	private String alarmTab() {
		return ((TextView) shadowOf(shadowOf(main.getTabHost()).getSpecByTag("alarm")).getIndicatorAsView())
				.getText().toString();
	}

	/**
	 * Opens main's title menu and picks an entry by index. In these tests 0 deletes all, 1 shows a
	 * delete button on each row and 2 marks all read.
	 */
	private void menu(int item) {
		main.findViewById(R.id.title_right).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private List<AlarmMessage> onService() {
		// Reads up to 20 alarms straight from the service with the app's session, which is enough
		// for all 13.
		return WebServiceHelper.getInstance().getAlarmMsgByRange(UserInfoHelper.getInstance().mSession, "-1", 20);
	}

	@Test
	public void listsNewestFirst() {
		assertEquals("2024-05-06 11:08:58", date(0));
		for (int i = 1; i < 10; i++) {
			// All dates share one fixed format, so string comparison orders them in time; each
			// must be strictly older than the one above it.
			assertTrue(date(i - 1).compareTo(date(i)) > 0);
		}
		// The icon marks an unread alarm.
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.message_alarm_icon).getVisibility());
		assertEquals("Alarms (8)", alarmTab());
		assertEquals("2024-05-04 21:14:26", date(4));
		assertEquals("Triggered External alarm", ((TextView) row(4).findViewById(R.id.message_alarm_event_type)).getText().toString());
	}

	@Test
	public void markReadLowersTheUnreadCount() throws Exception {
		// Tapping a row marks it read locally at once: the count, tab label and icon change after
		// a single idle of the looper, before the service has answered.
		shadowOf(list).performItemClick(0);
		ShadowLooper.idleMainLooper();
		assertEquals(7, App.getUnReadCount());
		assertEquals("Alarms (7)", alarmTab());
		assertEquals(View.GONE, row(0).findViewById(R.id.message_alarm_icon).getVisibility());
		Intent video = shadowOf(alarms).getNextStartedActivity();
		assertEquals(PushPlayBackActivity.class.getName(), video.getComponent().getClassName());
		assertEquals("HSY4D0002", video.getStringExtra("deviceId"));
		// The service's read mark arrives later, so the test waits for it; the unread count the
		// service reports then drops to 7.
		Screens.until("the read mark on the service", () -> onService().get(0).isRead == 1);
		assertEquals(7, onService().get(0).unRead);
	}

	@Test
	public void deletesOne() throws Exception {
		menu(1);
		ShadowLooper.idleMainLooper();
		View delete = row(0).findViewById(R.id.message_alarm_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		// Deleting one of 10 rows leaves 9. The deleted alarm was unread, so the tab drops to 7
		// and the service holds 12 of the 13.
		Screens.until("the deletion", () -> rows() == 9);
		assertEquals("2024-05-06 06:01:02", date(0));
		assertEquals("Alarms (7)", alarmTab());
		assertEquals(12, onService().size());
		// "load more" brings the rest, and the deleted alarm stays gone
		Screens.nextTap();
		// Tapping the footer hint loads the next page, which brings the list to all 12 remaining
		// alarms.
		shadowOf(list).getFooterViews().get(0).findViewById(R.id.xlistview_footer_hint_textview).performClick();
		Screens.until("the next page", () -> rows() == 12);
		assertEquals("2024-05-06 06:01:02", date(0));
		assertEquals("2024-05-01 08:02:11", date(11));
	}

	@Test
	public void deletesAll() throws Exception {
		menu(0);
		Screens.until("the deletion of all", () -> rows() == 0);
		assertEquals("Alarms", alarmTab());
		// When nothing is left, the service may answer with no list or an empty one; both pass.
		assertTrue(onService() == null || onService().isEmpty());
	}

	@Test
	public void marksAllRead() throws Exception {
		menu(2);
		Screens.until("the read marks", () -> App.getUnReadCount() == 0);
		assertEquals("Alarms", alarmTab());
		// Only the 10 loaded rows are checked here; the service's unread count shows the rest were
		// marked too.
		for (int i = 0; i < 10; i++) {
			assertEquals(View.GONE, row(i).findViewById(R.id.message_alarm_icon).getVisibility());
		}
		assertEquals(0, onService().get(0).unRead);
	}

	@Test
	public void leavesWhileARefreshIsSlow() throws Exception {
		((Thread) ReflectionHelpers.getField(alarms, "mNetThread")).join();
		// A loopback socket with a backlog of 1 that never calls accept: the system queues the
		// connection but nothing answers, so the refresh hangs.
		ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		WebServiceHelper.setURL("127.0.0.1:" + slow.getLocalPort());
		alarms.onRefresh();
		Thread refresh = ReflectionHelpers.getField(alarms, "mNetThread");
		long start = System.currentTimeMillis();
		// The whole teardown must take under 2 seconds even though the refresh has not returned.
		controller.pause().stop().destroy();
		assertTrue(System.currentTimeMillis() - start < 2000);
		// Closing the socket ends the hung request, so the refresh thread can be joined; idling
		// the looper then runs whatever that thread posted before the next test begins.
		slow.close();
		refresh.join();
		ShadowLooper.idleMainLooper();
	}
}
