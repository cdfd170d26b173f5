package com.google.zxing.client.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import example.Device;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

import java.util.ArrayList;
import java.util.List;

/** The host's side for the tests: opens the scanner on Robolectric's device and reads its broadcasts. */
public final class TestHost {
  public static final String BARCODE_RECEIVED = "com.zxing.scanner.BARCODE_RECEIVED";
  public static final String ON_CLOSE = "com.zxing.scanner.BROADCAST_ON_CLOSE_ACTION";

  private TestHost() {}

  /**
   * Declares a receiver for both broadcasts, installs a light sensor and a back camera with a torch
   * and the given preview sizes (640x480 by default), and opens the scanner as a host does.
   */
  public static ActivityController<CaptureActivity> open(int barcodeType, int... previewSizes) {
    Application app = RuntimeEnvironment.getApplication();
    ComponentName receiver = new ComponentName(app, "host.Receiver");
    shadowOf(app.getPackageManager()).addReceiverIfNotPresent(receiver);
    IntentFilter filter = new IntentFilter(BARCODE_RECEIVED);
    filter.addAction(ON_CLOSE);
    shadowOf(app.getPackageManager()).addIntentFilterForReceiver(receiver, filter);
    Camera.Parameters parameters = Device.installBackCamera(previewSizes.length > 0 ? previewSizes : new int[] {640, 480});
    shadowOf(parameters).setSupportedFlashModes("off", "torch");
    SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
    shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    Activity host = Robolectric.buildActivity(Activity.class).setup().get();
    CaptureActivity.showScanner(host, "Scan a code", barcodeType);
    Intent intent = shadowOf(host).getNextStartedActivity();
    ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class, intent).setup();
    Device.createSurface(controller.get());
    return controller;
  }

  /** The texts of the BARCODE_RECEIVED broadcasts sent so far. */
  public static List<String> barcodes() {
    List<String> texts = new ArrayList<>();
    for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
      if (BARCODE_RECEIVED.equals(intent.getAction())) {
        texts.add(intent.getStringExtra("BARCODE_RECEIVED"));
      }
    }
    return texts;
  }

  public static boolean closeBroadcastSent() {
    return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
        .anyMatch(intent -> ON_CLOSE.equals(intent.getAction()));
  }

  /** A preview frame showing the code, dark on light or, inverted, light on dark. */
  public static byte[] frame(CaptureActivity activity, BarcodeFormat format, String text, boolean inverted) throws Exception {
    BitMatrix matrix = new MultiFormatWriter().encode(text, format, format == BarcodeFormat.QR_CODE ? 200 : 300, format == BarcodeFormat.QR_CODE ? 200 : 80);
    int[][] grey = new int[matrix.getHeight()][matrix.getWidth()];
    for (int y = 0; y < grey.length; y++) {
      for (int x = 0; x < grey[0].length; x++) {
        grey[y][x] = matrix.get(x, y) != inverted ? 20 : 235;
      }
    }
    return Device.frame(activity.cameraManager, grey);
  }

  /** Forgets the camera and the scanner's static state between tests. */
  public static void reset() {
    ShadowCamera.clearCameraInfo();
    CaptureActivity.activeInstance = null;
    CaptureActivity.blinkTask = null;
  }
}
