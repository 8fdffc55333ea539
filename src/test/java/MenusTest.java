/*
 * Exercises the in-game menus: pause, the five-panel game menu, items with quick slots, the weapon
 * and skill trees, the shop, the save statue, and loading a save through Continue. Screens are
 * told apart by background colours sampled at fixed pixels, and by comparing rectangles read with
 * region; inked tells whether a rectangle holds anything but its background. The tests write
 * straight into static game state (PlayerUnit stats, GameData inventory and trees, Effects
 * variables and records) to set up each case, then read it back. deleteSaves empties slots 1 and 2
 * so the save tests start from unused slots.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class MenusTest {
	/**
	 * Backgrounds that identify each screen when sampled near a corner.
	 */
	static final int PAUSE_BG = 0x2E4A2E, DIALOG_BG = 16050123, MAIN_BG = 0x1E2A5A, SHOP_BG = 0x3A1E4A,
			SAVE_BG = 0x1E3A4A;
	// game-menu panels: status, weapon tree, skill tree, items, journal
	static final int[] PANELS = { 0x203838, 0x382818, 0x182838, 0x283018, 0x302030 };
	/**
	 * NODE_MARK and PLATE are the node colours before and after an unlock, PLATE also backs
	 * journal rows, and HP and TROUGH are the bar at (130, 74) when full and when emptied there.
	 */
	static final int NODE_MARK = 0x40B040, CLOSED_TAB = 0x505050, PLATE = 0x505068, HP = 0xE02020, TROUGH = 0x383838;

	@Test
	public void pauseMenuContinuesSwitchesSoundShowsHelpAndGoesBackToTheMainMenuAfterConfirming() throws Exception {
		Game.pastOpening();
		Actor player = Effects.player;
		// state[8] is the x the tests watch: holding RIGHT must leave it unchanged while paused
		// and move it once play resumes.
		int x = player.state[8];
		Game.press(Game.LEFT_SOFT);
		assertEquals(PAUSE_BG, Game.pixel(5, 5));
		Game.hold(Game.RIGHT, 5);
		assertEquals(x, player.state[8]);
		Game.press(Game.FIRE);
		assertNotEquals(PAUSE_BG, Game.pixel(5, 5));
		Game.hold(Game.RIGHT, 5);
		assertTrue(player.state[8] > x);

		// The second pause entry switches sound; its label rectangle is read before each FIRE to
		// prove the text changes and then comes back exactly.
		Game.press(Game.LEFT_SOFT);
		Game.press(Game.DOWN);
		boolean sound = SoundManager.isSoundEnabled();
		int[] label = region(60, 132, 120, 28);
		Game.press(Game.FIRE);
		assertEquals(!sound, SoundManager.isSoundEnabled());
		assertFalse(java.util.Arrays.equals(label, region(60, 132, 120, 28)));
		Game.press(Game.FIRE);
		assertEquals(sound, SoundManager.isSoundEnabled());
		assertArrayEquals(label, region(60, 132, 120, 28));
		// The third entry opens a dialog that RIGHT_SOFT closes back to pause; the fourth opens
		// one where LEFT_SOFT confirms the return to the main menu.
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(DIALOG_BG, Game.pixel(5, 5));
		Game.press(Game.RIGHT_SOFT);
		assertEquals(PAUSE_BG, Game.pixel(5, 5));
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(DIALOG_BG, Game.pixel(5, 5));
		Game.press(Game.LEFT_SOFT);
		assertEquals(MAIN_BG, Game.pixel(5, 5));
	}

	@Test
	public void gameMenuShowsTheStatusOfBothFormsAndTheJournalAndShutsTheTreesUntilVar88() throws Exception {
		Game.pastOpening();
		PlayerUnit player = PlayerUnit.instance;
		Game.press(Game.RIGHT_SOFT);
		assertEquals(PANELS[0], Game.pixel(8, 36));
		assertEquals(HP, Game.pixel(130, 74));
		// Half HP empties the right half of the bar, and (130, 74) lies in that half, so one tick
		// redraws it in the trough colour.
		player.stats[2] = player.stats[1] / 2;
		Game.tick(1);
		assertEquals(TROUGH, Game.pixel(130, 74));
		// the weapon and skill tabs are shut and skipped while var 88 is 0
		Effects.setVar(88, 0);
		// From status, RIGHT jumps over both shut trees to items, and LEFT jumps back over them to
		// status.
		Game.press(Game.RIGHT);
		assertEquals(CLOSED_TAB, Game.pixel(55, 8));
		assertEquals(PANELS[3], Game.pixel(8, 36));
		Game.press(Game.LEFT);
		assertEquals(PANELS[0], Game.pixel(8, 36));
		Effects.setVar(88, 1);
		Game.press(Game.RIGHT);
		assertNotEquals(CLOSED_TAB, Game.pixel(55, 8));
		assertEquals(PANELS[1], Game.pixel(8, 36));
		// the journal: the opening's entry on the first row, nothing on the second
		Game.press(Game.LEFT);
		Game.press(Game.LEFT);
		Game.tick(5);
		assertEquals(PANELS[4], Game.pixel(8, 36));
		// The first row shows text on its plate; the second shows nothing but background.
		assertTrue(inked(region(14, 46, 200, 20), PLATE));
		assertFalse(inked(region(14, 74, 200, 20), PLATE));
		Game.press(Game.RIGHT_SOFT);
		// six entries: the cursor goes down to the sixth, on the last row of the second page
		for (int i = 0; i < 5; i++) {
			Effects.journalEntries.addElement(new int[] { 0 });
		}
		// Reopen the menu, step LEFT to the journal and enter its list, then walk the cursor down
		// five times to the sixth entry.
		Game.press(Game.RIGHT_SOFT);
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		for (int i = 0; i < 5; i++) {
			Game.press(Game.DOWN);
		}
		assertTrue(inked(region(190, 104, 18, 16), PLATE));
		assertFalse(inked(region(190, 48, 18, 16), PLATE));
		// Trim back to the opening's single entry so later steps see the journal as it was; the
		// two RIGHT_SOFT presses leave the list and the menu.
		Effects.journalEntries.setSize(1);
		Game.press(Game.RIGHT_SOFT);
		Game.press(Game.RIGHT_SOFT);
		// in form B, whose HP and MP run higher than form A's, the status page leaves them as they are
		PlayerUnit.faction = 1;
		player.recalcStats();
		player.stats[2] = player.stats[1];
		player.stats[4] = player.stats[3];
		Game.press(Game.RIGHT_SOFT);
		assertEquals(player.stats[1], player.stats[2]);
		assertEquals(player.stats[3], player.stats[4]);
		assertEquals(HP, Game.pixel(130, 74));
	}

	@Test
	public void itemsAreUsedOrPutIntoAQuickSlotWhichEmptiesWithThem() throws Exception {
		Game.pastOpening();
		PlayerUnit player = PlayerUnit.instance;
		// Low HP makes a potion's effect visible: one use takes 10 to 60.
		player.stats[2] = 10;
		// The opening gives two of good 0.
		assertEquals(2, GameData.countGoods(0));
		Game.press(Game.RIGHT_SOFT);
		for (int i = 0; i < 3; i++) {
			Game.press(Game.RIGHT);
		}
		assertEquals(PANELS[3], Game.pixel(8, 36));
		// FIRE enters the item list; the next presses pick good 0, choose the quick-slot action
		// and move to slot 2 before confirming.
		Game.press(Game.FIRE);
		// the potions into quick slot 2
		Game.press(Game.FIRE);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		assertNull(GameData.firstSlotGoods);
		assertEquals(0, GameData.secondSlotGoods.id);
		Game.press(Game.RIGHT_SOFT);
		// used one by one
		Game.press(Game.FIRE);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals(60, player.stats[2]);
		assertEquals(1, GameData.countGoods(0));
		assertEquals(1, GameData.secondSlotGoods.count);
		// The twenty ticks let the first use finish before the second.
		Game.tick(20);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		// Using the last potion empties slot 2 as well, so the slot follows its stack down to
		// nothing.
		assertEquals(0, GameData.countGoods(0));
		assertNull(GameData.secondSlotGoods);
	}

	@Test
	public void treesUnlockNodesForSoulsAndTheEquippedWeaponSetsTheAttack() throws Exception {
		Game.pastOpening();
		PlayerUnit player = PlayerUnit.instance;
		// 100 souls in stats[12]; attack in stats[5] is 12 before anything is equipped.
		player.stats[12] = 100;
		assertEquals(12, player.stats[5]);
		Game.press(Game.RIGHT_SOFT);
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		// weapon node 1 (30 souls): unlock, then equip it when asked
		assertEquals(NODE_MARK, Game.pixel(84, 64));
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		// Node 1 costs 30, so 100 - 30 = 70 souls remain.
		assertEquals(70, player.stats[12]);
		assertFalse(GameData.weaponTree.isLocked(1));
		// Once the message has gone the node shows the plate colour; the next FIRE equips its
		// weapon and attack rises from 12 to 17.
		Game.tick(10);
		assertEquals(PLATE, Game.pixel(84, 64));
		Game.press(Game.FIRE);
		assertEquals(1, GameData.equipment.id);
		assertEquals(17, player.stats[5]);
		// node 2 costs 45: too few souls
		player.stats[12] = 40;
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		// A refusal box covers (22, 138) and has gone twenty ticks later, with no souls spent and
		// the node still locked.
		assertNotEquals(PANELS[1], Game.pixel(22, 138));
		assertEquals(40, player.stats[12]);
		assertTrue(GameData.weaponTree.isLocked(2));
		Game.tick(20);
		assertEquals(PANELS[1], Game.pixel(22, 138));
		// back to node 0, the weapon owned from the start
		Game.press(Game.LEFT);
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		assertEquals(0, GameData.equipment.id);
		assertEquals(14, player.stats[5]);
		// skill node 0: 30 souls, attack +3
		Game.press(Game.RIGHT_SOFT);
		Game.press(Game.RIGHT);
		Game.press(Game.FIRE);
		assertEquals(NODE_MARK, Game.pixel(42, 64));
		Game.press(Game.FIRE);
		// 40 - 30 leaves 10 souls, and attack goes from 14 with weapon 0 to 17.
		assertEquals(10, player.stats[12]);
		assertEquals(17, player.stats[5]);
		Game.tick(10);
		assertEquals(PLATE, Game.pixel(42, 64));
	}

	@Test
	public void theShopkeeperOpensTheShopWhereGoodsCostSouls() throws Exception {
		Game.pastOpening();
		PlayerUnit player = PlayerUnit.instance;
		// At (220, 180) the player stands by the shopkeeper: the first FIRE starts the talk and
		// pauses, the second opens shop 0.
		player.setPosition((short) 220, (short) 180);
		Game.press(Game.FIRE);
		assertTrue(Effects.isPaused());
		Game.press(Game.FIRE);
		assertEquals(0, Effects.shopId);
		assertEquals(SHOP_BG, Game.pixel(5, 300));
		// the first good: 20 souls
		player.stats[12] = 30;
		int owned = GameData.countGoods(0);
		Game.press(Game.FIRE);
		// 30 - 20 = 10 souls left, and one more of good 0.
		assertEquals(10, player.stats[12]);
		assertEquals(owned + 1, GameData.countGoods(0));
		Game.tick(20);
		int box = Game.pixel(22, 138);
		// With 10 souls a second purchase fails: a box appears at (22, 138), and souls and goods
		// stay as they were.
		Game.press(Game.FIRE);
		assertNotEquals(box, Game.pixel(22, 138));
		assertEquals(10, player.stats[12]);
		assertEquals(owned + 1, GameData.countGoods(0));
		Game.tick(20);
		// Closing the shop gives control back, so holding RIGHT moves the player again.
		Game.press(Game.RIGHT_SOFT);
		assertNotEquals(SHOP_BG, Game.pixel(5, 300));
		int x = player.state[8];
		Game.hold(Game.RIGHT, 5);
		assertTrue(player.state[8] > x);
	}

	@Test
	public void theSaveStatueSavesIntoAnEmptySlotAtOnceAndAsksBeforeOverwriting() throws Exception {
		Game.pastOpening();
		deleteSaves();
		PlayerUnit player = PlayerUnit.instance;
		// The save statue is reached from (320, 180) in the same two FIRE presses as the
		// shopkeeper.
		player.setPosition((short) 320, (short) 180);
		Game.press(Game.FIRE);
		assertTrue(Effects.isPaused());
		Game.press(Game.FIRE);
		assertEquals(SAVE_BG, Game.pixel(5, 300));
		// The slot rectangle as drawn while empty; after the save it must differ.
		int[] unused = region(30, 92, 180, 56);
		Game.press(Game.FIRE);
		Game.tick(20);
		assertFalse(java.util.Arrays.equals(unused, region(30, 92, 180, 56)));
		// The "ssri" record of slot 1 holds the name shown for the save, the value of
		// GameUtil.today(), and the level.
		assertTrue(Effects.loadRecord("ssri", 1));
		assertEquals(GameUtil.today(), Effects.savedName);
		assertEquals(1, Effects.savedLevel);
		// slot 1 is used now: the question first, then the save
		player.stats[9] = 2;
		int slot = Game.pixel(22, 130);
		// The first FIRE only asks: the pixel changes while the record still says level 1. The
		// second FIRE writes level 2, taken from stats[9].
		Game.press(Game.FIRE);
		assertNotEquals(slot, Game.pixel(22, 130));
		Effects.loadRecord("ssri", 1);
		assertEquals(1, Effects.savedLevel);
		Game.press(Game.FIRE);
		Effects.loadRecord("ssri", 1);
		assertEquals(2, Effects.savedLevel);
		Game.tick(20);
		Game.press(Game.RIGHT_SOFT);
		assertNotEquals(SAVE_BG, Game.pixel(5, 300));
	}

	@Test
	public void continueListsTheSlotsAndLoadsTheChosenGameBackWhereItWasSaved() throws Exception {
		Game.pastOpening();
		deleteSaves();
		PlayerUnit player = PlayerUnit.instance;
		// A state that differs from a fresh game in every checked value: position, a second good,
		// both quick slots, weapon 3 and two unlocked nodes. Both records of slot 2 are then
		// written directly.
		player.setPosition((short) 300, (short) 200);
		GameData.addGoods(Goods.create(1));
		GameData.firstSlotGoods = GameData.getAllGoods()[1];
		GameData.secondSlotGoods = GameData.getAllGoods()[0];
		GameData.equipment = Equipment.create(3);
		GameData.weaponTree.unlock(3);
		GameData.skillTree.unlock(0);
		player.recalcStats();
		int attack = player.stats[5];
		Effects.saveRecord("ssrg", 2);
		Effects.saveRecord("ssri", 2);

		// Back at the main menu, DOWN then FIRE opens Continue on the save screen. FIRE on slot 1,
		// empty after deleteSaves, keeps that screen up; slot 2 is chosen next.
		Game.start();
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals(SAVE_BG, Game.pixel(5, 300));
		Game.press(Game.FIRE);
		assertEquals(SAVE_BG, Game.pixel(5, 300));
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.tick(12);
		PlayerUnit loaded = PlayerUnit.instance;
		// Loading builds a new player object and makes it the active actor.
		assertNotSame(player, loaded);
		assertSame(loaded, Effects.player);
		assertEquals(300, loaded.state[8]);
		assertEquals(200, loaded.state[9]);
		assertEquals(attack, loaded.stats[5]);
		assertEquals(1, GameData.firstSlotGoods.id);
		assertEquals(0, GameData.secondSlotGoods.id);
		assertEquals(3, GameData.equipment.id);
		assertFalse(GameData.weaponTree.isLocked(3));
		assertFalse(GameData.skillTree.isLocked(0));
		// var 88 came back too: the opening does not play again
		Game.tick(5);
		assertFalse(Effects.isPaused());
	}

	/**
	 * Each deleteRecordStore on a store that does not exist throws, and the exception is ignored,
	 * so the call works whether or not a slot was used.
	 */
	static void deleteSaves() {
		for (int slot = 1; slot <= 2; slot++) {
			for (String name : new String[] { "ssri", "ssrg" }) {
				try {
					RecordStore.deleteRecordStore(name + slot);
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * getRGB returns ARGB, so the alpha byte is masked off before comparing; any other colour
	 * means true, and an empty array gives false.
	 */
	static boolean inked(int[] rgb, int background) {
		for (int i = 0; i < rgb.length; i++) {
			if ((rgb[i] & 0xFFFFFF) != background) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Reads the w by h rectangle at (x, y) of Game.screen into a fresh array, with scanlength w so
	 * rows pack without gaps.
	 */
	static int[] region(int x, int y, int w, int h) {
		int[] rgb = new int[w * h];
		Game.screen.getRGB(rgb, 0, w, x, y, w, h);
		return rgb;
	}
}
