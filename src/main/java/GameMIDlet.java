import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: shows the one Effects canvas, runs the game loop, and ends the MIDlet when the loop ends
public final class GameMIDlet extends MIDlet implements Runnable {

	private Effects canvas;

	public GameMIDlet() {
	}

	protected void startApp() {
		if (canvas != null) {
			return;
		}
		canvas = new Effects();
		canvas.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(this).start();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	// runs GameThread until update() says quit, then ends
	public void run() {
		GameThread loop = new GameThread();
		loop.start();
		try {
			loop.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		notifyDestroyed();
	}
}
