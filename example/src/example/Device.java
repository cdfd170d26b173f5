package example;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.oldcamera.CameraManager;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.function.BooleanSupplier;

/**
 * The device, played by Robolectric's stand-ins: a back camera, the preview surface's callbacks,
 * the beep's media info and preview frames made from grey images.
 */
public final class Device {

  private Device() {}

  /** A back camera mounted at 90 degrees with the given preview sizes, and a playable beep. */
  public static Camera.Parameters installBackCamera(int... previewSizes) {
    Camera.CameraInfo info = new Camera.CameraInfo();
    info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    info.orientation = 90;
    ShadowCamera.addCameraInfo(0, info);
    Camera camera = Camera.open(0);
    Camera.Parameters parameters = camera.getParameters();
    shadowOf(parameters).initSupportedPreviewSizes();
    for (int i = 0; i < previewSizes.length; i += 2) {
      shadowOf(parameters).addSupportedPreviewSize(previewSizes[i], previewSizes[i + 1]);
    }
    camera.release();
    ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(150, 0));
    return parameters;
  }

  /** Fires the preview surface's holder callbacks as the system does once the surface exists. */
  public static void createSurface(CaptureActivity activity) {
    CameraManager manager = activity.cameraManager;
    SurfaceHolder holder = manager.surfaceView.getHolder();
    for (SurfaceHolder.Callback callback : shadowOf(manager.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
      callback.surfaceCreated(holder);
      callback.surfaceChanged(holder, PixelFormat.OPAQUE, manager.surfaceView.getWidth(), manager.surfaceView.getHeight());
    }
  }

  /**
   * Lays the grey image (rows of 0..255) into an NV21 sensor frame, turned back by the display
   * orientation, so that the frame, once turned upright, shows it centred in the framing rect.
   */
  public static byte[] frame(CameraManager manager, int[][] grey) {
    int width = manager.configManager.cameraResolution.x;
    int height = manager.configManager.cameraResolution.y;
    int rotation = manager.getDisplayOrientation();
    Rect rect = manager.getFramingRectInPreview();
    float fit = Math.min(rect.width() / (float) grey[0].length, rect.height() / (float) grey.length);
    // Enlarged by whole pixels only, so that bars one pixel wide stay even.
    float scale = fit < 1 ? fit : (float) Math.floor(fit);
    int left = rect.centerX() - Math.round(grey[0].length * scale / 2);
    int top = rect.centerY() - Math.round(grey.length * scale / 2);
    byte[] data = new byte[width * height * 3 / 2];
    java.util.Arrays.fill(data, (byte) 128);
    for (int sy = 0; sy < height; sy++) {
      for (int sx = 0; sx < width; sx++) {
        // Where YuvFrame puts this sensor pixel once it has turned the frame upright.
        int ux = rotation == 90 ? height - 1 - sy : rotation == 180 ? width - 1 - sx : rotation == 270 ? sy : sx;
        int uy = rotation == 90 ? sx : rotation == 180 ? height - 1 - sy : rotation == 270 ? width - 1 - sx : sy;
        int ix = (int) Math.floor((ux - left) / scale);
        int iy = (int) Math.floor((uy - top) / scale);
        boolean inside = iy >= 0 && iy < grey.length && ix >= 0 && ix < grey[0].length;
        data[sy * width + sx] = (byte) (inside ? grey[iy][ix] : 255);
      }
    }
    return data;
  }

  /**
   * Hands the frame to the camera's preview callback whenever the scanner has asked for one, until
   * done is true or maxFrames frames have passed; returns done.
   */
  public static boolean scan(CaptureActivity activity, byte[] frame, BooleanSupplier done, int maxFrames) throws InterruptedException {
    CameraManager manager = activity.cameraManager;
    int frames = 0;
    long deadline = System.currentTimeMillis() + maxFrames * 2000L;
    while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
      if (manager.previewCallback.handler != null) {
        if (frames++ == maxFrames) {
          break;
        }
        shadowOf(manager.camera).invokePreviewCallback(frame);
      }
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return done.getAsBoolean();
  }
}
