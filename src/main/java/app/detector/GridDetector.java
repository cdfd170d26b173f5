/*
 * Finds four corner points of a roughly square area in a b image around a start position, judged
 * by where a_4.b(x, y) is true, and separately fits lines to edge samples. The constructor first
 * estimates moduleSize from run lengths of true samples, then builds a SearchRegion whose four
 * bands carry density values. a() chains locateCorners, which grows those bands until their
 * densities fall to threshold, moveOutlierCorner, and refineCorners, which uses computeCenterPoint
 * and the line counters and ends with another moveOutlierCorner. locateCorners mutates the shared
 * region field and never resets it. SampleGrid and Line are standalone helpers: SampleGrid lays a
 * lattice from an origin and two directions, keeps at most one edge point per sampled row and fits
 * a Line, and intersectLines crosses a vertical-flagged Line with a non-vertical one.
 */
package app.detector;

import a.a.a.j;
import a.a.a.p;
import a.a.a.t.b;
import a.a.a.t.f;
import a.a.a.t.o.a_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Relies on the inherited a_4, c and b fields and the inherited four-argument a method, all set up
 * or provided by a_2.
 */
public class GridDetector extends a_2 {

	/**
	 * Band densities in locateCorners are compared against this; a side counts as finished while
	 * its band density is at most this value.
	 */
	public final float threshold;
	/**
	 * Written once by estimateModuleSize before region exists; it sets the band width of the
	 * search region and the step and window sizes of the sampling methods.
	 */
	public int moduleSize;

	/**
	 * The user threshold is mapped linearly before use, so 0 gives 0.072 and 2 gives 0.072 +
	 * 0.0318 = 0.1038; the search square side is image.d() / 8.
	 */
	public GridDetector(b image, float threshold) throws j {
		this(image, image.d() / 8, image.d() / 2, image.b() / 2, 0.072f + 0.0159f * threshold);
	}

	/**
	 * The order matters: moduleSize must be set before SearchRegion is built, because SearchRegion
	 * throws j.a() when moduleSize is not positive and sizes its bands from it.
	 */
	public GridDetector(b image, int d, int x, int y, float threshold) throws j {
		super(image, d, x, y);
		this.threshold = threshold;
		estimateModuleSize(x, y, d);
		region = new SearchRegion(new int[]{x, y}, d, moduleSize);
	}

	@Override
	public p[] a() throws j {
		// moveOutlierCorner runs on the raw corners here and again at the end of refineCorners.
		// Since region is mutated by locateCorners, a second call starts from the already grown
		// rectangle.
		return refineCorners(moveOutlierCorner(locateCorners()));
	}

	/**
	 * Counts the black pixels on the line between two points.
	 */
	public final int countBlackOnLine(p a, p b) {
		int x0 = (int) a.a_4;
		int y0 = (int) a.b;
		int x1 = (int) b.a_4;
		int y1 = (int) b.b;

		// Bresenham's line algorithm, always stepping along the longer axis
		boolean steep = Math.abs(y1 - y0) > Math.abs(x1 - x0);
		// When the line is not steep the coordinates are swapped so the loop variable y always
		// runs along the longer extent; the ternaries in the sampling call swap them back.
		if (!steep) {
			int tmp = x0;
			x0 = y0;
			y0 = tmp;
			tmp = x1;
			x1 = y1;
			y1 = tmp;
		}

		int dy = Math.abs(y1 - y0);
		int dx = Math.abs(x1 - x0);
		int err = -dy / 2;
		int ystep = y0 < y1 ? 1 : -1;
		int xstep = x0 < x1 ? 1 : -1;
		int x = x0;

		int count = 0;
		// The loop stops before reaching y1, so the last point is never counted.
		for (int y = y0; y != y1; y += ystep) {
			if (a_4.b(steep ? x : y,
					  steep ? y : x)) {
				count++;
			}
			err += dx;
			if (err > 0) {
				// Stops early if the error term asks for a step past x1 on the shorter axis.
				if (x == x1) {
					break;
				}
				x += xstep;
				err -= dy;
			}
		}
		return count;
	}

	/**
	 * Estimates the module size in pixels around the given point x and y.
	 */
	public final void estimateModuleSize(int x, int y, int d) throws j {

		// The original centre is copied here because the parameters x and y are reused as loop
		// variables below.
		int[] xy = new int[2];
		xy[0] = x;
		xy[1] = y;


		int sy = d / 2;
		int ey = d / 2;
		int step = 3;

		List<Integer> runs = new ArrayList<>();

		// Get a list of horizontal line samples
		for (y = xy[1] - sy; y < (xy[1] + ey); y += step) {
			int run = 0;
			boolean wasBlack = true;
			for (x = xy[0] - d / 2; x < xy[0] + d / 2; x++) {
				if (a_4.b(x, y)) {
					run++;
					wasBlack = a_4.b(x, y);
				} else if (wasBlack) {
					wasBlack = a_4.b(x, y);
					if (run > 2) {
						runs.add(run);
					}
					run = 0;
				} else {
					wasBlack = false;
					run = 0;
				}
			}
		}

		// Take the middle size of the list
		Collections.sort(runs);
		if (!runs.isEmpty()) {
			// Takes the element at size / 2, the upper median for even sizes, scaled by 1.2 and
			// truncated: runs [3, 5, 7, 9] give 7 * 1.2 = 8.4, so moduleSize is 8.
			moduleSize = (int) (runs.get(runs.size() / 2) * 1.2);
		} else {
			// No qualifying run in the sampled square means no module size, so construction fails.
			throw j.a;
		}


	}

	/**
	 * Built once in the constructor and then changed in place by locateCorners, which moves its
	 * corners and rewrites its densities.
	 */
	public final SearchRegion region;

	/**
	 * Used to find the square by sampling around a initial pos.
	 */
	public class SearchRegion {
		public int[] topLeft;
		public int[] bottomRight;
		public int[] topRight;
		public int[] bottomLeft;

