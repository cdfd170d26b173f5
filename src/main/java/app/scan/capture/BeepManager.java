/*
 * Reads the beep and vibrate preferences and, when beeping is allowed, prepares one quiet player
 * for the bundled beep sound. The capture handler later reads playBeep, vibrate and mediaPlayer
 * directly to decide what to do on a decoded frame.
 */
package app.scan.capture;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.zxing.client.android.R;

import java.io.IOException;

/**
 * Manages beeps and vibrations on successful decode
 */
public final class BeepManager {

	public static final String TAG = BeepManager.class.getSimpleName();

	public final Activity activity;

	public boolean playBeep;
	public boolean vibrate;

	public MediaPlayer mediaPlayer;
	public BeepManager(Activity activity) {
		this.activity = activity;
		this.mediaPlayer = null;

		this.loadSettings();
	}

	/**
	 * The player is built at most once. A later call with beeping still on reuses the existing
	 * mediaPlayer, and turning beeping off does not release it.
	 */
	public void loadSettings() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		playBeep = shouldPlayBeep(prefs, activity);
		vibrate  = prefs.getBoolean("preferences_vibrate", false);

		if (playBeep && mediaPlayer == null) {
			activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = buildMediaPlayer(activity);
		}
	}

	public static boolean shouldPlayBeep(SharedPreferences prefs, Context activity) {
		boolean shouldPlayBeep = prefs.getBoolean("preferences_play_beep", true);
		if (shouldPlayBeep) {
			// See if sound settings overrides this
			var audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			// Silent and vibrate ringer modes both turn the beep off, even when the preference is
			// on.
			if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
				shouldPlayBeep = false;
			}
		}
		return shouldPlayBeep;
	}

	private MediaPlayer buildMediaPlayer(Context activity) {
		var mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Seeking back to the start after each playback lets the next start() replay the whole
		// sound.
		mediaPlayer.setOnCompletionListener(new PlaybackRewinder());
		AssetFileDescriptor file = activity.getResources().openRawResourceFd(R.raw.beep);
		try {
			mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
			file.close();
			mediaPlayer.setVolume(0.10f, 0.10f);
			mediaPlayer.prepare();
		} catch (IOException ioe) {
			Log.w(TAG, ioe);
			// If reading or preparing the sound fails, null is returned, so callers must check
			// mediaPlayer for null before starting it.
			mediaPlayer = null;
		}
		return mediaPlayer;
	}
}
