/*
 * Checks BatteryMonitor through a scanner opened by TestHost. On battery it finishes the scanner
 * five minutes after the last activity, charger power keeps it open until unplugging starts the
 * countdown, and stop cancels it. Power changes arrive as ACTION_BATTERY_CHANGED broadcasts
 * carrying EXTRA_PLUGGED.
 */
package app.scan.core.client.capture;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class BatteryMonitorTest {

	private final ShadowLooper main = shadowOf(Looper.getMainLooper());

	@After
	public void tearDown() {
		TestHost.reset();
	}

	private static void power(CaptureActivity scanner, int plugged) {
		// Sent from the scanner to reach the receiver it registered; idling the looper delivers
		// it.
		scanner.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void onBatteryTheScannerClosesFiveMinutesAfterTheLastScan() {
		CaptureActivity scanner = TestHost.open(2).get();
		// Plugged 0 matches the initial on-battery state, so the receiver sees no change and the
		// countdown already running goes on.
		power(scanner, 0);
		main.idleFor(Duration.ofMinutes(4));
		// Restarts the 5-minute delay at minute 4, so the finish comes at minute 9: not yet at
		// minute 8, done by minute 9.
		scanner.batteryReceiver.onActivity();
		main.idleFor(Duration.ofMinutes(4));
		assertFalse(scanner.isFinishing());
		main.idleFor(Duration.ofMinutes(1));
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void onChargerPowerItStaysOpenUntilUnplugged() {
		CaptureActivity scanner = TestHost.open(2).get();
		// A charger type turns onBattery off and cancels the countdown; unplugging at minute 10
		// starts a fresh 5 minutes.
		power(scanner, BatteryManager.BATTERY_PLUGGED_AC);
		main.idleFor(Duration.ofMinutes(10));
		assertFalse(scanner.isFinishing());
		power(scanner, 0);
		main.idleFor(Duration.ofMinutes(5));
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void afterStopNothingClosesIt() {
		CaptureActivity scanner = TestHost.open(2).get();
		scanner.batteryReceiver.stop();
		main.idleFor(Duration.ofMinutes(10));
		assertFalse(scanner.isFinishing());
	}
}
