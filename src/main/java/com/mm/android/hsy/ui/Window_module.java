/*
 * Holds the state of one video window: its channel ids, views, play, record and talk flags, and
 * the timer pair behind a recording. open and close set and clear the ids, with -1 meaning no
 * channel, and close also ends any recording.
 */
package com.mm.android.hsy.ui;

import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mm.android.hsy.R;

import java.util.Timer;
import java.util.TimerTask;

public class Window_module {
	public int localId = -1;
	public int num = -1;
	public View surfaceRoot;
	public SurfaceView surfaceView;
	public View surfacePlay;
	public View surfaceTextLayout;
	public TextView surfaceText;
	public ImageView surfaceRecord;
	public ImageView surfaceTalk;
	public int recordIndex = 0;
	public int videoWidth = 0;
	
	public boolean bChoose = false;
	public boolean bPlaying = false;
	public boolean bRecording = false;
	public boolean bTalking = false;

	public Timer recordTimer = null;
	public TimerTask recordTimerTask = null;

	public void open(int localId, int num) {
		this.localId = localId;
		this.num = num;
	}

	public void hideSurfaceBack() {
		surfaceView.setBackgroundResource(0);
	}

	public void close() {
		localId = -1;
		num = -1;
		bPlaying = false;
		stopRecord();
	}

	/**
	 * Any earlier timer pair is cancelled first, so the window holds at most one; this class only
	 * keeps and cancels the timers it is given.
	 */
	public void startRecord(Timer timer, TimerTask timerTask) {
		stopRecord();

		recordTimer = timer;
		recordTimerTask = timerTask;

		bRecording = true;
	}

	public void stopRecord() {
		if (recordTimerTask != null) {
			recordTimerTask.cancel();
			recordTimerTask = null;
		}
		if (recordTimer != null) {
			recordTimer.cancel();
			recordTimer = null;
		}

		// The record icon and counter are reset even when no recording was running.
		surfaceRecord.setImageResource(R.drawable.camera_1);
		bRecording = false;
		recordIndex = 0;
	}
}
