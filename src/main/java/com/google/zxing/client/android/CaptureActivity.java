/*
 * Runs a full-screen barcode scanner screen that static entry points open, close and feed messages
 * to through the one live instance held in activeInstance. onCreate reads the status text and
 * barcode type from the launching intent and builds the views and helpers; onStart opens the back
 * camera, picks a preview size, starts the preview on a new SurfaceView and sets up the torch
 * button. onStop undoes this in reverse: it stops decoding and the preview, removes the surface
 * and releases the camera under the CameraManager lock. A RotationListener and a settings observer
 * turn device tilt into requested screen orientations, but only while auto-rotate is on and the
 * activity is started.
 */
package com.google.zxing.client.android;

import a.a.a.p;
import app.scan.capture.AmbientLightSensor;
import app.scan.core.client.capture.BatteryMonitor;
import app.scan.capture.BeepManager;
import app.scan.capture.CaptureResultHandler;
import app.scan.capture.FinishClickListener;
import app.scan.capture.ScanModeToggleListener;
import app.scan.core.client.capture.camera.AutoFocusManager;
import app.scan.core.client.capture.camera.CameraConfiguration;
import app.scan.core.client.capture.camera.PreviewCallbackHolder;
import app.scan.core.client.capture.camera.PreviewSizeComparator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.content.res.AppCompatResources;