		public int[] outerTopLeft;
		public int[] outerBottomRight;
		public int[] outerTopRight;
		public int[] outerBottomLeft;

		public double topDensity;
		public double rightDensity;
		public double bottomDensity;
		public double leftDensity;

		public SearchRegion(int[] coord, int d, int moduleSize) throws j {
			// Placeholder points
			// The rect they create includes the center
			int d2 = d / 2;

			// For centre (100,100) and d = 40: topLeft (80,120), bottomRight (120,120), bottomLeft
			// (80,80), topRight (120,80). topLeft and bottomRight share the larger second
			// coordinate, bottomLeft and topRight the smaller one.
			topLeft = new int[2];
			topLeft[0] = coord[0] - d2;
			topLeft[1] = coord[1] + d2;

			bottomRight = new int[2];
			bottomRight[0] = coord[0] + d2;
			bottomRight[1] = coord[1] + d2;

			bottomLeft = new int[2];
			bottomLeft[0] = coord[0] - d2;
			bottomLeft[1] = coord[1] - d2;

			topRight = new int[2];
			topRight[0] = coord[0] + d2;
			topRight[1] = coord[1] - d2;

			// The outer points define the line which we density sample to see if we've crossed the edge
			outerTopLeft = new int[]{topLeft[0] - moduleSize, topLeft[1] + moduleSize};
			outerBottomRight = new int[]{bottomRight[0] + moduleSize, bottomRight[1] + moduleSize};
			outerBottomLeft = new int[]{bottomLeft[0] - moduleSize, bottomLeft[1] - moduleSize};
			outerTopRight = new int[]{topRight[0] + moduleSize, topRight[1] - moduleSize};

			if (moduleSize > 0) {
				// Throws unless the outer rectangle's high corner is below the enclosing c and b
				// and its low corner is above 0 on both axes.
				if (!(outerBottomRight[0] < GridDetector.this.c && outerBottomRight[1] < GridDetector.this.b) || (!(outerBottomLeft[0] > 0 && outerBottomLeft[1] > 0))) {
					throw j.a();
				}

				// Initial density of black pixels in each band between the inner and the outer rectangle
				int b = 0;
				// topDensity covers the band on the high first-coordinate side, columns from
				// bottomRight[0] to outerBottomRight[0] across the full outer height. The four
				// bands overlap at the outer corner squares.
				for (int i = 0; i <= outerBottomRight[0] - bottomRight[0]; i++) {
					int[] f = new int[2];
					f[0] = bottomRight[0] + i;
					f[1] = outerBottomRight[1];

					int[] t = new int[2];
					t[0] = topRight[0] + i;
					t[1] = outerTopRight[1];

					b += countBlackOnSegment(f, t);
				}

				// The divisor is the number of samples in the band: 9 columns by 57 rows = 513 in
				// the example above, so the density is a fraction from 0 to 1.
				topDensity = b / ((outerBottomRight[0] - bottomRight[0] + 1F) * (outerBottomRight[1] - outerTopRight[1] + 1F));

				b = 0;
				// rightDensity covers the band on the low first-coordinate side, columns
				// outerTopLeft[0] to topLeft[0], full outer height.
				for (int i = 0; i <= topLeft[0] - outerTopLeft[0]; i++) {
					int[] f = new int[2];
					f[0] = outerTopLeft[0] + i;
					f[1] = outerTopLeft[1];

					int[] t = new int[2];
					t[0] = outerBottomLeft[0] + i;
					t[1] = outerBottomLeft[1];

					b += countBlackOnSegment(f, t);
				}

				rightDensity = b / ((topLeft[0] - outerTopLeft[0] + 1F) * (outerTopLeft[1] - outerBottomLeft[1] + 1F));


				b = 0;
				// bottomDensity covers the band on the high second-coordinate side, rows
				// bottomRight[1] to outerBottomRight[1], full outer width.
				for (int i = 0; i <= outerBottomRight[1] - bottomRight[1]; i++) {
					int[] f = new int[2];
					f[0] = outerTopLeft[0];
					f[1] = bottomRight[1] + i;

					int[] t = new int[2];
					t[0] = outerBottomRight[0];
					t[1] = bottomRight[1] + i;

					b += countBlackOnSegment(f, t);
				}

				bottomDensity = b / ((outerBottomRight[0] - outerTopLeft[0] + 1F) * (outerBottomRight[1] - bottomRight[1] + 1F));
				b = 0;
				// leftDensity covers the band on the low second-coordinate side, rows
				// outerTopRight[1] to topRight[1], full outer width.
				for (int i = 0; i <= bottomLeft[1] - outerBottomLeft[1]; i++) {
					int[] f = new int[2];
					f[0] = outerBottomLeft[0];
					f[1] = outerTopRight[1] + i;

					int[] t = new int[2];
					t[0] = outerTopRight[0];
					t[1] = outerTopRight[1] + i;

					b += countBlackOnSegment(f, t);
				}

				leftDensity = b / ((outerTopRight[0] - outerBottomLeft[0] + 1F) * (topRight[1] - outerTopRight[1] + 1F));
			} else {
				throw j.a();
			}
		}

		/**
		 * Counts the black pixels on a horizontal or vertical segment, both ends included.
		 */
		public final int countBlackOnSegment(int[] a, int[] b) throws j {
			if (!(a[0] == b[0] || a[1] == b[1])) {
				throw j.a;
			}

			int count = 0;

			if (a[0] == b[0]) {
				int st = Math.min(b[1], a[1]);
				int et = Math.max(b[1], a[1]);

				for (int i = st; i <= et; i++) {
					if (a_4.b(a[0], i)) {
						count++;
					}
				}
			} else {
				int st = Math.min(b[0], a[0]);
				int et = Math.max(b[0], a[0]);

				for (int i = st; i <= et; i++) {
					if (a_4.b(i, a[1])) {
						count++;
					}
				}
			}

			return count;
		}
	}

