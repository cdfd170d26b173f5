/*
 * Darkens everything outside the camera's framing rectangle. While laserVisible is set, it also
 * draws a pulsing horizontal line across the frame's middle and dots for the points passed to a().
 * a() appends to possibleResultPoints under that list's lock. Each onDraw draws the previous batch
 * small and faint and the newest batch larger and brighter, then swaps the two lists. Each draw
 * reschedules a redraw of the frame area after 80 ms, so the animation runs only while a
 * CameraManager with a framing rect is set and laserVisible is true.
 */
package com.google.zxing.client.android;

import a.a.a.p;
import a.a.a.q;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.google.zxing.client.android.oldcamera.CameraManager;

import java.util.ArrayList;
import java.util.List;

public final class ViewfinderView extends View implements q {
	
	  /**
	   * Opacity ramp for the laser line; onDraw moves one step per draw, so at the 80 ms refresh a
	   * full rise and fall takes 8 * 80 = 640 ms.
	   */
	  public static final int[] SCANNER_ALPHA = {0, 64, 128, 192, 255, 192, 128, 64};

	  // 刷新界面的时间  
	  private static final long ANIMATION_DELAY = 80L; 
	  private static final int CURRENT_POINT_OPACITY = 0xA0;//透明度
	  
	  public CameraManager cameraManager;  
	  public final Paint paint;
	  public int maskColor; // 遮罩层颜色
	  public final int resultColor;  //扫描框内取景框颜色
	  public final int laserColor;  //扫描线颜色
	  public final int resultPointColor;//特征点颜色
	  public final int resultPointSize; // 特征点大小
	  public int scannerAlphaIndex;  
	  public List<p> possibleResultPoints; // 可能的特征点  
	  public List<p> lastPossibleResultPoints; //上次的特征点
	  // 是否绘制扫描线及特征点
	  public boolean laserVisible = true;

	  /**
	   * Multiplies by the display density, e.g. 4 dp at density 3 gives 12 px, which is the value
	   * resultPointSize gets.
	   */
	  public static float dpToPixels(Context context, float dp) {
		  Resources r = context.getResources();
		  return dp * r.getDisplayMetrics().density;
	}

	/**
	   * 构造函数；初始化画笔、颜色及特征点列表
	   */  
	  public ViewfinderView(Context context, AttributeSet attrs) {  
	    super(context, attrs);  
	    resultPointSize = (int) dpToPixels(context, 4.0F);
	    paint = new Paint(Paint.ANTI_ALIAS_FLAG);// 画笔  
	  
	    maskColor = 0x60000000; // 遮罩层颜色
	    resultColor = 0xb0000000; // 成功后框内颜色
	    laserColor = 0xFFcc0000;// 激光或描边颜色
	    resultPointColor = 0xc099cc00;
	    possibleResultPoints = new ArrayList<>(5);  
	    lastPossibleResultPoints = new ArrayList<>(5);
	    scannerAlphaIndex = 0;
	  }  
	  
	  public void setCameraManager(CameraManager cameraManager) {  
	    this.cameraManager = cameraManager;  
	  }  
  
	  @SuppressLint("CanvasSize") @Override
	  public void onDraw(Canvas canvas) {
	    if (cameraManager == null) {
	      return;
	    }
	    Rect frame = cameraManager.getFramingRect();
	    if (frame == null) {
	      return; 
	    }
	    int width = canvas.getWidth();
	    int height = canvas.getHeight();  
	    paint.setColor(maskColor);
	    // The four rectangles cover the areas above, left of, right of and below the frame; the +1
	    // offsets keep frame.right and frame.bottom inside the clear area.
	    canvas.drawRect(0, 0, width, frame.top, paint);
	    canvas.drawRect(0, frame.top, frame.left, frame.bottom + 1, paint);
	    canvas.drawRect(frame.right + 1, frame.top, width, frame.bottom + 1, paint);
	    canvas.drawRect(0, frame.bottom + 1, width, height, paint);  
	  
	    if (laserVisible) {
	      paint.setColor(laserColor);
	      paint.setAlpha(SCANNER_ALPHA[scannerAlphaIndex]);
	      scannerAlphaIndex = (scannerAlphaIndex + 1) % SCANNER_ALPHA.length;
	      int middle = frame.height() / 2 + frame.top;
	      canvas.drawRect(frame.left + 2, middle - 1, frame.right - 1, middle + 2, paint);  
	  
	      Rect previewFrame = cameraManager.getFramingRectInPreview();
	      if (previewFrame == null) {
	        // Returning here also skips the delayed invalidate below, so the animation stops until
	        // something else redraws the view.
	        return;
	      }  
	      // Points are in preview coordinates, and these factors map them onto the on-screen
	      // frame, e.g. a 1080-wide frame over an 887-wide preview rect gives about 1.22.
	      float scaleX = frame.width() / (float) previewFrame.width();
	      float scaleY = frame.height() / (float) previewFrame.height();  
	  
	      List<p> currentPossible = possibleResultPoints;
	      List<p> currentLast = lastPossibleResultPoints;  
	      int frameLeft = frame.left;
	      int frameTop = frame.top;  
	      if (!currentLast.isEmpty()) {
	        paint.setColor(resultPointColor);
	        // Older points are drawn at half opacity (0x50), and with radius resultPointSize / 2
	        // they are half the size of new points.
	        paint.setAlpha(CURRENT_POINT_OPACITY / 2);
	        synchronized (currentLast) {  
	          float radius = resultPointSize / 2.0f;
	          for (p point : currentLast) {
	            canvas.drawCircle(frameLeft + (int) (point.a_4 * scaleX),
	                    frameTop + (int) (point.b * scaleY),  
	                    radius, paint);  
	          }  
	        }  
	      }
	  
	      // Swap: the points just drawn at CURRENT_POINT_OPACITY become next frame's "last" list. The
	      // emptied list then collects new points from a().
	      synchronized (lastPossibleResultPoints) {
	        // The list is cleared even when no new points arrived, so an old batch stays on screen
	        // for just one frame after the last report.
	        lastPossibleResultPoints.clear();
	      }
	      if (!currentPossible.isEmpty()) {
	        possibleResultPoints = lastPossibleResultPoints;
	        lastPossibleResultPoints = currentPossible;
	        paint.setColor(resultPointColor);
	        paint.setAlpha(CURRENT_POINT_OPACITY);
	        synchronized (currentPossible) {  
	          for (p point : currentPossible) {
	            canvas.drawCircle(frameLeft + (int) (point.a_4 * scaleX),
	                    frameTop + (int) (point.b * scaleY),  
	                    resultPointSize, paint);  
	          }  
	        }  
	      }
	  
	      // 定点定时刷新
	      postInvalidateDelayed(ANIMATION_DELAY,  
	              frame.left - resultPointSize,  
	              frame.top - resultPointSize,
	              frame.right + resultPointSize,
	              frame.bottom + resultPointSize);  
	    }  
	  }  
	  
	  /**
	   * 获取扫描框区域
	   */
	  public Rect getFrame() {
		  // Requires setCameraManager to have been called first; unlike onDraw, it does not check
		  // for null.
		  return cameraManager.getFramingRect();
	  }

	  @Override
	  public void a(p point) {
	    List<p> points = possibleResultPoints;
	    synchronized (points) {
	      points.add(point);
	      int size = points.size();
	      if (size > 20) {
	        points.subList(0, size - 10).clear(); // 只保留最近的10个点
	      }  
	    }  
	  }  
}
