/*
 * Passes camera preview frames to the decoder one request at a time. A frame that arrives while a
 * handler is set is wrapped with the camera resolution, display orientation and framing rect and
 * sent as one message; the handler is then cleared, so later frames are dropped until a new one is
 * set.
 */
package app.scan.core.client.capture.camera;

import android.hardware.Camera;
import android.os.Handler;

import app.scan.capture.YuvFrame;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.oldcamera.CameraManager;

/**
 * Hands one preview frame per request to the handler that CameraManager.requestPreviewFrame set;
 * a frame with no handler is dropped.
 */
public final class PreviewCallbackHolder implements Camera.PreviewCallback {

	public final CameraConfiguration configuration;
	public final CameraManager cameraManager;
	public Handler handler;
	public int message;

	public PreviewCallbackHolder(CameraConfiguration configuration, CaptureActivity activity, CameraManager cameraManager) {
		this.configuration = configuration;
		this.cameraManager = cameraManager;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		// Read once into a local, so the check and the send use the same handler.
		Handler target = handler;
		if (target != null) {
			int width = configuration.cameraResolution.x;
			int height = configuration.cameraResolution.y;
			// The width is also passed as the row stride: preview rows are taken as having no
			// padding.
			YuvFrame frame = new YuvFrame(data, width, height, cameraManager.getDisplayOrientation(), width,
					cameraManager.getFramingRectInPreview());
			target.obtainMessage(message, frame).sendToTarget();
			handler = null;
		}
	}
}