	/**
	 * Locates the four corners of the square using a heuristic approach.
	 */
	public final p[] locateCorners() throws j {

		boolean topDone = false;
		boolean leftDone = false;
		boolean bottomDone = false;
		boolean rightDone = false;

		// Extend each side of the search rect until the density of its band drops to the threshold
		// Basically find the corner points of the square
		// And if the test points start going out of bounds of the image throw

		while (!leftDone || !rightDone || !topDone || !bottomDone) {
			double last;
			double current;

			// Moves the outer and inner low-side edges together so the band keeps moduleSize + 1
			// columns and slides outward as a window.
			if (!leftDone) {
				if (region.outerBottomLeft[0] > 1) {
					region.outerTopLeft[0]--;
					region.outerBottomLeft[0]--;

					// last counts the column leaving the band at the old inner edge, current the
					// column entering at the new outer edge; their difference over the band area
					// updates the density without recounting the band.
					last = region.countBlackOnSegment(new int[]{region.bottomLeft[0], region.outerBottomLeft[1]}, new int[]{region.topLeft[0], region.outerTopLeft[1]});
					current = region.countBlackOnSegment(region.outerBottomLeft, region.outerTopLeft);

					region.topLeft[0]--;
					region.bottomLeft[0]--;

					float m = ((region.topLeft[0] - region.outerTopLeft[0]) + 1) * ((region.outerTopLeft[1] - region.outerBottomLeft[1]) + 1);
					current = (current - last) / m;
					region.rightDensity += (float) current;

					// Make a mean with the current values of the adjacent sides

					last = region.countBlackOnSegment(region.outerBottomLeft, new int[]{region.outerBottomLeft[0], region.bottomLeft[1]});
					current = region.leftDensity;
					current = (((region.outerTopRight[0] - region.outerBottomLeft[0]) * current) + (last / ((region.bottomLeft[1] - region.outerBottomLeft[1]) + 1F))) / ((region.outerTopRight[0] - region.outerBottomLeft[0]) + 1);
					region.leftDensity = current;

					last = region.countBlackOnSegment(region.outerTopLeft, new int[]{region.outerTopLeft[0], region.topLeft[1]});
					current = region.bottomDensity;
					current = (((region.outerBottomRight[0] - region.outerTopLeft[0]) * current) + (last / ((region.outerTopLeft[1] - region.topLeft[1]) + 1F))) / ((region.outerBottomRight[0] - region.outerTopLeft[0]) + 1);
					region.bottomDensity = current;

				} else {
					throw j.a;
				}
			}
			// These flags are recomputed after every phase, even for finished sides, so a side can
			// resume growing if an adjacent update raises its density above threshold.
			leftDone = region.rightDensity <= threshold;

			if (!topDone) {
				// Throws when the high first-coordinate edge would reach c - 1.
				if (region.outerTopRight[0] < this.c - 1) {
					region.outerTopRight[0]++;
					region.outerBottomRight[0]++;

					last = region.countBlackOnSegment(new int[]{region.topRight[0], region.outerTopRight[1]}, new int[]{region.bottomRight[0], region.outerBottomRight[1]});
					current = region.countBlackOnSegment(region.outerTopRight, region.outerBottomRight);

					region.topRight[0]++;
					region.bottomRight[0]++;

					float m = ((region.outerBottomRight[0] - region.bottomRight[0]) + 1) * ((region.outerBottomRight[1] - region.outerTopRight[1]) + 1);
					current = (current - last) / m;
					region.topDensity += (float) current;

					// Make a mean with the current values of the adjacent sides

					last = region.countBlackOnSegment(region.outerBottomRight, new int[]{region.outerBottomRight[0], region.bottomRight[1]});
					current = region.bottomDensity;
					current = (((region.outerBottomRight[0] - region.outerTopLeft[0]) * current) + (last / ((region.outerTopLeft[1] - region.topLeft[1]) + 1F))) / ((region.outerBottomRight[0] - region.outerTopLeft[0]) + 1);
					region.bottomDensity = current;

					last = region.countBlackOnSegment(region.outerTopRight, new int[]{region.outerTopRight[0], region.topRight[1]});
					current = region.leftDensity;
					current = (((region.outerTopRight[0] - region.outerBottomLeft[0]) * current) + (last / ((region.bottomLeft[1] - region.outerBottomLeft[1]) + 1F))) / ((region.outerTopRight[0] - region.outerBottomLeft[0]) + 1);
					region.leftDensity = current;
				} else {
					throw j.a;
				}
			}
			topDone = region.topDensity <= threshold;

			if (!bottomDone) {
				// Throws when the high second-coordinate edge would reach b - 1.
				if (region.outerTopLeft[1] < (this.b - 1)) {
					region.outerTopLeft[1]++;
					region.outerBottomRight[1]++;

					last = region.countBlackOnSegment(new int[]{region.outerTopLeft[0], region.topLeft[1]}, new int[]{region.outerBottomRight[0], region.bottomRight[1]});
					current = region.countBlackOnSegment(region.outerTopLeft, region.outerBottomRight);

					region.bottomRight[1]++;
					region.topLeft[1]++;

					float m = ((region.outerBottomRight[0] - region.outerTopLeft[0]) + 1) * ((region.outerBottomRight[1] - region.bottomRight[1]) + 1);
					current = (current - last) / m;
					region.bottomDensity += (float) current;

					// Make a mean with the current values of the adjacent sides

					last = region.countBlackOnSegment(region.outerTopLeft, new int[]{region.topLeft[0], region.outerTopLeft[1]});
					current = region.rightDensity;
					current = (((region.outerTopLeft[1] - region.outerBottomLeft[1]) * current) + (last / ((region.topLeft[0] - region.outerTopLeft[0]) + 1F))) / ((region.outerTopLeft[1] - region.outerBottomLeft[1]) + 1);
					region.rightDensity = current;

					last = region.countBlackOnSegment(region.outerBottomRight, new int[]{region.bottomRight[0], region.outerBottomRight[1]});
					current = region.topDensity;
					current = (((region.outerTopLeft[1] - region.outerBottomLeft[1]) * current) + (last / ((region.outerTopRight[0] - region.topRight[0]) + 1F))) / ((region.outerTopLeft[1] - region.outerBottomLeft[1]) + 1);
					region.topDensity = current;
				} else {
					throw j.a;
				}
			}
			bottomDone = region.bottomDensity <= threshold;

			if (!rightDone) {
				// Throws when the low second-coordinate edge would go down to 1 or below.
				if (region.outerBottomLeft[1] > 1) {
					region.outerTopRight[1]--;
					region.outerBottomLeft[1]--;

					last = region.countBlackOnSegment(new int[]{region.outerBottomLeft[0], region.bottomLeft[1]}, new int[]{region.outerTopRight[0], region.topRight[1]});
					current = region.countBlackOnSegment(region.outerBottomLeft, region.outerTopRight);

					region.topRight[1]--;
					region.bottomLeft[1]--;

					float m = ((region.outerTopRight[0] - region.outerBottomLeft[0]) + 1) * ((region.topRight[1] - region.outerTopRight[1]) + 1);
					current = (current - last) / m;
					region.leftDensity += (float) current;

					// Make a mean with the current values of the adjacent sides

					last = region.countBlackOnSegment(region.outerBottomLeft, new int[]{region.bottomLeft[0], region.outerBottomLeft[1]});
					current = region.rightDensity;
					current = (((region.outerTopLeft[1] - region.outerBottomLeft[1]) * current) + (last / ((region.topLeft[0] - region.outerTopLeft[0]) + 1F))) / ((region.outerTopLeft[1] - region.outerBottomLeft[1]) + 1);
					region.rightDensity = current;

					last = region.countBlackOnSegment(region.outerTopRight, new int[]{region.topRight[0], region.outerTopRight[1]});
					current = region.topDensity;
					current = (((region.outerTopLeft[1] - region.outerBottomLeft[1]) * current) + (last / ((region.outerTopRight[0] - region.topRight[0]) + 1))) / ((region.outerTopLeft[1] - region.outerBottomLeft[1]) + 1);
					region.topDensity = current;
				} else {
					throw j.a;
				}
			}
			rightDone = region.leftDensity <= threshold;
		}


		// Use the middle lines between the inner and the outer rect to search for black points near each corner

		int l = (region.outerTopLeft[0] + region.topLeft[0]) / 2;
		int r = (region.outerBottomRight[0] + region.bottomRight[0]) / 2;

		int t = (region.outerTopLeft[1] + region.topLeft[1]) / 2;
		int b = (region.outerBottomLeft[1] + region.bottomLeft[1]) / 2;

		int d = r - l;

		p bottomLeft = null;
		p bottomRight = null;
		p topRight = null;
		p topLeft = null;

		// For each corner, the inherited a is called with the two points i away from the corner
		// along its two sides, i growing from 1 up to d - 1 until a non-null result. The corners
		// are tried in turn and any failure throws j.a.
		for (int i = 1; bottomLeft == null && i < d; i++) {
			bottomLeft = a(l, b + i, l + i, b);
		}

		if (bottomLeft != null) {
			for (int i = 1; topLeft == null && i < d; i++) {
				topLeft = a(l, t - i, l + i, t);
			}
		} else {
			throw j.a;
		}

		if (topLeft != null) {
			for (int i = 1; topRight == null && i < d; i++) {
				topRight = a(r, t - i, r - i, t);
			}
		} else {
			throw j.a;
		}

		if (topRight != null) {
			for (int i = 1; bottomRight == null && i < d; i++) {
				bottomRight = a(r, b + i, r - i, b);
			}
		} else {
			throw j.a;
		}

		if (bottomRight == null) {
			throw j.a;
		}

		// Extrapolate each corner of this first guess away from the two neighbouring points
		float det = 25f;
		float s1 = 27f;

		float dx = (s1 * bottomRight.a_4) - topRight.a_4 - bottomLeft.a_4;
		float dy = (s1 * bottomRight.b) - topRight.b - bottomLeft.b;

		p outerBottomRight = new p(dx/det, dy/det);

		dx = (s1 * topLeft.a_4) - topRight.a_4 - bottomLeft.a_4;
		dy = (s1 * topLeft.b) - topRight.b - bottomLeft.b;
		p outerTopLeft = new p(dx/det, dy/det);

		dx = (s1 * topRight.a_4) - bottomRight.a_4 - topLeft.a_4;
		dy = (s1 * topRight.b) - bottomRight.b - topLeft.b;
		p outerTopRight = new p(dx/det, dy/det);

		dx = (s1 * bottomLeft.a_4) - bottomRight.a_4 - topLeft.a_4;
		dy = (s1 * bottomLeft.b) - bottomRight.b - topLeft.b;
		p outerBottomLeft = new p(dx/det, dy/det);

		// The order walks the quadrilateral around its perimeter; moveOutlierCorner and
		// refineCorners rely on neighbouring indices being neighbouring corners.
		return new p[]{outerBottomLeft, outerTopLeft, outerTopRight, outerBottomRight};
	}

