/*
 * Rewinds the beep player to the start after each playback, so the next start() plays the whole
 * sound again.
 */
package com.fenletro.app.zxing;

import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;

class PlaybackCompletionListener implements OnCompletionListener {
	final MipcaActivityCapture activity;
	PlaybackCompletionListener(MipcaActivityCapture activity) {
		this.activity = activity;
	}
	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.seekTo(0);
	}
}
