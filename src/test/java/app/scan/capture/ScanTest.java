/*
 * Drives the scanner under Robolectric. Some tests feed TestHost.frame images through Device.scan
 * and check what follows an accepted read: the beep, the vibration, the captured background, the
 * barcodes TestHost records and when the next frame is requested. Others post decode messages
 * straight to the result handler to check the laser pause during the capture animation. They also
 * cover the three-read majority for CODE_39 and ITF against the immediate acceptance of QR_CODE,
 * and the restart of that count after a failed frame. A last test reads an inverted code under
 * barcode type 2.
 */
package app.scan.capture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import a.a.a.a_2;
import a.a.a.n;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.R;
import com.google.zxing.client.android.TestHost;
import com.google.zxing.client.android.oldcamera.CameraManager;

import example.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;

import java.time.Duration;
import java.util.EnumSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScanTest {

	/**
	 * Delayed work on the main looper runs only as idle or idleFor advance it, which is how the
	 * tests reach each timed event.
	 */
	private final ShadowLooper main = shadowOf(Looper.getMainLooper());

	@After
	public void tearDown() {
		TestHost.reset();
	}

	@Test
	public void aScannedCodeIsAnnouncedBroadcastAndScanningResumesTwoSecondsLater() throws Exception {
		// Committed before the scanner opens, so that the 200 ms vibration below is expected.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("preferences_vibrate", true).commit();
		CaptureActivity scanner = TestHost.open(2).get();
		CameraManager camera = scanner.cameraManager;
		byte[] frame = TestHost.frame(scanner, BarcodeFormat.QR_CODE, "hello scanner", false);

		// Up to 5 frames, stopping as soon as a barcode has been recorded.
		assertTrue(Device.scan(scanner, frame, () -> !TestHost.barcodes().isEmpty(), 5));
		assertEquals(List.of("hello scanner"), TestHost.barcodes());
		// The beep may already have finished by the time the looper has run, so either state
		// counts.
		assertTrue(EnumSet.of(ShadowMediaPlayer.State.STARTED, ShadowMediaPlayer.State.PLAYBACK_COMPLETED)
				.contains(shadowOf(scanner.beepManager.mediaPlayer).getState()));
		assertEquals(200, ((ShadowVibrator) shadowOf(scanner.getSystemService(android.os.Vibrator.class))).getMilliseconds());
		assertNotNull(((BitmapDrawable) scanner.backgroundView.getDrawable()).getBitmap());
		// The decoded frame cleared the preview handler, and a success asks for no frame at once.
		assertNull(camera.previewCallback.handler);

		// Two seconds later the decode thread's handler is set again, so scanning resumes.
		main.idleFor(Duration.ofMillis(2000));
		assertSame(scanner.resultHandler.decodeThread.getHandler(), camera.previewCallback.handler);
	}

	@Test
	public void theLaserPausesDuringTheCaptureAnimation() {
		CaptureActivity scanner = TestHost.open(2).get();
		// Handled synchronously, so the laser and background are checked before any delayed work;
		// one second of looper time ends the animation.
		scanner.resultHandler.handleMessage(Message.obtain(scanner.resultHandler, R.id.decode_succeeded, new n("Q", null, a_2.QR_CODE)));
		assertFalse(scanner.viewfinderView.laserVisible);
		assertEquals(View.VISIBLE, scanner.backgroundView.getVisibility());
		main.idleFor(Duration.ofSeconds(1));
		assertTrue(scanner.viewfinderView.laserVisible);
		assertEquals(View.INVISIBLE, scanner.backgroundView.getVisibility());
	}

	@Test
	public void aFailedFrameAsksForTheNextFrameAtOnce() throws Exception {
		CaptureActivity scanner = TestHost.open(2).get();
		CameraManager camera = scanner.cameraManager;
		// All zero, sized as a 640×480 NV21 frame: 640 × 480 × 3 / 2 = 460800 bytes.
		byte[] blank = new byte[640 * 480 * 3 / 2];
		assertFalse(Device.scan(scanner, blank, () -> false, 2));
		assertTrue(TestHost.barcodes().isEmpty());
		// After a failed decode the handler is set again without waiting, unlike the two seconds
		// after a success.
		assertNotNull(camera.previewCallback.handler);
	}

	@Test
	public void weakFormatsAreAcceptedAfterThreeReadsByMajority() {
		CaptureActivity scanner = TestHost.open(2).get();
		read(scanner, "X", a_2.CODE_39);
		read(scanner, "X", a_2.CODE_39);
		// Two equal CODE_39 reads are not enough.
		assertTrue(TestHost.barcodes().isEmpty());
		read(scanner, "Y", a_2.ITF);
		// The third read, though of another text and format, makes three, and X, holding two of
		// them, is accepted.
		assertEquals(List.of("X"), TestHost.barcodes());

		// QR_CODE needs no majority: its first read is accepted.
		read(scanner, "Q", a_2.QR_CODE);
		assertEquals(List.of("X", "Q"), TestHost.barcodes());
	}

	@Test
	public void aFailedFrameBetweenWeakReadsStartsTheCountAgain() {
		CaptureActivity scanner = TestHost.open(2).get();
		read(scanner, "X", a_2.ITF);
		read(scanner, "X", a_2.ITF);
		// The failed frame drops the two reads counted so far; two more X reads still accept
		// nothing, and the fifth, the third since the failure, is accepted.
		Message.obtain(scanner.resultHandler, R.id.decode_failed).sendToTarget();
		main.idle();
		read(scanner, "X", a_2.ITF);
		read(scanner, "X", a_2.ITF);
		assertTrue(TestHost.barcodes().isEmpty());
		read(scanner, "X", a_2.ITF);
		assertEquals(List.of("X"), TestHost.barcodes());
	}

	private void read(CaptureActivity scanner, String text, a_2 format) {
		// Posted rather than handled directly, then the looper is drained so the handler and
		// anything it posts run before the caller's checks.
		Message.obtain(scanner.resultHandler, R.id.decode_succeeded, new n(text, null, format)).sendToTarget();
		main.idle();
	}

	@Test
	public void aLightOnDarkCodeIsReadOnlyByTheFallbackOnTheInvertedSource() throws Exception {
		CaptureActivity scanner = TestHost.open(2).get();
		byte[] frame = TestHost.frame(scanner, BarcodeFormat.QR_CODE, "inverted", true);
		// Type 2 reads the inverted frame within 3 frames.
		assertTrue(Device.scan(scanner, frame, () -> !TestHost.barcodes().isEmpty(), 3));
		assertEquals(List.of("inverted"), TestHost.barcodes());
		TestHost.reset();

		CaptureActivity plain = TestHost.open(0).get();
		byte[] same = TestHost.frame(plain, BarcodeFormat.QR_CODE, "inverted", true);
		assertFalse(Device.scan(plain, same, () -> TestHost.barcodes().size() > 1, 2));
	}
}
