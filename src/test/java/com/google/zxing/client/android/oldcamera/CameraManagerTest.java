/*
 * Robolectric tests of CameraManager inside a scanner opened by TestHost: the camera lifecycle and
 * one-shot preview callback, the framing rect in screen and preview coordinates, and the choice of
 * preview size.
 */
package com.google.zxing.client.android.oldcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import app.scan.capture.YuvFrame;
import app.scan.core.client.capture.camera.AutoFocusManager;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.R;
import com.google.zxing.client.android.TestHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraManagerTest {

  @After
  public void tearDown() {
    // Clears the camera info and the scanner's statics, so the next open installs and finds a
    // fresh camera.
    TestHost.reset();
  }

  @Test
  public void onStartPreviewsAndAsksForAnUprightFrameAndOnStopReleasesTheCamera() {
    ActivityController<CaptureActivity> controller = TestHost.open(2);
    CaptureActivity scanner = controller.get();
    CameraManager manager = scanner.cameraManager;
    Camera camera = manager.camera;
    assertTrue(shadowOf(camera).isPreviewing());
    assertEquals(90, shadowOf(camera).getDisplayOrientation());
    assertEquals(640, camera.getParameters().getPreviewSize().width);
    assertSame(scanner.resultHandler.decodeThread.getHandler(), manager.previewCallback.handler);
    assertEquals(R.id.decode, manager.previewCallback.message);

    List<Object> frames = new ArrayList<>();
    // Messages go to a main-looper handler instead of the decode thread, so idling that looper
    // collects them here.
    manager.previewCallback.handler = new Handler(Looper.getMainLooper()) {
      @Override
      public void handleMessage(Message message) {
        frames.add(message.obj);
      }
    };
    byte[] data = new byte[640 * 480];
    data[0] = 7;
    shadowOf(camera).invokePreviewCallback(data);
    shadowOf(camera).invokePreviewCallback(data);
    shadowOf(Looper.getMainLooper()).idle();
    // Two frames arrive but only one message is expected: the callback hands on a single frame per
    // request.
    assertEquals(1, frames.size());
    YuvFrame frame = (YuvFrame) frames.get(0);
    assertEquals(480, frame.getWidth());
    assertEquals(640, frame.getHeight());
    // The 640x480 frame is turned upright to 480x640, so its first byte ends the first row, at
    // index 479.
    assertEquals(7, frame.getData()[479]);
    assertEquals(manager.getFramingRectInPreview(), frame.getFramingRect());

    // A finished focus makes AutoFocusManager schedule the next one, so stopping must cancel a
    // pending task.
    shadowOf(camera).invokeAutoFocusCallback(true, camera);
    AutoFocusManager focus = manager.autoFocusManager;
    // Kept before stopping, since stopping drops resultHandler.
    Thread decodeThread = scanner.resultHandler.decodeThread;
    assertNotNull(focus.outstandingTask);
    controller.pause().stop();
    assertFalse(shadowOf(camera).isPreviewing());
    assertTrue(shadowOf(camera).isReleased());
    assertFalse(focus.active);
    assertNull(focus.outstandingTask);
    assertFalse(decodeThread.isAlive());
    assertFalse(scanner.resultHandler != null || manager.previewCallback.handler != null);

    controller.start();
    Camera reopened = scanner.cameraManager.camera;
    assertTrue(shadowOf(reopened).isPreviewing());
  }

  @Test
  public void theFramingRectIsCentredAndClampedAndScaledIntoThePreview() {
    CaptureActivity scanner = TestHost.open(2).get();
    CameraManager manager = scanner.cameraManager;
    // Across, the preview rect adds the 16 px offset and scales by 480 / 352: (0 + 16) * 480 / 352
    // ≈ 21.8, kept as 21; down, 88 * 640 / 470 ≈ 119.8, kept as 119.
    assertEquals(new Rect(0, 88, 320, 381), manager.getFramingRect());
    // The 320 px wide screen shows the middle of a 352 px wide surface.
    assertEquals(new Rect(21, 119, 458, 518), manager.getFramingRectInPreview());

    manager.screenResolution = new Point(1080, 2340);
    manager.configManager.cameraResolution = new Point(1920, 1080);
    // Clearing the cached preview rect makes it computed again; each axis scales on its own, so
    // 1080 wide maps 1:1 and the top 832 * 1920 / 2340 ≈ 682.7 becomes 682.
    manager.previewFramingRect = null;
    assertEquals(new Rect(0, 832, 1080, 1507), manager.getFramingRect());
    assertEquals(new Rect(0, 682, 1080, 1236), manager.getFramingRectInPreview());

    // In landscape the rect is 1200 x 675, centred: (2340 - 1200) / 2 = 570 and (1080 - 675) / 2 =
    // 202.5, kept as 202.
    scanner.currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    manager.screenResolution = new Point(2340, 1080);
    assertEquals(new Rect(570, 202, 1770, 877), manager.getFramingRect());
    manager.screenResolution = new Point(300, 200);
    // A 240 x 240 rect stays centred on a 200 px tall screen, so its top is (200 - 240) / 2 = -20.
    assertEquals(new Rect(30, -20, 270, 220), manager.getFramingRect());
  }

  @Test
  public void thePreviewSizeIsTheLargestInRangeClosestToTheScreenShape() {
    CaptureActivity scanner = TestHost.open(2, 320, 240, 1280, 720, 640, 480, 800, 600, 4000, 3000).get();
    // 800x600 is expected: 4:3 like 640x480 but larger, while 4000x3000 is passed over and
    // 1280x720 is 16:9.
    assertEquals(new Point(800, 600), scanner.cameraManager.configManager.cameraResolution);
    // Reset before a second open so its camera replaces this one.
    TestHost.reset();

    CaptureActivity exact = TestHost.open(2, 940, 640, 470, 320).get();
    // 470x320 is the 320x470 screen turned sideways and wins over the larger 940x640 of the same
    // shape.
    assertEquals(new Point(470, 320), exact.cameraManager.configManager.cameraResolution);
  }
}
