package app.scan.core.client.capture.camera;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;

import com.google.zxing.client.android.CaptureActivity;

import java.util.List;

/**
 * Holds the screen and preview resolutions that CaptureActivity.onStart works out, and applies
 * them to the camera.
 */
public final class CameraConfiguration {

	public final Context context;
	public Point screenResolution;
	public Point cameraResolution;

	public CameraConfiguration(CaptureActivity activity) {
		this.context = activity;
	}

	/**
	 * Sets cameraResolution as the preview size and, unless in safe mode, the first focus mode for
	 * scanning that the camera supports. A RuntimeException from the camera is let through, so that
	 * the caller can retry in safe mode.
	 */
	public void setDesiredParameters(Camera camera, boolean safeMode) {
		Camera.Parameters parameters = camera.getParameters();
		parameters.setPreviewSize(cameraResolution.x, cameraResolution.y);
		if (!safeMode) {
			List<String> supportedFocusModes = parameters.getSupportedFocusModes();
			for (String focusMode : new String[] {Camera.Parameters.FOCUS_MODE_AUTO, Camera.Parameters.FOCUS_MODE_MACRO}) {
				if (supportedFocusModes != null && supportedFocusModes.contains(focusMode)) {
					parameters.setFocusMode(focusMode);
					break;
				}
			}
		}
		camera.setParameters(parameters);
	}
}
