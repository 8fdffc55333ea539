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
		smallFont = Font.getFont(0, 0, 8);
		mediumFont = Font.getFont(0, 1, 0);
		titleFont = Font.getFont(64, 1, 16);
		fontHeight = smallFont.getHeight() - 1;
		wideCharWidth = smallFont.stringWidth("\u5bbd");
		fontBaseline = smallFont.getBaselinePosition();
		baselineOffset = fontBaseline - (fontHeight >> 1);
	}
}
