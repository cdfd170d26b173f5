// Stand-in for the app's shipped decoding library (renamed build, not to be had); hands the work on to com.google.zxing:core.
package a.a.a;

import com.google.zxing.LuminanceSource;

/** Luminance source base, reading its pixels from a com.google.zxing source. */
public abstract class h extends LuminanceSource {
	private final LuminanceSource source;

	protected h(LuminanceSource source) {
		super(source.getWidth(), source.getHeight());
		this.source = source;
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		return source.getRow(y, row);
	}

	@Override
	public byte[] getMatrix() {
		return source.getMatrix();
	}
}
