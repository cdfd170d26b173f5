// Stand-in for the app's shipped decoding library (renamed build, not to be had).
package a.a.a.t;

import a.a.a.p;

/** Geometry and sampling helpers. */
public final class f {
	private f() {
	}

	/** The distance between (x1, y1) and (x2, y2). */
	public static float a(float x1, float y1, float x2, float y2) {
		return (float) Math.hypot(x1 - x2, y1 - y2);
	}

	/** The share of black pixels in the size x size square around the point. */
	public static float a(b image, p point, int size) {
		return b(image, point, size)[0];
	}

	/** {black share, white share} of the size x size square around the point; pixels outside the image count as neither. */
	public static float[] b(b image, p point, int size) {
		int left = Math.round(point.a_4) - size / 2;
		int top = Math.round(point.b) - size / 2;
		int black = 0;
		int white = 0;
		for (int y = top; y < top + size; y++) {
			for (int x = left; x < left + size; x++) {
				if (x >= 0 && y >= 0 && x < image.a && y < image.b) {
					if (image.b(x, y)) {
						black++;
					} else {
						white++;
					}
				}
			}
		}
		float total = Math.max(1, size * size);
		return new float[] {black / total, white / total};
	}
}
