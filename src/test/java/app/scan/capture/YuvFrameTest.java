/*
 * Checks that YuvFrame turns a 3 by 2 luminance plane upright for each display rotation, swapping
 * width and height at 90 and 270, and that it reads rows rowStride bytes apart.
 */
package app.scan.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class YuvFrameTest {

	private static final byte[] FRAME = {1, 2, 3, 4, 5, 6};

	private static void assertTurned(int rotation, byte[] expected, int width, int height) {
		YuvFrame frame = new YuvFrame(FRAME.clone(), 3, 2, rotation, 3, null);
		assertArrayEquals(expected, frame.getData());
		assertEquals(width, frame.getWidth());
		assertEquals(height, frame.getHeight());
	}

	@Test
	public void framesAreTurnedUpright() {
		assertTurned(0, new byte[] {1, 2, 3, 4, 5, 6}, 3, 2);
		// At 90 each output row is one source column read from bottom to top: column 0 gives 4, 1.
		assertTurned(90, new byte[] {4, 1, 5, 2, 6, 3}, 2, 3);
		assertTurned(180, new byte[] {6, 5, 4, 3, 2, 1}, 3, 2);
		assertTurned(270, new byte[] {3, 6, 2, 5, 1, 4}, 2, 3);
	}

	@Test
	public void rowsAreReadRowStrideApartUnlessTheBufferHasNoPadding() {
		YuvFrame padded = new YuvFrame(new byte[] {1, 2, 3, 0, 4, 5, 6, 0}, 3, 2, 90, 4, null);
		assertArrayEquals(new byte[] {4, 1, 5, 2, 6, 3}, padded.getData());
		// With a stride of 4 but a buffer of exactly 3 × 2 = 6 bytes, the rows are read back to
		// back.
		YuvFrame exact = new YuvFrame(FRAME.clone(), 3, 2, 0, 4, null);
		assertArrayEquals(FRAME, exact.getData());
	}
}
