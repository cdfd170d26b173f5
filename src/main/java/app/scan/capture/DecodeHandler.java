/*
 * Runs on DecodeThread's looper and turns each decode message's YuvFrame into one reply to
 * activity.resultHandler: decode_succeeded with a grey thumbnail, or decode_failed. The framing
 * rectangle is tried with the primary reader first. Unless mode is 0, decodeRegular and then
 * decodeWithScaling retry with the fallback reader. A quit message stops the handler and its
 * looper.
 */
package app.scan.capture;

import a.a.a.m;
import a.a.a.n;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.R;

import java.util.EnumMap;
import java.util.Map;

/**
 * Handler that decodes preview frames on the decode thread
 */
public final class DecodeHandler extends Handler {
	public final CaptureActivity activity;
	public final a.a.a.i reader;
	public final a.a.a.i fallbackReader;
	public boolean running;
	public int mode;

	public DecodeHandler(CaptureActivity activity, Map<a.a.a.e, Object> hints) {
		this.running = true;
		this.reader  = new a.a.a.i();
		this.reader.a(hints);
		this.fallbackReader = new a.a.a.i();
		this.activity = activity;

		var modeObj = hints.get(a.a.a.e.BARCODE_TYPE);
		// A missing or non-Integer BARCODE_TYPE hint defaults to 2, so only an explicit 0 disables
		// the fallback reader.
		mode = (modeObj instanceof Integer) ? (Integer) modeObj : 2;
		if (mode != 0) {
			var fallbackHints = new EnumMap<a.a.a.e, Object>(a.a.a.e.class);
			fallbackHints.put(a.a.a.e.BARCODE_TYPE, 3);
			// The fallback reader gets BARCODE_TYPE 3 whatever the caller asked for, but shares
			// the caller's NEED_RESULT_POINT_CALLBACK value.
			fallbackHints.put(a.a.a.e.NEED_RESULT_POINT_CALLBACK, hints.get(a.a.a.e.NEED_RESULT_POINT_CALLBACK));
			fallbackReader.a(fallbackHints);
		}
	}

	@Override
	public void handleMessage(Message message) {
		// Once quit has been handled, frames still queued are dropped without any reply.
		if (!running) {
			return;
		}

		if (message.what == R.id.decode) {
			var frame  = (YuvFrame) message.obj;
			// These getters trigger YuvFrame.rotate() once, so data, width and height are already
			// rotated; the framing rect is used as given.
			var data   = frame.getData();
			var width  = frame.getWidth();
			var height = frame.getHeight();
			var rect   = frame.getFramingRect();

			n rawResult = null;
			a.a.a.k source = null;

			// A zero-sized frame or rect skips decoding and leaves rawResult null, so
			// decode_failed is sent.
			if (width > 0 && height > 0 && rect.width() > 0 && rect.height() > 0) {
				source = new a.a.a.k(data,
						width, height,
						rect.left, rect.top,
						rect.width(), rect.height(), false);

				try {
					var binaryBitmap = new a.a.a.c(new a.a.a.t.k(source));
					if (reader.b == null) {
						reader.a((Map) null);
					}
					rawResult = reader.a(binaryBitmap);
				} catch (a.a.a.j ignored) {
				}

				if (mode != 0 && rawResult == null) {
					try {
						rawResult = decodeRegular(source, fallbackReader);
					} catch (a.a.a.j ignored) {
					}

					if (rawResult == null) {
						try {
							rawResult = decodeWithScaling(source, fallbackReader);
						} catch (a.a.a.j ignored) {
						}
					}
				}

				reader.a();
				fallbackReader.a();
			}

			// Results go to activity.resultHandler; when it is null, this frame's outcome is
			// dropped.
			if (activity.resultHandler != null) {

				Message reply = null;
				if (rawResult != null) {
					reply = Message.obtain(activity.resultHandler, R.id.decode_succeeded, rawResult);
					Bundle bundle = new Bundle();
					{
						// Render thumbnail:
						int w = source.a / 2;
						int h = source.b / 2;

						int[] pixels = new int[w * h];

						byte[] yuv = source.c;
						// The thumbnail takes every second byte of every second sampled row,
						// starting at source.g * source.d + source.f and advancing source.d * 2
						// per row. With source.a = 640 it is 320 pixels wide.
						int yuvOffset = source.g * source.d + source.f;

						for (int y = 0; y < h; y++) {
							int outputOffset = y * w;
							for (int x = 0; x < w; x++) {
								// For example, grey 0x80 times 0x010101 gives 0x808080, and the
								// alpha mask turns it into 0xFF808080, an opaque grey pixel.
								int grey = yuv[yuvOffset + x * 2] & 0xff;
								// Clever way (faster than shift and or) to set alpha and repeat
								// grey in blue/green/red:
								pixels[outputOffset + x] = 0xFF000000 | (grey * 0x00010101);
							}
							yuvOffset += source.d * 2;
						}

						bundle.putIntArray(DecodeThread.BARCODE_THUMBNAIL, pixels);
						bundle.putInt(DecodeThread.BARCODE_THUMBNAIL_WIDTH, w);
						bundle.putInt(DecodeThread.BARCODE_THUMBNAIL_HEIGHT, h);
						bundle.putInt(DecodeThread.BARCODE_SOURCE_WIDTH, source.a);
					}
					reply.setData(bundle);
				} else {
					reply = Message.obtain(activity.resultHandler, R.id.decode_failed);
				}
				reply.sendToTarget();
			}

			try {
				// Each frame holds the decode thread for 300 ms after replying, which keeps
				// decoding to roughly three frames a second. An interrupt only ends the pause
				// early.
				Thread.sleep(300L);
			} catch (InterruptedException e) {
				// Ignore
			}
		} else if (message.what == R.id.quit) {
			running = false;
			Looper.myLooper().quit();
		}
	}