	/**
	 * Searches a square of one module around the point for the sample with the highest score.
	 */
	public final p bestPointAround(p point) {
		float bestScore = 0;
		int step = Math.max(2, moduleSize / 5);
		p best = point;

		for (int dx = -moduleSize / 2; dx <= moduleSize / 2; dx += step) {
			for (int dy = -moduleSize / 2; dy <= moduleSize / 2; dy += step) {
				p candidate = new p(point.a_4 + dx, point.b + dy);
				float score = f.b(a_4, candidate, moduleSize)[0];
				if (score > bestScore) {
					bestScore = score;
					best = candidate;
				}
			}
		}

		return best;
	}

	/**
	 * Pushes each side of the square outwards while the line to the next corner covers more black pixels,
	 * then orders the corners.
	 */
	public final p[] refineCorners(p[] corners) {
		p c0 = corners[0];
		p c1 = corners[1];
		p c2 = corners[2];
		p c3 = corners[3];

		// The refined corners are stored as c0, c3, c2, c1, so points lists the perimeter in the
		// reverse direction, still with neighbours at adjacent indices.
		p start0 = computeCenterPoint(c0, c3, c1);
		p start1 = computeCenterPoint(c3, c2, c0);
		p start2 = computeCenterPoint(c2, c3, c1);
		p start3 = computeCenterPoint(c1, c2, c0);

		int n = 4;
		p[] points = new p[4];
		points[0] = start0;
		points[1] = start1;
		points[2] = start2;
		points[3] = start3;

		boolean[] done = new boolean[4];
		float[] stepY = new float[4];
		float[] stepX = new float[4];

		// Unit direction from each corner towards the previous one
		for (int i = 0; i < n; i++) {
			int prev = (i - 1 + n) % n;
			float dist = p.b(points[i], points[prev]);
			stepY[i] = (points[prev].b - points[i].b) / dist;
			stepX[i] = (points[prev].a_4 - points[i].a_4) / dist;
		}

		float[][] acc = new float[4][2];
		int[] best = new int[4];
		int[] shift = new int[n];
		float[][] pos = new float[n][2];
		for (int i = 0; i < n; i++) {
			pos[i][0] = points[i].a_4;
			pos[i][1] = points[i].b;
		}

		// Side i runs from corner i to corner next and is translated, both ends together, along
		// the fixed direction from corner i toward its previous corner, one accumulated pixel at a
		// time.
		for (int i = 0; i < n; i++) {
			int steps = 0;
			while (!done[i]) {
				steps++;
				int next = (i + 1) % n;

				acc[i][0] += stepX[i];
				acc[i][1] += stepY[i];
				// The fractional step builds up in acc and a whole pixel is taken only once it
				// passes 1 in magnitude. With stepX = 0.6 the first pixel move happens on the
				// second step (acc 1.2), leaving 0.2.
				if (acc[i][0] > 1) {
					acc[i][0] -= 1;
					pos[i][0] += 1;
					pos[next][0] += 1;
				}
				if (acc[i][1] > 1) {
					acc[i][1] -= 1;
					pos[i][1] += 1;
					pos[next][1] += 1;
				}
				if (acc[i][0] < -1) {
					acc[i][0] += 1;
					pos[i][0] -= 1;
					pos[next][0] -= 1;
				}
				if (acc[i][1] < -1) {
					acc[i][1] += 1;
					pos[i][1] -= 1;
					pos[next][1] -= 1;
				}

				// Count the black pixels on the line between this corner and the next one
				int x0 = (int) pos[i][0];
				int y0 = (int) pos[i][1];
				int x1 = (int) pos[next][0];
				int y1 = (int) pos[next][1];

				// Same line walk as countBlackOnLine, but swapping when steep so the loop runs
				// along x; the end point is again excluded.
				boolean steep = Math.abs(y1 - y0) > Math.abs(x1 - x0);
				if (steep) {
					int tmp = x0;
					x0 = y0;
					y0 = tmp;
					tmp = x1;
					x1 = y1;
					y1 = tmp;
				}

				int dx = Math.abs(x1 - x0);
				int dy = Math.abs(y1 - y0);
				int err = -dx / 2;
				int ystep = y0 < y1 ? 1 : -1;
				int xstep = x0 < x1 ? 1 : -1;
				int y = y0;

				int count = 0;
				for (int x = x0; x != x1; x += xstep) {
					if (a_4.b(steep ? y : x,
							  steep ? x : y)) {
						count++;
					}
					err += dy;
					if (err > 0) {
						if (y == y1) {
							break;
						}
						y += ystep;
						err -= dx;
					}
				}

				// best starts at 0, so the first step is always accepted and the walk continues
				// while the count does not fall.
				if (count >= best[i]) {
					best[i] = count;
				} else {
					// The line lost black pixels, move the side by the distance walked so far
					done[i] = true;
					p corner = points[i];
					// On the first drop, the truncated f.a of the corner and its walked position,
					// including the failing step, becomes the shift. Both ends of the side then
					// move by that shift toward the previous corner, using the current points.
					shift[i] = (int) f.a(corner.a_4, corner.b, pos[i][0], pos[i][1]);
					int prev = (i + n - 1) % n;
					float dist = p.b(points[prev], points[i]);
					int[] move = new int[2];
					move[0] = (int) ((points[prev].a_4 - points[i].a_4) * shift[i] / dist);
					move[1] = (int) ((points[prev].b - points[i].b) * shift[i] / dist);
					points[i] = new p(points[i].a_4 + move[0], points[i].b + move[1]);
					points[next] = new p(points[next].a_4 + move[0], points[next].b + move[1]);
				}

				// After 500 steps the side is marked finished without moving its corners.
				if (steps > 500) {
					done[i] = true;
				}
			}

			// Resets the walk positions of this side's two corners to their moved values, so the
			// next side starts from the updated corner it shares.
			for (int k = i; k <= i + 1; k++) {
				int index = k % n;
				pos[index][0] = points[index].a_4;
				pos[index][1] = points[index].b;
			}
		}

		// Start the corners at the side with the most black pixels
		p q0 = points[0];
		p q1 = points[1];
		p q2 = points[2];
		p q3 = points[3];
		int count01 = countBlackOnLine(q0, q1);
		int count12 = countBlackOnLine(q1, q2);
		int count23 = countBlackOnLine(q2, q3);
		int count30 = countBlackOnLine(q3, q0);

		// Each branch rotates the four points so the side with the highest count, the earlier one
		// on ties, lies between indices 1 and 2; count01 wins by default.
		points[0] = q3;
		points[1] = q0;
		points[2] = q1;
		points[3] = q2;
		int max = count01;
		if (max < count12) {
			points[0] = q0;
			points[1] = q1;
			points[2] = q2;
			points[3] = q3;
			max = count12;
		}
		if (max < count23) {
			points[0] = q1;
			points[1] = q2;
			points[2] = q3;
			points[3] = q0;
			max = count23;
		}
		if (max < count30) {
			points[0] = q2;
			points[1] = q3;
			points[2] = q0;
			points[3] = q1;
		}

		p r0 = points[0];
		p r1 = points[1];
		p r2 = points[2];
		p r3 = points[3];
		// Compares the two sides touching the strongest side. In both branches the corner at index
		// 1 is where the strongest side meets the neighbouring side with the higher count; equal
		// counts take the else branch.
		if (countBlackOnLine(r1, r0) > countBlackOnLine(r2, r3)) {
			points[0] = r0;
			points[1] = r1;
			points[2] = r2;
			points[3] = r3;
		} else {
			points[0] = r1;
			points[1] = r2;
			points[2] = r3;
			points[3] = r0;
		}

		// Reversing pairs keeps perimeter order and puts the chosen corner first.
		p[] result = new p[4];
		result[0] = points[1];
		result[1] = points[0];
		result[2] = points[3];
		result[3] = points[2];
		return moveOutlierCorner(result);
	}

