/*
 * Helpers that the UI tests share for waiting on the screens' worker threads under Robolectric.
 * until alternates between running the main looper's tasks and real sleeps, so workers have time
 * to post results; toast builds on it. nextTap waits out DialogHelper's progress dialog gap before
 * a tap that should show one. type and text read and write TextViews, and backLeavesAtOnce checks
 * that back closes a screen quickly.
 */
package com.mm.android.hsy.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.mm.android.hsy.widget.DialogHelper;

import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.Callable;

/** What the device-management tests share: waiting for the screens' worker threads. */
final class Screens {
	private Screens() {
	}

	/** Runs what workers posted to the main thread until the condition holds (at most 10 s). */
	static void until(String what, Callable<Boolean> condition) throws Exception {
		// The deadline is in wall-clock time, because the worker threads run in real time.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Runs the tasks that workers posted and moves the looper's clock on by 20 ms.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			// An exception from the condition ends the wait at once and reaches the test.
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			// A real sleep gives the worker threads time before the next check.
			Thread.sleep(20);
		}
	}

	/**
	 * DialogHelper opens no progress dialog within 500 ms of the last one (and a dialog left open
	 * by an earlier test only gets closed): a user's next tap comes after that.
	 */
	static void nextTap() throws InterruptedException {
		DialogHelper.instance().dismissProgressDialog();
		// 510 ms is just over the 500 ms gap, so the next progress dialog is not suppressed.
		Thread.sleep(510);
	}

	/** Waits for the toast with the text. */
	static void toast(final String text) throws Exception {
		until("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Presses back and checks that the screen closed without waiting for a request (under 2 s). */
	static void backLeavesAtOnce(Activity activity) {
		long start = System.currentTimeMillis();
		// The key handler is called directly, not through the window.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The screen must be finishing, and the call must have taken under 2 s; either failure
		// gives the same message.
		if (!activity.isFinishing() || System.currentTimeMillis() - start >= 2000) {
			throw new AssertionError("back did not close the screen at once");
		}
	}
}
