// Stand-in for the Nokia UI API (com.nokia.mid.ui.DirectGraphics), which is not served on Maven Central.
// Only the member the game calls: fillPolygon with an ARGB colour, blended with its alpha. The polygon is
// rasterized into an ARGB buffer and drawn as an RGB image (MicroEmulator's Graphics.drawRGB copies the
// pixels unblended, ignoring translation and clip).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DirectGraphics {

	// largest side of the rasterized box
	private static final int MAX_SIDE = 1024;

	private final Graphics g;

	DirectGraphics(Graphics g) {
		this.g = g;
	}

	// fills the polygon (xs[xOff + i], ys[yOff + i]), i < n, even-odd rule at pixel centres, in the ARGB colour
	public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
		if (n < 3 || (argb >>> 24) == 0) {
			return;
		}
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		for (int i = 0; i < n; i++) {
			minX = Math.min(minX, xs[xOff + i]);
			maxX = Math.max(maxX, xs[xOff + i]);
			minY = Math.min(minY, ys[yOff + i]);
			maxY = Math.max(maxY, ys[yOff + i]);
		}
		// only what the clip shows, and never more than MAX_SIDE a side
		int x0 = Math.max(minX, g.getClipX());
		int y0 = Math.max(minY, g.getClipY());
		int x1 = Math.min(maxX, g.getClipX() + g.getClipWidth());
		int y1 = Math.min(maxY, g.getClipY() + g.getClipHeight());
		int w = Math.min(x1 - x0, MAX_SIDE);
		int h = Math.min(y1 - y0, MAX_SIDE);
		if (w <= 0 || h <= 0) {
			return;
		}
		int[] buf = new int[w * h];
		double[] cross = new double[n];
		boolean any = false;
		for (int row = 0; row < h; row++) {
			double yc = y0 + row + 0.5;
			// x of each edge crossing the row's centre line (half-open in y, so a vertex counts once)
			int c = 0;
			for (int i = 0, j = n - 1; i < n; j = i++) {
				double ya = ys[yOff + j];
				double yb = ys[yOff + i];
				if ((ya <= yc && yc < yb) || (yb <= yc && yc < ya)) {
					double xa = xs[xOff + j];
					double xb = xs[xOff + i];
					cross[c++] = xa + (yc - ya) * (xb - xa) / (yb - ya);
				}
			}
			java.util.Arrays.sort(cross, 0, c);
			// pixels whose centre lies between a pair of crossings
			for (int k = 0; k + 1 < c; k += 2) {
				int from = (int) Math.ceil(cross[k] - 0.5) - x0;
				int to = (int) Math.ceil(cross[k + 1] - 0.5) - x0;
				from = Math.max(from, 0);
				to = Math.min(to, w);
				for (int col = from; col < to; col++) {
					buf[row * w + col] = argb;
					any = true;
				}
			}
		}
		if (any) {
			g.drawImage(Image.createRGBImage(buf, w, h, true), x0, y0, Graphics.TOP | Graphics.LEFT);
		}
	}
}
