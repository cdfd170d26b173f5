package app.scan.core.client.capture.camera;

import android.hardware.Camera;

import java.util.Comparator;

/**
 * Orders preview sizes by pixel count, most first; onStart keeps the earlier size on a tie in
 * aspect ratio, so the larger one wins.
 */
public final class PreviewSizeComparator implements Comparator<Camera.Size> {

	public PreviewSizeComparator(CameraConfiguration configuration) {
	}

	@Override
	public int compare(Camera.Size a, Camera.Size b) {
		return Integer.compare(b.width * b.height, a.width * a.height);
	}
}
