// Stand-in for the app's shipped decoding library (renamed build, not to be had); hands the work on to com.google.zxing:core.
package a.a.a;

/** A point (a_4, b). */
public final class p {
	public final float a_4;
	public final float b;

	public p(float x, float y) {
		this.a_4 = x;
		this.b = y;
	}

	/** The distance between two points. */
	public static float b(p first, p second) {
		return (float) Math.hypot(first.a_4 - second.a_4, first.b - second.b);
	}

	/** The cross product of (b - a) and (c - a): twice the signed area of the triangle. */
	public static float a(p a, p b, p c) {
		return (b.a_4 - a.a_4) * (c.b - a.b) - (b.b - a.b) * (c.a_4 - a.a_4);
	}

	/** The unit direction from the first point to the second. */
	public static p a(p from, p to) {
		float length = b(from, to);
		return new p((to.a_4 - from.a_4) / length, (to.b - from.b) / length);
	}
}
