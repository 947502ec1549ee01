/*
 * Follows the show button from the login screen to the demo screen, checks what that screen shows,
 * and checks that its back button finishes it.
 */
package com.mm.android.hsy.ui;

import static com.mm.android.hsy.ui.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.mm.android.hsy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraDemoActivityTest {

	@Test
	public void showOpensFromLoginScreen() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.login_show).performClick();
		// The started Intent is only recorded, so the demo activity is then built from that same
		// Intent.
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(CameraDemoActivity.class.getName(), next.getComponent().getClassName());

		CameraDemoActivity demo = Robolectric.buildActivity(CameraDemoActivity.class, next).setup().get();
		assertEquals("Demo", text(demo, R.id.title_center));
		assertTrue(text(demo, R.id.camera_demo_live).startsWith("Live view"));
		assertEquals(View.VISIBLE, demo.findViewById(R.id.camera_demo_scene).getVisibility());
		demo.findViewById(R.id.title_left).performClick();
		// The title's left button finishes the screen rather than starting another one.
		assertTrue(demo.isFinishing());
	}
}
