/*
 * Steps activity.torchMode on each click, then refreshes the torch button and applies the new
 * mode.
 */
package app.scan.capture;

import android.view.View;

import com.google.zxing.client.android.CaptureActivity;

public class ScanModeToggleListener implements View.OnClickListener {
	public final CaptureActivity activity;

	public ScanModeToggleListener(CaptureActivity activity) {
		this.activity = activity;
	}

	public void onClick(View v) {
		// cycle to the next torch mode
		switch (activity.torchMode) {
			case 2:
				activity.torchMode = 3;
				break;
			case 3:
				activity.torchMode = 4;
				break;
			default:
				activity.torchMode = activity.ambientLightManager.hasSensor() ? 2 : 3;
				break;
		}
		activity.updateTorchButton();
		activity.applyTorchMode();
	}
}
