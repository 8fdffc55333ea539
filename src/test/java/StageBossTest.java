/*
 * Tests the scene's fights: a stage that locks the camera until its enemies fall, and two bosses
 * in an arena. only clears flag bits 8 and 16 (24) on the named actors. arena takes the player to
 * x 820 to bring the bosses. red checks a pixel for a strong red channel. strike places the idle
 * player 34 to the left of a foe and presses FIRE. Fights are steered by setting stats[2] and
 * positions directly, then ticking and checking state[3], state[7] and the flag bits.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StageBossTest {
	private static final int GREEN = 0x30C030, RED = 0xE02020, TROUGH = 0x383838;

	// the other fighters of the scene leave the ground to the ones under test
	private static void only(int... others) {
		for (int id : others) {
			Effects.lookup(id).clearFlags(24);
		}
	}

	// the player enters the boss arena, which brings both bosses; the other fighters leave the ground
	private static void arena(int y, int... others) {
		only(5, 6);
		Effects.player.setPosition((short) 820, (short) y);
		Game.tick(2);
		only(others);
	}

	private static boolean red(int x, int y) {
		int c = Game.pixel(x, y);
		// Red when the red byte exceeds green by more than 60.
		return (c >> 16 & 255) > (c >> 8 & 255) + 60;
	}

	// the player, idle, attacks the foe from its left; the blow has landed when this returns
	private static void strike(Actor foe) {
		Actor player = Effects.player;
		// Waits up to 20 ticks for the player's state[3] to come back to 0 before the blow.
		for (int i = 0; i < 20 && player.state[3] != 0; i++) {
			Game.tick(1);
		}
		player.setPosition((short) (foe.state[8] - 34), foe.state[9]);
		player.setMoveMode((short) 1);
		Game.press(Game.FIRE);
		// Three ticks let the blow land.
		Game.tick(3);
	}

	@Test
	public void theStageLocksTheCameraShowsItsBannerAndFreesTheCameraWhenItsEnemiesFall() throws Exception {
		Game.pastOpening();
		only(5, 6, 13, 17);
		// enemy 11, the last to fall, comes back once before the stage is cleared
		Stage stage = (Stage) Effects.lookup(8);
		stage.state[18] = 1;
		stage.prepare();
		Effects.player.setPosition((short) 580, (short) 240);
		Game.tick(1);
		// No red at the banner spot before the player enters; holding RIGHT crosses in, sets var
		// 60 and limits the camera to 560 to 800.
		assertFalse(red(60, 70));
		Game.hold(Game.RIGHT, 10);
		assertEquals(1, Effects.getVar(60));
		assertArrayEquals(new short[] { 560, 0, 800, 480 }, Camera.getLimits());
		assertTrue(red(60, 70));
		Game.tick(2);
		// Enemy 11 comes twice: once before and once after its return.
		for (int id : new int[] { 12, 11, 11 }) {
			Actor enemy = Effects.lookup(id);
			// Waits up to 40 ticks for each enemy to come out with HP above 0, then sets its HP to
			// 1 so one blow takes it to 0.
			for (int i = 0; i < 40 && enemy.stats[2] == 0; i++) {
				Game.tick(1);
			}
			assertEquals(24, enemy.state[2] & 24);
			enemy.stats[2] = 1;
			strike(enemy);
			assertEquals(0, enemy.stats[2]);
		}
		assertEquals(0, Effects.getVar(89));
		// Thirty ticks after the last fall, var 89 is 1 and the limits widen to 0 to 960.
		Game.tick(30);
		assertEquals(1, Effects.getVar(89));
		assertArrayEquals(new short[] { 0, 0, 960, 480 }, Camera.getLimits());
	}

	@Test
	public void theUnitBossShowsItsBarAnswersHitsWithSpellsAndRagesAndCallsItsMinionsAtEachThreshold() throws Exception {
		Game.pastOpening();
		Unit boss = (Unit) Effects.lookup(13);
		PlayerUnit player = PlayerUnit.instance;
		assertNotEquals(GREEN, Game.pixel(130, 55));
		arena(260, 17);
		player.setPosition((short) 790, (short) 260);
		boss.setPosition((short) 880, (short) 260);
		Game.tick(2);
		assertEquals(13, Effects.getVar(41));
		assertEquals(GREEN, Game.pixel(130, 55));
		// a hit left unanswered raises the first spell's chance by its step, until a spell fires
		int hits = 0;
		int chance;
		do {
			// Each pass resets phase, action and full HP, reads the first spell's chance, then
			// lands a hit.
			boss.setPhase((short) 0);
			boss.startAction((short) 0, boss.state[15]);
			boss.stats[2] = boss.stats[1];
			chance = boss.skillParams[0][2];
			boss.onHit(player);
			hits++;
			assertTrue(hits < 10);
		} while (boss.state[3] != 4);
		// The chance is read before each hit. It starts at 0 and grows by 10 per unanswered hit,
		// so a spell on the third hit reads 20 = 10 * (3 - 1).
		assertEquals(10 * (hits - 1), chance);
		// Action 13 is the first spell, whose chance drops back to 0 when it fires. Action 12 is
		// the second: the first still takes its step while the second's chance drops to 0.
		if (boss.state[7] == 13) {
			assertEquals(0, boss.skillParams[0][2]);
		} else {
			assertEquals(12, boss.state[7]);
			assertEquals(chance + 10, boss.skillParams[0][2]);
			assertEquals(0, boss.skillParams[1][2]);
		}
		for (int i = 0; i < 20 && boss.state[3] == 4; i++) {
			Game.tick(1);
		}
		// HP is set one above each threshold, 80, 50 and 30 percent, so a single blow crosses it.
		for (int percent : new int[] { 80, 50, 30 }) {
			Effects.lookup(14).state[2] = 256;
			Effects.lookup(15).state[2] = 256;
			boss.setPosition((short) 880, (short) 260);
			boss.stats[2] = boss.stats[1] * percent / 100 + 1;
			boss.cooldown = 1000; // its own skills would break the player's blow
			Game.tick(1);
			assertNotEquals(15, boss.state[7]);
			strike(boss);
			for (int i = 0; i < 4 && boss.state[7] != 15; i++) {
				Game.tick(1);
			}
			// Action 15, the rage, follows the crossing within four ticks, and 16 ticks later both
			// minions are out.
			assertEquals(15, boss.state[7]);
			assertEquals(4, boss.state[3]);
			player.setPosition((short) 790, (short) 260);
			Game.tick(16);
			assertEquals(24, Effects.lookup(14).state[2] & 24);
			assertEquals(24, Effects.lookup(15).state[2] & 24);
		}
		// Under 30% the bar shows red at its left end and the trough at x 130.
		assertEquals(RED, Game.pixel(30, 55));
		assertEquals(TROUGH, Game.pixel(130, 55));
	}

	@Test
	public void theHidingBossVanishesAfterItsRageUntilItsMinionsFall() throws Exception {
		Game.pastOpening();
		arena(420, 13);
		Unit boss = (Unit) Effects.lookup(17);
		PlayerUnit player = PlayerUnit.instance;
		boss.setPosition((short) 780, (short) 420);
		boss.cooldown = 1000; // its own skills would break the player's blow
		// HP one above 80% so the blow crosses the first threshold.
		boss.stats[2] = boss.stats[1] * 80 / 100 + 1;
		strike(boss);
		for (int i = 0; i < 4 && boss.state[7] != 15; i++) {
			Game.tick(1);
		}
		assertEquals(15, boss.state[7]);
		short x = boss.state[8];
		short y = boss.state[9];
		player.setPosition((short) 680, (short) 420);
		// Within 20 ticks of the rage the boss reaches state 13, parked at (-100, -100) with flag
		// 16 clear, and it stays there while its minions live.
		for (int i = 0; i < 20 && boss.state[3] != 13; i++) {
			Game.tick(1);
		}
		assertEquals(-100, boss.state[8]);
		assertEquals(-100, boss.state[9]);
		assertFalse(boss.testFlag(16));
		Game.tick(10);
		assertEquals(13, boss.state[3]);
		// Killing minions 18 and 19 through onHit at HP 1 brings the boss back to where it
		// vanished, in state 12.
		for (int id = 18; id <= 19; id++) {
			Enemy minion = (Enemy) Effects.lookup(id);
			assertEquals(24, minion.state[2] & 24);
			minion.stats[2] = 1;
			minion.onHit(player);
		}
		for (int i = 0; i < 40 && boss.state[3] != 12; i++) {
			Game.tick(1);
		}
		assertEquals(12, boss.state[3]);
		assertEquals(x, boss.state[8]);
		assertEquals(y, boss.state[9]);
		assertTrue(boss.testFlag(16));
		assertEquals(14, boss.state[7]);
	}

	@Test
	public void theBossArenaWaitsForThePlayerThenLocksTheCameraShortOfTheExitUntilBothBossesFall() throws Exception {
		Game.pastOpening();
		only(5, 6);
		Actor player = Effects.player;
		for (int id : new int[] { 13, 14, 15, 17, 18, 19 }) {
			assertEquals(0, Effects.lookup(id).state[2] & 24);
		}
		player.setPosition((short) 790, (short) 260);
		// Walking right from x 790 enters the arena: both bosses come out, var 41 becomes 13 and
		// the camera is held to 700 to 940.
		Game.hold(Game.RIGHT, 8);
		assertEquals(24, Effects.lookup(13).state[2] & 24);
		assertEquals(24, Effects.lookup(17).state[2] & 24);
		assertEquals(13, Effects.getVar(41));
		assertArrayEquals(new short[] { 700, 0, 940, 480 }, Camera.getLimits());
		only(13, 17);
		Game.hold(Game.RIGHT, 40);
		// The lock keeps the player at or below x 940, short of the exit.
		assertTrue(player.state[8] > 930 && player.state[8] <= 940);
		assertSame(player, Effects.player);
		for (int id : new int[] { 13, 17 }) {
			// Both bosses are put out of the fight through state[2]; two ticks later var 41 is 0,
			// the limits widen, and walking right reaches the exit.
			Effects.lookup(id).state[2] = 256;
		}
		Game.tick(2);
		assertEquals(0, Effects.getVar(41));
		assertArrayEquals(new short[] { 0, 0, 960, 480 }, Camera.getLimits());
		Game.hold(Game.RIGHT, 6);
		Game.tick(14);
		assertTrue(Effects.player instanceof UnitGroup);
	}
}
