/*
 * Loads raw sound resources into a SoundPool of at most four streams and plays them by the
 * caller's index. SetRes must come before playSound: an unset index maps to sound id 0, which
 * plays nothing, and loading is asynchronous, so a play right after SetRes may be silent.
 */
package com.mm.android.hsy.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

/**
 * Short sounds (e.g. the shutter of a snapshot) kept in a SoundPool under an index of the caller's
 * choice.
 */
public class MusicTool {

	private final Context mContext;
	private final SoundPool mSoundPool;
	private final SparseIntArray mSounds = new SparseIntArray();

	@SuppressWarnings("deprecation")
	public MusicTool(Context context) {
		mContext = context.getApplicationContext();
		mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
	}

	public void SetRes(int index, int rawResId) {
		// The index keeps the id returned by load; reusing an index replaces the earlier sound.
		mSounds.put(index, mSoundPool.load(mContext, rawResId, 1));
	}

	/**
	 * loop: 0 plays once, -1 forever, n repeats n more times.
	 */
	public void playSound(int index, int loop) {
		mSoundPool.play(mSounds.get(index), 1.0f, 1.0f, 1, loop, 1.0f);
	}
}