	/**
	 * Makes one attempt over an a.a.a.t.d binarizer with l at 1.0, m at 0 and n true, after
	 * clearing binaryBitmap.b. An m from the reader is swallowed, and the shared a.a.a.j.a
	 * instance is thrown instead.
	 */
	public final n decodeRegular(a.a.a.h source, a.a.a.i reader) throws a.a.a.j {
		var binarizer = new a.a.a.t.d(source);
		var binaryBitmap = new a.a.a.c(binarizer);
		float[] scale = new float[] {1.0f};
		int numScales = scale.length;
		for (int i = 0; i < numScales; i++) {
			float scaleFactor = scale[i];
			try {
				binarizer.l = scaleFactor;
				binarizer.m = 0.0f;
				binarizer.n = true;
				binaryBitmap.b = null;

				if (reader.b == null) {
					reader.a((Map) null);
				}
				return reader.a(binaryBitmap);
			} catch (m ignored) {
				// keep trying
			}
		}
		// fallback nothing
		throw a.a.a.j.a;
	}

	/**
	 * Wraps the source in a.a.a.g and tries once with the binarizer untouched, then with l set to
	 * 0.45, 0.55 and 0.65 in turn. The first result wins, and failing all four attempts throws
	 * a.a.a.j.a.
	 */
	public final n decodeWithScaling(a.a.a.h source, a.a.a.i reader) throws a.a.a.j {
		var binarizer = new a.a.a.t.d(new a.a.a.g(source));
		var binaryBitmap = new a.a.a.c(binarizer);

		try {
			if (reader.b == null) {
				reader.a((Map) null);
			}
			return reader.a(binaryBitmap);
		} catch (m ignoredDirectly) {
			float[] scale = new float[] {0.45f, 0.55f, 0.65f};
			int numScales = scale.length;
			for (int i = 0; i < numScales; i++) {
				float scaleFactor = scale[i];
				try {
					binarizer.l = scaleFactor;
					binarizer.m = 0.0f;
					binarizer.n = true;
					binaryBitmap.b = null;
					if (reader.b == null) {
						reader.a((Map) null);
					}
					return reader.a(binaryBitmap);
				} catch (m ignored) {
					// keep trying
				}
			}
		}
		throw a.a.a.j.a;
	}
}
