package com.mm.android.hsy.ui;

import android.app.Activity;
import android.widget.TextView;

import com.mm.android.hsy.widget.DialogHelper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowLooper;

/** Waits for the screens' worker threads and types into their fields. */
final class ScreenWait {
	private ScreenWait() {
	}

	/** Runs the main looper until the condition holds (at most 10 s). */
	static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached in 10 s");
			}
			Thread.sleep(20);
		}
	}

	/** DialogHelper refuses a progress dialog within 500 ms of the last one, as a user would wait. */
	static void afterDialogPause() throws InterruptedException {
		Thread.sleep(510);
	}

	/** DialogHelper is a static singleton: a fresh one per test, as at a new app start. */
	static void newDialogHelper() throws Exception {
		Field instance = DialogHelper.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
