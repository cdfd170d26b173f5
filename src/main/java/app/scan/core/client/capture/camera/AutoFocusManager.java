package app.scan.core.client.capture.camera;

import android.hardware.Camera;
import android.os.AsyncTask;

/**
 * Keeps an auto or macro focus camera focusing: after each focus callback it focuses again about
 * 2 s later, while active. CaptureActivity.onStop cancels it through its public fields.
 */
public final class AutoFocusManager implements Camera.AutoFocusCallback {

	public final Camera camera;
	public final boolean useAutoFocus;
	public boolean active;
	public AsyncTask outstandingTask;

	public AutoFocusManager(Camera camera) {
		this.camera = camera;
		String focusMode = camera.getParameters().getFocusMode();
		this.useAutoFocus = Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)
				|| Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode);
		this.active = true;
		focus();
	}

	synchronized void focus() {
		if (useAutoFocus && active) {
			outstandingTask = null;
			try {
				camera.autoFocus(this);
			} catch (RuntimeException ignored) {
				// The camera may be released meanwhile; the next callback never comes then.
			}
		}
	}

	@Override
	public synchronized void onAutoFocus(boolean success, Camera theCamera) {
		if (active) {
			AsyncTask<Object, Object, Object> task = new AsyncTask<Object, Object, Object>() {
				@Override
				protected Object doInBackground(Object... ignored) {
					try {
						Thread.sleep(2000L);
					} catch (InterruptedException e) {
						return null;
					}
					focus();
					return null;
				}
			};
			outstandingTask = task;
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}
}
