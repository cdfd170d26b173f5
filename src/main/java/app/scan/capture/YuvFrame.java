/*
 * Carries one preview frame and its framing rectangle to the decoder. The first read of data,
 * width or height rotates the first width * height bytes into a tightly packed copy.
 */
package app.scan.capture;

import android.graphics.Rect;

/**
 * This class holds the YuvFrame data and additional information about the transform
 */
public class YuvFrame {

	public byte[] data;
	public int width;
	public int height;
	public int rotation;
	public boolean rotated;
	public int rowStride;
	public Rect framingRect;

	public YuvFrame(byte[] data, int width, int height, int rotation, int stride, Rect framingRect) {
		this.data = data;
		this.width = width;
		this.height = height;
		this.rotation  = rotation;
		this.rotated   = false;
		this.rowStride = stride;
		this.framingRect = framingRect;
	}

	public byte[] getData() {
		rotate();
		return data;
	}

	public int getWidth() {
		rotate();
		return width;
	}

	public int getHeight() {
		rotate();
		return height;
	}

	public Rect getFramingRect() {
		return framingRect;
	}

	/**
	 * Runs at most once per frame. When data is exactly width * height long, the stride is taken
	 * as width.
	 */
	public final void rotate() {
		if (rotated) {
			return;
		}
		rotated = true;
		var data = this.data;
		var width = this.width;
		var height = this.height;
		var rotation = this.rotation;

		int rowStride = this.rowStride;
		var expected = width * height;
		if (data.length == expected) {
			rowStride = width;
		}

		// Copy byte array so we can return a rotated one
		var yuv  = new byte[expected];

		int i = 0;
		if (rotation == 0) {

			for (int yy = 0; yy < height; yy++) {
				for (int xx = 0; xx < width; xx++) {
					yuv[i++] = data[yy * rowStride + xx];
				}
			}
		} else if (rotation == 90) {
			// Each output row is one source column read bottom to top. For example, a 3-wide,
			// 2-high source yields rows (r1c0, r0c0), (r1c1, r0c1), (r1c2, r0c2).
			for (int xx = 0; xx < width; xx++) {
				for (int yy = height - 1; yy >= 0; yy--) {
					yuv[i++] = data[yy * rowStride + xx];
				}
			}
		} else if (rotation == 180) {
			// Writing from the end reverses the whole sequence, which turns the image by 180
			// degrees.
			i = expected - 1;
			for (int yy = 0; yy < height; yy++) {
				for (int xx = 0; xx < width; xx++) {
					yuv[i--] = data[yy * rowStride + xx];
				}
			}

		} else if (rotation == 270) {
			for (int xx = width - 1; xx >= 0; xx--) {
				for (int yy = 0; yy < height; yy++) {
					yuv[i++] = data[yy * rowStride + xx];
				}
			}
		}

		this.data = yuv;

		// A quarter turn swaps the dimensions, so 640x480 at 90 becomes 480 wide and 640 high. The
		// framing rectangle stays unchanged.
		if (this.rotation == 90 || this.rotation == 270) {
			var swap = this.width;
			this.width = this.height;
			this.height = swap;
		}
	}
}
