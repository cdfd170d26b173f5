// Stand-in for the app's shipped decoding library (renamed build, not to be had); hands the work on to com.google.zxing:core.
package a.a.a;

import com.google.zxing.PlanarYUVLuminanceSource;

/** Planar YUV source: the Y plane cropped to (f, g, a, b) of a d-wide frame. */
public final class k extends h {
	public final int a;
	public final int b;
	public final byte[] c;
	public final int d;
	public final int f;
	public final int g;

	public k(byte[] data, int dataWidth, int dataHeight, int left, int top, int width, int height, boolean reverse) {
		super(new PlanarYUVLuminanceSource(data, dataWidth, dataHeight, left, top, width, height, reverse));
		this.a = width;
		this.b = height;
		this.c = data;
		this.d = dataWidth;
		this.f = left;
		this.g = top;
	}
}
