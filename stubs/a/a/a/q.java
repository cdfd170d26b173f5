// Stand-in for the app's shipped decoding library (renamed build, not to be had); hands the work on to com.google.zxing:core.
package a.a.a;

/** Told of each possible result point while decoding. */
public interface q {
	void a(p point);
}
