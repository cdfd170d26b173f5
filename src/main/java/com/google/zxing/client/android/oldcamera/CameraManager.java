/*
 * Drives the legacy android.hardware.Camera for the capture activity. It sizes the SurfaceView to
 * the camera's aspect ratio, computes the on-screen scan rectangle and its counterpart in preview
 * pixels, toggles the torch and registers one-shot preview callbacks. surfaceChanged triggers
 * updateSurfaceLayout, which records the screen size, picks the rotation, resizes the surface,
 * refreshes the cached preview rectangle and places the activity's status view above the frame.
 * The rectangle, torch and frame-request methods synchronize on this instance. getFramingRect and
 * getFramingRectInPreview write into the shared Rect fields and return them.
 */
package com.google.zxing.client.android.oldcamera;

import app.scan.capture.CaptureResultHandler;
import app.scan.core.client.capture.camera.AutoFocusManager;
import app.scan.core.client.capture.camera.CameraConfiguration;
import app.scan.core.client.capture.camera.PreviewCallbackHolder;

import android.annotation.SuppressLint;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.Keep;

import com.google.zxing.client.android.CaptureActivity;

import java.io.IOException;
import java.util.List;

public final class CameraManager
  implements SurfaceHolder.Callback, CaptureActivity.CameraHost
{
  public final CameraConfiguration configManager;
  public final CaptureActivity activity;
  public Camera camera;
  public final PreviewCallbackHolder previewCallback;
  public boolean previewing;
  public CaptureResultHandler previewHandler;
  public SurfaceView surfaceView;
  public AutoFocusManager autoFocusManager;
  public Point screenResolution;
  /**
   * getFramingRect overwrites and returns this same object, so a caller holding it sees later
   * updates.
   */
  public Rect framingRect = new Rect();
  /**
   * Cached result of getFramingRectInPreview; when it is null or has zero width or height, the
   * next call recomputes it.
   */
  public Rect previewFramingRect = new Rect();
  /**
   * Stays -1 until updateSurfaceLayout finds a camera; getDisplayOrientation reads the id from
   * here.
   */
  public int cameraId = -1;
  public int displayOrientation = 0;
  /**
   * Size last applied to the SurfaceView, zero before the first resize; in that case
   * getFramingRectInPreview uses the screen size.
   */
  public int surfaceWidth;
  public int surfaceHeight;

	@Keep
  public CameraManager(CaptureActivity activity)
  {
    this.activity = activity;
    configManager = new CameraConfiguration(activity);
    previewCallback = new PreviewCallbackHolder(configManager, activity, this);
  }

  public void setPreviewHandler(CaptureResultHandler previewHandler) {
		this.previewHandler = previewHandler;
	}

  /**
   * Attaches the surface as the preview display only if a camera is already open; an IOException
   * is printed and otherwise ignored.
   */
  public void surfaceCreated(SurfaceHolder holder)
  {
    Camera camera = this.camera;
    if(camera != null){
      try{
        camera.setPreviewDisplay(holder);
      }catch(IOException e){
        e.printStackTrace();
      }
    }

  }

  public void surfaceDestroyed(SurfaceHolder holder)
  {
  }

  /**
   * Measures the screen, picks the camera and its rotation, and resizes the surface to the
   * camera's aspect ratio. It then refreshes the preview rectangle and sizes the status view to
   * fit above the scan frame.
   */
  public void updateSurfaceLayout(){
    int statusBarHeight = 0;
    // In multi-window mode, the distance between the content view's top and the visible frame's
    // top is added to the measured height; otherwise nothing is added.
    if (CaptureActivity.isInMultiWindowMode(activity)) {
      Rect visibleFrame = new Rect();
      Window window = activity.getWindow();
      window.getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
      statusBarHeight = Math.abs(window.findViewById(Window.ID_ANDROID_CONTENT).getTop() - visibleFrame.top);
    }
    DisplayMetrics metrics = new DisplayMetrics();
    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
    int screenWidth = metrics.widthPixels;
    int screenHeight = metrics.heightPixels + statusBarHeight;

    // An unchanged screen size skips all the work below, so repeated surfaceChanged calls with the
    // same size cost little.
    if ((this.screenResolution != null) && (screenWidth == this.screenResolution.x) && (screenHeight == this.screenResolution.y)) {
      return;
    }
    this.screenResolution = new Point(screenWidth, screenHeight);
    int backCameraId = findBackCameraId();
    // With no camera at all, rotation 90 is assumed and cameraId keeps its previous value.
    if(backCameraId < 0){
      this.displayOrientation = 90;
    }else{
      this.cameraId = backCameraId;
      this.displayOrientation = getDisplayOrientation();
    }

    // Any RuntimeException here, including the one thrown while camera is still null, is swallowed
    // so the layout still proceeds.
    try {
      this.camera.setDisplayOrientation(this.displayOrientation);
    } catch (RuntimeException e) {
    }

    // stretch the surface to the camera's aspect ratio so that it covers the screen
    Point cameraResolution = this.configManager.cameraResolution;
    float cpvx = ((float)cameraResolution.x);
    float cpvy = ((float)cameraResolution.y);
    float viewWidth = ((float)screenWidth);
    float viewHeight = ((float)screenHeight);
    // Enlarges one side so the surface matches the camera's aspect ratio and covers the screen.
    // For example, with rotation 90, configManager.cameraResolution 1920x1080 and a 1080x2340 screen: 1.78 <
    // 2.17, so the width becomes 2340*1080/1920 = 1316.
    if ((this.displayOrientation != 90) && (this.displayOrientation != 270)) {
      // The same rule applies at rotation 0 or 180, comparing against width over height. A
      // 1920x1080 camera on a 2340x1080 screen gives 1.78 < 2.17, so the height becomes
      // 2340*1080/1920 = 1316.
      if ((cpvx / cpvy) > (viewWidth / viewHeight)) {
        screenWidth = ((int)(viewHeight * (cpvx / cpvy)));
      } else {
        screenHeight = ((int)(viewWidth * (cpvy / cpvx)));
      }
    } else if ((cpvx / cpvy) > (viewHeight / viewWidth)) {
      screenHeight = ((int)(viewWidth * (cpvx / cpvy)));
    } else {
      screenWidth = ((int)(viewHeight * (cpvy / cpvx)));
    }
    if ((this.surfaceWidth != screenWidth) || (this.surfaceHeight != screenHeight)) {
      FrameLayout.LayoutParams surfaceParams = (FrameLayout.LayoutParams)this.surfaceView.getLayoutParams();
      // Centred, so the oversized surface overflows equally on both sides.
      surfaceParams.gravity = Gravity.CENTER;
      surfaceParams.width = screenWidth;
      this.surfaceWidth = screenWidth;
      surfaceParams.height = screenHeight;
      this.surfaceHeight = screenHeight;
      this.surfaceView.setLayoutParams(surfaceParams);
      this.surfaceView.requestLayout();
      synchronized (this) {
        // Nulling the cache first makes getFramingRectInPreview recompute with the new surface
        // size, and that call also refreshes framingRect through getFramingRect.
        this.previewFramingRect = null;
        this.previewFramingRect = getFramingRectInPreview();
        // place the status view above the framing rect
        Rect frame = this.framingRect;
        boolean portrait = activity.currentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                || activity.currentOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
        FrameLayout.LayoutParams statusParams = (FrameLayout.LayoutParams)activity.statusView.getLayoutParams();
        int topMarginDp;
        if (portrait) {
          int sideMargin = Math.round(activity.getResources().getDisplayMetrics().density * 5);
          statusParams.rightMargin = sideMargin;
          statusParams.leftMargin = sideMargin;
          topMarginDp = 70;
        } else {
          int sideMargin = Math.round(activity.getResources().getDisplayMetrics().density * 70);
          statusParams.rightMargin = sideMargin;
          statusParams.leftMargin = sideMargin;
          topMarginDp = 5;
        }
        int topMargin = Math.round(activity.getResources().getDisplayMetrics().density * topMarginDp);
        statusParams.topMargin = topMargin;
        // The status view spans from its top margin down to the frame's top edge. At density 3 in
        // portrait the top margin is 210 px, so with frame.top 832 the height is 622 minus the
        // bottom margin.
        statusParams.height = frame.top - topMargin - statusParams.bottomMargin;
        activity.statusView.setLayoutParams(statusParams);
        activity.statusView.setVisibility(View.VISIBLE);
      }
    }
  }

  @SuppressLint("NewApi")
  public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
  {
    updateSurfaceLayout();
  }

  /**
   * Returns the index of the first back-facing camera, 0 when cameras exist but none faces back,
   * and -1 only when the device reports no cameras.
   */
  public final int findBackCameraId(){
    int cameraNumbers = Camera.getNumberOfCameras();
    if(cameraNumbers == 0){
      return -1;
    }

    int cameraId = 0;
    for(int i = 0; i < cameraNumbers; i++){
      Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
      Camera.getCameraInfo(i, cameraInfo);
      if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK){
        cameraId = i;
        break;
      }
    }

    if(cameraId >= cameraNumbers){
      cameraId = 0;
    }

    return cameraId;
  }
  /**
   * Combines the display rotation with the sensor orientation of cameraId. A back camera at 90
   * with the display at rotation 90 gives (90 - 90 + 360) % 360 = 0. A front camera at 270 with
   * rotation 0 gives (360 - 270) % 360 = 90.
   */
  public final int getDisplayOrientation(){
    int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
    int degrees = 0;
    switch (rotation)
    {
      default:
        break;
      case Surface.ROTATION_0:
        degrees = 0;
        break;
      case Surface.ROTATION_90:
        degrees = 90;
        break;
      case Surface.ROTATION_180:
        degrees = 180;
        break;
      case Surface.ROTATION_270:
        degrees = 270;
    }
    Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    Camera.getCameraInfo(this.cameraId, cameraInfo);
    int resultAngle = 0;
    if(cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT){
      resultAngle = (360 - (cameraInfo.orientation + degrees) % 360) % 360;
    }else{
      resultAngle = (cameraInfo.orientation - degrees + 360) % 360;
    }

    return resultAngle;
  }

  /**
   * Returns true when torch or on is among the flash modes; no camera, no list, or any exception
   * from getParameters gives false.
   */
  public synchronized boolean hasFlashSupport()
  {
    Camera localCamera = camera;
    if (localCamera == null) {
      return false;
    }
    try {
      List<String> flashModes = localCamera.getParameters().getSupportedFlashModes();
      if (flashModes == null) {
        return false;
      }
      return flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH) || flashModes.contains(Camera.Parameters.FLASH_MODE_ON);
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Both torch and on count as lit. The method does nothing when no camera is open or the current
   * state already matches the request.
   */
  public synchronized void setTorch(boolean on)
  {
    Camera localCamera = camera;
    boolean torchOn = false;
    if (localCamera != null) {
      try {
        Camera.Parameters currentParameters = localCamera.getParameters();
        if (currentParameters != null) {
          String flashMode = currentParameters.getFlashMode();
          torchOn = Camera.Parameters.FLASH_MODE_ON.equals(flashMode) || Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode);
        }
      } catch (RuntimeException e) {
      }
    }
    if ((localCamera != null) && (on != torchOn)) {
      Camera.Parameters parameters = null;
      try {
        parameters = localCamera.getParameters();
      } catch (RuntimeException e) {
      }
      if (parameters != null) {
        List<String> flashModes = parameters.getSupportedFlashModes();
        // When the supported list is null, a request to turn on does nothing. Torch is preferred
        // over on, and if neither is listed the parameters are still written back.
        if (on && flashModes != null) {
          try {
            if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
              parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            } else if (flashModes.contains(Camera.Parameters.FLASH_MODE_ON)) {
              parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
            }
            localCamera.setParameters(parameters);
          } catch (Exception e) {
            e.printStackTrace();
            // A failed write when switching on falls through to the block below, which tries to
            // set the flash off instead.
            on = false;
          }
        }
        if (!on) {
          parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
          localCamera.setParameters(parameters);
        }
      }
    }
  }

  /**
   * Does nothing unless a camera is open and previewing is set; the handler and message are stored
   * on the callback holder before it is registered for a single frame.
   */
  public synchronized void requestPreviewFrame(Handler handler, int message)
  {
    Camera localCamera = this.camera;
    if ((localCamera != null) && (this.previewing)) {
      this.previewCallback.handler = handler;
      this.previewCallback.message = message;
      localCamera.setOneShotPreviewCallback(this.previewCallback);
    }
  }

  /**
   * Returns null until both a camera and a screen size exist. For a 1080x2340 portrait screen the
   * width is 945, and the height 1462 is capped to 675. The portrait width then becomes 675*8/5 =
   * 1080, which gives left 0, top 832, right 1080 and bottom 1507.
   */
  public synchronized Rect getFramingRect()
  {
    if (this.camera == null){
      return null;
    }

    Point screenResolution = this.screenResolution;
    if (screenResolution == null){
      return null;
    }

    int width;
    int height;
    int screenX = screenResolution.x;
    int screenY = screenResolution.y;

    // The width is 7/8 of a narrow or square screen or 5/8 of a wide one, and the height is 5/8 of
    // the screen height. Both have a floor of 240; the width is capped at 1200 and the height at
    // 675.
    if (screenX <= screenY) {
      width = screenX * 7 / 8;
      if (width >= 240) {
        if (width > 1200) {
          width = 1200;
        }
      } else {
        width = 240;
      }

      height = screenY * 5 / 8;
      if (height >= 240) {
        if (height > 675) {
          height = 675;
        }
      } else {
        height = 240;
      }
    } else {
      width = screenX * 5 / 8;
      if (width >= 240) {
        if (width > 1200) {
          width = 1200;
        }
      } else {
        width = 240;
      }

      height = screenY * 5 / 8;
      if (height < 240){
        height = 240;
      }else if (height > 675){
        height = 675;
      }
    }

    // A portrait activity replaces the width with 1.6 times the height, capped at the screen
    // width.
    if(activity.currentOrientation == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT || activity.currentOrientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT){
      width = height * 8 / 5;
      if(width > screenX){
        width = screenX;
      }
    }

    int leftOffset = (screenX - width) / 2;
    int topOffset = (screenY - height) / 2;
    this.framingRect.set(leftOffset, topOffset, leftOffset + width, topOffset + height);

    return this.framingRect;
  }

  /**
   * Maps the scan frame from screen pixels into preview pixels and caches the result until
   * updateSurfaceLayout clears it. After a null return the cache holds an empty Rect, so the next
   * call tries again.
   */
  public synchronized Rect getFramingRectInPreview(){
    if ((this.previewFramingRect != null) && (this.previewFramingRect.height() != 0) && (this.previewFramingRect.width() != 0)) {
      return this.previewFramingRect;
    }
    this.previewFramingRect = new Rect();
    Rect framingRect = this.getFramingRect();
    if(framingRect == null){
      return null;
    }

    Point cameraResolution = configManager.cameraResolution;
    if(cameraResolution == null){
      return null;
    }

    int cpvx = cameraResolution.x;
    int cpvy = cameraResolution.y;
    // For rotations 90 and 270 the camera's x and y are swapped so they line up with the screen
    // axes.
    int displayOrientation = getDisplayOrientation();
    if((displayOrientation == 90) || (displayOrientation == 270)){
      cpvx = cameraResolution.y;
      cpvy = cameraResolution.x;
    }

    int screenX = this.screenResolution.x;
    int screenY = this.screenResolution.y;

    // The preview fills the surface, which updateSurfaceLayout centres and may enlarge beyond the
    // screen; before that the screen stands in. Screen pixels are shifted into the surface, then
    // scaled to preview pixels. For example, with 1080x1920 after the swap, a 1080x2340 screen and
    // a 1316x2340 surface, left 0 becomes 96, right 1080 becomes 983, top 832 becomes 682 and
    // bottom 1507 becomes 1236.
    int surfaceX = Math.max(this.surfaceWidth, screenX);
    int surfaceY = Math.max(this.surfaceHeight, screenY);
    int offsetX = (surfaceX - screenX) / 2;
    int offsetY = (surfaceY - screenY) / 2;
    this.previewFramingRect.set((framingRect.left + offsetX) * cpvx / surfaceX, (framingRect.top + offsetY) * cpvy / surfaceY, (framingRect.right + offsetX) * cpvx / surfaceX, (framingRect.bottom + offsetY) * cpvy / surfaceY);

    return this.previewFramingRect;
  }
}
