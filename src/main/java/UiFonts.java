/*
 * Loads three system fonts once and derives small-font metrics from them.
 */
import javax.microedition.lcdui.Font;

public final class UiFonts {

	public static final int fontHeight;
	public static final int[] screenSize = new int[] {0, 0, 0, 240, 320};
	public static final int wideCharWidth;
	public static final int baselineOffset;
	public static final Font smallFont;
	public static final Font mediumFont;
	public static final Font titleFont;
	private static final int fontBaseline;

	static {
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		// A small-font height of 15 and baseline of 12 give fontHeight 14 and baselineOffset 12 -
		// 7 = 5.
		fontHeight = smallFont.getHeight() - 1;
		// Width of one wide CJK character in the small font.
		wideCharWidth = smallFont.stringWidth("\u5bbd");
		fontBaseline = smallFont.getBaselinePosition();
		baselineOffset = fontBaseline - (fontHeight >> 1);
	}
}
