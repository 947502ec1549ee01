/*
 * Shows the static help layout under a fixed title; the title bar's left view finishes the screen.
 */
package com.mm.android.hsy.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.mm.android.hsy.R;

/**
 * The steps of adding a camera, opened from the camera tab's "how to add".
 */
public class HelpActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
		// initTitle needs the layout set first, because it looks up the title views in it.
		initTitle();
	}

	private void initTitle() {
		View left = findViewById(R.id.title_left);
		left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		TextView center = (TextView) findViewById(R.id.title_center);
		center.setText(R.string.help_title);
	}
}