	/**
	 * Replaces the corner with the sharpest angle by completing the parallelogram of the other three.
	 */
	public final p[] moveOutlierCorner(p[] corners) {
		int n = corners.length;
		float[] cos = new float[n];
		for (int i = 0; i < n; i++) {
			int next = (i + 1) % n;
			float dx1 = corners[next].a_4 - corners[i].a_4;
			float dy1 = corners[next].b - corners[i].b;
			int prev = (i + n - 1) % n;
			float dx2 = corners[prev].a_4 - corners[i].a_4;
			float dy2 = corners[prev].b - corners[i].b;
			cos[i] = (dx1 * dx2 + dy1 * dy2) / (f.a(dx1, dy1, 0f, 0f) * f.a(dx2, dy2, 0f, 0f));
		}

		float max = -1;
		int index = 0;
		for (int i = 0; i < n; i++) {
			if (max < cos[i]) {
				max = cos[i];
				index = i;
			}
		}

		// With corners (0,0), (10,0), (10,10), (1,10) and index 3 chosen: next (0,0) + prev
		// (10,10) - opposite (10,0) gives (0,10).
		int next = (index + 1) % n;
		int prev = (index - 1 + n) % n;
		int opposite = (index + 2) % n;
		corners[index] = new p(corners[next].a_4 + corners[prev].a_4 - corners[opposite].a_4,
							   corners[next].b + corners[prev].b - corners[opposite].b);
		return corners;
	}

