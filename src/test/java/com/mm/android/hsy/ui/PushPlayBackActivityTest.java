/*
 * Plays an alarm's picture and its recording on PushPlayBackActivity, and opens the picture in
 * MessageShowActivity, against a local test service. setUp makes the SDK's playback tick 20 ms, so
 * a recording plays in about a second; tearDown puts the static back to 1000 so other tests are
 * not affected. The main test starts from the camera message list, switches with the title button
 * between picture and recording, and seeks with touch events. The other tests start the screen
 * from a bare intent while the server's lock is held, and close the viewer while its download
 * hangs.
 */
package com.mm.android.hsy.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dh.mm.android.avplatformsdk.AVPlatformSDK;
import com.mm.android.hsy.R;
import com.mm.android.hsy.TestCloud;
import com.mm.android.hsy.webservice.entity.AlarmMessage;
import com.mm.android.hsy.widget.PushSeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class PushPlayBackActivityTest {
	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = TestCloud.start();
		TestCloud.login("demo", "demo123");
		Screens.nextTap();
		AVPlatformSDK.playTickMillis = 20;
	}

	@After
	public void tearDown() {
		AVPlatformSDK.playTickMillis = 1000;
		server.stop();
	}

	@Test
	public void alarmFromTheListShowsItsPictureThenItsRecording() throws Exception {
		MessageCameraActivity list = Robolectric.buildActivity(MessageCameraActivity.class).setup().get();
		final ListView listView = (ListView) list.findViewById(R.id.list_view);
		// More than one row means the alarms have arrived from the service.
		Screens.until("the alarms", () -> listView.getAdapter().getCount() > 1);
		// Alarm 9: motion detection on HSY1C0001 at 2024-05-04 13:05:51.
		int position = 0;
		// Steps down from the first row until the item has id "9".
		while (!"9".equals(((AlarmMessage) listView.getAdapter().getItem(position)).id)) {
			position++;
		}
		// No row view is passed, and the click still starts PushPlayBackActivity.
		listView.performItemClick(null, position, position);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(PushPlayBackActivity.class.getName(), intent.getComponent().getClassName());

		ActivityController<PushPlayBackActivity> controller = Robolectric.buildActivity(PushPlayBackActivity.class, intent).setup();
		PushPlayBackActivity activity = controller.get();
		final View surface = activity.findViewById(R.id.preview_surface);
		// The picture counts as shown once the surface's background is a bitmap 320 pixels wide.
		Screens.until("the alarm picture", () -> surface.getBackground() instanceof BitmapDrawable
				&& ((BitmapDrawable) surface.getBackground()).getBitmap().getWidth() == 320);
		// The playback menu is hidden while the screen is in picture mode.
		assertEquals(View.GONE, activity.findViewById(R.id.push_pd_menu).getVisibility());

		activity.findViewById(R.id.title_right).performClick();
		// The motion record around the alarm: 5 s before to 60 s after.
		final PushSeekBar seekBar = (PushSeekBar) activity.findViewById(R.id.push_pd_seekbar);
		final TextView control = (TextView) activity.findViewById(R.id.push_pd_menu_control);
		final List<Long> positions = new ArrayList<Long>();
		// While the control reads "Pause" the recording is playing, so the bar's max and progress
		// are sampled then; the wait ends once a sample was taken and the control is back to
		// "Play". mMax of 65 is 5 s before plus 60 s after the alarm.
		Screens.until("the recording to play to its end", () -> {
			if ("Pause".equals(control.getText().toString())) {
				assertEquals(65L, (long) (Long) ReflectionHelpers.getField(seekBar, "mMax"));
				positions.add(seekBar.getProgress());
			}
			return !positions.isEmpty() && "Play".equals(control.getText().toString());
		});
		assertEquals(View.VISIBLE, activity.findViewById(R.id.push_pd_menu).getVisibility());
		// A peak position above 5 shows that playback went past the alarm time, and at most 65
		// that it stayed within the recording.
		assertTrue(positions.toString(), Collections.max(positions) > 5 && Collections.max(positions) <= 65);
		// The recording has ended: the picture is back; in picture mode a tap opens it in the viewer.
		assertTrue(surface.getBackground() instanceof BitmapDrawable);
		// The title button now switches back to picture mode.
		activity.findViewById(R.id.title_right).performClick();
		Screens.until("the picture", () -> surface.getBackground() instanceof BitmapDrawable);
		surface.performClick();
		Intent show = shadowOf(activity).getNextStartedActivity();
		assertEquals(MessageShowActivity.class.getName(), show.getComponent().getClassName());
		assertEquals("Motion Detection", show.getStringExtra("type"));
		// Waits out the 500 ms dialog gap so that the viewer's progress dialog opens.
		Screens.nextTap();
		MessageShowActivity viewer = Robolectric.buildActivity(MessageShowActivity.class, show).setup().get();
		final ImageView picture = (ImageView) viewer.findViewById(R.id.push_image);
		Screens.until("the viewer's picture", () -> picture.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 320);
		assertEquals("Motion Detection", Screens.text(viewer, R.id.title_center));
		// The recording again: a touch at the bar's end seeks to its last second, where nothing is
		// left to play; the control then opens the recording from its start.
		AVPlatformSDK.playTickMillis = 1000;
		Screens.nextTap();
		activity.findViewById(R.id.title_right).performClick();
		Screens.until("the recording", () -> "Pause".equals(control.getText().toString()));
		long now = SystemClock.uptimeMillis();
		// The last pixel of the bar's width, at half its height, maps to its maximum.
		float x = seekBar.getWidth() - 1, y = seekBar.getHeight() / 2f;
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
		// Down then up at the bar's end sets progress to 65, the last second.
		assertEquals(65, seekBar.getProgress());
		// Reopening at the last second fails, and the progress dialog closes.
		Screens.until("the failed reopen", () -> !ShadowDialog.getLatestDialog().isShowing());
		Screens.nextTap();
		// With the last play failed, the control opens the recording from the start, so progress
		// falls below 65.
		control.performClick();
		Screens.until("the recording from its start", () -> seekBar.getProgress() < 65 && "Pause".equals(control.getText().toString()));
		// Pausing, stopping and destroying ends playback before the next test changes the tick.
		controller.pause().stop().destroy();
	}

	@Test
	public void alarmNamedByItsIdShowsItsPicture() throws Exception {
		// The service answers only after the screen is up: the screen does not wait for it.
		Intent intent = new Intent().putExtra("id", "9").putExtra("deviceId", "HSY1C0001").putExtra("time", "2024-05-04 13:05:51");
		ActivityController<PushPlayBackActivity> controller;
		// The server's lock is held only while setup runs, so setup has to return without an
		// answer from the service.
		synchronized (server) {
			controller = Robolectric.buildActivity(PushPlayBackActivity.class, intent).setup();
		}
		final View surface = controller.get().findViewById(R.id.preview_surface);
		Screens.until("the alarm picture", () -> surface.getBackground() instanceof BitmapDrawable
				&& ((BitmapDrawable) surface.getBackground()).getBitmap() != null);
		controller.pause().stop().destroy();
	}

	@Test
	public void viewerClosesWhileItsPictureIsSlow() throws Exception {
		// Backlog 1 on loopback; the socket never accepts, so the image download hangs until the
		// socket is closed.
		ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Intent show = new Intent(RuntimeEnvironment.getApplication(), MessageShowActivity.class)
				.putExtra("url", "http://127.0.0.1:" + slow.getLocalPort() + "/alarm.jpg");
		MessageShowActivity viewer = Robolectric.buildActivity(MessageShowActivity.class, show).setup().get();
		// The viewer's download thread is read by reflection so the test can join it.
		Thread download = ReflectionHelpers.getField(viewer, "mNetThread");
		long start = System.currentTimeMillis();
		viewer.findViewById(R.id.title_left).performClick();
		assertTrue(System.currentTimeMillis() - start < 2000);
		// Closing the socket makes the hanging download fail, so join returns and no thread
		// outlives the test.
		slow.close();
		download.join();
	}
}
