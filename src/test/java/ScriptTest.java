/*
 * Tests the scripted parts of the scene: the opening cutscene, talking to the shopkeeper and the
 * save statue, zones that act on entering, the world map, a pickup's animation, and the route
 * interpreter. A route is a byte array: a three-byte trigger (type, then two value bytes), then
 * commands, then CMD_END. Effects.findRoute returns the index of the route whose trigger holds, or
 * -1. startRoute runs a route until a waiting command, and resumeRoute carries on from nextRoute.
 * Helpers build zones and routes, read the whole 240 by 320 screen, compare screens with a small
 * tolerance and detect a portrait.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScriptTest {
	private static int[] screen() {
		int[] rgb = new int[240 * 320];
		Game.screen.getRGB(rgb, 0, 240, 0, 0, 240, 320);
		return rgb;
	}

	// the same screen but for a blinking cursor
	private static boolean sameScreen(int[] a, int[] b) {
		int differ = 0;
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				differ++;
			}
		}
		// Fewer than 1% of the pixels, 768 of 76800, may differ.
		return differ < a.length / 100;
	}

	// ticks until the next dialog line is up, returning the farthest camera x seen
	private static int panToDialog(int ticks) {
		int x = Camera.getX();
		// Stops as soon as a dialog pauses the game.
		for (int i = 0; i < ticks && !Effects.isPaused(); i++) {
			Game.tick(1);
			x = Math.max(x, Camera.getX());
		}
		return x;
	}

	// the portrait drawn in the speaker's box: its lower part differs from the empty top of the box
	private static boolean portraitShown(boolean left) {
		// Indices 1 and 2 serve as the box's left and top and 3 and 4 as its width and height; the
		// sample column sits 20 pixels in from the speaker's side.
		int[] r = MenuScreen.getRectPart(left ? MenuScreen.DIALOG_LEFT_ID : MenuScreen.DIALOG_RIGHT_ID, 0);
		int x = left ? r[1] + 20 : r[1] + r[3] - 20;
		return Game.pixel(x, r[2] + r[4] - 24) != Game.pixel(x, r[2] + 4);
	}

	// a zone of the loaded scene that runs its routes
	private static NullActor zone(int id, int flags, int x0, int y0, int x1, int y1, byte[]... routes) {
		NullActor zone = new NullActor(0);
		zone.routes = routes;
		// The id goes to prop 1, the flags to prop 2, and the x0, y0, x1, y1 bounds to props 10 to
		// 13.
		zone.bindProps(new short[] { 4, (short) id, (short) flags, 0, 0, 0, -1, 0, 0, 0, (short) x0, (short) y0,
				(short) x1, (short) y1, 0, 1 });
		return zone;
	}

	/**
	 * Each int narrows to a byte, so 255 and -1 both give the same byte, while command codes and
	 * negative values can be written alike.
	 */
	private static byte[] route(int... bytes) {
		byte[] route = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			route[i] = (byte) bytes[i];
		}
		return route;
	}

	@Test
	public void theOpeningTalksPansWalksActsThenGivesTheJournalAndTheTrees() throws Exception {
		// The opening starts paused on its first line, with a portrait on the left.
		Game.newGame();
		Actor player = Effects.player;
		assertTrue(Effects.isPaused());
		assertTrue(portraitShown(true));
		Game.tick(3);
		assertTrue(Effects.isPaused()); // the line stays until a key
		Game.press(Game.FIRE);
		assertFalse(Effects.isPaused());
		assertEquals(180, panToDialog(40)); // the pan to x 300 (camera x 180)
		Game.press(Game.FIRE);
		// Follows the next part, keeping the camera's lowest x and whether the player's state[7]
		// ever reaches 2.
		boolean acted = false;
		int x = Camera.getX();
		for (int i = 0; i < 60 && !Effects.isPaused(); i++) {
			Game.tick(1);
			x = Math.min(x, Camera.getX());
			acted |= player.state[7] == 2;
		}
		assertEquals(0, x); // back on the player
		assertEquals(120, player.state[8]);
		assertTrue(acted);
		// Var 88 and the journal entry come only after the last line is dismissed.
		assertEquals(0, Effects.getVar(88));
		assertTrue(Effects.journalEntries.isEmpty());
		Game.press(Game.FIRE);
		Game.tick(1);
		assertEquals(1, Effects.getVar(88));
		assertEquals(1, Effects.journalEntries.size());
		assertEquals(0, ((int[]) Effects.journalEntries.elementAt(0))[0]);
		assertEquals(2, GameData.countGoods(0));
		assertEquals(0, player.state[3]);
	}

	@Test
	public void talkingOpensTheShopAndTheSaveScreenEachTimeAndZonesRunOnEntering() throws Exception {
		Game.pastOpening();
		Actor player = Effects.player;
		int[] world = screen();
		int[][] shown = new int[4][];
		for (int i = 0; i < 4; i++) { // the shopkeeper twice, then the statue twice
			// x 220 is by the shopkeeper and x 320 by the statue; each is visited twice to show
			// that talking opens its screen every time.
			player.setPosition((short) (i < 2 ? 220 : 320), (short) 200);
			Game.tick(1);
			assertFalse(Effects.isPaused());
			Game.press(Game.FIRE);
			assertTrue(Effects.isPaused());
			Game.press(Game.FIRE);
			Game.tick(1);
			assertFalse(Effects.isPaused());
			shown[i] = screen();
			Game.press(Game.RIGHT_SOFT);
			Game.tick(1);
		}
		assertFalse(sameScreen(world, shown[0]));
		assertTrue(sameScreen(shown[0], shown[1]));
		assertFalse(sameScreen(shown[0], shown[2]));
		assertTrue(sameScreen(shown[2], shown[3]));
		// Entering the zone near x 820 sets var 41 to 13. Within 14 ticks at x 950 the player is
		// replaced by a UnitGroup.
		assertEquals(0, Effects.getVar(41));
		player.setPosition((short) 820, (short) 240);
		Game.tick(1);
		assertEquals(13, Effects.getVar(41));
		player.setPosition((short) 950, (short) 240);
		Game.tick(14);
		assertTrue(Effects.player instanceof UnitGroup);
	}

	@Test
	public void theWorldMapCursorLightsTheLocationUnderItAndFirePicksItsScene() throws Exception {
		Game.pastOpening();
		Effects.player.setPosition((short) 950, (short) 240);
		Game.tick(14);
		Actor cursor = Effects.player;
		assertTrue(cursor instanceof UnitGroup);
		// A location is lit when its state[7] is 1: the cursor starts on location 1.
		Actor first = Effects.lookup(1);
		Actor second = Effects.lookup(2);
		assertEquals(1, first.state[7]);
		assertEquals(0, second.state[7]);
		Game.hold(Game.RIGHT, 60);
		assertEquals(360, cursor.state[8]);
		assertEquals(0, first.state[7]);
		Game.hold(Game.DOWN, 60);
		assertEquals(360, cursor.state[9]);
		assertEquals(1, second.state[7]);
		Game.press(Game.FIRE);
		boolean picked = false;
		// Var 76 becomes 2, the second location, within twenty ticks of FIRE.
		for (int i = 0; i < 20 && !picked; i++) {
			Game.tick(1);
			picked = Effects.getVar(76) == 2;
		}
		assertTrue(picked);
		// Fourteen more ticks load the picked scene: the player is back as actor 0, at (560, 240).
		Game.tick(14);
		assertSame(PlayerUnit.instance, Effects.player);
		assertEquals(560, Effects.player.state[8]);
		assertEquals(240, Effects.player.state[9]);
		assertSame(Effects.player, Effects.lookup(0));
	}

	@Test
	public void thePickupIdlesThenPlaysItsTakenAnimationAndGoes() throws Exception {
		Game.pastOpening();
		Actor pickup = Effects.lookup(7);
		assertTrue(pickup instanceof Pickup);
		Game.tick(10);
		assertEquals(1, pickup.state[3]);
		assertEquals(1, pickup.state[7]);
		// While idle, the pickup has both flags 8 and 16 set.
		assertTrue(pickup.testFlag(8) && pickup.testFlag(16));
		// Moving the player onto it at (160, 300) starts the taken animation, and both flags clear
		// within the next thirteen ticks.
		Effects.player.setPosition((short) 160, (short) 300);
		Game.tick(1);
		assertEquals(2, pickup.state[3]);
		assertEquals(2, pickup.state[7]);
		Game.tick(3);
		assertTrue(pickup.testFlag(16));
		Game.tick(10);
		assertFalse(pickup.testFlag(8));
		assertFalse(pickup.testFlag(16));
	}

	@Test
	public void triggersHoldOnTheirVariableOnTalkingInTheBoundsAndOnEnteringThem() throws Exception {
		Game.pastOpening();
		// One route per trigger: index 0 waits on var 99 being -1, index 1 on talking, index 2 on
		// entering the square from 400 to 440.
		NullActor zone = zone(40, 0, 400, 400, 440, 440,
				route(Effects.TRIGGER_VAR, 99, -1, Effects.CMD_END),
				route(Effects.TRIGGER_TALK, 0, 0, Effects.CMD_END),
				route(Effects.TRIGGER_ENTER, 0, 0, Effects.CMD_END));
		// One poll with no key down, so no talk is pending.
		KeyState.reset();
		KeyState.poll();
		assertEquals(-1, Effects.findRoute(zone));
		Effects.setVar(99, 255); // the trigger's value is a signed byte
		assertEquals(-1, Effects.findRoute(zone));
		Effects.setVar(99, -1);
		assertEquals(0, Effects.findRoute(zone));
		Effects.setVar(99, 0);
		// Inside the bounds with no key, the enter route (2) is chosen; with FIRE down, the talk
		// route (1) is chosen instead.
		Effects.player.setPosition((short) 420, (short) 420);
		assertEquals(2, Effects.findRoute(zone));
		KeyState.pending = Game.FIRE;
		KeyState.poll();
		assertEquals(1, Effects.findRoute(zone));
		// x 460 is outside the bounds, so no route holds.
		Effects.player.setPosition((short) 460, (short) 420);
		assertEquals(-1, Effects.findRoute(zone));
	}

	@Test
	public void aWaitingCommandSuspendsTheRouteWhichResumesAtTheNextCommand() throws Exception {
		Game.pastOpening();
		NullActor owner = zone(40, 0, 0, 0, 0, 0);
		// Trigger on var 99 = 1; set var 100 to 0 * 256 + 7; wait 3 ticks; set var 101 to 1 * 256
		// + 2 = 258; end. The wait occupies bytes 7 and 8, so the route resumes at 9.
		byte[] route = route(Effects.TRIGGER_VAR, 99, 1, Effects.CMD_VAR, 100, 0, 7, Effects.CMD_WAIT, 3,
				Effects.CMD_VAR, 101, 1, 2, Effects.CMD_END);
		Effects.startRoute(owner, route);
		assertFalse(Effects.isRouteDone());
		assertEquals(7, Effects.getVar(100));
		assertEquals(0, Effects.getVar(101));
		assertEquals(3, owner.waitTicks);
		assertEquals(9, Effects.nextRoute);
		Effects.resumeRoute(owner, route, Effects.nextRoute, Effects.nextWaypoint);
		assertTrue(Effects.isRouteDone());
		assertEquals(258, Effects.getVar(101));
	}

	@Test
	public void eachAwaitedPartClearsTheWaitAndTheRouteGoesOnWhileHoldingThePlayer() throws Exception {
		Game.pastOpening();
		PlayerUnit player = PlayerUnit.instance;
		// The statue's id, 41 in prop 1, is the actor that CMD_ACT names.
		StaticActor statue = new StaticActor();
		statue.bindProps(new short[] { 2, 41, 24, 0, 0, -1, 5, 0, 200, 300, 0, 0, 0, 0, 0, 1 });
		// After each awaited command the route sets var 100 to the next step, 1 to 5. The steps
		// are the 4-tick wait, the statue's act, a dialog, a camera pan and a form switch.
		NullActor owner = zone(40, 8, 0, 0, 0, 0, route(Effects.TRIGGER_VAR, 99, 1, Effects.CMD_VAR, 99, 0, 0,
				Effects.CMD_WAIT, 4, Effects.CMD_VAR, 100, 0, 1,
				Effects.CMD_ACT, 41, 2, 2, 0, Effects.CMD_VAR, 100, 0, 2,
				Effects.CMD_DIALOG, -2, 0, 0, Effects.CMD_VAR, 100, 0, 3,
				Effects.CMD_PAN, 2, 88, 0, 240, 24, Effects.CMD_VAR, 100, 0, 4,
				Effects.CMD_FORM, 1, Effects.CMD_VAR, 100, 0, 5, Effects.CMD_END));
		Effects.setVar(99, 1);
		Game.tick(2);
		assertTrue(owner.waiting);
		assertEquals(1, player.state[3]);
		int[] at = new int[6];
		for (int i = 1; i < 120 && Effects.getVar(100) < 5; i++) {
			// The dialog holds the route at step 2 through five ticks until FIRE.
			if (Effects.isPaused()) {
				Game.tick(5);
				assertTrue(Effects.isPaused());
				assertEquals(2, Effects.getVar(100));
				Game.press(Game.FIRE);
			}
			Game.tick(1);
			int reached = Effects.getVar(100);
			// Records only the first tick on which each step value shows up.
			at[reached] = at[reached] == 0 ? i : at[reached];
		}
		assertTrue(at[1] >= 3); // the wait of 4 ticks
		assertTrue(at[2] - at[1] >= 10); // the statue's action (6 ticks) played twice
		assertEquals(480, Camera.getX());
		assertEquals(5, Effects.getVar(100));
		assertEquals(1, PlayerUnit.faction);
		assertFalse(owner.waiting);
		assertEquals(0, player.state[3]);
	}
}
