// Stand-in for the app's shipped decoding library (renamed build, not to be had); hands the work on to com.google.zxing:core.
package a.a.a;

/** Nothing found. */
public final class j extends m {
	public static final j a = new j();

	private j() {
	}

	public static j a() {
		return a;
	}
}
