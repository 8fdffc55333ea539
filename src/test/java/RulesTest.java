/*
 * Tests game rules away from the menus: key masks with their pressed, held and double-tap states,
 * chance rolls, the depth-sorted draw queue, the goods inventory and its save format, skill tree
 * unlocks, the archive table format, and a full save and load through the record stores. poll
 * simulates frames of input by writing a mask to KeyState.pending and polling once per tick. Probe
 * is a bare Actor that appends its id to drawn when drawn, so the draw order can be read as a
 * string.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.Test;

public class RulesTest {
	/**
	 * pending is set again before every poll, so the same mask is seen on each tick; a mask of 0
	 * means every key is up.
	 */
	static void poll(int keys, int ticks) {
		for (int i = 0; i < ticks; i++) {
			KeyState.pending = keys;
			KeyState.poll();
		}
	}

	@Test
	public void keysArePressedOnceHeldWhileDownAndDoubleTappedWithinSixTicks() {
		// Raw code 5 and KEY_NUM5 both give FIRE; codes 6 and 7 give the soft keys.
		assertEquals(Game.FIRE, KeyState.keyToMask(5));
		assertEquals(Game.FIRE, KeyState.keyToMask(Canvas.KEY_NUM5));
		assertEquals(Game.UP, KeyState.keyToMask(Canvas.KEY_NUM2));
		assertEquals(Game.LEFT_SOFT, KeyState.keyToMask(6));
		assertEquals(Game.RIGHT_SOFT, KeyState.keyToMask(7));
		KeyState.reset();
		poll(Game.FIRE, 1);
		assertTrue(KeyState.isPressed(Game.FIRE));
		assertTrue(KeyState.isHeld(Game.FIRE));
		assertFalse(KeyState.isDoubleTapped(Game.FIRE));
		poll(Game.FIRE, 1);
		assertFalse(KeyState.isPressed(Game.FIRE));
		assertTrue(KeyState.isHeld(Game.FIRE));
		// A release followed by a press within the window makes the second press a double tap.
		poll(0, 1);
		assertFalse(KeyState.isHeld(Game.FIRE));
		poll(Game.FIRE, 1);
		assertTrue(KeyState.isDoubleTapped(Game.FIRE));
		poll(0, 1);
		assertFalse(KeyState.isDoubleTapped(Game.FIRE));
		// a click ends the pair: the next tap starts a new one
		poll(Game.FIRE, 1);
		assertFalse(KeyState.isDoubleTapped(Game.FIRE));
		// Four idle ticks, then the press: it comes five ticks after the previous tap, inside the
		// six-tick window, so the two pair.
		poll(0, 4);
		poll(Game.FIRE, 1);
		assertTrue(KeyState.isDoubleTapped(Game.FIRE));
		poll(0, 1);
		poll(Game.FIRE, 1);
		// Five idle ticks put this press six ticks after the last one, which is outside the
		// window.
		poll(0, 5);
		poll(Game.FIRE, 1);
		assertFalse(KeyState.isDoubleTapped(Game.FIRE));
		// another key in between is no double tap
		poll(0, 1);
		poll(Game.LEFT, 1);
		poll(0, 1);
		poll(Game.FIRE, 1);
		assertFalse(KeyState.isDoubleTapped(Game.FIRE));
		KeyState.reset();
	}

	/**
	 * Shared buffer that Probe.draw appends to; each test clears it before drawing.
	 */
	static final StringBuilder drawn = new StringBuilder();

	// an actor that notes its id when drawn
	static final class Probe extends Actor {
		/**
		 * state[1] holds the id that draw appends.
		 */
		Probe(int id) {
			state = new short[20];
			state[1] = (short) id;
			state[2] = 16;
		}

		/**
		 * The other overrides do nothing or pass values through, since drawing is all this actor
		 * is used for.
		 */
		public void prepare() {
		}

		public short encodeShort(short i) {
			return i;
		}

		public byte encodeByte(short i) {
			return (byte) i;
		}

		public boolean runStep(short phase) {
			return false;
		}

		public void draw(Graphics g, int x, int y) {
			drawn.append(state[1]);
		}
	}

	@Test
	public void aChanceOfOneInTwoSucceedsAboutHalfTheTime() {
		// 1000 rolls at one in two should land within 100 of 500; a fair roll strays that far only
		// very rarely.
		int won = 0;
		for (int i = 0; i < 1000; i++) {
			if (GameUtil.rollChance(1, 2)) {
				won++;
			}
		}
		assertTrue(won > 400 && won < 600);
	}

	@Test
	public void theDrawQueueDrawsByDepthThenByYWithDepthMinusOneLast() {
		// A fresh 64-slot actor table keeps the probes out of the scene's actors; the old table is
		// put back at the end.
		Actor[] actors = Effects.actors;
		Effects.actors = new Actor[64];
		for (int id = 1; id <= 7; id++) {
			Effects.register(new Probe(id));
		}
		// Each row is id, y, depth. Depth 0 draws first (3). Depth 1 goes by y: 2 and 6 both at y
		// 10 in the order added, then 1 at y 50. Then depth 2 (5), and depth -1 last by y, 7 at -5
		// before 4 at 0. That gives "3261574".
		int[][] adds = { { 1, 50, 1 }, { 2, 10, 1 }, { 3, 90, 0 }, { 4, 0, -1 }, { 5, 30, 2 }, { 6, 10, 1 },
				{ 7, -5, -1 } };
		DrawQueue.reset();
		for (int i = 0; i < adds.length; i++) {
			assertTrue(DrawQueue.add((short) adds[i][0], (byte) 0, (short) 0, (short) adds[i][1], (short) adds[i][2]));
		}
		drawn.setLength(0);
		// Probe ignores the Graphics, so null is enough here.
		DrawQueue.drawAll(null);
		assertEquals("3261574", drawn.toString());
		// After clear, a second drawAll draws nothing.
		DrawQueue.clear();
		drawn.setLength(0);
		DrawQueue.drawAll(null);
		assertEquals("", drawn.toString());
		Effects.actors = actors;
	}

	@Test
	public void goodsStackAreTakenAwayAndKeepTheirQuickSlotsThroughSaveAndLoad() throws Exception {
		// The goods and equipment definitions load before any are created.
		Goods.loadAll();
		Equipment.load();
		GameData.clearInventory();
		// Both adds of good 0 stack into one entry and the null add is ignored, leaving two
		// entries.
		GameData.addGoods(Goods.create(0));
		GameData.addGoods(Goods.create(2));
		GameData.addGoods(Goods.create(0));
		GameData.addGoods(null);
		assertEquals(2, GameData.getAllGoods().length);
		assertEquals(2, GameData.countGoods(0));
		GameData.removeGoods(0, 1);
		assertEquals(1, GameData.countGoods(0));
		// Removing 5 from a stack of 1 takes it to 0 and drops the entry.
		GameData.removeGoods(2, 5);
		assertEquals(0, GameData.countGoods(2));
		assertEquals(1, GameData.getAllGoods().length);

		// Good 1 takes index 1 behind good 0, and quick slot 1 points at that entry.
		GameData.addGoods(Goods.create(1));
		GameData.firstSlotGoods = GameData.getAllGoods()[1];
		GameData.secondSlotGoods = null;
		GameData.equipment = Equipment.create(4);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GameData.save(new DataOutputStream(bytes));
		// The state is changed before the load so that each assert proves its value came from the
		// bytes.
		GameData.clearInventory();
		GameData.firstSlotGoods = null;
		GameData.secondSlotGoods = Goods.create(2);
		GameData.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		Goods[] goods = GameData.getAllGoods();
		assertEquals(2, goods.length);
		assertEquals(1, GameData.countGoods(0));
		assertEquals(1, GameData.countGoods(1));
		// The loaded quick slot is the inventory's own entry, the same object, not an equal copy.
		assertSame(goods[1], GameData.firstSlotGoods);
		assertEquals(1, GameData.firstSlotGoods.id);
		assertNull(GameData.secondSlotGoods);
		assertEquals(4, GameData.equipment.id);
		// a game saved with no weapon loads with none, whatever was equipped before
		GameData.equipment = null;
		bytes.reset();
		GameData.save(new DataOutputStream(bytes));
		GameData.equipment = Equipment.create(4);
		GameData.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		assertNull(GameData.equipment);
	}

	@Test
	public void skillTreeNodesUnlockOnceAfterTheirPrerequisiteAndAddTheirBonuses() throws Exception {
		Game.newGame();
		PlayerUnit player = PlayerUnit.instance;
		SkillTree tree = GameData.skillTree;
		assertTrue(tree.isLocked(0));
		assertTrue(tree.canUnlock(0));
		assertFalse(tree.canUnlock(1));
		assertEquals(30, tree.getCost(0, (byte) 9));
		assertEquals(200, tree.getCost(8, (byte) 9));
		int attack = player.stats[5];
		int hp = player.stats[1];
		tree.unlock(0);
		assertFalse(tree.isLocked(0));
		assertFalse(tree.canUnlock(0));
		assertTrue(tree.canUnlock(1));
		assertEquals(attack + 3, player.stats[5]);
		// A second unlock of node 0 adds nothing: its bonus stays 3.
		tree.unlock(0);
		assertEquals(3, tree.bonuses[0]);
		tree.unlock(1);
		assertEquals(hp + 20, player.stats[1]);
		// node 6: attack +10 %
		tree.unlock(6);
		assertEquals(10, tree.bonuses[7]);
		// The percent applies after the flat bonus, with integer division: for an attack of 12,
		// (12 + 3) * 110 / 100 = 1650 / 100 = 16.
		assertEquals((attack + 3) * 110 / 100, player.stats[5]);
		// the weapon tree starts with its first node, the wooden staff, owned
		assertFalse(GameData.weaponTree.isLocked(0));
		assertTrue(GameData.weaponTree.canUnlock(1));
	}

	@Test
	public void archivesReadNamedShortAndStringTables() throws Exception {
		// Writes the archive format by hand. It opens with a table count; each table then has a
		// name, a type byte (0 for shorts, 1 for strings) and a group count. Each group has a row
		// count, and each row has a length followed by its values. Here table "nums" has two
		// groups, rows {7} and {-1, 32767, 5} in the first and none in the second.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(2);
		out.writeUTF("nums");
		out.writeByte(0);
		out.writeShort(2);
		out.writeShort(2);
		out.writeShort(1);
		out.writeShort(7);
		out.writeShort(3);
		out.writeShort(-1);
		out.writeShort(32767);
		out.writeShort(5);
		out.writeShort(0);
		out.writeUTF("words");
		out.writeByte(1);
		out.writeShort(1);
		out.writeShort(1);
		out.writeShort(2);
		out.writeUTF("\u77f3\u7334");
		out.writeUTF("b");
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		Archive archive = ArchiveReader.open(in);
		// open reads every byte: nothing is left in the stream.
		assertEquals(0, in.available());
		short[][][] nums = (short[][][]) archive.find("nums").data();
		assertEquals(2, nums.length);
		assertArrayEquals(new short[] { 7 }, nums[0][0]);
		assertArrayEquals(new short[] { -1, 32767, 5 }, nums[0][1]);
		assertEquals(0, nums[1].length);
		String[][][] words = (String[][][]) archive.find("words").data();
		assertArrayEquals(new String[] { "\u77f3\u7334", "b" }, words[0][0]);
		// A name that is not in the archive gives null.
		assertNull(archive.find("none"));
	}

	@Test
	public void aSavedGameLoadsBackWithPositionHpSoulsGoodsVariablesAndJournal() throws Exception {
		Game.pastOpening();
		MenusTest.deleteSaves();
		// After deleteSaves, slot 1 cannot be loaded.
		assertFalse(Effects.loadRecord("ssrg", 1));
		PlayerUnit player = PlayerUnit.instance;
		player.setPosition((short) 180, (short) 260);
		player.stats[2] = 33;
		player.stats[12] = 77;
		GameData.addGoods(Goods.create(2));
		Effects.setVar(60, 5);
		Effects.journalEntries.addElement(new int[] { 2 });
		// A cleared quick skill must come back null rather than refilled.
		player.quickSkills[1][1] = null;
		assertTrue(Effects.saveRecord("ssrg", 1));
		assertTrue(Effects.saveRecord("ssri", 1));
		assertTrue(Effects.loadRecord("ssri", 1));
		assertEquals(GameUtil.today(), Effects.savedName);
		assertEquals(1, Effects.savedLevel);

		// Through the main menu, DOWN and FIRE open Continue, FIRE loads slot 1, and twelve ticks
		// let the load finish.
		Game.start();
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		Game.press(Game.FIRE);
		Game.tick(12);
		player = PlayerUnit.instance;
		assertEquals(180, player.state[8]);
		assertEquals(260, player.state[9]);
		assertEquals(33, player.stats[2]);
		assertEquals(77, player.stats[12]);
		// The opening's two of good 0 come back with the added good 2, and the journal keeps the
		// opening's entry plus the added one.
		assertEquals(2, GameData.countGoods(0));
		assertEquals(1, GameData.countGoods(2));
		assertEquals(5, Effects.getVar(60));
		assertEquals(2, Effects.journalEntries.size());
		assertEquals(2, ((int[]) Effects.journalEntries.elementAt(1))[0]);
		assertNull(player.quickSkills[1][1]);
	}
}
