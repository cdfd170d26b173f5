/*
 * Owns the decode looper: run() builds a DecodeHandler on this thread with hints carrying the
 * decode mode and point callback, and getHandler() lets other threads wait for it. The BARCODE_
 * keys name the thumbnail extras sent to the result handler.
 */
package app.scan.capture;

import a.a.a.q;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.client.android.CaptureActivity;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * This thread does all of the work in decoding the images.
 */
public final class DecodeThread extends Thread {
	public static final String BARCODE_THUMBNAIL = "barcode_thumbnail";

	public static final String BARCODE_THUMBNAIL_HEIGHT = "barcode_thumbnail_height";

	public static final String BARCODE_THUMBNAIL_WIDTH = "barcode_thumbnail_width";
	public static final String BARCODE_SOURCE_WIDTH = "barcode_source_width";

	public final CaptureActivity activity;

	public final Map<a.a.a.e, Object> hints;

	public Handler handler;
	public final CountDownLatch handlerReady;

	public DecodeThread(CaptureActivity activity, q resultPointCallback, int decodeMode) {
		this.activity = activity;
		handlerReady  = new CountDownLatch(1);

		var hintMap = new EnumMap<a.a.a.e, Object>(a.a.a.e.class);

		hintMap.put(a.a.a.e.BARCODE_TYPE, decodeMode);
		hintMap.put(a.a.a.e.NEED_RESULT_POINT_CALLBACK, resultPointCallback);

		this.hints = hintMap;
	}

	public Handler getHandler() {
		try {
			// Blocks until run() has created the handler, so start() must be called first. The
			// latch also makes the handler visible to the calling thread. An interrupted wait can
			// return null.
			handlerReady.await();
		} catch (InterruptedException ignored) {
		}
		return handler;
	}

	@Override
	public void run() {
		Looper.prepare();
		handler = new DecodeHandler(activity, hints);
		handlerReady.countDown();
		Looper.loop();
	}
}
