// Stand-in for the app's shipped decoding library (renamed build, not to be had); hands the work on to com.google.zxing:core.
package a.a.a;

import com.google.zxing.LuminanceSource;

/** Luminance source base. */
public abstract class h extends LuminanceSource {
	protected h(int width, int height) {
		super(width, height);
	}
}