import com.google.zxing.client.android.oldcamera.CameraManager;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class CaptureActivity extends Activity {

  /**
   * Preferences key under which onStop saves torchMode and onCreate reads it back, so the torch
   * choice survives restarts.
   */
  private static final String PREF_KEY_TORCH_TYPE = "zxing_torch_type";

  /**
   * The instance the static methods act on; onCreate sets it and onDestroy clears it only if it
   * still points to that same activity.
   */
  @SuppressLint("StaticFieldLeak")
  public static CaptureActivity activeInstance;

  /**
   * Blink task that updateResultMessage cancels before showing a new message; nothing shown here
   * assigns it.
   */
  public static RepeatingTask blinkTask;

  /**
   * Any scanner already on screen is finished first, so at most one instance is meant to be live;
   * the status text and barcode type travel as intent extras that onCreate reads.
   */
  @Keep
  public static void showScanner(Activity activity, String statusMessage, int barcodeType) {
    if (activeInstance != null) {
      activeInstance.finish();
    }
    Intent intent = new Intent(activity, CaptureActivity.class);
    intent.putExtra("STATUS_MESSAGE", statusMessage);
    intent.putExtra("BARCODE_TYPE", barcodeType);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }
    activity.startActivity(intent);
  }

  /**
   * Does nothing when no scanner is live, so it can be called at any time.
   */
  @Keep
  public static void closeScanner() {
    if (activeInstance != null) {
      activeInstance.finish();
    }
  }

  /**
   * Stores the message and its visibility on the live instance, then lets updateResultMessage show
   * it; calls with no live scanner are dropped.
   */
  @Keep
  public static void showResultMessage(boolean anim, String message) {
    if (activeInstance != null) {
      activeInstance.resultMessage = message;
      activeInstance.resultVisible = anim;
      activeInstance.updateResultMessage();
    }
  }

  /**
   * Ends the result-message display: with resultVisible set, the message moves into the status
   * view; otherwise the status view is hidden. The result overlay is hidden in either case.
   */
  private static class ScanStatusRunnable implements Runnable {
    CaptureActivity activity;
    ScanStatusRunnable(CaptureActivity activity) {
      this.activity = activity;
    }
    @Override
    public void run() {
      if (activity.resultVisible) {
        activity.showStatusMessage();
        activity.statusView.setText(activity.resultMessage);
      } else {
        activity.statusView.setShadowLayer(0.0F, 0.0F, 0.0F, 0);
        activity.statusView.setVisibility(View.INVISIBLE);
      }
      activity.resultMessageView.setVisibility(View.INVISIBLE);
    }
  }

  /**
   * Runs a task over and over on the Handler of the thread that built it, alternating waits;
   * active is only cleared by updateResultMessage.
   */
  public class RepeatingTask {
    public boolean active;
    public Runnable task;
    public Handler handler;
    public Runnable repeatRunnable;
    public boolean slow;

    /**
     * The quality argument is not used; a null task leaves task and repeatRunnable unset.
     */
    public RepeatingTask(int quality, Runnable task) {
      setTask(task);
      this.handler = new Handler();
    }

    public void setTask(final Runnable task) {
      if (task == null) {
        return;
      }
      this.task = task;
      // The runnable reposts itself, so once posted it repeats until removed from the handler.
      // Starting with slow false, the gaps run 333 ms (1000 / 3 in integer math), 1000 ms, 333 ms,
      // and so on.
      this.repeatRunnable = new Runnable() {
        @Override
        public void run() {
          if (RepeatingTask.this.task == null) {
            return;
          }
          RepeatingTask.this.task.run();
          // Alternate between a long and a short delay
          if (RepeatingTask.this.slow) {
            RepeatingTask.this.handler.postDelayed(RepeatingTask.this.repeatRunnable, 1000);
            RepeatingTask.this.slow = false;
          } else {
            RepeatingTask.this.handler.postDelayed(RepeatingTask.this.repeatRunnable, 1000 / 3);
            RepeatingTask.this.slow = true;
          }
        }
      };
    }
  }

  /**
   * Draws one line on the canvas between the values read from a and b, each multiplied by
   * scaleFactor; nothing is drawn if either argument is null.
   */
  public static void drawResultLine(Canvas canvas, Paint paint, p a, p b, float scaleFactor) {
    if (a != null && b != null) {
      canvas.drawLine(scaleFactor * a.a_4, scaleFactor * a.b, scaleFactor * b.a_4, scaleFactor * b.b, paint);
    }
  }

  public interface CameraHost {}

  /**
   * Created anew in each onStart and used by onStop, onConfigurationChanged and the torch code.
   */
  public CameraManager cameraManager;

  /**
   * Set in onStart and cleared in onStop once decoding has been stopped.
   */
  public CaptureResultHandler resultHandler;

  public ViewfinderView viewfinderView;
  public TextView statusView;
  public StrokeTextView resultMessageView;
  public RelativeLayout animationWrapper;
  public ImageView backgroundView;
  /**
   * Text from the STATUS_MESSAGE extra; null or empty keeps the status view's current text.
   */
  public String statusMessage = null;
  /**
   * Written by showResultMessage and shown by updateResultMessage.
   */
  public String resultMessage = null;
  /**
   * Chooses whether the result message stays in the status view after the overlay is hidden.
   */
  public boolean resultVisible = true;
  public BatteryMonitor batteryReceiver;
  public BeepManager beepManager;
  public AmbientLightSensor ambientLightManager;
  /**
   * Starts at 2 but onCreate overwrites it whenever the intent has extras; with extras but no
   * BARCODE_TYPE key, Bundle.getInt gives 0.
   */
  public int barcodeType = 2;
  /**
   * True between onStart and onStop; the rotation observer and onConfigurationChanged check it.
   */
  public boolean started;

  /**
   * Calls the framework method by reflection on API 24 and later; older versions and any exception
   * give false.
   */
  @Keep
  public static boolean isInMultiWindowMode(CaptureActivity activity) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      try {
        return ((Boolean) Activity.class.getMethod("isInMultiWindowMode").invoke(activity)).booleanValue();
      } catch (Exception e) {
      }
    }
    return false;
  }

  /**
   * Turns raw tilt angles into requested screen orientations, debounced by time.
   */
  public class RotationListener extends OrientationEventListener {
    public RotationListener(Activity activity) {
      super(activity, SensorManager.SENSOR_DELAY_NORMAL);
      // Fixes the requested orientation to the current one, so the system no longer rotates the
      // screen; from then on only this listener changes it.
      CaptureActivity.this.setRequestedOrientation(CaptureActivity.this.currentOrientation = CaptureActivity.this.pendingOrientation = CaptureActivity.this.getCurrentOrientation());
      // The setting value 0 means auto-rotate is off, which locks the scanner's orientation.
      CaptureActivity.this.rotationLocked = Settings.System.getInt(CaptureActivity.this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
      CaptureActivity.this.getContentResolver().registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), true, CaptureActivity.this.rotationObserver);
      if (CaptureActivity.this.rotationLocked) {
        disable();
      }
    }

    /**
     * A new bucket only resets the timer; the switch happens on a later callback once the same
     * value has held for more than 555 ms. ORIENTATION_UNKNOWN, as when the device lies flat,
     * steers the pending value back to the current one.
     */
    public void onOrientationChanged(int orientation) {
      int newOrientation;
      if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN) {
        // Shifts the angle by 45 degrees so each 90-degree bucket centres on a right angle, then
        // reverses its direction to match Surface rotation numbers. Example: orientation 90 gives
        // (405 - 90) % 360 = 315, and 315 / 90 = 3, which is ROTATION_270; 316 to 45 degrees give
        // 0.
        newOrientation = CaptureActivity.this.rotationToOrientation((405 - orientation) % 360 / 90);
        if (CaptureActivity.this.pendingOrientation != newOrientation) {
          CaptureActivity.this.orientationChangeTime = System.currentTimeMillis();
          CaptureActivity.this.pendingOrientation = newOrientation;
        }
      } else if (CaptureActivity.this.pendingOrientation != CaptureActivity.this.currentOrientation) {
        CaptureActivity.this.orientationChangeTime = System.currentTimeMillis();
        CaptureActivity.this.pendingOrientation = CaptureActivity.this.currentOrientation;
      }
      // Apply the new orientation only once it has been stable for a while
      if (CaptureActivity.this.orientationChangeTime != 0) {
        // orientationChangeTime of 0 means no change is waiting, so it is reset once the pending
        // value has been applied.
        if (System.currentTimeMillis() - CaptureActivity.this.orientationChangeTime > 555) {
          CaptureActivity.this.orientationChangeTime = 0;
          newOrientation = CaptureActivity.this.pendingOrientation;
          if (CaptureActivity.this.currentOrientation != newOrientation) {
            CaptureActivity.this.currentOrientation = newOrientation;
            CaptureActivity.this.setRequestedOrientation(newOrientation);
          }
        }
      }
    }

    /**
     * Keeps the listener off while rotation is locked, even when onStart calls enable.
     */
    @Override
    public void enable() {
      if (!CaptureActivity.this.rotationLocked) {
        super.enable();
      }
    }
  }

  /**
   * Non-null from onCreate onwards; the observer checks it because it can fire at any time.
   */
  public OrientationEventListener orientationListener;
  public boolean rotationLocked;
  /**
   * Time the pending orientation last changed, or 0 when none is waiting.
   */
  public long orientationChangeTime;
  /**
   * Orientation last passed to setRequestedOrientation.
   */
  public int currentOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
  /**
   * Latest bucket seen by the listener, waiting to become stable.
   */
  public int pendingOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
  public Canvas canvas = new Canvas();
  public Paint paint = new Paint();
  /**
   * Set once rotationToOrientation has worked out whether the display is naturally portrait; the
   * result is cached in portrait.
   */
  public boolean sizeCached;
  public boolean portrait = true;
  /**
   * Follows the system auto-rotate setting while the activity exists; the constructor of
   * RotationListener registers it and onDestroy unregisters it.
   */
  public ContentObserver rotationObserver = new ContentObserver(new Handler()) {
    public void onChange(boolean selfChange) {
      super.onChange(selfChange);
      if (CaptureActivity.this.orientationListener != null) {
        // Locked when auto-rotate is off.
        boolean rotationLocked = Settings.System.getInt(CaptureActivity.this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0;
        if (CaptureActivity.this.rotationLocked != rotationLocked) {
          CaptureActivity.this.rotationLocked = rotationLocked;
          // A stopped scanner only keeps the flag; onStart enables the listener again.
          if (rotationLocked) {
            CaptureActivity.this.orientationListener.disable();
          } else if (CaptureActivity.this.started) {
            CaptureActivity.this.orientationListener.enable();
          }
        }
      }
    }
  };

  public CaptureActivity() {}

  /**
   * Builds the window and views once; camera work is left to onStart so it can be undone in
   * onStop.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Window window = this.getWindow();
    // FEATURE_NO_TITLE must be requested before setContentView.
    this.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Full-screen and keep-screen-on flags stop the status bar and screen timeout from getting in
    // the way while aiming.
    window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Set before the layout is built, so a static call made after this point acts on this
    // instance.
    activeInstance = this;
    Intent intent = this.getIntent();
    Bundle extras = intent.getExtras();
    if (extras != null) {
      this.statusMessage = extras.getString("STATUS_MESSAGE");
      this.barcodeType = extras.getInt("BARCODE_TYPE");
    }
    this.paint.setColor(0xC099CC00);
    this.setContentView(R.layout.capture);
    // Private activity preferences: the same file onStop writes the torch mode to.
    SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    this.torchMode = prefs.getInt(PREF_KEY_TORCH_TYPE, 0);
    this.batteryReceiver = new BatteryMonitor(this);
    this.beepManager = new BeepManager(this);
    this.ambientLightManager = new AmbientLightSensor(this);
    this.mainLayout = this.findViewById(R.id.main_layout);
    this.viewfinderView = this.findViewById(R.id.viewfinder_view);
    this.statusView = this.findViewById(R.id.status_view);
    this.resultMessageView = this.findViewById(R.id.result_message_view);
    this.animationWrapper = this.findViewById(R.id.animation_wrapper);
    // Fully transparent and not added to any layout here.
    this.backgroundView = new ImageView(this.getApplicationContext());
    this.backgroundView.setBackgroundColor(Color.argb(0, 0, 0, 0));
    // Creating the listener fixes the screen orientation and registers the rotation observer at
    // once.
    this.orientationListener = new RotationListener(this);
    // Only added when none exists yet, so the button is not added twice.
    if (this.backButton == null) {
      this.backButton = new ImageButton(this);
      this.backButton.setBackgroundResource(R.drawable.zxing_btn_back);
      this.backButton.setImageDrawable(AppCompatResources.getDrawable(this, R.drawable.zxing_return));
      this.backButton.setOnClickListener(new FinishClickListener(this));
      // Converts 48 dp to pixels; at density 3.0 the button is 144 px square with a 21 px margin.
      int buttonSize = Math.round(this.getResources().getDisplayMetrics().density * 48);
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonSize, buttonSize);
      int margin = Math.round(this.getResources().getDisplayMetrics().density * 7);
      params.setMargins(margin, margin, margin, margin);
      params.gravity = Gravity.TOP | Gravity.LEFT;
      this.mainLayout.addView(this.backButton, params);
    }

  }

  /**
   * Order matters: the CameraManager must exist before the viewfinder and result handler receive
   * it, and the camera must be open before configuration, preview and torch setup.
   */
  @Override
  public void onStart() {
    super.onStart();
    this.cameraManager = new CameraManager(this);
    this.viewfinderView.setCameraManager(this.cameraManager);
    showStatusMessage();
    updateResultMessage();

    this.beepManager.loadSettings();
    BatteryMonitor batteryMonitor = this.batteryReceiver;
    // Registers for battery changes for the started period; onStop unregisters the same receiver.
    batteryMonitor.activity.registerReceiver(batteryMonitor.receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    batteryMonitor.start();
    this.resultHandler = new CaptureResultHandler(this, this.cameraManager, this.barcodeType);

    // With no back camera, or one that fails to open, the block is left early: no configuration or
    // preview, but the rest of onStart still runs.
    openCamera:
    {
      // ensure camera is open
      Camera theCamera;
      if ((theCamera = cameraManager.camera) == null) {
        // A negative id means no back camera was found.
        int i = cameraManager.findBackCameraId();
        if (i < 0) {
          theCamera = null;
        } else {
          try {
            theCamera = Camera.open(i);
          } catch (RuntimeException e) {
            // Held by another app or not permitted: the scanner opens without a preview.
            theCamera = null;
          }
          cameraManager.cameraId = i;
        }

        if (theCamera == null) {
          break openCamera;
        }

        // Display orientation is set before the camera is stored and configured, so the preview is
        // drawn upright.
        theCamera.setDisplayOrientation(cameraManager.getDisplayOrientation());
        cameraManager.camera = theCamera;
      }

      // Configuration runs even when the camera was already open.
      CameraConfiguration configManager = cameraManager.configManager;
      Camera.Parameters parameters = theCamera.getParameters();
      WindowManager windowManager = (WindowManager)configManager.context.getSystemService(Context.WINDOW_SERVICE);
      Display defaultDisplay = windowManager.getDefaultDisplay();
      // The default Display's getWidth and getHeight are used here and may differ from the full
      // physical size.
      int width = defaultDisplay.getWidth();
      int height = defaultDisplay.getHeight();
      // After this step width holds the smaller side and height the larger, so screenResolution is
      // always landscape-shaped: a 1080x1920 or a 1920x1080 display both give Point(1920, 1080).
      if (width < height) {
        Log.i("CameraConfiguration", "Display reports portrait orientation; assuming this is incorrect");
      } else {
        int temp = width;
        width = height;
        height = temp;
      }

      configManager.screenResolution = new Point(height, width);
      Log.i("CameraConfiguration", "Screen resolution: " + configManager.screenResolution);
      Point screenResolution = configManager.screenResolution;
      Point exactPoint;
      List<Camera.Size> rawSupportedSizes;
      // A null list sends the code to the device's default preview size.
      if ((rawSupportedSizes = parameters.getSupportedPreviewSizes()) != null) {
        ArrayList<Camera.Size> supportedPreviewSizes = new ArrayList<>(rawSupportedSizes);
        // Works on a sorted copy so the camera's own list stays unchanged; the order set by the
        // comparator decides which of two equally good sizes wins.
        Collections.sort(supportedPreviewSizes, new PreviewSizeComparator(configManager));
        if (Log.isLoggable("CameraConfiguration", Log.INFO)) {
          StringBuilder stringRepresentation = new StringBuilder();
          Iterator<Camera.Size> sizeIterator = supportedPreviewSizes.iterator();

          while(sizeIterator.hasNext()) {
            Camera.Size size = sizeIterator.next();
            stringRepresentation.append(size.width).append('x').append(size.height).append(' ');
          }

          Log.i("CameraConfiguration", "Supported preview sizes: " + stringRepresentation);
        }

        exactPoint = null;
        // Example: a 1920x1080 screen gives 1.778; a 1280x720 size scores 0 and a 640x480 size
        // scores about 0.444.
        float screenAspectRatio = (float)screenResolution.x / (float)screenResolution.y;
        float diff = Float.POSITIVE_INFINITY;
        Iterator<Camera.Size> candidateIterator = supportedPreviewSizes.iterator();

        while(true) {
          // End of list: the closest aspect ratio found wins, or the camera's current preview size
          // when no size fell in the allowed range.
          if (!candidateIterator.hasNext()) {
            if (exactPoint == null) {
              Camera.Size defaultSize = parameters.getPreviewSize();
              exactPoint = new Point(defaultSize.width, defaultSize.height);
              Log.i("CameraConfiguration", "No suitable preview sizes, using default: " + exactPoint);
            }

            Log.i("CameraConfiguration", "Found best approximate preview size: " + exactPoint);
            break;
          }

          Camera.Size size = candidateIterator.next();
          int realWidth = size.width;
          int realHeight = size.height;
          int resolution = realWidth * realHeight;
          boolean isCandidatePortrait;
          int maybeFlippedWidth;
          int maybeFlippedHeight;
          float aspectRatio;
          // Only sizes between 150400 and 2073600 pixels count; 1920x1080 is exactly 2073600 and
          // is allowed, while 320x240, at 76800, is skipped.
          if (resolution >= 150400 && resolution <= 2073600) {
            isCandidatePortrait = realWidth < realHeight;
            maybeFlippedWidth = isCandidatePortrait ? realHeight : realWidth;
            maybeFlippedHeight = isCandidatePortrait ? realWidth : realHeight;
            // Portrait-shaped sizes are flipped before comparing so they match the landscape
            // screenResolution; an exact match stops the search at once.
            if (maybeFlippedWidth == screenResolution.x && maybeFlippedHeight == screenResolution.y) {
              exactPoint = new Point(realWidth, realHeight);
              Log.i("CameraConfiguration", "Found preview size exactly matching screen size: " + exactPoint);
              break;
            }

            aspectRatio = (float)maybeFlippedWidth / (float)maybeFlippedHeight;
            float newDiff = Math.abs(aspectRatio - screenAspectRatio);
            // Strict less-than keeps the earlier size when two sizes are equally close.
            if (newDiff < diff) {
              exactPoint = new Point(realWidth, realHeight);
              diff = newDiff;
            }
          }
        }
      } else {
        Log.w("CameraConfiguration", "Device returned no supported preview sizes; using default");
        Camera.Size defaultSize = parameters.getPreviewSize();
        exactPoint = new Point(defaultSize.width, defaultSize.height);
      }

      // Stored unflipped, as the camera reports it.
      configManager.cameraResolution = exactPoint;
      Log.i("CameraConfiguration", "Camera resolution: " + configManager.cameraResolution);
      // Snapshot of the parameters before configuration, kept as a string so they can be restored
      // if setDesiredParameters throws.
      Camera.Parameters originalParams = theCamera.getParameters();
      String originParamStr = originalParams == null?null:originalParams.flatten();

      // A failure here is not rethrown: the camera goes on with the restored parameters after a
      // second attempt with the true flag, or with whatever state it was left in.
      try {
        cameraManager.configManager.setDesiredParameters(theCamera, false);
      } catch (RuntimeException e) {
        // retry in safe mode with the original parameters restored
        if(originParamStr != null) {
          Camera.Parameters restoredParameters = theCamera.getParameters();
          restoredParameters.unflatten(originParamStr);

          try {
            theCamera.setParameters(restoredParameters);
            cameraManager.configManager.setDesiredParameters(theCamera, true);
          } catch (RuntimeException ignored) {
          }
        }
      }
      // Created for every camera that reaches this point; onStop cancels it and clears the
      // reference.
      cameraManager.autoFocusManager = new AutoFocusManager(theCamera);

      // The previewing flag prevents a second surface and startPreview if onStart runs while a
      // preview is already on.
      synchronized (cameraManager) {

        // Holds the same lock as onStop, so preview start and teardown never interleave. The view
        // is added at index 0 to sit beneath the viewfinder and buttons, centred.
        if ((theCamera = cameraManager.camera) != null && !cameraManager.previewing) {
          cameraManager.surfaceView = new SurfaceView(cameraManager.activity);

          SurfaceHolder holder = cameraManager.surfaceView.getHolder();
          holder.addCallback(cameraManager);
          holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
          FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
          layoutParams.gravity = Gravity.CENTER;
          ((FrameLayout)cameraManager.activity.findViewById(R.id.main_layout)).addView(cameraManager.surfaceView, 0, layoutParams);
          theCamera.startPreview();
          cameraManager.previewing = true;
        }
      }
      // Queues a restart message only if a preview handler has been set on the manager.
      if (cameraManager.previewHandler != null) {
        cameraManager.previewHandler.sendEmptyMessageDelayed(R.id.restart_preview, 0L);
      }
    }


    // Set after the camera setup, whether or not the camera opened, so the observer and
    // configuration callbacks can act from now on.
    started = true;
    if (orientationListener != null) {
      orientationListener.enable();
    }

    // Without flash support, torchMode becomes 1 and no torch button is made.
    if (cameraManager.hasFlashSupport()) {
      // Saved modes 0 and 1 are replaced by auto (2) when a light sensor exists, otherwise by on
      // (3).
      if (torchMode == 0 || torchMode == 1) {
        torchMode = ambientLightManager.hasSensor() ? 2 : 3;
      }

      // The button is built only once per activity, so later onStart calls just refresh the torch
      // state.
      if (lightButton == null) {
        lightButton = new ImageButton(this);
        lightButton.setBackgroundResource(R.drawable.zxing_btn_back);
        updateTorchButton();
        lightButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int buttonSize = Math.round(getResources().getDisplayMetrics().density * 56);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        int margin = Math.round(getResources().getDisplayMetrics().density * 7);
        params.setMargins(margin, margin, margin, margin);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        mainLayout.addView(lightButton, params);
        lightButton.setOnClickListener(new ScanModeToggleListener(this));
      }

      // Applies the chosen mode now, so the torch state matches the button.
      applyTorchMode();
    } else {
      torchMode = 1;
    }
  }

  /**
   * Shows the status and viewfinder views; with no status message the status view keeps whatever
   * text it had.
   */
  public final void showStatusMessage() {
    if (statusMessage != null && statusMessage.length() > 0) {
      statusView.setText(statusMessage);
    }
    statusView.setVisibility(View.VISIBLE);
    viewfinderView.setVisibility(View.VISIBLE);
  }

  /**
   * Torch mode: 2 follows the light sensor, 3 turns the torch on, and others turn it off; 4 also
   * changes the button's colour filter and selected state.
   */
  public int torchMode = 0;
  public FrameLayout mainLayout;
  public ImageButton lightButton;
  public ImageButton backButton;

  /**
   * Picks the icon from torchMode: 2 auto, 3 on, anything else off.
   */
  public final void updateTorchButton() {
    int resId;
    switch (torchMode) {
      case 2:
        resId = R.drawable.zxing_light_auto_btn;
        break;
      case 3:
        resId = R.drawable.zxing_light_on_btn;
        break;
      default:
        resId = R.drawable.zxing_light_off_btn;
    }
    lightButton.setImageDrawable(AppCompatResources.getDrawable(this, resId));
    lightButton.setColorFilter(torchMode == 4 ? Color.WHITE : -5799);
    lightButton.setSelected(!(torchMode == 4));
  }

  /**
   * Mode 2 hands torch control to the light sensor; any other mode stops the sensor and sets the
   * torch directly, on only for mode 3.
   */
  public final void applyTorchMode() {
    if (torchMode == 2) {
      AmbientLightSensor lightManager = ambientLightManager;
      CameraManager host = cameraManager;
      // A null cameraManager on the light sensor means its listener is not yet registered, so
      // repeated calls register it once.
      if (lightManager.hasSensor() && lightManager.cameraManager == null) {
        ((SensorManager)lightManager.context.getSystemService(Context.SENSOR_SERVICE)).registerListener(lightManager, lightManager.lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
        lightManager.cameraManager = host;
      }
    } else {
      ambientLightManager.stop();
      cameraManager.setTorch(torchMode == 3);
    }
  }

  public ViewfinderView getViewfinderView() {
    return this.viewfinderView;
  }

  /**
   * Maps a Surface rotation to a fixed ActivityInfo orientation based on how the display sits when
   * unrotated. A value outside 0 to 3 gives SCREEN_ORIENTATION_UNSPECIFIED.
   */
  public int rotationToOrientation(int rotation) {
    int result = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    // The natural orientation is worked out once, from the rotation passed on the first call, then
    // cached.
    if (!this.sizeCached) {
      Point size = new Point();
      Display display = this.getWindowManager().getDefaultDisplay();
      // Reflection failures are ignored; the size then stays 0x0, both comparisons hold and the
      // display counts as portrait.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        try {
          Display.class.getMethod("getRealSize", Point.class).invoke(display, size);
        } catch (Throwable ignored) {
        }
      } else {
        // Before API 17 the hidden raw-size methods are tried, and the regular width and height
        // are used if they fail.
        try {
          Method getRawWidth = Display.class.getMethod("getRawWidth");
          Method getRawHeight = Display.class.getMethod("getRawHeight");
          getRawWidth.setAccessible(true);
          getRawHeight.setAccessible(true);
          size.x = (Integer)getRawWidth.invoke(display);
          size.y = (Integer)getRawHeight.invoke(display);
        } catch (Throwable e) {
          size.x = display.getWidth();
          size.y = display.getHeight();
        }
      }

      // A display is naturally portrait when it is tall at rotation 0 or 180, or wide at 90 or
      // 270. Example: 1080x1920 at ROTATION_0 gives portrait true.
      this.portrait = ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && size.x <= size.y)
          || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && size.x >= size.y);
      this.sizeCached = true;
    }

    if (this.portrait) {
      switch (rotation) {
        case Surface.ROTATION_0:
          result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
          break;
        case Surface.ROTATION_90:
          result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
          break;
        case Surface.ROTATION_180:
          result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
          break;
        case Surface.ROTATION_270:
          result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
      }
    } else {
      // On naturally landscape devices each rotation maps one step further, so ROTATION_0 is
      // LANDSCAPE and ROTATION_270 is PORTRAIT.
      switch (rotation) {
        case Surface.ROTATION_0:
          result = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
          break;
        case Surface.ROTATION_90:
          result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
          break;
        case Surface.ROTATION_180:
          result = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
          break;
        case Surface.ROTATION_270:
          result = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
      }
    }

    return result;
  }

  /**
   * Reads the display's current rotation and maps it with rotationToOrientation; the first call
   * also fixes the portrait cache.
   */
  public int getCurrentOrientation() {
    int rotation = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
    return this.rotationToOrientation(rotation);
  }

  /**
   * Undoes onStart in order: stop decoding and the preview, then release receivers, sensor and
   * autofocus, and last the camera itself, so nothing touches a released camera.
   */
  @Override
  public void onStop() {
    // commit writes at once, so the mode is saved before the activity can be killed.
    SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putInt(PREF_KEY_TORCH_TYPE, this.torchMode);
    editor.commit();
    if (this.orientationListener != null) {
      this.orientationListener.disable();
    }
    started = false;
    // Null if onStop runs again before a new onStart.
    if (this.resultHandler != null) {
      CaptureResultHandler handler = this.resultHandler;
      // Set to DONE before the preview stops, so results that arrive afterwards can be told apart.
      handler.state = CaptureResultHandler.DecodeState.DONE;
      CameraManager manager = handler.cameraManager;
      synchronized (manager) {
        if (manager.camera != null && manager.previewing) {
          manager.camera.stopPreview();
          // Clearing the callback's handler and message stops it from passing on frames after the
          // preview ends.
          PreviewCallbackHolder previewCallback = manager.previewCallback;
          previewCallback.handler = null;
          previewCallback.message = 0;
          manager.previewing = false;
        }
        if (manager.surfaceView != null) {
          manager.surfaceView.getHolder().removeCallback(manager);
          ((FrameLayout)manager.activity.findViewById(R.id.main_layout)).removeView(manager.surfaceView);
          manager.surfaceView = null;
        }
      }
      // The quit message ends the decode thread's loop; the join waits at most 500 ms, after which
      // pending result messages are dropped so none reach a stopped activity.
      Message.obtain(handler.decodeThread.getHandler(), R.id.quit).sendToTarget();
      try {
        // wait briefly for the decode thread to finish
        handler.decodeThread.join(500L);
      } catch (InterruptedException ignored) {
      }
      handler.removeMessages(R.id.decode_succeeded);
      handler.removeMessages(R.id.decode_failed);
      this.resultHandler = null;
    }
    // Stops the monitor and unregisters the receiver that onStart registered.
    BatteryMonitor batteryMonitor = this.batteryReceiver;
    batteryMonitor.stop();
    batteryMonitor.activity.unregisterReceiver(batteryMonitor.receiver);
    ambientLightManager.stop();
    // Same lock as the preview setup in onStart, so autofocus teardown and camera release cannot
    // overlap it.
    synchronized (cameraManager) {
      AutoFocusManager focusManager = cameraManager.autoFocusManager;
      if (focusManager != null) {
        synchronized (focusManager) {
          if (focusManager.useAutoFocus) {
            try {
              focusManager.camera.cancelAutoFocus();
            } catch (RuntimeException ignored) {
            }
          }
          AsyncTask task = focusManager.outstandingTask;
          if (task != null) {
            task.cancel(true);
            focusManager.outstandingTask = null;
          }
          focusManager.active = false;
        }
        cameraManager.autoFocusManager = null;
      }
      // Releasing the camera also clears both framing rectangles, so the next onStart computes
      // them again.
      if (cameraManager.camera != null) {
        cameraManager.camera.release();
        cameraManager.camera = null;
        cameraManager.framingRect.setEmpty();
        cameraManager.previewFramingRect.setEmpty();
      }
    }
    super.onStop();
  }

  /**
   * A newer scanner opened by showScanner may already have replaced activeInstance; then this one
   * sends no close broadcast and leaves the static field alone.
   */
  @Override
  public void onDestroy() {
    if (activeInstance == this) {
      Intent intent = new Intent();
      intent.setAction("com.zxing.scanner.BROADCAST_ON_CLOSE_ACTION");
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // implicit broadcasts are sent to each receiver explicitly
        Iterator<ResolveInfo> iterator = activeInstance.getPackageManager().queryBroadcastReceivers(intent, 0).iterator();

        while(iterator.hasNext()) {
          ResolveInfo resolveInfo = iterator.next();
          intent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
          activeInstance.sendBroadcast(intent);
        }
      } else {
        activeInstance.sendBroadcast(intent);
      }

      // Cleared so static calls made after closing do nothing.
      activeInstance = null;
    }
    // The content observer is unregistered here, not in onStop, because it is registered once in
    // onCreate.
    this.batteryReceiver.stop();
    this.getContentResolver().unregisterContentObserver(this.rotationObserver);
    super.onDestroy();
  }

  /**
   * Back closes the scanner without further checks.
   */
  public void onBackPressed() {
    finish();
  }

  @Override
  public void finish() {
    super.finish();
  }

  /**
   * The SurfaceView is only relaid out while started with an open camera.
   */
  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // The surface exists only between onStart and onStop, and only with an open camera, so relayout
    // happens only then.
    if (started && cameraManager.surfaceView != null) {
      cameraManager.updateSurfaceLayout();
    }
  }

  /**
   * Shows the result message at once, then a runnable posted 400 ms later decides what stays on
   * screen.
   */
  public void updateResultMessage() {
    // Stops any running blink so it cannot overwrite the new message.
    if (blinkTask != null) {
      blinkTask.handler.removeCallbacks(blinkTask.repeatRunnable);
      blinkTask.active = false;
    }
    resultMessageView.setText(resultMessage);
    resultMessageView.setVisibility(View.VISIBLE);
    resultMessageView.setTextColor(Color.WHITE);
    // The shadow keeps the status text readable over the camera image; ScanStatusRunnable removes
    // it when resultVisible is false.
    statusView.setShadowLayer(8.0F, 0.0F, 0.0F, Color.BLACK);
    final ScanStatusRunnable scanStatusRunnable = new ScanStatusRunnable(this);
    new Handler().post(new com.google.zxing.client.android.ScanStatusRunnable(this));
    // Runs after 400 ms on the main thread's queue, hiding the overlay and keeping or hiding the
    // status text as resultVisible says.
    new Handler().postDelayed(scanStatusRunnable, 400L);
  }

}
