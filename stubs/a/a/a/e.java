// Stand-in for the app's shipped decoding library (renamed build, not to be had); hands the work on to com.google.zxing:core.
package a.a.a;

/** Decode hints. BARCODE_TYPE is the library's own Integer mode; com.google.zxing has no such hint. */
public enum e {
	BARCODE_TYPE, NEED_RESULT_POINT_CALLBACK
}
