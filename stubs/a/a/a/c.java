// Stand-in for the app's shipped decoding library (renamed build, not to be had); hands the work on to com.google.zxing:core.
package a.a.a;

import com.google.zxing.Binarizer;
import com.google.zxing.BinaryBitmap;

/** Binary bitmap over a binarizer; b caches its black matrix, and null makes the next decode binarize again. */
public final class c {
	public final Binarizer a;
	public BinaryBitmap b;

	public c(Binarizer binarizer) {
		this.a = binarizer;
	}
}
