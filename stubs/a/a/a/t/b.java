// Stand-in for the app's shipped decoding library (renamed build, not to be had); hands the work on to com.google.zxing:core.
package a.a.a.t;

import com.google.zxing.common.BitMatrix;

/** Bit matrix: a is the width, b the height; b(x, y) is true where black. */
public final class b {
	public final int a;
	public final int b;
	private final BitMatrix matrix;

	public b(BitMatrix matrix) {
		this.matrix = matrix;
		this.a = matrix.getWidth();
		this.b = matrix.getHeight();
	}

	public int d() {
		return a;
	}

	public int b() {
		return b;
	}

	public boolean b(int x, int y) {
		return matrix.get(x, y);
	}
}
