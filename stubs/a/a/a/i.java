// Stand-in for the app's shipped decoding library (renamed build, not to be had); hands the work on to com.google.zxing:core.
package a.a.a;

import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.ResultPointCallback;

import java.util.EnumMap;
import java.util.Map;

/** Multi-format reader: a(hints) sets it up, a(image) decodes, a() resets. */
public final class i {
	public MultiFormatReader b;

	public void a(Map<e, Object> hints) {
		Map<DecodeHintType, Object> zxingHints = new EnumMap<>(DecodeHintType.class);
		Object callback = hints == null ? null : hints.get(e.NEED_RESULT_POINT_CALLBACK);
		if (callback instanceof q) {
			q pointCallback = (q) callback;
			zxingHints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK,
					(ResultPointCallback) point -> pointCallback.a(new p(point.getX(), point.getY())));
		}
		b = new MultiFormatReader();
		b.setHints(zxingHints);
	}

	public n a(c image) throws j {
		if (image.b == null) {
			image.b = new com.google.zxing.BinaryBitmap(image.a);
		}
		Result result;
		try {
			result = b.decodeWithState(image.b);
		} catch (ReaderException ex) {
			throw j.a;
		}
		ResultPoint[] found = result.getResultPoints();
		p[] points = null;
		if (found != null) {
			points = new p[found.length];
			for (int index = 0; index < found.length; index++) {
				points[index] = found[index] == null ? null : new p(found[index].getX(), found[index].getY());
			}
		}
		return new n(result.getText(), points, a_2.valueOf(result.getBarcodeFormat().name()));
	}

	public void a() {
		if (b != null) {
			b.reset();
		}
	}
}
