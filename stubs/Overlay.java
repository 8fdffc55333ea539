// Stand-in for the publisher's "more games" portal SDK (not available): paint() draws its plain
// prompt page, quit() stands for leaving to the portal and opens nothing.
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class Overlay {

	private Overlay() {
	}

	// the prompt page: a title, and the soft key labels
	public static void paint(Graphics g, int w, int h) {
		Font font = Font.getDefaultFont();
		g.setColor(0x000000);
		g.fillRect(0, 0, w, h);
		g.setFont(font);
		g.setColor(0xFFFFFF);
		g.drawString("更多精彩游戏", w / 2, h / 2 - font.getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
		g.drawString("确定", 2, h - 2, Graphics.BOTTOM | Graphics.LEFT);
		g.drawString("返回", w - 2, h - 2, Graphics.BOTTOM | Graphics.RIGHT);
	}

	// leaving to the portal: nothing is opened here
	public static void quit(boolean visit) {
	}
}
