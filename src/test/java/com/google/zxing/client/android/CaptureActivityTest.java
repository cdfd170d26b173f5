/*
 * Exercises CaptureActivity under Robolectric, most tests opening it through TestHost.open with a
 * barcode type and reaching it through the static activeInstance. The tests cover opening and
 * replacing the scanner, a camera that throws on open, viewfinder drawing, the closing paths and
 * their broadcast, and the timing of green and red result messages. They also cover the torch
 * cycle driven by the button and the light sensor, rotation mapping with its hold time, the
 * auto-rotate lock and the layout after a configuration change. Timed behaviour is stepped with
 * idle or idleFor on the main looper, and tearDown resets TestHost after each test.
 */
package com.google.zxing.client.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import a.a.a.p;

import com.google.zxing.client.android.oldcamera.CameraManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CaptureActivityTest {

  private final ShadowLooper main = shadowOf(Looper.getMainLooper());

  @After
  public void tearDown() {
    TestHost.reset();
  }

  @Test
  public void showScannerOpensAFullScreenScannerThatASecondCallReplaces() {
    CaptureActivity scanner = TestHost.open(5).get();

    assertSame(scanner, CaptureActivity.activeInstance);
    // The prompt checked next comes from TestHost.open; only the type is passed here.
    assertEquals(5, scanner.barcodeType);
    assertEquals("Scan a code", scanner.statusView.getText().toString());
    assertEquals(View.VISIBLE, scanner.viewfinderView.getVisibility());
    // As child 0, the camera's SurfaceView is drawn first, beneath the viewfinder and buttons.
    assertTrue(scanner.mainLayout.getChildAt(0) instanceof SurfaceView);
    assertSame(scanner.mainLayout, scanner.backButton.getParent());
    assertSame(scanner.mainLayout, scanner.lightButton.getParent());
    // The back button shows its image unscaled: the whole word must fit in its 48 dp.
    assertTrue(scanner.backButton.getDrawable().getIntrinsicWidth() <= scanner.backButton.getLayoutParams().width);
    assertNotNull(scanner.lightButton.getDrawable());
    assertTrue((scanner.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

    // Called with the open scanner as context; the current instance is finished to make way for
    // the new one.
    CaptureActivity.showScanner(scanner, "Again", 2);
    assertTrue(scanner.isFinishing());
  }

  /** A back camera that another app holds: opening it throws, as on a device. */
  @Implements(Camera.class)
  public static class CameraInUse extends ShadowCamera {
    @Implementation
    protected static Camera open(int cameraId) {
      throw new RuntimeException("Fail to connect to camera service");
    }
  }

  @Test
  @Config(shadows = CameraInUse.class)
  public void aCameraInUseLeavesTheScannerOpenWithoutAPreviewThroughATurn() {
    // CameraInfo's default facing is back, so a back camera is listed but CameraInUse makes
    // opening it throw; the media info lets the beep load.
    ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
    ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(150, 0));
    ActivityController<CaptureActivity> controller = Robolectric.buildActivity(CaptureActivity.class).setup();
    CaptureActivity scanner = controller.get();
    // After the failed open there is no surface view, and the status line stays visible.
    assertNull(scanner.cameraManager.surfaceView);
    assertEquals(View.VISIBLE, scanner.statusView.getVisibility());

    // A turn to landscape and full teardown must still run without a camera, and destroying clears
    // activeInstance.
    RuntimeEnvironment.setQualifiers("land");
    controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    controller.pause().stop().destroy();
    assertNull(CaptureActivity.activeInstance);
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void theViewfinderMasksAroundTheFrameAndDrawsTheLaserAndPossiblePoints() {
    CaptureActivity scanner = TestHost.open(2).get();
    ViewfinderView view = scanner.viewfinderView;
    Rect frame = scanner.cameraManager.getFramingRect();
    // Index 4 is expected to draw the laser fully opaque, as 0xFFCC0000 below.
    view.scannerAlphaIndex = 4;
    view.a(new p(120, 100));
    Bitmap drawn = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
    view.onDraw(new Canvas(drawn));
    // Outside the framing rect the mask is black at alpha 0x60; the laser crosses the frame's
    // centre row.
    assertEquals(0x60000000, drawn.getPixel(160, frame.top / 2));
    assertEquals(0xFFCC0000, drawn.getPixel(160, frame.centerY()));
    // The call with (120,100) is expected to show at view pixel (87,161) with alpha 0xA0 and green
    // within 2 of 0xCC.
    assertEquals(0xA0, Color.alpha(drawn.getPixel(87, 161)));
    assertEquals(0xCC, Color.green(drawn.getPixel(87, 161)), 2);

    // With the laser hidden the mask still draws, and the frame's centre row stays fully
    // transparent.
    view.laserVisible = false;
    Bitmap paused = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
    view.onDraw(new Canvas(paused));
    assertEquals(0x60000000, paused.getPixel(160, frame.top / 2));
    assertEquals(0, paused.getPixel(160, frame.centerY()));

    // After 21 more calls with (0,0) through (20,20), possibleResultPoints keeps 10 entries
    // starting at a_4 = 11: only the latest ten arguments remain.
    for (int i = 0; i < 21; i++) {
      view.a(new p(i, i));
    }
    assertEquals(10, view.possibleResultPoints.size());
    assertEquals(11f, view.possibleResultPoints.get(0).a_4, 0f);
  }

  @Test
  public void closeScannerBackButtonAndBackFinishAndClosingBroadcasts() {
    ActivityController<CaptureActivity> controller = TestHost.open(2);
    // Reaches the open instance statically; the close broadcast and the cleared activeInstance are
    // checked only after destroy.
    CaptureActivity.closeScanner();
    assertTrue(controller.get().isFinishing());
    controller.pause().stop().destroy();
    assertTrue(TestHost.closeBroadcastSent());
    assertNull(CaptureActivity.activeInstance);

    CaptureActivity byButton = TestHost.open(2).get();
    // The back button and the system back key each finish the scanner too.
    byButton.backButton.performClick();
    assertTrue(byButton.isFinishing());

    CaptureActivity byBack = TestHost.open(2).get();
    byBack.onBackPressed();
    assertTrue(byBack.isFinishing());
  }

  @Test
  public void aReplacedScannerDestroyedLateNeitherBroadcastsNorClearsItsSuccessor() {
    ActivityController<CaptureActivity> first = TestHost.open(2);
    // Opening a second scanner replaces the first; the first, destroyed after that, must send no
    // close broadcast and leave activeInstance on the second.
    CaptureActivity second = TestHost.open(2).get();
    first.pause().stop().destroy();
    assertFalse(TestHost.closeBroadcastSent());
    assertSame(second, CaptureActivity.activeInstance);
  }

  @Test
  public void aResultMessageFlashesGreenThenMovesToTheStatusLine() {
    CaptureActivity scanner = TestHost.open(2).get();
    main.idleFor(Duration.ofSeconds(1));
    CaptureActivity.showResultMessage(true, "Accepted");
    main.idle();
    assertEquals("Accepted", scanner.resultMessageView.getText().toString());
    assertEquals(Color.GREEN, scanner.resultMessageView.getCurrentTextColor());
    assertEquals(View.VISIBLE, scanner.resultMessageView.getVisibility());

    // After 400 ms the green message moves to the status line and the flash view hides.
    main.idleFor(Duration.ofMillis(400));
    assertEquals("Accepted", scanner.statusView.getText().toString());
    assertEquals(View.VISIBLE, scanner.statusView.getVisibility());
    assertEquals(View.INVISIBLE, scanner.resultMessageView.getVisibility());
  }

  @Test
  public void aRejectionBlinksRedUntilTheNextMessage() {
    CaptureActivity scanner = TestHost.open(2).get();
    CaptureActivity.showResultMessage(false, "Rejected");
    main.idle();
    assertEquals(Color.RED, scanner.resultMessageView.getCurrentTextColor());
    // Counted from the message: hidden at 400 ms, shown at 1000, hidden at 1333, shown again at
    // 2333, while the status line stays hidden.
    main.idleFor(Duration.ofMillis(400));
    assertEquals(View.INVISIBLE, scanner.statusView.getVisibility());
    assertEquals(View.INVISIBLE, scanner.resultMessageView.getVisibility());
    main.idleFor(Duration.ofMillis(600));
    assertEquals(View.VISIBLE, scanner.resultMessageView.getVisibility());
    main.idleFor(Duration.ofMillis(333));
    assertEquals(View.INVISIBLE, scanner.resultMessageView.getVisibility());
    main.idleFor(Duration.ofMillis(1000));
    assertEquals(View.VISIBLE, scanner.resultMessageView.getVisibility());

    // A new message stops the blink task within 400 ms, and its own view is hidden three seconds
    // later.
    CaptureActivity.showResultMessage(true, "Next");
    main.idleFor(Duration.ofMillis(400));
    assertFalse(CaptureActivity.blinkTask.active);
    main.idleFor(Duration.ofSeconds(3));
    assertEquals(View.INVISIBLE, scanner.resultMessageView.getVisibility());
  }

  @Test
  public void theTorchButtonCyclesAutoOnOffAndAutoFollowsTheLightSensor() {
    ActivityController<CaptureActivity> controller = TestHost.open(2);
    CaptureActivity scanner = controller.get();
    CameraManager camera = scanner.cameraManager;
    // In mode 2, 10 lux turns the torch on, 200 lux leaves it on and 450 lux turns it off.
    assertEquals(2, scanner.torchMode);
    lux(10);
    assertEquals("torch", camera.camera.getParameters().getFlashMode());
    lux(200);
    assertEquals("torch", camera.camera.getParameters().getFlashMode());
    lux(450);
    assertEquals("off", camera.camera.getParameters().getFlashMode());

    // Clicks cycle the mode 2, 3, 4, 2: mode 3 keeps the torch on and selected even at 1000 lux,
    // and mode 4 keeps it off and unselected.
    scanner.lightButton.performClick();
    assertEquals(3, scanner.torchMode);
    assertEquals("torch", camera.camera.getParameters().getFlashMode());
    lux(1000);
    assertEquals("torch", camera.camera.getParameters().getFlashMode());
    assertTrue(scanner.lightButton.isSelected());

    scanner.lightButton.performClick();
    assertEquals(4, scanner.torchMode);
    assertEquals("off", camera.camera.getParameters().getFlashMode());
    assertFalse(scanner.lightButton.isSelected());

    scanner.lightButton.performClick();
    assertEquals(2, scanner.torchMode);
    // The last click leaves mode 3, and it outlasts destroy: the next scanner opens in mode 3.
    scanner.lightButton.performClick();
    controller.pause().stop();
    controller.destroy();
    assertEquals(3, TestHost.open(2).get().torchMode);
  }

  private static void lux(float value) {
    SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    Sensor light = sensors.getDefaultSensor(Sensor.TYPE_LIGHT);
    // Delivers one light reading to every registered listener, as the torch's auto mode would
    // receive it.
    shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] {value}).build());
  }

  @Test
  public void rotationToOrientationFollowsTheNaturalOrientation() {
    CaptureActivity portrait = TestHost.open(2).get();
    // With a portrait natural orientation, rotations 0 to 3 give portrait, landscape, reverse
    // portrait and reverse landscape; an out-of-range 7 gives -1.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, portrait.rotationToOrientation(0));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, portrait.rotationToOrientation(1));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, portrait.rotationToOrientation(2));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, portrait.rotationToOrientation(3));
    assertEquals(-1, portrait.rotationToOrientation(7));

    RuntimeEnvironment.setQualifiers("land");
    shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
    CaptureActivity landscape = TestHost.open(2).get();
    // With a landscape natural orientation each mapping moves by one: rotation 1 gives reverse
    // portrait and 3 gives portrait.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, landscape.rotationToOrientation(0));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, landscape.rotationToOrientation(1));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, landscape.rotationToOrientation(2));
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, landscape.rotationToOrientation(3));
  }

  @Test
  public void aNewOrientationIsAppliedOnlyAfterHolding555Ms() throws InterruptedException {
    CaptureActivity scanner = TestHost.open(2).get();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, scanner.currentOrientation);
    // Two readings at 90 degrees in a row change nothing; the wait uses Thread.sleep rather than
    // the looper clock, and a reading 600 ms later, past 555 ms, applies reverse landscape.
    scanner.orientationListener.onOrientationChanged(90);
    scanner.orientationListener.onOrientationChanged(90);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, scanner.currentOrientation);
    Thread.sleep(600);
    scanner.orientationListener.onOrientationChanged(90);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, scanner.currentOrientation);
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, scanner.getRequestedOrientation());
  }

  @Test
  public void lockedAutoRotateKeepsTheListenerOffUntilUnlocked() {
    // With auto-rotate off before opening, the orientation listener must stay disabled, as read
    // from OrientationEventListener's private mEnabled field.
    Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), "accelerometer_rotation", 0);
    ActivityController<CaptureActivity> controller = TestHost.open(2);
    CaptureActivity scanner = controller.get();
    assertTrue(scanner.rotationLocked);
    assertFalse(ReflectionHelpers.<Boolean>getField(scanner.orientationListener, "mEnabled"));

    // Turning the setting on reaches the scanner once the looper runs, and the listener is
    // enabled.
    Settings.System.putInt(scanner.getContentResolver(), "accelerometer_rotation", 1);
    main.idle();
    assertFalse(scanner.rotationLocked);
    assertTrue(ReflectionHelpers.<Boolean>getField(scanner.orientationListener, "mEnabled"));

    // Once stopped, unlocking starts no listener; once destroyed, nothing watches the setting.
    controller.pause().stop();
    Settings.System.putInt(scanner.getContentResolver(), "accelerometer_rotation", 0);
    main.idle();
    Settings.System.putInt(scanner.getContentResolver(), "accelerometer_rotation", 1);
    main.idle();
    assertFalse(ReflectionHelpers.<Boolean>getField(scanner.orientationListener, "mEnabled"));
    controller.destroy();
    assertTrue(shadowOf(scanner.getContentResolver()).getContentObservers(Settings.System.getUriFor("accelerometer_rotation")).isEmpty());
  }

  @Test
  public void aConfigurationChangeLaysTheSurfaceAndStatusLineOutAgain() {
    ActivityController<CaptureActivity> controller = TestHost.open(2);
    CaptureActivity scanner = controller.get();
    CameraManager camera = scanner.cameraManager;
    SurfaceView surface = camera.surfaceView;
    // In portrait the surface is 470 tall and the status line sits 5 from the left.
    assertEquals(470, surface.getLayoutParams().height);
    FrameLayout.LayoutParams status = (FrameLayout.LayoutParams) scanner.statusView.getLayoutParams();
    assertEquals(5, status.leftMargin);

    // Set by hand to match the landscape qualifiers applied next; afterwards the surface is 470
    // wide, the status line sits 70 from the left and is 5 shorter than the space above the
    // framing rect.
    scanner.currentOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
    RuntimeEnvironment.setQualifiers("land");
    controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    assertEquals(470, surface.getLayoutParams().width);
    status = (FrameLayout.LayoutParams) scanner.statusView.getLayoutParams();
    assertEquals(70, status.leftMargin);
    assertEquals(camera.framingRect.top - 5, status.height);
  }
}
