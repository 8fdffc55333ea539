/*
 * Drives the main menu through Game's helpers. Each test starts the game, moves with simulated key
 * presses and compares the colour at (50, 222) before and after a step, so the checks hold
 * whatever the menu art looks like. Static flags for load progress, sound and the exit prompt are
 * checked alongside.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {
	@Test
	public void loadingShowsProgressThenTheMainMenu() throws Exception {
		Game.start();
		assertEquals(100, Effects.loadProgress);
		int menu = Game.pixel(50, 222);
		// A fresh Effects painted once starts its progress again at 0, and the screen no longer
		// matches the menu.
		Game.canvas = new Effects();
		Game.canvas.paint(Game.g);
		assertEquals(0, Effects.loadProgress);
		assertNotEquals(menu, Game.pixel(50, 222));
	}

	@Test
	public void cursorMovesAndSoundSwitchesWithItsLabel() throws Exception {
		Game.start();
		int newGame = Game.pixel(50, 222);
		Game.press(Game.DOWN);
		assertNotEquals(newGame, Game.pixel(50, 222));
		// Three DOWN presses in all reach the sound entry, which starts off.
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		int soundOff = Game.pixel(50, 222);
		assertFalse(SoundManager.isSoundEnabled());
		Game.press(Game.FIRE);
		assertTrue(SoundManager.isSoundEnabled());
		assertNotEquals(soundOff, Game.pixel(50, 222));
		Game.press(Game.FIRE);
		assertFalse(SoundManager.isSoundEnabled());
		// A second FIRE restores both the setting and the exact label colour.
		assertEquals(soundOff, Game.pixel(50, 222));
	}

	@Test
	public void helpScrollsAndAboutOpensAndTheRightSoftKeyClosesThem() throws Exception {
		Game.start();
		int menu = Game.pixel(50, 222);
		for (int i = 0; i < 4; i++) {
			Game.press(Game.DOWN);
		}
		int helpEntry = Game.pixel(50, 222);
		Game.press(Game.FIRE);
		assertNotEquals(helpEntry, Game.pixel(50, 222));
		// Rows 60 to 159 of the help page are read before and after holding DOWN; they must differ
		// for the page to have scrolled.
		int[] top = new int[240 * 100];
		Game.screen.getRGB(top, 0, 240, 0, 60, 240, 100);
		Game.hold(Game.DOWN, 5);
		int[] scrolled = new int[240 * 100];
		Game.screen.getRGB(scrolled, 0, 240, 0, 60, 240, 100);
		assertFalse(java.util.Arrays.equals(top, scrolled));
		Game.press(Game.RIGHT_SOFT);
		assertEquals(helpEntry, Game.pixel(50, 222));
		Game.press(Game.DOWN);
		int aboutEntry = Game.pixel(50, 222);
		Game.press(Game.FIRE);
		assertNotEquals(aboutEntry, Game.pixel(50, 222));
		Game.press(Game.RIGHT_SOFT);
		assertEquals(aboutEntry, Game.pixel(50, 222));
		assertNotEquals(menu, aboutEntry);
	}

	@Test
	public void exitShowsTheExitPageThenThePortalThenEnds() throws Exception {
		Game.start();
		for (int i = 0; i < 6; i++) {
			Game.press(Game.DOWN);
		}
		Game.press(Game.FIRE);
		assertFalse(Effects.exitPrompted);
		Game.press(Game.LEFT_SOFT);
		assertTrue(Effects.exitPrompted);
		// Writing KeyState.pending directly hands one LEFT_SOFT to the next update.
		KeyState.pending = Game.LEFT_SOFT;
		assertEquals(100, Effects.update());
	}

	@Test
	public void moreGamesEndsAfterItsConfirmation() throws Exception {
		Game.start();
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.press(Game.RIGHT_SOFT);
		Game.press(Game.FIRE);
		KeyState.pending = Game.LEFT_SOFT;
		assertEquals(100, Effects.update());
	}
}
