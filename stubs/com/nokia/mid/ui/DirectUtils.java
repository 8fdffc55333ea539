// Stand-in for the Nokia UI API (com.nokia.mid.ui.DirectUtils), which is not served on Maven Central.
// Only the member the game calls: getDirectGraphics(Graphics).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public final class DirectUtils {

	private DirectUtils() {
	}

	// a DirectGraphics drawing through the given Graphics
	public static DirectGraphics getDirectGraphics(Graphics g) {
		return new DirectGraphics(g);
	}
}
