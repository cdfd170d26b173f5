// Stand-in for the app's shipped decoding library (renamed build, not to be had).
package a.a.a.t;

import com.google.zxing.Binarizer;
import com.google.zxing.LuminanceSource;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;

/**
 * Thresholding binarizer: a pixel is black below the source's mean luminance times l plus m. Set n
 * after changing l or m so that the threshold is computed again.
 */
public final class d extends Binarizer {
	public float l = 1.0f;
	public float m = 0.0f;
	public boolean n = true;
	private int threshold;

	public d(LuminanceSource source) {
		super(source);
	}

	private int threshold() {
		if (n) {
			byte[] pixels = getLuminanceSource().getMatrix();
			long sum = 0;
			for (byte pixel : pixels) {
				sum += pixel & 0xff;
			}
			threshold = Math.round((pixels.length == 0 ? 0 : (float) sum / pixels.length) * l + m);
			n = false;
		}
		return threshold;
	}

	@Override
	public BitArray getBlackRow(int y, BitArray row) {
		LuminanceSource source = getLuminanceSource();
		int width = source.getWidth();
		if (row == null || row.getSize() < width) {
			row = new BitArray(width);
		} else {
			row.clear();
		}
		byte[] pixels = source.getRow(y, null);
		int limit = threshold();
		for (int x = 0; x < width; x++) {
			if ((pixels[x] & 0xff) < limit) {
				row.set(x);
			}
		}
		return row;
	}

	@Override
	public BitMatrix getBlackMatrix() {
		LuminanceSource source = getLuminanceSource();
		int width = source.getWidth();
		int height = source.getHeight();
		byte[] pixels = source.getMatrix();
		int limit = threshold();
		BitMatrix matrix = new BitMatrix(width, height);
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				if ((pixels[y * width + x] & 0xff) < limit) {
					matrix.set(x, y);
				}
			}
		}
		return matrix;
	}

	@Override
	public Binarizer createBinarizer(LuminanceSource source) {
		d binarizer = new d(source);
		binarizer.l = l;
		binarizer.m = m;
		return binarizer;
	}
}
