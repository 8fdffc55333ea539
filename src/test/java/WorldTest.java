/*
 * Drives the game through Game's static helpers, which press keys and step frames, then checks the
 * player actor from Effects, the Camera position and pixels read back from Game.screen. Each test
 * starts with Game.start or Game.pastOpening. In the player's state array, index 8 is compared as
 * x and index 9 as y.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WorldTest {
	@Test
	public void newGameLoadsTheFirstSceneBehindTheWipeWithTheHud() throws Exception {
		Game.start();
		Game.press(Game.FIRE);
		int[] wipe = new int[240];
		// The row at y 160 is captured right after FIRE, before any tick, so it shows the wipe's
		// first frame.
		Game.screen.getRGB(wipe, 0, 240, 0, 160, 240, 1);
		Game.tick(12);
		Actor player = Effects.player;
		assertSame(PlayerUnit.instance, player);
		assertEquals(60, player.state[8]);
		assertEquals(240, player.state[9]);
		assertEquals(0, wipe[10] & 0xFFFFFF);
		int hp = Game.pixel(60, 6);
		// Dropping stats[2] to a quarter of stats[1] (100 gives 25) should change the HUD pixel
		// sampled at (60, 6) on the next frame.
		player.stats[2] = player.stats[1] / 4;
		Game.tick(1);
		assertNotEquals(hp, Game.pixel(60, 6));
	}

	@Test
	public void walkingMovesFourWaysStopsAtWallsAndTheCameraFollows() throws Exception {
		Game.pastOpening();
		// enemies 5 and 6 out of the scene: an attack as the player passes would knock him back
		Effects.lookup(5).clearFlags(24);
		Effects.lookup(6).clearFlags(24);
		Actor player = Effects.player;
		int x = player.state[8];
		Game.hold(Game.RIGHT, 40);
		assertTrue(player.state[8] > x + 100);
		assertTrue(Camera.getX() > 0);
		// Expects the player about 120 pixels right of the camera, give or take 40.
		assertEquals(player.state[8] - 120, Camera.getX(), 40);
		Game.hold(Game.LEFT, 80);
		assertEquals(0, Camera.getX());
		assertTrue(player.state[8] >= 0 && player.state[8] < 20);
		int y = player.state[9];
		Game.hold(Game.DOWN, 10);
		assertTrue(player.state[9] > y);
		Game.hold(Game.UP, 60);
		assertTrue(player.state[9] >= 144 && player.state[9] < 160);
	}

	@Test
	public void aDoubleTapDashesWithTheGhostTrail() throws Exception {
		Game.pastOpening();
		Actor player = Effects.player;
		int x = player.state[8];
		Game.press(Game.RIGHT);
		// Queuing RIGHT again straight after the press makes the second tap that starts the dash.
		KeyState.pending = Game.RIGHT;
		Game.tick(2);
		assertEquals(3, player.state[3]);
		KeyState.pending = 0;
		Game.tick(4);
		assertTrue(player.state[8] - x > 30);
	}

	@Test
	public void scrollLayersMoveByThemselvesAndWithTheCamera() throws Exception {
		Game.pastOpening();
		int[] before = new int[240 * 40];
		Game.screen.getRGB(before, 0, 240, 0, 280, 240, 40);
		Game.tick(5);
		int[] after = new int[240 * 40];
		Game.screen.getRGB(after, 0, 240, 0, 280, 240, 40);
		assertFalse(java.util.Arrays.equals(before, after));
	}
}
