/*
 * Runs the whole game on one canvas through static state shared with the actor, camera and menu
 * classes. Each tick, update() acts on the current state: loading in ten-point steps, the menus,
 * the world, or a two-half wipe that loads the pending scene at its midpoint. render() then
 * repaints and sleeps out the rest of a 66 ms frame. loadScene reads scene entries from the
 * "scenes" resource and builds the actors, and a pending save is restored on top of them. runRoute
 * executes an actor's route commands until one waits or the route ends. saveRecord and loadRecord
 * move game data to and from record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// 引擎：画布、主循环、场景、脚本与存档
//
// Scene entries ("scenes"): byte kind (KIND_*), the actor's props (GameUtil.readShorts), its routes
// (GameUtil.readByteArrays).
//
// Route layout, one byte[] per route:
//   [0] trigger type, [1] p1, [2] p2
//       TRIGGER_VAR   : game variable p1 holds value p2 (signed byte)
//       TRIGGER_TALK  : the player stands in the owner's bounds (state[10..13]) and presses fire
//       TRIGGER_ENTER : the player stands in the owner's bounds
//   then commands, one opcode byte each followed by its arguments ("s" = short, two bytes big-endian,
//   every other argument one signed byte; an actor id of -1 means the player):
//       CMD_WAIT ticks                      waits
//       CMD_VAR var value(s)
//       CMD_DIALOG speaker side line        speaker -2 = nobody; side 0 left, 1 right; waits for a key
//       CMD_WALK actor x(s) y(s) dir action waits until the actor arrives
//       CMD_ACT actor action times loop     waits until the action has played `times` times
//       CMD_PAN x(s) y(s) speed             camera pan, waits until it ends
//       CMD_FOCUS actor                     camera follows the actor
//       CMD_REGION camera                   camera region (a Camera actor), -1 the whole map
//       CMD_SHOW actor / CMD_HIDE actor     flags 8 (active) and 16 (visible)
//       CMD_GIVE goods count
//       CMD_JOURNAL entry
//       CMD_SHOP shop                       waits until the shop closes
//       CMD_SAVE                            opens the save screen, waits until it closes
//       CMD_SCENE scene x(s) y(s)           changes scene, the player placed at x, y; ends the route
//       CMD_MUSIC music
//       CMD_FORM faction                    switches the player's form, waits until done
//       CMD_MAP_ADD actor / CMD_MAP_SELECT actor   world-map members of the UnitGroup
//       CMD_STAGE_ADD stage enemy           an extra enemy for the stage
//       CMD_END
public final class Effects extends Canvas {

	/**
	 * Kind bytes read for each scene entry, which addEntry maps to an actor class; KIND_NULL and
	 * any unlisted value both become a NullActor.
	 */
	public static final int KIND_PLAYER = 0;
	public static final int KIND_ENEMY = 1;
	public static final int KIND_UNIT = 2;
	public static final int KIND_HIDING_BOSS = 3;
	public static final int KIND_STATIC = 4;
	public static final int KIND_CAMERA = 5;
	public static final int KIND_STAGE = 6;
	public static final int KIND_UNIT_GROUP = 7;
	public static final int KIND_PICKUP = 8;
	public static final int KIND_NULL = 9;
	public static final int KIND_SCROLL = 10;

	/**
	 * Trigger types for route byte 0, tested in findRoute, where an unknown type never holds;
	 * ROUTE_HEADER is the three trigger bytes that commands start after.
	 */
	public static final int TRIGGER_VAR = 0;
	public static final int TRIGGER_TALK = 1;
	public static final int TRIGGER_ENTER = 2;
	public static final int ROUTE_HEADER = 3;

	/**
	 * Opcodes decoded by runRoute; CMD_END and any unknown byte both end the route through its
	 * default case.
	 */
	public static final int CMD_END = 0;
	public static final int CMD_WAIT = 1;
	public static final int CMD_VAR = 2;
	public static final int CMD_DIALOG = 3;
	public static final int CMD_WALK = 4;
	public static final int CMD_ACT = 5;
	public static final int CMD_PAN = 6;
	public static final int CMD_FOCUS = 7;
	public static final int CMD_REGION = 8;
	public static final int CMD_SHOW = 9;
	public static final int CMD_HIDE = 10;
	public static final int CMD_GIVE = 11;
	public static final int CMD_JOURNAL = 12;
	public static final int CMD_SHOP = 13;
	public static final int CMD_SAVE = 14;
	public static final int CMD_SCENE = 15;
	public static final int CMD_MUSIC = 16;
	public static final int CMD_FORM = 17;
	public static final int CMD_MAP_ADD = 18;
	public static final int CMD_MAP_SELECT = 19;
	public static final int CMD_STAGE_ADD = 20;

	/**
	 * Selects the branch taken by both update() and paint(); STATE_WIPE covers the outgoing half
	 * and the incoming half of a scene change.
	 */
	private static final int STATE_LOADING = 0;
	private static final int STATE_MENU = 1;
	private static final int STATE_WORLD = 2;
	private static final int STATE_GAME_MENU = 3;
	private static final int STATE_WIPE = 4;

	/**
	 * Key masks passed to KeyState.isPressed: KEYS_CONFIRM dismisses a dialog and KEYS_FIRE makes
	 * a talk trigger hold.
	 */
	private static final int KEYS_FIRE = 16512;
	private static final int KEYS_CONFIRM = 20608;
	private static final int KEY_LEFT_SOFT = 4096;
	private static final int KEY_RIGHT_SOFT = 8192;
	/**
	 * A 66 ms frame gives about 15 frames a second; a 240-pixel wipe half lasts 240 / 48 = 5
	 * ticks.
	 */
	private static final int FRAME_MILLIS = 66;
	private static final int WIPE_STEP = 48;

	// the game's transform codes (bit 4 = mirror) as MIDP transforms
	private static final int[] TRANSFORMS = { 0, 5, 3, 6, 2, 1, 4, 7 };

	public static TileMap tileMap;
	public static Sprite[] sprites;
	public static short skillEffectSprite;
	public static short systemEffectSprite;
	public static short soulOrbSprite;
	public static short[] typeFlags;
	/**
	 * Indexed by each actor's id (state[1]) through register; loadScene swaps in a fresh array of
	 * the same length for every scene.
	 */
	public static Actor[] actors = new Actor[64];
	public static Actor player;
	/**
	 * props[1] of each Enemy entry in the order addEntry met them; enemyCount restarts at zero in
	 * each scene.
	 */
	public static short[] enemyIds = new short[64];
	public static int enemyCount;
	public static int sheetCount;
	public static Vector journalEntries = new Vector();
	public static String[] journalTexts;
	public static byte shopId;
	public static boolean exitPrompted;
	public static boolean running;
	public static int loadProgress;
	public static String savedName;
	public static int savedLevel;
	/**
	 * Written by runRoute when a command waits: the offset after that command, and the offset
	 * where it began.
	 */
	public static int nextRoute;
	public static int nextWaypoint;

	private static Effects canvas;
	private static int state;
	/**
	 * Game variables tested by TRIGGER_VAR and written by CMD_VAR; newGame zeroes them and a
	 * restored save replaces the array.
	 */
	private static int[] vars = new int[128];
	/**
	 * Dialog texts, indexed by the line byte of CMD_DIALOG.
	 */
	private static String[] lines;
	private static int hint;
	/**
	 * Keys released since the last tick; update removes them from KeyState.pending only after poll
	 * has seen them.
	 */
	private static int releasedKeys;
	private static long frameStart;
	private static boolean quit;

	private static int sceneIndex;
	/**
	 * -1 means no change is pending; loadPendingScene consumes it together with pendingX, pendingY
	 * and pendingSave, then resets it.
	 */
	private static int pendingScene = -1;
	private static int pendingX;
	private static int pendingY;
	private static byte[] pendingSave;
	private static byte[] loadedGame;
	/**
	 * wipeX counts down from 240; wipeFromWorld decides whether the outgoing half shows the game
	 * or a black screen behind the wipe.
	 */
	private static int wipeX;
	private static boolean wipeIn;
	private static boolean wipeFromWorld;

	/**
	 * Counters that tickWorld decrements once per world tick; clear() stops both.
	 */
	private static int flashTicks;
	private static int flashColour;
	private static int shakeAmplitude;
	private static int shakeTicks;

	/**
	 * -1 means no dialog. While it is 0 or more, tickWorld pauses the world, and confirming clears
	 * dialogOwner's waiting flag.
	 */
	private static int dialogLine = -1;
	private static Actor dialogSpeaker;
	private static Actor dialogOwner;
	private static boolean dialogLeft;
	/**
	 * The actor whose route opened a shop or save menu; resume() lets its route go on.
	 */
	private static Actor menuOwner;

	private static boolean routeDone;
	/**
	 * Actors whose routes are still running; while any remain, release() keeps the player in phase
	 * 1.
	 */
	private static Vector holders = new Vector();

	/**
	 * Becomes the static canvas that render() repaints, picks the loading hint at random, and
	 * pushes menu screen 3, which paint draws beneath that hint.
	 */
	public Effects() {
		canvas = this;
		running = true;
		quit = false;
		state = STATE_LOADING;
		loadProgress = 0;
		hint = GameUtil.randomBelow(HintText.hintTexts.length);
		KeyState.reset();
		MenuScreen.loadResourceMap();
		MenuScreen.preloadAllImages();
		MenuScreen.pushScreen(3);
	}

	/**
	 * Key codes are folded to positive before mapping, and pending is changed under the same lock
	 * on KeyState.class that update() takes.
	 */
	protected void keyPressed(int keyCode) {
		synchronized (KeyState.class) {
			KeyState.pending |= KeyState.keyToMask(keyCode < 0 ? -keyCode : keyCode);
		}
	}

	protected void keyReleased(int keyCode) {
		// a key let go before the next tick still counts as pressed once
		synchronized (KeyState.class) {
			releasedKeys |= KeyState.keyToMask(keyCode < 0 ? -keyCode : keyCode);
		}
	}

	// one tick of the game; 100 or more ends the loop
	public static int update() {
		// Start of the tick; render() measures the frame from this time.
		frameStart = System.currentTimeMillis();
		synchronized (KeyState.class) {
			KeyState.poll();
			KeyState.pending &= ~releasedKeys;
			releasedKeys = 0;
		}
		switch (state) {
			case STATE_LOADING:
				loadStep();
				break;
			case STATE_MENU:
				// Codes returned by the menu: -1 quits, 6 starts a new game at scene 0, and 8
				// continues from loadedGame at the scene index stored in its first two bytes.
				switch (MenuScreen.update()) {
					case -1:
						quit = true;
						break;
					case 6:
						MenuScreen.popScreen();
						newGame();
						// x and y of -1 keep the player where the scene data puts it, because
						// loadScene moves the player only when x is 0 or more.
						changeScene(0, -1, -1);
						break;
					case 8:
						MenuScreen.popScreen();
						newGame();
						// Must be set before the wipe starts, since loadPendingScene reads it only
						// after the scene has been built.
						pendingSave = loadedGame;
						changeScene(readSceneIndex(loadedGame), -1, -1);
						break;
				}
				break;
			case STATE_WORLD:
				tickWorld();
				break;
			case STATE_GAME_MENU:
				// Codes 1 and 3 return to the world; code 5 drops the game and returns to the main
				// menu.
				switch (MenuScreen.update()) {
					case 1:
					case 3:
						MenuScreen.popScreen();
						resume();
						break;
					case 5:
						MenuScreen.popScreen();
						openMainMenu();
						break;
				}
				break;
			case STATE_WIPE:
				// Trace from 240: 192, 144, 96, 48, 0. At 0 the outgoing half loads the scene and
				// restarts at 240 for the incoming half; when that reaches 0 again, play resumes.
				wipeX -= WIPE_STEP;
				if (wipeX <= 0) {
					if (wipeIn) {
						state = STATE_WORLD;
					} else {
						loadPendingScene();
						wipeIn = true;
						wipeX = 240;
					}
				}
				break;
		}
		// Any nonzero result stops the caller's loop, and that happens once running is cleared or
		// quit is set.
		return running && !quit ? 0 : 100;
	}

	// repaints the canvas and holds about 15 frames a second
	public static void render() {
		canvas.repaint();
		// Blocks until paint has finished, so the sleep below accounts for drawing time as well as
		// the tick.
		canvas.serviceRepaints();
		// Example: if the tick and paint took 20 ms, the thread sleeps 46 ms; past 66 ms it does
		// not sleep at all.
		long rest = FRAME_MILLIS - (System.currentTimeMillis() - frameStart);
		if (rest > 0) {
			try {
				Thread.sleep(rest);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		g.setClip(0, 0, 240, 320);
		switch (state) {
			case STATE_LOADING:
				fillScreen(g, 0);
				MenuScreen.draw(g);
				g.setFont(UiFonts.smallFont);
				g.setColor(0xFFFFFF);
				MenuScreen.drawText(g, HintText.hintTexts[hint], 0, 10, 260, 220, 60, 20);
				break;
			case STATE_MENU:
			case STATE_GAME_MENU:
				fillScreen(g, 0);
				MenuScreen.draw(g);
				break;
			case STATE_WORLD:
				paintGame(g);
				break;
			case STATE_WIPE:
				// The incoming half always draws the game behind the wipe. The outgoing half does
				// so only if it began in the world, otherwise black; drawWipe is told the
				// direction through !wipeIn.
				if (wipeIn || wipeFromWorld) {
					paintGame(g);
				} else {
					fillScreen(g, 0);
				}
				MenuScreen.drawWipe(g, wipeX, !wipeIn);
				break;
		}
	}

	private static void paintGame(Graphics g) {
		drawBackground(g);
		// The flash is drawn over the world but under the HUD and the dialog box.
		if (flashTicks > 0) {
			GameUtil.fillRect(g, 0, 0, 240, 320, flashColour);
		}
		// The HUD appears only when the controlled actor is the PlayerUnit, not when `player` is a
		// UnitGroup.
		if (player != null && player == PlayerUnit.instance) {
			MenuScreen.drawHud(g);
		}
		if (dialogLine >= 0) {
			// With no speaker a plain box is used, otherwise a left or right box. Part 0 of the
			// box holds the speaker's marker, mirrored for the right side, and part 1 is the text
			// area.
			int id = dialogSpeaker == null ? MenuScreen.DIALOG_PLAIN_ID : dialogLeft ? MenuScreen.DIALOG_LEFT_ID : MenuScreen.DIALOG_RIGHT_ID;
			MenuScreen.paintIcon(g, id);
			if (dialogSpeaker != null) {
				dialogSpeaker.renderMarker(g, MenuScreen.getRectPart(id, 0), !dialogLeft);
			}
			int[] text = MenuScreen.getRectPart(id, 1);
			g.setFont(UiFonts.smallFont);
			g.setColor(0xFFFFFF);
			MenuScreen.drawText(g, lines[dialogLine], 0, text[1], text[2], text[3], text[4], 20);
		}
	}

	// the world frame: scroll layers, map, actors and effects by depth
	public static void drawBackground(Graphics g) {
		int dx = 0;
		int dy = 0;
		if (shakeTicks > 0) {
			// The offset is randomBelow(2a + 1) - a on each axis, so with amplitude 3 it is
			// randomBelow(7) - 3, centred on zero.
			dx = GameUtil.randomBelow(shakeAmplitude * 2 + 1) - shakeAmplitude;
			dy = GameUtil.randomBelow(shakeAmplitude * 2 + 1) - shakeAmplitude;
		}
		fillScreen(g, 0);
		// The translation moves every layer, map and actor together, and is undone after the front
		// scroll layer.
		g.translate(dx, dy);
		ScrollLayer.updateAndDraw(g, 0);
		tileMap.paint(g, Camera.getX(), Camera.getY());
		for (int i = 0; i < actors.length; i++) {
			Actor actor = actors[i];
			// Only actors with flag 16 set and flag 256 clear are queued, keyed by state[8] and
			// state[9].
			if (actor != null && actor.testFlag(16) && !actor.testFlag(256)) {
				DrawQueue.add((short) i, (byte) 0, actor.state[8], actor.state[9], (short) 1);
			}
		}
		// Effects and projectiles join the same queue so they are ordered along with the actors;
		// the queue is emptied every frame.
		Effect.reportAll();
		Projectile.reportAll();
		DrawQueue.drawAll(g);
		DrawQueue.clear();
		ScrollLayer.updateAndDraw(g, 1);
		g.translate(-dx, -dy);
	}

	public static void fillScreen(Graphics g, int colour) {
		g.setClip(0, 0, 240, 320);
		g.setColor(colour);
		g.fillRect(0, 0, 240, 320);
	}

	public static void drawRegion(Graphics g, Image image, int sx, int sy, int w, int h, int x, int y, int anchor,
			int transform) {
		// Masking with 7 keeps the code inside the eight-entry table.
		g.drawRegion(image, sx, sy, w, h, TRANSFORMS[transform & 7], x, y, anchor);
	}

	private static void loadStep() {
		try {
			// loadProgress rises by 10 each tick, so each case runs on its own tick. From 70 to
			// 100 nothing loads, and the tick that reaches 110 clamps it to 100 and opens the
			// menu. An IOException is printed and loading goes on.
			switch (loadProgress) {
				case 0:
					GameData.loadData();
					break;
				case 10:
					Goods.loadAll();
					Equipment.load();
					break;
				case 20:
					Skill.loadAll();
					SkillTree.loadData();
					break;
				case 30:
					loadTexts();
					break;
				case 40:
					loadSprites();
					break;
				case 50:
					loadSheets();
					break;
				case 60:
					SoundManager.loadSfx();
					break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		loadProgress += 10;
		if (loadProgress > 100) {
			loadProgress = 100;
			MenuScreen.popScreen();
			openMainMenu();
		}
	}

	private static void loadTexts() throws IOException {
		DataInputStream in = openStream("text");
		lines = new String[in.readShort()];
		for (int i = 0; i < lines.length; i++) {
			lines[i] = in.readUTF();
		}
		// Two strings are read for every counted journal entry.
		journalTexts = new String[in.readShort() << 1];
		for (int i = 0; i < journalTexts.length; i++) {
			journalTexts[i] = in.readUTF();
		}
		in = openStream("types");
		typeFlags = new short[in.readShort()];
		for (int i = 0; i < typeFlags.length; i++) {
			typeFlags[i] = in.readShort();
		}
	}

	private static void loadSprites() throws IOException {
		DataInputStream in = openStream("sprites");
		// Sheet count for TileMap.sheets, allocated empty here and filled by loadSheets on the
		// next load step.
		sheetCount = in.readShort();
		PlayerUnit.defaultSkinA = in.readShort();
		PlayerUnit.defaultSkinB = in.readShort();
		skillEffectSprite = in.readShort();
		systemEffectSprite = in.readShort();
		soulOrbSprite = in.readShort();
		sprites = new Sprite[in.readShort()];
		for (int i = 0; i < sprites.length; i++) {
			sprites[i] = Sprite.load(in);
		}
		TileMap.sheets = new ImageSheet[sheetCount];
		Sprite.setSprites(TileMap.sheets);
	}

	// loads the image sheets the sprites use from the sheet section of resmap6.bin
	private static void loadSheets() throws IOException {
		// One bit per sheet, 64 to a long. Example: sheet 70 is bit 6 of bits[1]. Sprites set the
		// bits of the sheets they use.
		long[] bits = new long[sheetCount / 64 + 1];
		for (int i = 0; i < sprites.length; i++) {
			sprites[i].markBits(bits);
		}
		DataInputStream in = openStream("resmap6.bin");
		// The header is a count byte n followed by n + 1 ints. The stream skips the byte count
		// held in the last int, then reads sheetCount + 1 offsets, whose differences give each
		// sheet's size.
		int[] sections = new int[in.readByte() + 1];
		for (int i = 0; i < sections.length; i++) {
			sections[i] = in.readInt();
		}
		in.skip(sections[sections.length - 1]);
		int[] offsets = new int[sheetCount + 1];
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = in.readInt();
		}
		for (int i = 0; i < sheetCount; i++) {
			// A sheet no sprite marked is skipped and stays null in TileMap.sheets.
			if ((bits[i / 64] & (1L << (i % 64))) != 0L) {
				TileMap.sheets[i] = ImageSheet.load(in);
			} else {
				in.skip(offsets[i + 1] - offsets[i]);
			}
		}
	}

	/**
	 * Drops dialog, route holders, flash and shake before showing menu screen 1 with music 0
	 * looping.
	 */
	private static void openMainMenu() {
		state = STATE_MENU;
		exitPrompted = false;
		dialogLine = -1;
		holders.removeAllElements();
		clear();
		MenuScreen.preloadMenuImages();
		MenuScreen.pushScreen(1);
		SoundManager.playMusic(0, true);
	}

	/**
	 * Clears PlayerUnit.instance, so the next player entry builds a new PlayerUnit instead of
	 * reusing the old one.
	 */
	private static void newGame() {
		for (int i = 0; i < vars.length; i++) {
			vars[i] = 0;
		}
		journalEntries.removeAllElements();
		GameData.clearInventory();
		GameData.firstSlotGoods = null;
		GameData.secondSlotGoods = null;
		PlayerUnit.instance = null;
		PlayerUnit.faction = 0;
		MenuScreen.releaseMenuImages();
	}

	private static void changeScene(int scene, int x, int y) {
		pendingScene = scene;
		pendingX = x;
		pendingY = y;
		// Read before the state becomes STATE_WIPE, so it records where the change started.
		wipeFromWorld = state == STATE_WORLD;
		wipeIn = false;
		wipeX = 240;
		state = STATE_WIPE;
	}

	private static void resume() {
		state = STATE_WORLD;
		MenuScreen.TRAIL_ACTIVE = false;
		KeyState.reset();
		if (menuOwner != null) {
			// Clearing waiting lets the route that opened the shop or save menu continue on its
			// owner's next update.
			menuOwner.waiting = false;
			menuOwner = null;
		}
	}

	private static void openMenu(int screen, Actor owner) {
		// Resetting keys keeps the press that opened the menu from acting inside it.
		KeyState.reset();
		menuOwner = owner;
		state = STATE_GAME_MENU;
		MenuScreen.pushScreen(screen);
	}

	private static void tickWorld() {
		// While a dialog shows, actors, camera, projectiles, flash and shake all stand still; only
		// the confirm key is handled.
		if (dialogLine >= 0) {
			if (KeyState.isPressed(KEYS_CONFIRM)) {
				KeyState.reset();
				dialogLine = -1;
				dialogOwner.waiting = false;
			}
			return;
		}
		// Every active actor (flag 8) updates before any of them runs afterUpdate, so afterUpdate
		// sees this tick's results from all of them.
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null && actors[i].testFlag(8)) {
				actors[i].update();
			}
		}
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null && actors[i].testFlag(8)) {
				actors[i].afterUpdate();
			}
		}
		Camera.update(false);
		Projectile.updateAll();
		SoulOrb.updateAll();
		if (flashTicks > 0) {
			flashTicks--;
		}
		if (shakeTicks > 0) {
			shakeTicks--;
		}
		// A route run during this tick may have started a wipe or opened a menu, so the soft keys
		// are ignored then.
		if (state != STATE_WORLD) {
			return;
		}
		// A PlayerUnit with flag 256 set sends the game back to the main menu.
		if (player == PlayerUnit.instance && player.testFlag(256)) {
			openMainMenu();
		} else if (KeyState.isPressed(KEY_LEFT_SOFT)) {
			openMenu(10, null);
		} else if (KeyState.isPressed(KEY_RIGHT_SOFT)) {
			openMenu(2, null);
		}
	}

	private static int readSceneIndex(byte[] game) {
		// A big-endian short from the first two bytes; example 0x01, 0x02 gives 258.
		return game[0] << 8 | game[1] & 0xFF;
	}

	// builds the pending scene, then restores the pending save into it
	private static void loadPendingScene() {
		try {
			// Restores in the order saveRecord wrote: scene index (skipped), variables, journal,
			// GameData, the player, then other actors by id. Afterwards the player returns to
			// phase 0 and the camera snaps to it.
			loadScene(pendingScene, pendingX, pendingY);
			if (pendingSave != null) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(pendingSave));
				in.readShort();
				vars = GameUtil.readInts(in);
				for (int i = in.readShort(); i > 0; i--) {
					journalEntries.addElement(new int[] { in.readShort() });
				}
				GameData.load(in);
				PlayerUnit.instance.load(in);
				for (int i = in.readShort(); i > 0; i--) {
					// Saved ids must name actors that the freshly loaded scene created at the same
					// slots.
					lookup(in.readShort()).load(in);
				}
				player.setPhase((short) 0);
				player.startAction((short) 0, player.state[15]);
				Camera.setFocus(player, true);
				MenuScreen.refreshSkillSlots();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Cleared even when loading failed, so a later scene change starts clean.
		pendingSave = null;
		pendingScene = -1;
	}

	private static void loadScene(int index, int x, int y) throws IOException {
		DataInputStream in = openStream("scenes");
		// Entries differ in length, so every scene before the target is parsed and thrown away.
		// Example: index 2 reads scenes 0 and 1 first.
		in.readShort();
		for (int scene = 0; scene <= index; scene++) {
			int map = in.readShort();
			int music = in.readShort();
			int entries = in.readShort();
			if (scene == index) {
				// World state is reset only on reaching the target scene, just before its entries
				// are added.
				actors = new Actor[actors.length];
				enemyCount = 0;
				player = null;
				dialogLine = -1;
				holders.removeAllElements();
				clear();
				DrawQueue.reset();
				ScrollLayer.clearAll();
				Effect.initPool();
				Projectile.initPool();
				UnitGroup.clearUnits();
				tileMap = TileMap.load(map);
				// The camera starts bounded to the whole map with no region, which is also what
				// CMD_REGION -1 gives, since lookup(-1) returns null.
				Camera.setBounds((short) 0, (short) 0, (short) tileMap.getWidth(), (short) tileMap.getHeight());
				Camera.setViewRect(0, 0, tileMap.getWidth(), tileMap.getHeight());
				Camera.setCurrent(null, false);
				SoundManager.playMusic(music, true);
			}
			for (int i = 0; i < entries; i++) {
				int kind = in.readByte();
				short[] props = GameUtil.readShorts(in);
				byte[][] routes = GameUtil.readByteArrays(in);
				if (scene == index) {
					addEntry(kind, props, routes);
				}
			}
		}
		sceneIndex = index;
		// The scene's entries must have set `player`, since it is moved and focused here; a
		// negative x keeps the entry's position.
		if (x >= 0) {
			player.setPosition((short) x, (short) y);
		}
		Camera.setFocus(player, true);
		if (PlayerUnit.instance != null) {
			MenuScreen.setPlayer(PlayerUnit.instance);
			MenuScreen.refreshSkillSlots();
		}
	}

	private static void addEntry(int kind, short[] props, byte[][] routes) {
		Actor actor;
		switch (kind) {
			case KIND_SCROLL:
				ScrollLayer.add(props);
				return;
			case KIND_PLAYER:
				if (PlayerUnit.instance != null) {
					// the player keeps its stats from scene to scene
					actor = PlayerUnit.instance;
					// The kept PlayerUnit takes this scene's id and position but skips bindProps,
					// so its stats carry over.
					actor.state[1] = props[1];
					actor.setPosition(props[8], props[9]);
					actor.setPhase((short) 0);
					actor.startAction((short) 0, actor.state[15]);
					actor.routes = routes;
					register(actor);
					player = actor;
					return;
				}
				actor = PlayerUnit.instance = new PlayerUnit();
				break;
			case KIND_ENEMY:
				actor = new Enemy();
				break;
			case KIND_UNIT:
				actor = new Unit();
				break;
			case KIND_HIDING_BOSS:
				actor = new HidingBoss();
				break;
			case KIND_STATIC:
				actor = new StaticActor();
				break;
			case KIND_CAMERA:
				actor = new Camera();
				break;
			case KIND_STAGE:
				actor = new Stage();
				break;
			case KIND_UNIT_GROUP:
				actor = new UnitGroup();
				break;
			case KIND_PICKUP:
				actor = new Pickup();
				break;
			default:
				actor = new NullActor(0);
				break;
		}
		actor.typeId = props[0];
		actor.routes = routes;
		actor.bindProps(props);
		if (actor instanceof Enemy) {
			// Records the enemy's id, the same props[1] value the player uses as its state[1] id.
			enemyIds[enemyCount++] = props[1];
		}
		// A unit group also becomes `player`; if a scene has several such entries, the last one
		// wins.
		if (kind == KIND_PLAYER || kind == KIND_UNIT_GROUP) {
			player = actor;
		}
	}

	public static Actor lookup(int id) {
		// Any id outside the array, such as -1, gives null.
		return id >= 0 && id < actors.length ? actors[id] : null;
	}

	public static void register(Actor actor) {
		// Replaces whatever actor already held that id.
		actors[actor.state[1]] = actor;
	}

	public static int getVar(int id) {
		return vars[id];
	}

	public static void setVar(int id, int value) {
		vars[id] = value;
	}

	// screen flash: frames, opacity in percent, colour
	public static void addFlash(int frames, int percent, int colour) {
		flashTicks = frames;
		// Example: 50 percent of red 0xFF0000 gives 50 * 255 / 100 = 127 in the alpha byte, so
		// 0x7FFF0000.
		flashColour = (percent * 255 / 100) << 24 | colour & 0xFFFFFF;
	}

	// screen shake: amplitude, frames; (0, 0) stops it
	public static void addShake(int amplitude, int frames) {
		shakeAmplitude = amplitude;
		shakeTicks = frames;
	}

	public static void clear() {
		flashTicks = 0;
		shakeTicks = 0;
	}

	public static boolean isPaused() {
		return dialogLine >= 0;
	}

	public static boolean saveRecord(String name, int slot) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			// Record stores named "ssri" hold only a date string and stats[9]; every other name
			// holds the full game.
			if (name.equals("ssri")) {
				out.writeUTF(GameUtil.today());
				out.writeInt(PlayerUnit.instance.stats[9]);
			} else {
				if (menuOwner != null) {
					// the save screen is closing for the one who opened it
					menuOwner.waiting = false;
				}
				out.writeShort(sceneIndex);
				GameUtil.writeInts(vars, out);
				out.writeShort(journalEntries.size());
				for (int i = 0; i < journalEntries.size(); i++) {
					out.writeShort(((int[]) journalEntries.elementAt(i))[0]);
				}
				GameData.save(out);
				PlayerUnit.instance.save(out);
				// Counted first because the count is written before the entries; the player is
				// left out because it is saved separately above.
				int count = 0;
				for (int i = 0; i < actors.length; i++) {
					if (actors[i] != null && actors[i] != PlayerUnit.instance) {
						count++;
					}
				}
				out.writeShort(count);
				for (int i = 0; i < actors.length; i++) {
					if (actors[i] != null && actors[i] != PlayerUnit.instance) {
						out.writeShort(i);
						actors[i].save(out);
					}
				}
			}
			byte[] data = bytes.toByteArray();
			// The store is named by prefix plus slot. The first save adds record 1, and later
			// saves overwrite record 1. Any exception gives false.
			RecordStore store = RecordStore.openRecordStore(name + slot, true);
			try {
				if (store.getNumRecords() == 0) {
					store.addRecord(data, 0, data.length);
				} else {
					store.setRecord(1, data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	public static boolean loadRecord(String name, int slot) {
		try {
			// Opened without creating, so a slot that was never saved throws and the method
			// returns false. Otherwise "ssri" fills savedName and savedLevel, and any other name
			// keeps the bytes for continuing.
			RecordStore store = RecordStore.openRecordStore(name + slot, false);
			byte[] data;
			try {
				data = store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
			if (name.equals("ssri")) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
				savedName = in.readUTF();
				savedLevel = in.readInt();
			} else {
				loadedGame = data;
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// index of the first route whose trigger holds, else -1
	public static int findRoute(Actor actor) {
		if (actor.routes == null) {
			return -1;
		}
		// Routes are tested in order and the first that holds wins; a talk trigger needs fire
		// pressed in the same tick as the overlap.
		for (int i = 0; i < actor.routes.length; i++) {
			byte[] route = actor.routes[i];
			boolean holds = false;
			switch (route[0]) {
				case TRIGGER_VAR:
					// The variable index is read unsigned, while the value stays a signed byte, so
					// 0xFF matches -1.
					holds = vars[route[1] & 0xFF] == route[2];
					break;
				case TRIGGER_TALK:
					holds = player != null && actor.overlaps(player) && KeyState.isPressed(KEYS_FIRE);
					break;
				case TRIGGER_ENTER:
					holds = player != null && actor.overlaps(player);
					break;
			}
			if (holds) {
				return i;
			}
		}
		return -1;
	}

	public static void startRoute(Actor actor, byte[] route) {
		runRoute(actor, route, ROUTE_HEADER);
	}

	public static void resumeRoute(Actor actor, byte[] route, int position, int waypoint) {
		runRoute(actor, route, position);
	}

	// true when the route just run has reached its end
	public static boolean isRouteDone() {
		// Reflects only the most recent runRoute call.
		return routeDone;
	}

	// a route that goes on holds the player in its scripted phase
	public static void activate(Actor actor) {
		if (!routeDone) {
			holders.addElement(actor);
			// Only a route still running holds the player, and only a PlayerUnit in phase 0 is
			// moved into phase 1.
			if (player == PlayerUnit.instance && player.state[3] == 0) {
				player.setPhase((short) 1);
				player.startAction((short) 0, player.state[15]);
			}
		}
	}

	public static void release(Actor actor) {
		holders.removeElement(actor);
		// Phase 0 returns only once no holder is left.
		if (holders.isEmpty() && player == PlayerUnit.instance && player != null && player.state[3] == 1) {
			player.setPhase((short) 0);
		}
	}

	private static Actor actorAt(byte id) {
		// -1 always means the PlayerUnit, even while `player` is a UnitGroup.
		return id == -1 ? PlayerUnit.instance : lookup(id);
	}

	private static int shortAt(byte[] route, int at) {
		return GameUtil.bytesToInt(route, at, 2);
	}

	// runs commands from `at` until the route ends or a command waits
	private static void runRoute(Actor owner, byte[] route, int at) {
		// Each case advances `at` past its arguments. Cases that `continue` run the next command
		// at once; cases that `break` make the route wait.
		routeDone = false;
		while (true) {
			int command = at;
			switch (route[at]) {
				case CMD_WAIT:
					// Example: bytes 1, 30 set 30 wait ticks and move `at` forward by two.
					owner.waitTicks = route[at + 1];
					at += 2;
					break;
				case CMD_VAR:
					// Example: bytes 2, 5, 0x01, 0x2C set vars[5] to 300 and move `at` forward by
					// four.
					setVar(route[at + 1] & 0xFF, shortAt(route, at + 2));
					at += 4;
					continue;
				case CMD_DIALOG:
					dialogSpeaker = route[at + 1] == -2 ? null : actorAt(route[at + 1]);
					dialogLeft = route[at + 2] == 0;
					dialogLine = route[at + 3];
					dialogOwner = owner;
					at += 4;
					break;
				case CMD_WALK:
					// Arguments: actor, x short, y short, direction, action. The owner is passed
					// so the walker can release it on arrival.
					actorAt(route[at + 1]).setup((short) shortAt(route, at + 2), (short) shortAt(route, at + 4),
							route[at + 6], route[at + 7], false, owner);
					at += 8;
					break;
				case CMD_ACT:
					actorAt(route[at + 1]).attach(owner, route[at + 2], route[at + 3], route[at + 4] != 0);
					at += 5;
					break;
				case CMD_PAN:
					// Focus is dropped first so the camera does not follow an actor during the
					// pan.
					Camera.setFocus(null, false);
					Camera.panTo(owner, (short) shortAt(route, at + 1), (short) shortAt(route, at + 3), route[at + 5]);
					at += 6;
					break;
				case CMD_FOCUS:
					Camera.setFocus(actorAt(route[at + 1]), false);
					at += 2;
					continue;
				case CMD_REGION:
					Camera.setCurrent((Camera) lookup(route[at + 1]), false);
					at += 2;
					continue;
				case CMD_SHOW:
					actorAt(route[at + 1]).setFlags(24);
					at += 2;
					continue;
				case CMD_HIDE:
					actorAt(route[at + 1]).clearFlags(24);
					at += 2;
					continue;
				case CMD_GIVE:
					// The count is a signed byte, so zero or a negative value gives nothing.
					for (int i = 0; i < route[at + 2]; i++) {
						GameData.addGoods(Goods.create(route[at + 1]));
					}
					at += 3;
					continue;
				case CMD_JOURNAL:
					journalEntries.addElement(new int[] { route[at + 1] });
					at += 2;
					continue;
				case CMD_SHOP:
					shopId = route[at + 1];
					openMenu(18, owner);
					at += 2;
					break;
				case CMD_SAVE:
					MenuScreen.SAVE_MODE = true;
					openMenu(22, owner);
					at += 1;
					break;
				case CMD_SCENE:
					// Marks the route done so it is not resumed; the scene itself loads during the
					// wipe.
					changeScene(route[at + 1], shortAt(route, at + 2), shortAt(route, at + 4));
					routeDone = true;
					return;
				case CMD_MUSIC:
					SoundManager.playMusic(route[at + 1], true);
					at += 2;
					continue;
				case CMD_FORM:
					PlayerUnit.instance.assignTarget(owner, route[at + 1]);
					at += 2;
					break;
				case CMD_MAP_ADD:
					UnitGroup.addUnit(lookup(route[at + 1]));
					at += 2;
					continue;
				case CMD_MAP_SELECT:
					((UnitGroup) player).selectUnit(lookup(route[at + 1]));
					at += 2;
					continue;
				case CMD_STAGE_ADD:
					((Stage) lookup(route[at + 1])).extraUnits.addElement(lookup(route[at + 2]));
					at += 3;
					continue;
				default:
					routeDone = true;
					return;
			}
			// the command waits: the route resumes at the next one
			nextRoute = at;
			// The waiting command's own start, while nextRoute holds the offset of the command
			// after it.
			nextWaypoint = command;
			return;
		}
	}

	public static DataInputStream openStream(String name) throws IOException {
		// The whole resource is copied into memory, so callers read and skip within a byte array;
		// a missing resource throws an IOException.
		InputStream in = Effects.class.getResourceAsStream("/" + name);
		if (in == null) {
			throw new IOException("no resource " + name);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		in.close();
		return new DataInputStream(new ByteArrayInputStream(out.toByteArray()));
	}
}
