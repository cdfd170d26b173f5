// Stand-in for the app's shipped decoding library (renamed build, not to be had); hands the work on to com.google.zxing:core.
package a.a.a;

/** Barcode formats, in com.google.zxing.BarcodeFormat's order (ordinal 2 is CODE_39, 8 is ITF). */
public enum a_2 {
	AZTEC, CODABAR, CODE_39, CODE_93, CODE_128, DATA_MATRIX, EAN_8, EAN_13, ITF, MAXICODE, PDF_417,
	QR_CODE, RSS_14, RSS_EXPANDED, UPC_A, UPC_E, UPC_EAN_EXTENSION
}
