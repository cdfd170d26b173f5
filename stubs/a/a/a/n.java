// Stand-in for the app's shipped decoding library (renamed build, not to be had); hands the work on to com.google.zxing:core.
package a.a.a;

/** A decoded result: text, points and format. */
public final class n {
	public String a;
	public p[] c;
	public a_2 d;

	public n(String text, p[] points, a_2 format) {
		this.a = text;
		this.c = points;
		this.d = format;
	}
}
