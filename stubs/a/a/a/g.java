// Stand-in for the app's shipped decoding library (renamed build, not to be had); hands the work on to com.google.zxing:core.
package a.a.a;

import com.google.zxing.InvertedLuminanceSource;

/** The inverted image of an h: light becomes dark. */
public final class g extends h {
	private final InvertedLuminanceSource source;

	public g(h delegate) {
		super(delegate.getWidth(), delegate.getHeight());
		this.source = new InvertedLuminanceSource(delegate);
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
