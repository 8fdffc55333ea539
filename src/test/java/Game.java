import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

// Drives the game the way the canvas does, without a window: keys into KeyState, ticks through
// Effects.update(), frames painted into an off-screen image.
final class Game {
	static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 16384, LEFT_SOFT = 4096, RIGHT_SOFT = 8192;
	static final int NUM0 = 16, NUM1 = 32, NUM7 = 256, NUM9 = 512, STAR = 1024, POUND = 2048;

	static Effects canvas;
	static Image screen;
	static Graphics g;
	private static boolean deviceReady;

	private Game() {
	}

	private static void setUpDevice() throws Exception {
		// The device and emulator are global, so they are set up once; the record store then lives
		// across tests.
		if (deviceReady) {
			return;
		}
		final J2SEDeviceDisplay display = new J2SEDeviceDisplay(null);
		final J2SEFontManager fonts = new J2SEFontManager();
		final J2SEInputMethod input = new J2SEInputMethod();
		EmulatorContext context = new EmulatorContext() {
			public DisplayComponent getDisplayComponent() {
				return null;
			}

			public InputMethod getDeviceInputMethod() {
				return input;
			}

			public DeviceDisplay getDeviceDisplay() {
				return display;
			}

			public FontManager getDeviceFontManager() {
				return fonts;
			}

			public InputStream getResourceAsStream(String name) {
				// Names are made absolute so the class-loader lookup starts at the classpath root.
				return Game.class.getResourceAsStream(name.startsWith("/") ? name : "/" + name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		DeviceFactory.setDevice(DeviceImpl.create(context, Game.class.getClassLoader(),
				"org/microemu/device/large/device.xml", J2SEDevice.class));
		final MemoryRecordStoreManager records = new MemoryRecordStoreManager();
		// Only getRecordStoreManager is real. Every other call returns false for boolean, 0 for
		// int and null for anything else.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Game.class.getClassLoader(),
				new Class[] { MicroEmulator.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if (method.getName().equals("getRecordStoreManager")) {
							return records;
						}
						return method.getReturnType() == boolean.class ? Boolean.FALSE
								: method.getReturnType() == int.class ? Integer.valueOf(0) : null;
					}
				}));
		deviceReady = true;
	}

	// a new canvas, run through the loading screen to the main menu
	static void start() throws Exception {
		setUpDevice();
		// Pops up to 16 screens left over from earlier tests.
		for (int i = 0; i < 16; i++) {
			MenuScreen.popScreen();
		}
		canvas = new Effects();
		screen = Image.createImage(240, 320);
		g = screen.getGraphics();
		tick(12);
		// a quit in an earlier test leaves the menu's exit page up: the right soft key closes it
		press(RIGHT_SOFT);
	}

	// main menu, new game, through the wipe into the first scene
	static void newGame() throws Exception {
		start();
		press(FIRE);
		tick(12);
	}

	// new game, then through the opening's dialogs until it sets var 88
	static void pastOpening() throws Exception {
		newGame();
		for (int i = 0; i < 400 && Effects.getVar(88) == 0; i++) {
			if (Effects.isPaused()) {
				press(FIRE);
			} else {
				tick(1);
			}
		}
		tick(2);
	}

	static void tick(int ticks) {
		for (int i = 0; i < ticks; i++) {
			// When update() returns 100 or more, the rest of the batch is skipped and the frame is
			// not painted.
			if (Effects.update() >= 100) {
				return;
			}
			canvas.paint(g);
		}
	}

	// a key pressed for one tick, then released
	static void press(int mask) {
		// ORed in, so other held keys stay down; a press spends two ticks in all.
		KeyState.pending |= mask;
		tick(1);
		KeyState.pending &= ~mask;
		tick(1);
	}

	// a key held for a number of ticks
	static void hold(int mask, int ticks) {
		KeyState.pending |= mask;
		tick(ticks);
		KeyState.pending &= ~mask;
	}

	static int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// Alpha is dropped so callers compare against 0xRRGGBB constants.
		return rgb[0] & 0xFFFFFF;
	}
}
