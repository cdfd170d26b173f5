// Stand-in for the app's shipped decoding library (renamed build, not to be had).
package a.a.a.t.o;

import a.a.a.j;
import a.a.a.p;
import a.a.a.t.b;

/** Rectangle detector base: a_4 is the image, b its height, c its width. */
public abstract class a_2 {
	public final b a_4;
	public final int b;
	public final int c;

	/** Throws j where the initSize square around (x, y) leaves the image. */
	public a_2(b image, int initSize, int x, int y) throws j {
		this.a_4 = image;
		this.b = image.b;
		this.c = image.a;
		int half = initSize / 2;
		if (x - half < 0 || y - half < 0 || x + half >= c || y + half >= b) {
			throw j.a();
		}
	}

	/** The first black pixel on the way from (aX, aY) to (bX, bY), or null; pixels outside the image are not black. */
	public p a(float aX, float aY, float bX, float bY) {
		int steps = Math.round((float) Math.hypot(bX - aX, bY - aY));
		for (int step = 0; step <= steps; step++) {
			float t = steps == 0 ? 0 : (float) step / steps;
			int x = Math.round(aX + (bX - aX) * t);
			int y = Math.round(aY + (bY - aY) * t);
			if (x >= 0 && y >= 0 && x < c && y < b && a_4.b(x, y)) {
				return new p(x, y);
			}
		}
		return null;
	}

	public abstract p[] a() throws j;
}
