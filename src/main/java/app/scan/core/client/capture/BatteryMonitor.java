package app.scan.core.client.capture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;

import com.google.zxing.client.android.CaptureActivity;

/**
 * Finishes the scanner after 5 minutes with no accepted scan while the device runs on battery, so
 * that an open camera does not drain it; on charger power it leaves the scanner open. The receiver
 * is registered for battery changes by CaptureActivity.onStart, onActivity() starts the spell
 * again and stop() cancels it.
 */
public final class BatteryMonitor {

	public final CaptureActivity activity;
	public final BroadcastReceiver receiver;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable finishTask;
	private boolean onBattery = true;
	private boolean running;

	public BatteryMonitor(CaptureActivity activity) {
		this.activity = activity;
		this.finishTask = activity::finish;
		this.receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// EXTRA_PLUGGED is 0 on battery and a charger type otherwise. Only a change of power
				// source starts or cancels the spell; level changes leave it running.
				boolean battery = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == 0;
				if (battery != onBattery) {
					onBattery = battery;
					onActivity();
				}
			}
		};
	}

	public void start() {
		running = true;
		onActivity();
	}

	public void onActivity() {
		handler.removeCallbacks(finishTask);
		if (running && onBattery) {
			handler.postDelayed(finishTask, 5 * 60 * 1000L);
		}
	}

	public void stop() {
		running = false;
		handler.removeCallbacks(finishTask);
	}
}
