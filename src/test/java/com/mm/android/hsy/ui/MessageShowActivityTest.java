package com.mm.android.hsy.ui;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.mm.android.hsy.R;
import com.mm.android.hsy.TestCloud;
import com.mm.android.hsy.webservice.UserInfoHelper;
import com.mm.android.hsy.webservice.WebServiceHelper;
import com.mm.android.hsy.widget.DialogHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

import server.CloudServer;

@RunWith(RobolectricTestRunner.class)
public class MessageShowActivityTest {
	private CloudServer server;

	@Before
	public void setUp() throws Exception {
		server = TestCloud.start();
		TestCloud.login("demo", "demo123");
		ReflectionHelpers.setStaticField(DialogHelper.class, "mInstance", null);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void showsTheServedPicture() throws Exception {
		String url = WebServiceHelper.getInstance().getAlarmMsgByRange(UserInfoHelper.getInstance().mSession, "-1", 1).get(0).picUrl;
		Intent intent = new Intent().putExtra("url", url).putExtra("type", "Motion Detection");
		final ImageView picture = (ImageView) Robolectric.buildActivity(MessageShowActivity.class, intent).setup().get()
				.findViewById(R.id.push_image);
		VideoPreviewActivityTest.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return picture.getDrawable() instanceof BitmapDrawable
						&& ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth() == 320;
			}
		});
	}
}