	/**
	 * Moves point a towards b and c until the segments towards them hit black,
	 * then back until they no longer do.
	 */
	public final p computeCenterPoint(p a, p b, p c) {
		float[] ti = new float[2];
		ti[0] = a.a_4;
		ti[1] = a.b;

		float[] tf1 = new float[2];
		tf1[0] = b.a_4;
		tf1[1] = b.b;

		float[] tf2 = new float[2];
		tf2[0] = c.a_4;
		tf2[1] = c.b;

		float[] tf12 = new float[2];
		// 0.1 * b + 0.9 * a: for a = (0,0) and b = (50,20) this is (5,2).
		tf12[0] = (tf1[0] / 10f) + ((9f * ti[0]) / 10f);
		tf12[1] = (tf1[1] / 10f) + ((9f * ti[1]) / 10f);

		float[] tf22 = new float[2];
		tf22[0] = (tf2[0] / 10f) + ((9f * ti[0]) / 10f);
		tf22[1] = (tf2[1] / 10f) + ((9f * ti[1]) / 10f);

		boolean fc1 = false;
		boolean fc2 = false;

		float ld = f.a(tf1[0], tf1[1], ti[0], ti[1]);
		// Direction components from a toward b, divided by f.a of the two; m3 and m4 below do the
		// same toward c.
		float m = (tf1[1] - ti[1]) / ld;
		float m2 = (tf1[0] - ti[0]) / ld;

		float ld2 = f.a(tf2[0], tf2[1], ti[0], ti[1]);
		float m3 = (tf2[1] - ti[1]) / ld2;
		float m4 = (tf2[0] - ti[0]) / ld2;

		float m5 = 0;
		float m6 = 0;
		float m7 = 0;
		float m8 = 0;

		int i = 0;

		// Stepping toward b is tested with the segment from ti toward tf22, the c side, and
		// stepping toward c with the segment toward tf12. Both stop after 500 passes.
		while (!(fc1 && fc2)) {
			i++;

			if (!fc1) {
				m5 += m2;
				m6 += m;

				if (m5 > 1) {
					m5 -= 1;

					ti[0] += 1;
					tf12[0] += 1;
					tf22[0] += 1;
				}

				if (m5 < -1) {
					m5 += 1;

					ti[0] += -1;
					tf12[0] += -1;
					tf22[0] += -1;
				}

				if (m6 > 1) {
					m6 -= 1;

					ti[1] += 1;
					tf12[1] += 1;
					tf22[1] += 1;
				}

				if (m6 < -1) {
					m6 += 1;

					ti[1] += -1;
					tf12[1] += -1;
					tf22[1] += -1;
				}


				if (a(ti[0], ti[1], tf22[0], tf22[1]) != null) {
					fc1 = true;
				}

			}

			if (!fc2) {
				m7 += m4;
				m8 += m3;

				if (m7 > 1) {
					m7 -= 1;

					ti[0] += 1;
					tf12[0] += 1;
					tf22[0] += 1;
				}

				if (m7 < -1) {
					m7 += 1;

					ti[0] += -1;
					tf12[0] += -1;
					tf22[0] += -1;
				}

				if (m8 > 1) {
					m8 -= 1;

					ti[1] += 1;
					tf12[1] += 1;
					tf22[1] += 1;
				}

				if (m8 < -1) {
					m8 += 1;

					ti[1] += -1;
					tf12[1] += -1;
					tf22[1] += -1;
				}


				if (a(ti[0], ti[1], tf12[0], tf12[1]) != null) {
					fc2 = true;
				}
			}

			if (i > 500) {
				fc1 = true;
				fc2 = true;
			}
		}

		// The accumulators m5 to m8 are deliberately not reset, so the reverse walk starts from
		// the leftover fractions of the forward walk.
		fc1 = false;
		fc2 = false;

		i = 0;

		while (!(fc1 && fc2)) {
			i++;

			if (!fc1) {
				m5 += -m2;
				m6 += -m;

				if (m5 > 1) {
					m5 -= 1;

					ti[0] += 1;
					tf12[0] += 1;
					tf22[0] += 1;
				}

				if (m5 < -1) {
					m5 += 1;

					ti[0] += -1;
					tf12[0] += -1;
					tf22[0] += -1;
				}

				if (m6 > 1) {
					m6 -= 1;

					ti[1] += 1;
					tf12[1] += 1;
					tf22[1] += 1;
				}

				if (m6 < -1) {
					m6 += 1;

					ti[1] += -1;
					tf12[1] += -1;
					tf22[1] += -1;
				}


				if (a(ti[0], ti[1], tf22[0], tf22[1]) == null) {
					fc1 = true;
				}

			}

			if (!fc2) {
				m7 += -m4;
				m8 += -m3;

				if (m7 > 1) {
					m7 -= 1;

					ti[0] += 1;
					tf12[0] += 1;
					tf22[0] += 1;
				}

				if (m7 < -1) {
					m7 += 1;

					ti[0] += -1;
					tf12[0] += -1;
					tf22[0] += -1;
				}

				if (m8 > 1) {
					m8 -= 1;

					ti[1] += 1;
					tf12[1] += 1;
					tf22[1] += 1;
				}

				if (m8 < -1) {
					m8 += 1;

					ti[1] += -1;
					tf12[1] += -1;
					tf22[1] += -1;
				}


				if (a(ti[0], ti[1], tf12[0], tf12[1]) == null) {
					fc2 = true;
				}

			}

			if (i > 500) {
				fc1 = true;
				fc2 = true;
			}
		}

		return new p(ti[0], ti[1]);
	}

