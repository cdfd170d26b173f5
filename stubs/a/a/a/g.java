// Stand-in for the app's shipped decoding library (renamed build, not to be had); hands the work on to com.google.zxing:core.
package a.a.a;

import com.google.zxing.InvertedLuminanceSource;

/** The inverted image of an h: light becomes dark. */
public final class g extends h {
	public g(h source) {
		super(new InvertedLuminanceSource(source));
	}
}
