package app.scan.capture;

import android.media.MediaPlayer;

/**
 * Ensures the audio stream are always rewound
 *
 * @see MediaPlayer.OnCompletionListener
 */
public final class PlaybackRewinder implements MediaPlayer.OnCompletionListener {
	/**
	 * Rewinds to the start so the next start() plays the beep from the beginning.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		mp.seekTo(0);
	}
}