	/**
	 * Steps away from b and returns the sample point with the highest score.
	 */
	public final p findBestPointAlong(p a, p b) {
		p direction = p.a(a, b);
		p best = b;
		float bestScore = 0;

		for (int i = 0; i < (moduleSize * 4); i += Math.max(moduleSize / 4, 2)) {
			p sample = new p(b.a_4 + (direction.a_4 * i),
						b.b + (direction.b * i));

			// The samples two modules ahead and one module behind must lie inside the image
			float aheadX = sample.a_4 + direction.a_4 * moduleSize * 2f;
			float aheadY = sample.b + direction.b * moduleSize * 2f;
			// Samples whose point two modules ahead or one module behind falls outside a_4.a by
			// a_4.b are skipped, so the f.b calls below stay in range.
			if (aheadY < 0 || aheadY >= a_4.b || aheadX < 0 || aheadX >= a_4.a) {
				continue;
			}

			float behindX = sample.a_4 - direction.a_4 * moduleSize;
			float behindY = sample.b - direction.b * moduleSize;
			if (behindY < 0 || behindY >= a_4.b || behindX < 0 || behindX >= a_4.a) {
				continue;
			}

			float m = f.b(a_4, sample, moduleSize)[0];

			// The score multiplies f.b(...)[0] at the sample, f.b(...)[1] one module ahead and
			// f.b(...)[0] one module behind; a zero at any of the three zeroes it.
			m = m * f.b(a_4, new p(sample.a_4 + moduleSize * direction.a_4, sample.b + moduleSize * direction.b), moduleSize)[1] * f.b(a_4, new p(sample.a_4 - moduleSize * direction.a_4, sample.b - moduleSize * direction.b), moduleSize)[0];

			if (m > bestScore) {
				bestScore = m;
				best = sample;
			}
		}

		return best;
	}

	/**
	 * Find the intersection of two lines.
	 */
	public final p intersectLines(Line a, Line b) throws j {
		if (Math.abs((a.slope * b.slope) - 1.0) < 0.1) {
			throw j.a;
		}

		float y = (float) ((a.intercept + (a.slope * b.intercept)) / (1.0 - (a.slope * b.slope)));
		double x = b.intercept + b.slope * y;

		return new p((float) x, y);
	}

	/**
	 * Only the first two entries are read; they must differ in their vertical flag, which decides
	 * the argument order, otherwise j.a is thrown.
	 */
	public final p intersectLines(Line[] lines) throws j {
		if (lines[0].vertical != lines[1].vertical) {
			if (lines[0].vertical) {
				return intersectLines(lines[1], lines[0]);
			} else {
				return intersectLines(lines[0], lines[1]);
			}
		}
		throw j.a;
	}

	/**
	 * When vertical is false the line is second = intercept + slope * first component; when true
	 * the roles swap, as fitLine builds it.
	 */
	public static class Line {
		public double intercept;
		public double slope;
		public boolean vertical;

		public Line(double intercept, double slope, boolean vertical) {
			this.intercept = intercept;
			this.slope = slope;
			this.vertical = vertical;
		}
	}

	/**
	 * Makes a grid of sample points from an approximate grid corner and the directions of the sides,
	 * and fits a line through the edge points found on it.
	 */
	public static class SampleGrid {
		public final b image;
		public final int gridSize;
		public final p origin;
		public final p dirX;
		public final p dirY;
		public final int moduleSize;
		public p[][] grid;
		// Scores are used for finding the edge of the square.
		public float[][] scores;
		public List<p> points = new ArrayList<>();
		public final Line line;
		public final double error;

