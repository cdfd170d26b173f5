/*
 * Checks GridDetector on a QR code drawn by ZXing's QRCodeWriter into a 200 by 200 matrix, and on
 * a matrix whose right half is set. It covers the four corner results, the adjustment of a point
 * around a spot and along a direction, the crossing of two lines with its failure on coinciding
 * lines, and the line that a sample grid fits along a straight edge.
 */
package app.detector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import a.a.a.j;
import a.a.a.p;
import a.a.a.t.b;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;

public class GridDetectorTest {

	/** A 21-module QR code of 6 px modules, spanning 37..163 in both directions. */
	private static b code() throws Exception {
		// QRCodeWriter adds a 4-module quiet zone, so 29 modules share 200 px: 6 px each; the left
		// padding is (200 − 21 × 6) / 2 = 37 and the far edge 37 + 126 = 163.
		return new b(new QRCodeWriter().encode("grid", BarcodeFormat.QR_CODE, 200, 200));
	}

	private static void assertNear(float x, float y, p point, float tolerance) {
		// Both coordinates must lie within tolerance; the message shows the actual a_4,b pair.
		assertTrue(point.a_4 + "," + point.b, Math.abs(point.a_4 - x) <= tolerance && Math.abs(point.b - y) <= tolerance);
	}

	@Test
	public void findsTheFourCornersOfASquareCode() throws Exception {
		// Expected in the order (37,37), (37,163), (163,163), (163,37), each within one 6 px
		// module.
		p[] corners = new GridDetector(code(), 0).a();
		assertEquals(4, corners.length);
		assertNear(37, 37, corners[0], 6);
		assertNear(37, 163, corners[1], 6);
		assertNear(163, 163, corners[2], 6);
		assertNear(163, 37, corners[3], 6);
	}

	@Test
	public void pointsAreDrawnOntoTheCodeAndAlongTowardsItsCorner() throws Exception {
		b image = code();
		GridDetector detector = new GridDetector(image, 0);
		p around = detector.bestPointAround(new p(35, 35));
		// Starting at (35,35), just outside the code's corner at 37, the result must make image.b
		// true at its truncated coordinates.
		assertTrue(image.b((int) around.a_4, (int) around.b));
		// From the centre (100,100) towards (60,60), the result must end within one module of the
		// corner (37,37), beyond the given target.
		p along = detector.findBestPointAlong(new p(100, 100), new p(60, 60));
		assertNear(37, 37, along, detector.moduleSize);
	}

	@Test
	public void linesMeetWhereTheHorizontalAndTheVerticalCross() throws Exception {
		GridDetector detector = new GridDetector(code(), 0);
		// Read as y = 10 + 0.5x and x = 20, the two meet at y = 10 + 0.5 × 20 = 20, hence (20,20).
		GridDetector.Line horizontal = new GridDetector.Line(10, 0.5, false);
		GridDetector.Line vertical = new GridDetector.Line(20, 0, true);
		p crossing = detector.intersectLines(new GridDetector.Line[] {vertical, horizontal});
		assertNear(20, 20, crossing, 0.001f);
		// A line paired with itself has no single crossing and must throw j.
		assertThrows(j.class, () -> detector.intersectLines(new GridDetector.Line[] {horizontal, horizontal}));
		// Read as y = 2x and x = 0.5y, these are the same line, so this pair must throw as well
		// although the flags differ.
		assertThrows(j.class, () -> detector.intersectLines(new GridDetector.Line(0, 2, false), new GridDetector.Line(0, 0.5, true)));
	}

	@Test
	public void aSampleGridFitsALineAlongAStraightEdge() throws Exception {
		BitMatrix half = new BitMatrix(200, 200);
		// Sets columns 100 through 199 of every row, leaving a straight vertical edge at x = 100.
		half.setRegion(100, 0, 100, 200);
		// Started at (80,50), 20 px left of the edge; the fitted line must be vertical, within 6
		// of x = 100, with slope and error near 0.
		GridDetector.SampleGrid grid = new GridDetector.SampleGrid(new b(half), new p(80, 50), new p(1, 0), new p(0, 1), 10, 10, 6, 1);
		assertTrue(grid.line.vertical);
		assertEquals(100, grid.line.intercept, 6);
		assertEquals(0, grid.line.slope, 0.01);
		assertEquals(0, grid.error, 0.01);
	}
}
