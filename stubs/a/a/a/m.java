// Stand-in for the app's shipped decoding library (renamed build, not to be had); hands the work on to com.google.zxing:core.
package a.a.a;

/** The reader exception. */
public class m extends Exception {
	protected m() {
		super(null, null, false, false);
	}
}