		/**
		 * buildGrid must fill grid before sampleEdges reads it, and line must be assigned before
		 * computeError reads it. Fewer than three edge points throws j.a().
		 */
		public SampleGrid(b image, p origin, p dirX, p dirY, int width, int height, int moduleSize, int gridSize) throws j {
			this.image = image;
			this.origin = origin;
			this.gridSize = gridSize;
			this.moduleSize = moduleSize;

			this.dirX = dirX;
			this.dirY = dirY;

			grid = new p[width * gridSize][height * gridSize];
			scores = new float[width * gridSize][height * gridSize];

			buildGrid(width, height);
			sampleEdges(width * gridSize, height * gridSize);

			if (points.size() >= 3) {
				line = fitLine();
				error = computeError();
			} else {
				throw j.a();
			}
		}

		/**
		 * Takes two points on the line at parameters 0 and 100 and averages |p.a(point, first,
		 * last)| / f.a(first, last) over every collected point, including those fitLine left out.
		 */
		public final double computeError() {
			double total = 0;
			Line l = line;
			p first;
			p last;

			if (l.vertical) {
				first = new p((float) l.intercept, 0);
				last = new p((float) (l.intercept + l.slope * 100.0), 100);
			} else {
				first = new p(0, (float) l.intercept);
				last = new p(100, (float) (l.intercept + l.slope * 100.0));
			}

			float size = f.a(first.a_4, first.b, last.a_4, last.b);

			int n = points.size();

			for (p point : points) {
				total += Math.abs(p.a(point, first, last)) / size / n;
			}


			return total;
		}

		public final Line fitLine() {
			// Sorts points in place by projection onto dirX. Returning 1 when a1 lies further
			// along means a0 goes after it, so the order is descending along dirX; projections
			// within 0.00001 compare equal.
			Collections.sort(points, new Comparator<p>() {
				@Override
				public int compare(p a0, p a1) {
					float x = a1.a_4 - a0.a_4;
					float y = a1.b - a0.b;
					float a = (x * dirX.a_4) + (y * dirX.b);

					if (Math.abs(a) < 0.00001) {
						return 0;
					}

					if (a > 0) {
						return 1;
					}

					return -1;
				}
			});

			// Regress x on y instead when dirY is mostly vertical
			boolean vertical = false;
			// The choice of regression axis depends only on the second component of dirY, not on
			// the points.
			if (Math.abs(dirY.b) > 0.5) {
				vertical = true;
			}

			// Only use the points between 20% and 90% of the sorted list
			int includeStart = points.size() / 5;
			int includeEnd = (int) (points.size() * 0.90);

			int n = includeEnd - includeStart;
			double meanX = 0;
			double meanY = 0;
			double varXY = 0;
			double varX = 0;

			for (int i = includeStart; i < includeEnd; i++) {
				p point = points.get(i);

				float x = vertical ? point.b : point.a_4;
				float y = vertical ? point.a_4 : point.b;

				meanX = meanX + x / n;
				meanY = meanY + y / n;
				varXY = varXY + (x * y) / n;
				varX = varX + (x * x) / n;
			}

			// Least-squares slope from E[xy] - E[x]E[y] over E[x²] - E[x]². For (0,1), (1,3),
			// (2,5): (13/3 - 3) / (5/3 - 1) = 2, and the intercept is 3 - 2 * 1 = 1.
			double slope = (varXY - (meanX * meanY)) / (varX - (meanX * meanX));

			// The fitted line goes through the mean point
			double intercept = meanY - slope * meanX;

			return new Line(intercept, slope, vertical);
		}

		public final void buildGrid(int width, int height) {
			// Grid building
			for (int x = 0; x < width; x++) {
				for (int y = 0; y < height; y++) {
					for (int l = 0; l < gridSize; l++) {
						for (int v = 0; v < gridSize; v++) {
							// With flat index k = x * gridSize + l, the coefficient along dirX is
							// 0.5 + k / gridSize times 1.1 * moduleSize. For gridSize 2 and
							// moduleSize 10 the offsets are 5.5, 11, 16.5, 22, and likewise along
							// dirY.
							grid[x * gridSize + l][y * gridSize + v] = new p(origin.a_4 + ((x + 0.5f + (float) l / gridSize) * dirX.a_4 * moduleSize * 1.1f) + ((y + 0.5f + (float) v / gridSize) * dirY.a_4 * moduleSize * 1.1f),
																			 origin.b + ((x + 0.5f + (float) l / gridSize) * dirX.b * moduleSize * 1.1f) + ((y + 0.5f + (float) v / gridSize) * dirY.b * moduleSize * 1.1f));
						}
					}
				}
			}
		}

		public final void sampleEdges(int width, int height) {
			// Collect edge candidates from rows near both ends of the grid, skipping the middle
			int step = Math.max(1, height / 20);
			for (int y = height / 20; y < height * 0.35; y += step) {
				collectCandidate(width, y);
			}


			for (int y = (int) (height * 0.65); y < height * 0.95; y += step) {
				collectCandidate(width, y);
			}
		}

		/**
		 * Walks one row of the grid, storing each score, and adds at most one point: the first
		 * whose score exceeds both 0.6 and the previous column's score. Scores past that column
		 * are left unwritten.
		 */
		public final void collectCandidate(int width, int y) {
			// Starting at 1 means column 0 qualifies only with a score above 1.
			float m = 1;
			for (int x = 0; x < width; x++) {
				p point = grid[x][y];
				scores[x][y] = f.a(image, point, moduleSize);

				// Take the first point whose score is high and higher than the previous one
				if (scores[x][y] > 0.6f && scores[x][y] > m) {
					float a;
					float b;

					// Collect Points
					a = point.a_4;
					// The stored point is clamped to 0 to image.a - 1 and 0 to image.b - 1, so it
					// may differ from the grid point that scored.
					if (a >= image.a) {
						a = image.a - 1;
					}

					if (a < 0) {
						a = 0;
					}

					b = point.b;
					if (b >= image.b) {
						b = image.b - 1;
					}

					if (b < 0) {
						b = 0;
					}

					points.add(new p(a, b));
					break;
				}
				m = scores[x][y];
			}
		}
	}
}
