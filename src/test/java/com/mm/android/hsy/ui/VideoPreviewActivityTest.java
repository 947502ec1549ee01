/*
 * Exercises the live view of a DVR channel. It waits for the reported flow, records to external
 * storage and checks the file stops growing once recording ends. It then takes a snapshot, checks
 * for the refresh broadcast, expects the talk refusal and stops the stream. Stream data comes from
 * the AVPlatformSDK under stubs, which delivers one 4096-byte frame per playTickMillis.
 */
package com.mm.android.hsy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.dh.mm.android.avplatformsdk.AVPlatformSDK;
import com.mm.android.hsy.R;
import com.mm.android.hsy.TestCloud;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class VideoPreviewActivityTest {
	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = TestCloud.start();
		TestCloud.login("demo", "demo123");
		Screens.nextTap();
		// The record and snapshot files are looked for under external storage, so it is marked as
		// mounted first.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Ten milliseconds per frame keeps the waits short. tearDown restores the static field so
		// other tests are not sped up.
		AVPlatformSDK.playTickMillis = 10;
	}

	@After
	public void tearDown() {
		AVPlatformSDK.playTickMillis = 1000;
		server.stop();
	}

	/**
	 * Exactly one file must be in the folder, so each recording or snapshot must be the only one
	 * written there.
	 */
	private static File only(String folder) {
		File[] files = new File(Environment.getExternalStorageDirectory(), "hsy/" + folder).listFiles();
		assertEquals(1, files.length);
		return files[0];
	}

	@Test
	public void liveViewRecordsSnapshotsAndShowsRefusedTalk() throws Exception {
		// DVR channel 2: the seed lists the DVR without talk.
		Intent intent = new Intent().putExtra("deviceId", "HSY4D0002").putExtra("num", 1);
		ActivityController<VideoPreviewActivity> controller = Robolectric.buildActivity(VideoPreviewActivity.class, intent).setup();
		final VideoPreviewActivity activity = controller.get();
		final TextView control = (TextView) activity.findViewById(R.id.video_pv_menu_control);
		final TextView flow = (TextView) activity.findViewById(R.id.preview_text);
		// Extra num 1 is titled Channel 2, so channels count from 0.
		assertEquals("Channel 2", ((TextView) activity.findViewById(R.id.title_center)).getText().toString());
		Screens.until("the flow", () -> flow.getText().toString().matches(".*Speed:[1-9][0-9]* K/S"));
		assertEquals("Stop", control.getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.preview_play).getVisibility());

		activity.findViewById(R.id.video_pv_menu_record).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_record).getVisibility());
		// Three frames of 4096 bytes show that at least three ticks reached the file.
		Screens.until("the recording", () -> only("record").length() >= 3 * 4096);
		activity.findViewById(R.id.video_pv_menu_record).performClick();
		assertEquals(View.GONE, activity.findViewById(R.id.preview_record).getVisibility());
		long recorded = only("record").length();
		// Fifty milliseconds is five ticks at 10 ms, so an unchanged length shows that writing
		// stopped with the recording.
		Thread.sleep(50);
		assertEquals(recorded, only("record").length());

		activity.findViewById(R.id.video_pv_menu_snapshot).performClick();
		assertTrue(only("snapshot").getName().endsWith(".jpg") && only("snapshot").length() > 0);
		boolean refreshed = false;
		for (Intent broadcast : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			refreshed |= "refresh_image".equals(broadcast.getAction());
		}
		assertTrue(refreshed);

		// HSY4D0002 has no talk entry in the seed, so startTalk refuses it with TALK_NOT_SUPPORT.
		activity.findViewById(R.id.video_pv_menu_talk).performClick();
		Screens.until("the talk refusal", () -> "The device does not support talk".equals(ShadowToast.getTextOfLatestToast()));

		control.performClick();
		// Running the main looper first lets anything the stop posted there finish before the
		// checks.
		ShadowLooper.idleMainLooper();
		assertEquals("Play", control.getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.preview_play).getVisibility());
		controller.pause().stop().destroy();
	}
}
