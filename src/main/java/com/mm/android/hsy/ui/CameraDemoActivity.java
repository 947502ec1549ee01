/*
 * Shows a static demo layout under a fixed title; the title bar's left view finishes the screen
 * and returns to whichever screen started it.
 */
package com.mm.android.hsy.ui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.mm.android.hsy.R;

/**
 * The login screen's show: what the app does with the cameras, one text and one picture for each
 * of live view, playback, alarm messages and scene modes.
 */
public class CameraDemoActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// setContentView must come first, or the findViewById calls below return null for the
		// title views.
		setContentView(R.layout.camera_demo);
		View titleLeft = findViewById(R.id.title_left);
		titleLeft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView title = (TextView) findViewById(R.id.title_center);
		title.setText(R.string.camera_demo_title);
	}
}
