/*
 * Tests combat, skills, quick-slot goods, death and levelling by driving the game headless through
 * Game (start, press, tick) and checking actor stats, state arrays and sampled screen pixels. Each
 * test first runs Game.pastOpening or Game.start, which builds a new canvas. It then writes stats
 * or positions straight into the shared PlayerUnit.instance, Effects actors and GameData before
 * ticking. The helpers place an enemy, tick until a condition holds, and look for given colours in
 * a box of the 240x320 screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CombatTest {
	// the HUD's combo label (HUD rect 13) and the damage glyph inks (sets 1..6: normal, then critical)
	private static final int COMBO_LABEL = 0xFF8000;
	private static final int[] DAMAGE_INKS = { 0xFFFF60, 0xFFD040, 0xFFA020, 0xFF6060, 0xE04040, 0xC02020 };

	// enemy 5 within the reach of the player (120, 240, facing right); enemy 6 out of the scene
	private static Actor enemyInReach() {
		Effects.lookup(6).clearFlags(24);
		Actor enemy = Effects.lookup(5);
		// x 150 is 30 to the right of the player's 120, on the same row.
		enemy.setPosition((short) 150, (short) 240);
		return enemy;
	}

	private static void tickUntil(java.util.concurrent.Callable<Boolean> done, int ticks) throws Exception {
		// done is checked before every tick, so nothing runs if it already holds; running out of
		// ticks fails nothing here, and callers assert afterwards.
		for (int i = 0; i < ticks && !done.call(); i++) {
			Game.tick(1);
		}
	}

	// one of the colours in the w x h screen area around (x, y)
	private static boolean shown(int x, int y, int w, int h, int... colours) {
		// Centres the box on (x, y) and clamps it inside the screen, e.g. x=10, w=60 gives -20,
		// then 0; x=230 gives 200, then 180.
		x = Math.max(0, Math.min(240 - w, x - w / 2));
		y = Math.max(0, Math.min(320 - h, y - h / 2));
		int[] rgb = new int[w * h];
		Game.screen.getRGB(rgb, 0, w, x, y, w, h);
		for (int i = 0; i < rgb.length; i++) {
			for (int colour : colours) {
				// Alpha is masked off because the colours are plain 24-bit RGB.
				if ((rgb[i] & 0xFFFFFF) == colour) {
					return true;
				}
			}
		}
		return false;
	}

	// a damage number over the actor's head
	private static boolean damageShownAbove(Actor actor) {
		// World position minus camera gives screen coordinates; the box sits 15 right of and 80
		// above the actor.
		return shown(actor.state[8] - Camera.getX() + 15, actor.state[9] - Camera.getY() - 80, 60, 30, DAMAGE_INKS);
	}

	// the "MISS" popup (glyph set 7, light blue) over the actor's head
	private static boolean missShownAbove(Actor actor) {
		return shown(actor.state[8] - Camera.getX(), actor.state[9] - Camera.getY() - 80, 60, 30, 0x80C0FF);
	}

	// the level-up banner (system effect 8, yellow) at the top of the view
	private static boolean levelUpShown() {
		int rgb = Game.pixel(120, 62);
		// Game.pixel already drops alpha, so >> 16 is red alone; yellow here means red and green
		// above 0xC0 and blue below 0x90.
		return (rgb >> 16) > 0xC0 && (rgb >> 8 & 0xFF) > 0xC0 && (rgb & 0xFF) < 0x90;
	}

	@Test
	public void attackHitsShowsTheDamageAndChainsTheComboWithItsCounter() throws Exception {
		Game.pastOpening();
		final PlayerUnit player = PlayerUnit.instance;
		final Actor enemy = enemyInReach();
		// High HP so the three-hit chain never fells the enemy.
		enemy.stats[1] = enemy.stats[2] = 1000;
		enemy.stats[15] = enemy.stats[18] = 0; // it does not strike back
		assertNotEquals(COMBO_LABEL, Game.pixel(218, 64));
		assertFalse(damageShownAbove(enemy));
		// Action expected after the first, second and third FIRE.
		int[] chain = { 2, 12, 17 };
		for (int i = 0; i < chain.length; i++) {
			final int hp = enemy.stats[2];
			Game.press(Game.FIRE);
			tickUntil(() -> enemy.stats[2] < hp, 12);
			assertEquals(chain[i], player.state[7]);
			assertTrue(enemy.stats[2] < hp);
			assertTrue(damageShownAbove(enemy));
			assertEquals(i + 1, player.comboCount);
			assertEquals(COMBO_LABEL, Game.pixel(218, 64));
			// Without this tick the next FIRE would come before the combo window opens.
			Game.tick(1); // the window opens on the frame after the hit
		}
		// Once the chain ends and the player is idle, the action is back to 0.
		tickUntil(() -> player.state[3] == 0, 20);
		assertEquals(0, player.state[7]);
	}

	@Test
	public void enemiesComeToAttackThenFallAndTheirSoulsAndExpLevelThePlayerUp() throws Exception {
		Game.pastOpening();
		final PlayerUnit player = PlayerUnit.instance;
		player.stats[8] = 0; // no dodge
		Effects.lookup(6).clearFlags(24);
		final Actor enemy = Effects.lookup(5);
		enemy.setPosition((short) 260, (short) 240);
		enemy.setMoveMode((short) 1);
		// The enemy starts 140 to the right with move mode 1; up to 150 ticks for its first hit.
		tickUntil(() -> player.stats[2] < 100, 150);
		// it decides at the end of each walk cycle, so it may have walked past the player first
		assertEquals(enemy.state[8] < player.state[8] ? 1 : 0, enemy.state[15]);
		assertTrue(Math.abs(enemy.state[8] - player.state[8]) < 40);
		assertTrue(player.stats[2] < 100);
		assertFalse(levelUpShown());
		int level = player.stats[9];
		int maxHp = player.stats[1];
		// With exp 20 and enemy HP 1, one hit fells it and 20 + 12 = 32 crosses the level
		// threshold.
		player.stats[10] = 20;
		enemy.stats[2] = 1;
		for (int i = 0; i < 100 && !enemy.testFlag(256); i++) {
			// Attacks only while idle and while the enemy lacks flag 128, first turning toward it
			// (0 when it is to the left, else 1).
			if (player.state[3] == 0 && !enemy.testFlag(128)) {
				player.setMoveMode((short) (enemy.state[8] < player.state[8] ? 0 : 1));
				Game.press(Game.FIRE);
			} else {
				Game.tick(1);
			}
		}
		assertTrue(enemy.testFlag(256));
		assertTrue(levelUpShown());
		assertEquals(32, player.stats[10]);
		assertEquals(level + 1, player.stats[9]);
		assertTrue(player.stats[1] > maxHp);
		int souls = player.stats[12];
		// Souls arrive over later ticks rather than at the fall.
		tickUntil(() -> player.stats[12] >= souls + 20, 60);
		assertEquals(souls + 20, player.stats[12]);
	}

	@Test
	public void quickSkillsCostMpTheSuperSkillNeedsVar89AndZeroSwitchesFormUnlessVar90() throws Exception {
		Game.pastOpening();
		final PlayerUnit player = PlayerUnit.instance;
		Effects.lookup(5).clearFlags(24);
		Effects.lookup(6).clearFlags(24);
		// key and MP before it; then the action played (0: refused) and the MP left; var 89 set before the last
		int[] keys = { Game.NUM7, Game.NUM9, Game.NUM9, Game.NUM1, Game.NUM1 };
		int[] mp = { 50, 40, 14, 50, 50 };
		int[] actions = { 20, 21, 0, 0, 22 };
		int[] mpLeft = { 40, 25, 14, 50, 20 };
		for (int i = 0; i < keys.length; i++) {
			if (i == 4) {
				Effects.setVar(89, 1);
			}
			player.stats[4] = mp[i];
			Game.press(keys[i]);
			assertEquals(actions[i], player.state[7]);
			assertEquals(mpLeft[i], player.stats[4]);
			// Each action must finish before the next key is read.
			tickUntil(() -> player.state[3] == 0, 30);
		}
		// Sampled before and after to see the HUD's form icon change.
		int form = Game.pixel(6, 6);
		int attack = player.stats[5];
		int defence = player.stats[6];
		Game.press(Game.NUM0);
		tickUntil(() -> player.state[3] == 0, 30);
		assertEquals(1, PlayerUnit.faction);
		assertEquals(PlayerUnit.defaultSkinB, player.state[6]);
		assertTrue(player.stats[5] < attack);
		assertTrue(player.stats[6] > defence);
		assertNotEquals(form, Game.pixel(6, 6));
		Effects.setVar(90, 1);
		Game.press(Game.NUM0);
		// With var 90 set, 0 starts no action and the faction stays 1.
		assertEquals(0, player.state[3]);
		Game.tick(10);
		assertEquals(1, PlayerUnit.faction);
	}

	@Test
	public void starAndPoundUseTheQuickSlotGoodsUntilTheSlotEmpties() throws Exception {
		Game.pastOpening();
		PlayerUnit player = PlayerUnit.instance;
		Effects.lookup(5).clearFlags(24);
		Effects.lookup(6).clearFlags(24);
		GameData.firstSlotGoods = GameData.getAllGoods()[0];
		GameData.addGoods(Goods.create(1));
		GameData.secondSlotGoods = GameData.getAllGoods()[1];
		// One tick paints both slots before their pixels are sampled.
		Game.tick(1);
		int slot1 = Game.pixel(48, 36);
		int slot2 = Game.pixel(72, 36);
		player.stats[2] = 30;
		player.stats[4] = 10;
		Game.press(Game.STAR);
		assertEquals(80, player.stats[2]);
		assertEquals(1, GameData.firstSlotGoods.count);
		Game.press(Game.POUND);
		assertEquals(40, player.stats[4]);
		assertNull(GameData.secondSlotGoods);
		assertEquals(0, GameData.countGoods(1));
		assertNotEquals(slot2, Game.pixel(72, 36));
		Game.press(Game.STAR);
		// 80 plus this heal is held at 100.
		assertEquals(100, player.stats[2]);
		assertNull(GameData.firstSlotGoods);
		assertEquals(0, GameData.countGoods(0));
		assertNotEquals(slot1, Game.pixel(48, 36));
	}

	@Test
	public void atHpZeroThePlayerFallsAndTheGameReturnsToTheMainMenu() throws Exception {
		Game.start();
		int[] menu = new int[240 * 320];
		// Menu snapshot taken before the run, compared after the death.
		Game.screen.getRGB(menu, 0, 240, 0, 0, 240, 320);
		Game.pastOpening();
		final PlayerUnit player = PlayerUnit.instance;
		player.stats[2] = 1;
		player.stats[8] = 0;
		enemyInReach();
		tickUntil(() -> player.stats[2] == 0, 100);
		// HP 0 puts the player in state 5; action 10 follows.
		assertEquals(5, player.state[3]);
		tickUntil(() -> player.state[7] == 10, 60);
		assertEquals(10, player.state[7]);
		tickUntil(() -> player.testFlag(256), 60);
		Game.tick(1);
		int[] screen = new int[240 * 320];
		Game.screen.getRGB(screen, 0, 240, 0, 0, 240, 320);
		// A return to the main menu must repaint it pixel for pixel.
		assertArrayEquals(menu, screen);
	}

	@Test
	public void damageIsAttackLessDefencePlusUpToTwoAtLeastOneAndACriticalDoubles() throws Exception {
		Game.pastOpening();
		PlayerUnit player = PlayerUnit.instance;
		Enemy enemy = (Enemy) Effects.lookup(5);
		// player's attack, critical per mille; the least and most damage dealt to the enemy (defence 2)
		int[][] cases = { { 12, 0, 10, 12 }, { 1, 0, 1, 1 }, { 12, 1000, 22, 24 } };
		for (int[] c : cases) {
			player.stats[5] = c[0];
			player.stats[7] = c[1];
			// Indexed by damage dealt; 60 hits must show every value in the range.
			boolean[] seen = new boolean[c[3] + 1];
			for (int i = 0; i < 60; i++) {
				// HP reset each time so dealt is one hit alone.
				enemy.stats[1] = enemy.stats[2] = 1000;
				enemy.onHit(player);
				int dealt = 1000 - enemy.stats[2];
				assertTrue(dealt >= c[2] && dealt <= c[3]);
				seen[dealt] = true;
			}
			for (int d = c[2]; d <= c[3]; d++) {
				assertTrue(seen[d]);
			}
		}
		// the player takes the enemy's attack less its defence (4), at least 1, no roll
		int[][] taken = { { 8, 4 }, { 3, 1 } };
		for (int[] t : taken) {
			enemy.stats[5] = t[0];
			player.stats[2] = 100;
			player.onHit(enemy);
			assertEquals(100 - t[1], player.stats[2]);
		}
	}

	@Test
	public void thePlayerDodgesAnAttackThatReachesItByItsDodgeChanceAndTakesNoDamage() throws Exception {
		Game.pastOpening();
		final PlayerUnit player = PlayerUnit.instance;
		Actor enemy = enemyInReach();
		enemy.setPosition((short) 132, (short) 240);
		enemy.stats[15] = 0; // plain attacks only (skill A darkens the screen)
		// Dodge 1000 per mille means every reaching attack is dodged.
		player.stats[8] = 1000;
		tickUntil(() -> player.state[3] == 16, 60);
		assertEquals(16, player.state[3]);
		assertEquals(14, player.state[7]);
		assertTrue(missShownAbove(player));
		tickUntil(() -> player.state[3] == 0, 60);
		// Further ticks confirm dodged attacks left HP at 100.
		Game.tick(40);
		assertEquals(100, player.stats[2]);
		player.stats[8] = 0;
		tickUntil(() -> player.stats[2] < 100, 100);
		assertEquals(5, player.state[3]);
		assertFalse(missShownAbove(player));
	}

	// the enemy falls (phase 8) and its exp is counted
	private static void fall(final Actor enemy) throws Exception {
		// Flags 8, 16 and 128 set directly, skipping the hits that would set them.
		enemy.state[2] = 8 | 16 | 128;
		enemy.setPhase((short) 8);
		enemy.startAction((short) 10, enemy.state[15]);
		tickUntil(() -> enemy.testFlag(256), 20);
		assertTrue(enemy.testFlag(256));
	}

	@Test
	public void aFallenEnemysExpRaisesTheLevelPastEachThresholdItExceedsButNeverPastTheLast() throws Exception {
		Game.pastOpening();
		PlayerUnit player = PlayerUnit.instance;
		Effects.lookup(6).clearFlags(24);
		Actor enemy = Effects.lookup(5);
		// exp before the enemy's 12; then level, max HP, attack, exp of this level's start and end
		int[][] cases = { { 18, 1, 100, 12, 0, 30 }, { 140, 4, 145, 21, 150, 250 }, { 32755, 10, 235, 39, 1600, 32767 },
				{ 32767, 10, 235, 39, 1600, 32767 } };
		for (int[] c : cases) {
			int level = player.stats[9];
			player.stats[10] = c[0];
			player.stats[2] = 1;
			fall(enemy);
			assertEquals(c[0] + 12, player.stats[10]);
			assertEquals(c[1], player.stats[9]);
			assertEquals(c[2], player.stats[1]);
			assertEquals(c[3], player.stats[5]);
			assertEquals(c[4], player.stats[15]);
			assertEquals(c[5], player.stats[11]);
			// HP refills to the new max only on a level-up; otherwise it stays at 1.
			assertEquals(c[1] > level ? c[2] : 1, player.stats[2]);
		}
	}
}
