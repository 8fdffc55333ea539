import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

// Writes the UI layout and images MenuScreen reads (loadResourceMap, loadImagesFromFile, drawIcon,
// getCellRects, getCellRectsAt), big-endian:
//   resmap14.bin: short n; n entries (short len; len shorts):
//                   an image region {image, sx, sy, w, h} or a rect-only entry {-1, 0, 0, 0, w, h};
//                 short groups; per group short pages; per page short cells; per cell short len;
//                 len shorts = triples (entry, dx, dy), dx dy the entry's centre relative to the point
//                 the cell is drawn at (drawIconFull: the screen centre 120,160). getCellRects turns the
//                 rect-only entries of a cell, in order, into {img, x, y, w, h} on the screen.
//   resmap13.bin: short imageCount; short n; n records (short image; int length; PNG bytes).
// A cell is laid out in screen coordinates around an anchor (the point MenuScreen draws it at), so
// a panel's cells read as they appear on the 240x320 screen. The art is flat placeholder colour
// (digits and a few letters drawn with a 3x5 pixel font where numbers or keys are shown), packed
// into a few PNG sheets.
public final class UiResources {

	// ---- colours (ARGB) ----
	static final int MAIN_BG = 0xFF1E2A5A, TITLE = 0xFFD4A020, PAUSE_BG = 0xFF2E4A2E, PAUSE_ITEM = 0xFF5A7A5A;
	static final int MENU_BG = 0xFF4A3020, SHOP_BG = 0xFF3A1E4A, SAVE_BG = 0xFF1E3A4A, LOAD_BG = 0xFF202020;
	static final int TROUGH = 0xFF383838, PLATE = 0xFF505068, LIGHT_PLATE = 0xFFD0C8A0, SOULS = 0xFF80E0E0;
	static final int HP = 0xFFE02020, MP = 0xFF2050E0, EXP = 0xFFE0D020;
	static final int FORM_A = 0xFFE08020, FORM_B = 0xFF9040E0, KEY = 0xFF303030, WHITE = 0xFFFFFFFF;
	// main-menu entries by MENU_ORDER value: new game, continue, more games, sound on, sound off, help, about, exit
	static final int[] MENU_COLOURS = {0xFFE04040, 0xFF40C040, 0xFF4080E0, 0xFFE0E040, 0xFF909050,
			0xFF40D0D0, 0xFFD040D0, 0xFFE09040};
	// game-menu tabs: status, weapon tree, skill tree, items, journal
	static final int[] TAB_COLOURS = {0xFFE06060, 0xFFE0A040, 0xFF60C0E0, 0xFF60E060, 0xFFC080E0};
	/**
	 * Panel backgrounds in tab order: status, weapon tree, skill tree, items, journal.
	 */
	static final int[] PANEL_COLOURS = {0xFF203838, 0xFF382818, 0xFF182838, 0xFF283018, 0xFF302030};
	// the four equipment / stat rows
	static final int[] STAT_COLOURS = {0xFFC04040, 0xFF4080C0, 0xFF40A040, 0xFFC0A040};
	// glyph sets (4, t, 0..12) in MenuScreen.GLYPH_SIZES; set 7 is the miss popup (4, 7, 0..2)
	static final int[][] GLYPH_SIZES = {{6, 7}, {15, 14}, {15, 14}, {15, 14}, {13, 12}, {13, 12}, {13, 12},
			{0, 0}, {21, 23}};
	/**
	 * Index 7 is never read, and neither is its {0, 0} size, because glyphs() draws set 7 itself.
	 */
	static final int[] GLYPH_INK = {WHITE, 0xFFFFFF60, 0xFFFFD040, 0xFFFFA020, 0xFFFF6060, 0xFFE04040,
			0xFFC02020, 0, 0xFFFF8000};
	/**
	 * Every character here must also be in FONT_CHARS.
	 */
	static final String GLYPH_CHARS = "0123456789/+-";

	// 3x5 pixel font, rows top to bottom
	static final String FONT_CHARS = "0123456789/+-*#.ABEIMS";
	/**
	 * Entry i is the glyph for FONT_CHARS.charAt(i): fifteen bits, three per row, with '1' drawing
	 * a pixel.
	 */
	static final String[] FONT = {"111101101101111", "010110010010111", "111001111100111", "111001111001111",
			"101101111001001", "111100111001111", "111100111101111", "111001010010010", "111101111101111",
			"111101111001111", "001001010100100", "000010111010000", "000000111000000", "101010111010101",
			"101111101111101", "000000000000010", "010101111101101", "110101110101110", "111100111100111",
			"111010010010111", "101111111101101", "111100111001111"};

	/**
	 * Sheets are this wide, and a new sheet starts once the next tile would pass SHEET_H. Every
	 * tile here is at most 240x320.
	 */
	static final int SHEET_W = 512, SHEET_H = 1024;
	static final int PANEL_X = 4, PANEL_Y = 32, PANEL_W = 232, PANEL_H = 260; // game-menu content panel
	/**
	 * PX = 4 + 116 = 120 and PY = 32 + 130 = 162, so panel cells are anchored two pixels below the
	 * screen centre.
	 */
	static final int PX = PANEL_X + PANEL_W / 2, PY = PANEL_Y + PANEL_H / 2;  // its centre (PANEL_CENTER_X, PANEL_CENTER_Y)
	/**
	 * The centre (195, 25) anchors the slot-swap cells (1,13,k).
	 */
	static final int ANIM_X = 150, ANIM_Y = 0, ANIM_W = 90, ANIM_H = 50;     // HUD rect 7 (skill slots)

	// a flat rectangle of one colour, optionally with a label in the pixel font
	static final class Tile {
		final int w, h, fill, ink;
		final String label;
		/**
		 * The placement on the sheets, set by pack() and read by writeMap().
		 */
		int sheet, x, y;

		Tile(int w, int h, int fill, String label, int ink) {
			this.w = w;
			this.h = h;
			this.fill = fill;
			this.label = label;
			this.ink = ink;
		}
	}

	// a cell being laid out: triples (entry, dx, dy) relative to its anchor (cx, cy)
	final class Cell {
		final List<int[]> items = new ArrayList<int[]>();
		final int cx, cy;

		Cell(int cx, int cy) {
			this.cx = cx;
			this.cy = cy;
		}

		Cell img(int x, int y, int w, int h, int fill) {
			return img(x, y, w, h, fill, null, 0);
		}

		Cell img(int x, int y, int w, int h, int fill, String label, int ink) {
			return add(tile(w, h, fill, label, ink), x, y, w, h);
		}

		// a rect-only entry (the next rect of getCellRects)
		Cell rect(int x, int y, int w, int h) {
			return add(rectEntry(w, h), x, y, w, h);
		}

		// an image and a rect over it
		Cell box(int x, int y, int w, int h, int fill) {
			// The image comes before the rect, so a row of boxes adds one rect each, in order, to
			// getCellRects.
			return img(x, y, w, h, fill).rect(x, y, w, h);
		}

		private Cell add(int entry, int x, int y, int w, int h) {
			// Stores the rect's centre relative to the anchor, with w >> 1 rounding odd sizes
			// down. img(20, 40, 200, 70) in a screen cell (anchor 120,160) gives (0, -85).
			items.add(new int[]{entry, x + (w >> 1) - cx, y + (h >> 1) - cy});
			return this;
		}
	}

	/**
	 * An entry's id is its index in this list; rect-only entries are stored as {w, h}.
	 */
	private final List<Object> entries = new ArrayList<Object>(); // Tile, or int[]{w, h} for rect-only
	private final Map<String, Integer> entryIds = new HashMap<String, Integer>();
	/**
	 * Cells are keyed group << 16 | page << 8 | index. The map is sorted so that lastKey() gives
	 * the highest group and subMap() the range of one group or page.
	 */
	private final TreeMap<Integer, Cell> cells = new TreeMap<Integer, Cell>();

	private UiResources() {
	}

	/**
	 * pack() has to run before writeMap(), because it sets each tile's sheet and position, which
	 * the map records.
	 */
	public static void write(File dir) throws IOException {
		UiResources ui = new UiResources();
		ui.layout();
		List<BufferedImage> sheets = ui.pack();
		ui.writeMap(new File(dir, "resmap14.bin"));
		writeImages(new File(dir, "resmap13.bin"), sheets);
	}

	/**
	 * Entry ids are handed out in first-use order, so reordering these calls renumbers the
	 * entries. Both files are written from the same run, so they stay consistent.
	 */
	private void layout() {
		mainMenu();
		pauseMenu();
		gameMenu();
		hud();
		dialogs();
		loading();
		glyphs();
	}

	// ---- group 0: main menu (0,0), pause menu (0,1), main-menu entries (0,2), wipe (0,3), help (0,4) ----
	private void mainMenu() {
		// rects: [0] the entry above the selected one, [1] the selected entry, [2] the entry below
		screen(0, 0, 0).img(0, 0, 240, 320, MAIN_BG).img(20, 40, 200, 70, TITLE)
				.rect(60, 186, 120, 24).rect(40, 218, 160, 32).rect(60, 258, 120, 24);
		// (0,2,k) entry k selected, (0,2,k+8) unselected; k is a MENU_ORDER value (3 sound on, 4 sound off)
		for (int k = 0; k < 8; k++) {
			// Index k is the selected entry and k + 8 the unselected one at 45 percent brightness,
			// so page 2 uses indices 0..15.
			icon(0, 2, k, 160, 32, MENU_COLOURS[k], String.valueOf(k), WHITE);
			icon(0, 2, k + 8, 120, 24, shade(MENU_COLOURS[k], 45), String.valueOf(k), 0xFFA0A0A0);
		}
		// wipe edges, drawn at (x, 0): a strip down the whole screen centred on x
		cell(0, 3, 0, 0, 0).img(-4, 0, 8, 320, 0xFFA0A0A0);
		cell(0, 3, 1, 0, 0).img(-4, 0, 8, 320, 0xFF606060);
		// help / about (on a filled screen): [0] title, [1] frame, [2] text, [3] up arrow, [4] down arrow
		screen(0, 4, 0).rect(20, 6, 200, 18).rect(10, 26, 220, 270).rect(16, 36, 208, 250)
				.rect(112, 27, 16, 8).rect(112, 287, 16, 8);
		icon(0, 4, 1, 16, 8, 0xFF6060C0, "+", WHITE);
		icon(0, 4, 2, 16, 8, 0xFF6060C0, "-", WHITE);
	}

	private void pauseMenu() {
		// rects [0..3]: continue, sound, help, back to the main menu
		Cell c = screen(0, 1, 0).img(0, 0, 240, 320, PAUSE_BG);
		for (int i = 0; i < 4; i++) {
			c.box(60, 96 + i * 36, 120, 28, PAUSE_ITEM);
		}
	}

	// ---- group 1: game menu, its panels, shop, save, HUD ----
	private void gameMenu() {
		// (1,1,0): [0] content panel, [1] [2] footer plates, [3..7] tabs
		Cell menu = screen(1, 1, 0).img(0, 0, 240, 320, MENU_BG)
				.rect(PANEL_X, PANEL_Y, PANEL_W, PANEL_H).rect(4, 296, 116, 20).rect(120, 296, 116, 20);
		// Tab rects follow the three rects above, so tab i is rect [3 + i]. (1,9,i) is the
		// selected tab and (1,9,5 + i) the unselected one.
		for (int i = 0; i < 5; i++) {
			menu.rect(4 + i * 47, 4, 44, 24);
			icon(1, 9, i, 44, 24, TAB_COLOURS[i], String.valueOf(i), WHITE);          // selected tab
			icon(1, 9, 5 + i, 44, 24, shade(TAB_COLOURS[i], 40), String.valueOf(i), 0xFF909090);
		}
		// Index 10 is left undefined, so writeMap fills it with the empty pad entry.
		icon(1, 9, 11, 44, 24, 0xFF505050);                                          // tab not open yet
		icon(1, 12, 0, 116, 20, 0xFF605040);
		icon(1, 12, 1, 116, 20, 0xFF504060);
		statusPanel();
		weaponTree();
		skillTree();
		itemPanel();
		journalPanel();
		shop();
		save();
		// message box: [0] text
		screen(1, 15, 0).box(20, 136, 200, 44, 0xF0402060);
		// cursor trail (5,0,0..2), drawn centred on the trail points
		icon(5, 0, 0, 8, 8, WHITE);
		icon(5, 0, 1, 6, 6, 0xFFC0C0FF);
		icon(5, 0, 2, 4, 4, 0xFF8080FF);
	}

	/**
	 * The cell is anchored at the panel centre (120,162), so the background image gets offset
	 * (0,0).
	 */
	private Cell panel(int page, int colour) {
		return cell(1, page, 0, PX, PY).img(PANEL_X, PANEL_Y, PANEL_W, PANEL_H, colour);
	}

	private void statusPanel() {
		// (1,2,0): [0] form label, [1] HP bar, [2] HP text, [3] MP bar, [4] MP text, [5] EXP bar,
		// [6] EXP text, [7..10] form A stats, [11..14] form B stats, [15] level label, [16] level
		Cell c = panel(2, PANEL_COLOURS[0]).img(12, 70, 120, 8, TROUGH).img(12, 90, 120, 8, TROUGH)
				.img(12, 110, 120, 8, TROUGH).img(72, 130, 60, 14, FORM_A, "A", WHITE)
				.img(160, 130, 60, 14, FORM_B, "B", WHITE);
		for (int i = 0; i < 4; i++) {
			c.img(12, 150 + i * 22, 52, 16, STAT_COLOURS[i]);
		}
		c.rect(12, 40, 64, 20);
		// Bar and text rects alternate, giving HP bar [1], HP text [2], MP bar [3] and so on.
		for (int i = 0; i < 3; i++) {
			c.rect(12, 70 + i * 20, 120, 8).rect(140, 66 + i * 20, 92, 16);
		}
		// Form is the outer loop and row the inner: form A's four stats are rects [7..10], form
		// B's [11..14].
		for (int f = 0; f < 2; f++) {
			for (int i = 0; i < 4; i++) {
				c.rect(72 + f * 88, 150 + i * 22, 60, 16);
			}
		}
		c.rect(140, 40, 40, 20).rect(184, 40, 44, 20);
		icon(1, 2, 1, 120, 8, HP);
		icon(1, 2, 2, 120, 8, MP);
		icon(1, 2, 3, 120, 8, EXP);
		icon(1, 2, 4, 64, 20, FORM_A, "A", WHITE);
		icon(1, 2, 5, 64, 20, FORM_B, "B", WHITE);
		icon(1, 2, 6, 40, 20, 0xFF40A0A0);
	}

	private void weaponTree() {
		// (1,3,0): [0] souls, [1..16] nodes (4x4, node i at row i/4, column i%4),
		// [17] detail box at the top (nodes 9..15), [18] detail box at the bottom (nodes 0..8)
		Cell c = panel(3, PANEL_COLOURS[1]).img(110, 36, 36, 14, SOULS).rect(150, 36, 80, 14);
		for (int i = 0; i < 16; i++) {
			// Node i's plate sits at x 28 + (i % 4) * 52, y 60 + (i / 4) * 44, so node 5 is at
			// (80, 104). Being a box, node i is rect [1 + i].
			c.box(28 + i % 4 * 52, 60 + i / 4 * 44, 28, 28, PLATE);
		}
		c.rect(16, 36, 200, 100).rect(16, 190, 200, 100);
		icon(1, 3, 1, 12, 12, 0xFF202020);                 // cannot be unlocked yet
		icon(1, 3, 2, 24, 24, 0xFF40B040);                 // node state mark
		// (1,3,3) detail box, drawn at the centre of a 200x100 box: [0] the box, [1..20] four rows of
		// five pips, [21] name, [22] cost / state
		Cell d = cell(1, 3, 3, 100, 50).img(0, 0, 200, 100, 0xC0203040);
		for (int r = 0; r < 4; r++) {
			d.img(8, 26 + r * 18, 80, 10, STAT_COLOURS[r]);
		}
		d.rect(0, 0, 200, 100);
		// Row is outer and column inner, so pip k of row r is rect [1 + r * 5 + k].
		for (int r = 0; r < 4; r++) {
			for (int k = 0; k < 5; k++) {
				d.rect(96 + k * 20, 26 + r * 18, 14, 10);
			}
		}
		d.rect(8, 4, 120, 16).rect(128, 4, 64, 16);
		icon(1, 3, 4, 14, 10, 0xFFFFD040);                 // pip filled
		icon(1, 3, 5, 14, 10, 0xFF404040);                 // pip empty
		icon(1, 3, 6, 8, 8, 0xFF2080FF, "E", WHITE);       // equipped mark
	}

	private void skillTree() {
		// (1,4,0): [0] souls, [1..9] nodes (3x3, node i at row i/3, column i%3),
		// [10] description box at the top (nodes 6..8), [11] at the bottom (nodes 0..5)
		Cell c = panel(4, PANEL_COLOURS[2]).img(110, 36, 36, 14, SOULS).rect(150, 36, 80, 14);
		for (int i = 0; i < 9; i++) {
			// Node i sits at x 38 + (i % 3) * 68, y 60 + (i / 3) * 56.
			c.box(38 + i % 3 * 68, 60 + i / 3 * 56, 28, 28, PLATE);
		}
		c.rect(16, 40, 200, 80).rect(16, 206, 200, 80);
	}

	private void itemPanel() {
		// (1,5,0): [0] souls, [1..12] item slots (6 x 2), [13] name, [14] description, [15] [16] actions
		Cell c = panel(5, PANEL_COLOURS[3]).img(110, 36, 36, 14, SOULS).rect(150, 36, 80, 14);
		for (int i = 0; i < 12; i++) {
			c.box(14 + i % 6 * 36, 58 + i / 6 * 36, 32, 32, PLATE);
		}
		c.box(12, 136, 216, 18, LIGHT_PLATE).rect(12, 158, 216, 96).rect(60, 200, 120, 26).rect(60, 232, 120, 26);
		icon(1, 5, 1, 120, 26, 0xFFD06020);                // action selected
		icon(1, 5, 2, 120, 26, 0xFF603020);                // action
		// item / skill icons (1,10,id), id 0..31
		for (int id = 0; id < 32; id++) {
			// Ids 0..15 use brightness 0.95 and ids 16..31 use 0.6, while the hue advances by a
			// fixed step modulo 1. A two-digit label in an 18x18 tile draws at scale 2 (16 / 7).
			icon(1, 10, id, 18, 18, Color.HSBtoRGB(id * 0.381966f % 1f, 0.7f, id < 16 ? 0.95f : 0.6f),
					String.valueOf(id), WHITE);
		}
	}

	private void journalPanel() {
		// (1,6,0): [0..2] entry rows, [3] scroll bar (5 wide), [4] description
		Cell c = panel(6, PANEL_COLOURS[4]);
		for (int i = 0; i < 3; i++) {
			c.box(12, 44 + i * 28, 204, 24, PLATE);
		}
		c.box(224, 44, 5, 80, TROUGH).rect(12, 134, 216, 150);
		// scroll thumb top, middle, bottom: 5x3, drawn from their top-left corner
		corner(1, 14, 0, 5, 3, 0xFFE0E0E0);
		corner(1, 14, 1, 5, 3, 0xFFA0A0A0);
		corner(1, 14, 2, 5, 3, 0xFFE0E0E0);
	}

	private void shop() {
		// (1,7,0) full screen: [0] souls, [1..12] goods (6 x 2), [13] name, [14] description,
		// [15] price, [16] count owned
		Cell c = screen(1, 7, 0).img(0, 0, 240, 320, SHOP_BG).img(0, 0, 240, 30, shade(SHOP_BG, 60))
				.img(110, 8, 36, 14, SOULS).rect(150, 8, 84, 14);
		for (int i = 0; i < 12; i++) {
			c.box(14 + i % 6 * 36, 36 + i / 6 * 36, 32, 32, PLATE);
		}
		c.box(12, 112, 216, 20, 0xFF503060).box(12, 164, 216, 120, 0xFF281830)
				.box(12, 138, 108, 20, 0xFF604020).box(124, 138, 108, 20, 0xFF204060);
	}

	private void save() {
		// (1,8,0) full screen: [0] title, [1] [2] slots, [3] [4] slot 1 date and level, [5] [6] slot 2's
		screen(1, 8, 0).img(0, 0, 240, 320, SAVE_BG).rect(40, 20, 160, 30).rect(20, 80, 200, 80)
				.rect(20, 180, 200, 80).rect(30, 92, 180, 24).rect(30, 124, 180, 24).rect(30, 192, 180, 24)
				.rect(30, 224, 180, 24);
		// (1,8,1) overwrite question, full screen: [0] text line
		screen(1, 8, 1).img(20, 128, 200, 60, 0xF0603030).rect(20, 150, 200, 16);
		icon(1, 8, 2, 200, 80, 0xFFE0D090);                // slot selected
		icon(1, 8, 3, 200, 80, 0xFF908060);                // slot
		icon(1, 8, 4, 160, 30, 0xFF40A060);                // title: save
		icon(1, 8, 5, 160, 30, 0xFF4060A0);                // title: load
	}

	private void hud() {
		// (1,0,0) full screen: [0] HP bar, [1] MP bar, [2] EXP bar, [3] form icon, [4] spare,
		// [5] [6] soft-key labels, [7] skill slots (drawn with (1,13,i)), [8] [9] spare,
		// [10] [11] quick item slots (* and #), [12] boss HP bar, [13] combo label, [14] combo count,
		// [15] super skill slot
		screen(1, 0, 0).img(0, 0, 240, 50, 0x90000000)
				.img(38, 4, 80, 6, TROUGH).img(38, 12, 80, 5, TROUGH).img(38, 19, 80, 3, TROUGH)
				.rect(38, 4, 80, 6).rect(38, 12, 80, 5).rect(38, 19, 80, 3).rect(2, 2, 32, 32)
				.rect(2, 36, 32, 12).rect(0, 306, 28, 14).rect(212, 306, 28, 14)
				.rect(ANIM_X, ANIM_Y, ANIM_W, ANIM_H).rect(120, 2, 26, 10).rect(120, 14, 26, 10)
				.rect(38, 26, 20, 20).rect(62, 26, 20, 20).rect(20, 52, 120, 6).rect(214, 60, 24, 16)
				.rect(150, 56, 63, 24).rect(86, 26, 20, 20);
		icon(1, 0, 1, 80, 6, HP);
		icon(1, 0, 2, 80, 5, MP);
		icon(1, 0, 3, 80, 3, EXP);
		icon(1, 0, 4, 20, 20, 0xFF606060);                 // skill slot frame
		icon(1, 0, 5, 20, 20, 0xFF705030);                 // quick item slot frame
		icon(1, 0, 6, 20, 20, 0xFFC0A000);                 // super skill slot frame
		icon(1, 0, 7, 32, 32, FORM_A, "A", WHITE);
		icon(1, 0, 8, 32, 32, FORM_B, "B", WHITE);
		icon(1, 0, 9, 28, 14, 0xFF406080);                 // left soft key
		icon(1, 0, 10, 28, 14, 0xFF804060);                // right soft key
		String[] keys = {"*", "#", "7", "9"};
		for (int i = 0; i < 4; i++) {
			icon(1, 0, 11 + i, 8, 8, KEY, keys[i], WHITE);
		}
		icon(1, 0, 15, 120, 6, TROUGH);                    // boss bar back
		icon(1, 0, 16, 120, 6, 0xFF30C030);                // boss HP above 2/3
		icon(1, 0, 17, 120, 6, 0xFFE08020);                // between 1/3 and 2/3
		icon(1, 0, 18, 120, 6, 0xFFE02020);                // below 1/3
		icon(1, 0, 19, 8, 8, KEY, "1", WHITE);
		icon(1, 11, 0, 24, 16, 0xFFFF8000, "+", WHITE);    // combo label
		// (1,13,k) slot swap, eight steps around HUD rect 7's centre, four slot rects each:
		// [0] [1] this form's quick skills (keys 7, 9) in front, [2] [3] the other form's behind;
		// they cross over and trade places after step 4 (MenuScreen swaps the slots at step 5)
		int[][] home = {{154, 28}, {178, 28}, {196, 4}, {218, 4}};
		for (int k = 0; k < 8; k++) {
			Cell c = cell(1, 13, k, ANIM_X + ANIM_W / 2, ANIM_Y + ANIM_H / 2);
			for (int j = 0; j < 4; j++) {
				int[] from = home[j], to = home[j ^ 2];
				// From step 5 each slot interpolates back from its partner's home, so the swapped
				// content keeps moving the same way. Slots 0 and 2 both sit at (175, 16) at step
				// 4, and slot 0 is at (170, 19) at step 5.
				if (k >= 5) {
					from = home[j ^ 2];
					to = home[j];
				}
				// Each step moves k/8 of the way in integer steps, and k never reaches 8, so step
				// 7 stops 7/8 along. At k = 0, slot 0's rect sits at (154, 28), stored as (-31,
				// 13) from the anchor (195, 25).
				c.rect(from[0] + (to[0] - from[0]) * k / 8, from[1] + (to[1] - from[1]) * k / 8, 20, 20);
			}
		}
	}

	// ---- group 2: dialog frames at the bottom, each with [0] portrait, [1] text, [2] [3] small boxes ----
	private void dialogs() {
		dialog(2, 0, 0, 0xE0102848, 4, 72);       // DIALOG_LEFT_ID: portrait on the left
		dialog(2, 0, 1, 0xE0102848, 172, 4);      // DIALOG_RIGHT_ID: portrait on the right
		dialog(2, 1, 0, 0xE0284010, -1, 8);       // DIALOG_UP_ID, DIALOG_DOWN_ID, DIALOG_PLAIN_ID: no portrait box drawn
		dialog(2, 2, 0, 0xE0402810, -1, 8);
		dialog(2, 3, 0, 0xE0303030, -1, 8);
	}

	private void dialog(int group, int page, int index, int colour, int portraitX, int textX) {
		// The text box is 224 wide with no portrait and 164 beside one. A left portrait spans
		// 4..68 with text at 72..236; a right portrait spans 172..236 after text at 4..168.
		int textW = portraitX < 0 ? 224 : 164;
		Cell c = screen(group, page, index).img(0, 220, 240, 100, colour);
		if (portraitX >= 0) {
			c.img(portraitX, 226, 64, 88, 0xFF304060);
		}
		c.img(textX, 228, textW, 84, 0xFF203050).img(textX + textW - 14, 230, 12, 10, 0xFF6080A0)
				.img(textX + textW - 14, 300, 12, 10, 0xFF6080A0)
				.rect(portraitX < 0 ? 4 : portraitX, 226, 64, 88).rect(textX, 228, textW, 84)
				.rect(textX + textW - 14, 230, 12, 10).rect(textX + textW - 14, 300, 12, 10);
	}

	// ---- group 3: loading screen: [0] progress bar, [1] label; (3,0,1) bar fill, (3,0,2..5) label frames ----
	private void loading() {
		// (Effects writes a hint line in 10,260 220x60 below them)
		screen(3, 0, 0).img(0, 0, 240, 320, LOAD_BG).img(20, 226, 200, 10, TROUGH)
				.rect(20, 226, 200, 10).rect(80, 196, 80, 20);
		icon(3, 0, 1, 200, 10, 0xFF40C040);
		for (int k = 0; k < 4; k++) {
			// substring(3 - k) gives one to four dots for frames 2..5.
			icon(3, 0, 2 + k, 80, 20, 0xFF404060, "....".substring(3 - k), WHITE);
		}
	}

	// ---- group 4: glyph sets, each glyph drawn from its top-left corner; (4,7,0..2) the miss popup ----
	private void glyphs() {
		for (int t = 0; t < GLYPH_SIZES.length; t++) {
			if (t == 7) {
				for (int age = 0; age < 3; age++) {
					// Transparent fill means no border and a black shadow, with the ink at 100, 75
					// and 50 percent as age grows.
					icon(4, 7, age, 32, 12, 0, "MISS", shade(0xFF80C0FF, 100 - age * 25));
				}
				continue;
			}
			for (int i = 0; i < GLYPH_CHARS.length(); i++) {
				// These glyphs are transparent too. A 6x7 glyph gets scale 1, and a 21x23 one
				// scale 4.
				corner(4, t, i, GLYPH_SIZES[t][0], GLYPH_SIZES[t][1], 0,
						GLYPH_CHARS.substring(i, i + 1), GLYPH_INK[t]);
			}
		}
	}

	// ---- cells ----
	private Cell cell(int group, int page, int index, int cx, int cy) {
		Cell c = new Cell(cx, cy);
		// Page and index must stay below 256, or keys collide. Defining the same cell twice
		// throws.
		if (cells.put(group << 16 | page << 8 | index, c) != null) {
			throw new IllegalStateException("cell defined twice: " + group + "," + page + "," + index);
		}
		return c;
	}

	// laid out in screen coordinates, drawn with drawIconFull
	private Cell screen(int group, int page, int index) {
		return cell(group, page, index, 120, 160);
	}

	// one image centred on the point the cell is drawn at (drawIconInRect: the rect's centre)
	private Cell icon(int group, int page, int index, int w, int h, int fill) {
		return icon(group, page, index, w, h, fill, null, 0);
	}

	private Cell icon(int group, int page, int index, int w, int h, int fill, String label, int ink) {
		// The offset -(w >> 1) cancels the centring in add(), so the stored offset is (0, 0) even
		// for odd sizes.
		return cell(group, page, index, 0, 0).img(-(w >> 1), -(h >> 1), w, h, fill, label, ink);
	}

	// one image with its top-left corner at the point the cell is drawn at
	private Cell corner(int group, int page, int index, int w, int h, int fill, String label, int ink) {
		// The stored offset is (w >> 1, h >> 1), so a 5x3 thumb gives (2, 1).
		return cell(group, page, index, 0, 0).img(0, 0, w, h, fill, label, ink);
	}

	private Cell corner(int group, int page, int index, int w, int h, int fill) {
		return corner(group, page, index, w, h, fill, null, 0);
	}

	private int tile(int w, int h, int fill, String label, int ink) {
		// Tiles with the same size, colours and label share one entry and one area on the sheets.
		return entry("i" + w + "," + h + "," + fill + "," + label + "," + ink, new Tile(w, h, fill, label, ink));
	}

	private int rectEntry(int w, int h) {
		// Rect-only entries carry only a size, so all rects of equal size share one entry.
		return entry("r" + w + "," + h, new int[]{w, h});
	}

	private int entry(String key, Object value) {
		Integer id = entryIds.get(key);
		if (id == null) {
			id = entries.size();
			entries.add(value);
			entryIds.put(key, id);
		}
		return id;
	}

	// ---- images: shelf-pack the tiles (tallest first) into sheets SHEET_W wide, at most SHEET_H high ----
	private List<BufferedImage> pack() {
		List<Tile> tiles = new ArrayList<Tile>();
		for (Object o : entries) {
			if (o instanceof Tile) {
				tiles.add((Tile) o);
			}
		}
		// Sorting tallest first, then widest, means each shelf's height is set by its first tile.
		Collections.sort(tiles, new Comparator<Tile>() {
			public int compare(Tile a, Tile b) {
				return a.h != b.h ? b.h - a.h : b.w - a.w;
			}
		});
		List<Integer> heights = new ArrayList<Integer>();
		int sheet = 0, x = 0, y = 0, shelf = 0;
		for (Tile t : tiles) {
			// The tile does not fit the rest of this shelf, so a new shelf starts below the
			// tallest tile so far.
			if (x + t.w > SHEET_W) {
				x = 0;
				y += shelf;
				shelf = 0;
			}
			// This is checked after the shelf move, so a tile that still does not fit opens a new
			// sheet. The old sheet's height is the top of the shelf that failed.
			if (y + t.h > SHEET_H) {
				heights.add(y);
				sheet++;
				x = 0;
				y = 0;
				shelf = 0;
			}
			t.sheet = sheet;
			t.x = x;
			t.y = y;
			x += t.w;
			shelf = Math.max(shelf, t.h);
		}
		// The last sheet is only as high as its used rows.
		heights.add(y + shelf);
		List<BufferedImage> sheets = new ArrayList<BufferedImage>();
		for (int h : heights) {
			sheets.add(new BufferedImage(SHEET_W, h, BufferedImage.TYPE_INT_ARGB));
		}
		for (Tile t : tiles) {
			paint(sheets.get(t.sheet), t);
		}
		return sheets;
	}

	// fill, a darker 1-pixel border on opaque tiles of 8x8 and up, then the label centred
	private static void paint(BufferedImage img, Tile t) {
		// Any nonzero alpha counts as opaque, so translucent fills get the border too. Transparent
		// glyph tiles keep a plain fill.
		int border = (t.fill >>> 24) != 0 && t.w >= 8 && t.h >= 8 ? shade(t.fill, 60) : t.fill;
		for (int j = 0; j < t.h; j++) {
			for (int i = 0; i < t.w; i++) {
				boolean edge = i == 0 || j == 0 || i == t.w - 1 || j == t.h - 1;
				img.setRGB(t.x + i, t.y + j, edge ? border : t.fill);
			}
		}
		if (t.label == null) {
			return;
		}
		int n = t.label.length();
		// The scale, clamped to 1..4, must fit n characters of 3 columns plus 1 gap (4n - 1) and 5
		// rows inside a 1-pixel border. A 160x32 tile with one character gets min(6, 52), clamped
		// to 4.
		int s = Math.max(1, Math.min(4, Math.min((t.h - 2) / 5, (t.w - 2) / (4 * n - 1))));
		int x0 = t.x + (t.w - (4 * n - 1) * s) / 2, y0 = t.y + (t.h - 5 * s) / 2;
		if ((t.fill >>> 24) == 0) {
			// The shadow goes first, one pixel down and right, so the ink overwrites it where they
			// overlap.
			stamp(img, t, x0 + 1, y0 + 1, s, 0xFF000000);   // shadow on transparent glyphs
		}
		stamp(img, t, x0, y0, s, t.ink);
	}

	private static void stamp(BufferedImage img, Tile t, int x0, int y0, int s, int ink) {
		for (int c = 0; c < t.label.length(); c++) {
			// indexOf gives -1 for a character outside FONT_CHARS, and FONT[-1] throws.
			String bits = FONT[FONT_CHARS.indexOf(t.label.charAt(c))];
			for (int p = 0; p < 15; p++) {
				if (bits.charAt(p) == '1') {
					for (int j = 0; j < s * s; j++) {
						int px = x0 + c * 4 * s + p % 3 * s + j % s, py = y0 + p / 3 * s + j / s;
						// Drawing is clipped to the tile, so a glyph forced up to scale 1 in a
						// tile too small never paints over a neighbouring tile.
						if (px >= t.x && py >= t.y && px < t.x + t.w && py < t.y + t.h) {
							img.setRGB(px, py, ink);
						}
					}
				}
			}
		}
	}

	// the colour at percent brightness, alpha kept
	static int shade(int argb, int percent) {
		// Each channel is scaled separately and rounded down: shade(0xFFE04040, 45) gives
		// 0xFF641C1C.
		int r = (argb >> 16 & 0xFF) * percent / 100, g = (argb >> 8 & 0xFF) * percent / 100;
		int b = (argb & 0xFF) * percent / 100;
		return argb & 0xFF000000 | r << 16 | g << 8 | b;
	}

	// ---- files ----
	private void writeMap(File file) throws IOException {
		// The pad entry is created before the entry count is written, so it is counted and written
		// with the rest. It is not a Tile, so the sheets are unaffected.
		int pad = rectEntry(0, 0); // fills a cell left undefined between defined ones
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(entries.size());
		for (Object o : entries) {
			if (o instanceof Tile) {
				Tile t = (Tile) o;
				writeShorts(out, new int[]{t.sheet, t.x, t.y, t.w, t.h});
			} else {
				int[] r = (int[]) o;
				writeShorts(out, new int[]{-1, 0, 0, 0, r[0], r[1]});
			}
		}
		// groups, pages and cells up to the highest defined
		int groups = (cells.lastKey() >> 16) + 1;
		out.writeShort(groups);
		for (int g = 0; g < groups; g++) {
			// Keys g << 16 through g << 16 | 0xFFFF are the cells of group g; a group with none
			// gets 0 pages.
			int pages = lastIndex(g << 16, 0xFFFF, 8) + 1;
			out.writeShort(pages);
			for (int p = 0; p < pages; p++) {
				int count = lastIndex(g << 16 | p << 8, 0xFF, 0) + 1;
				out.writeShort(count);
				for (int i = 0; i < count; i++) {
					Cell c = cells.get(g << 16 | p << 8 | i);
					// A missing cell below the highest defined index is written as one triple
					// (pad, 0, 0), so every index reads as a cell.
					List<int[]> items = c != null ? c.items : Collections.singletonList(new int[]{pad, 0, 0});
					out.writeShort(items.size() * 3);
					for (int[] item : items) {
						for (int v : item) {
							out.writeShort(v);
						}
					}
				}
			}
		}
		// The map is built in memory first, so an exception while encoding leaves any existing
		// file untouched.
		write(file, bytes.toByteArray());
	}

	// the highest (key >> shift) & 0xFF among defined cells whose key lies in [base, base + span], or -1
	private int lastIndex(int base, int span, int shift) {
		int last = -1;
		for (int key : cells.subMap(base, true, base + span, true).keySet()) {
			last = Math.max(last, key >> shift & 0xFF);
		}
		return last;
	}

	private static void writeImages(File file, List<BufferedImage> sheets) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(sheets.size());
		// The image count and the record count are both the sheet count, and record i carries
		// image i.
		out.writeShort(sheets.size());
		for (int i = 0; i < sheets.size(); i++) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(sheets.get(i), "png", png);
			out.writeShort(i);
			// The length is an int, since a sheet's PNG can exceed a short.
			out.writeInt(png.size());
			out.write(png.toByteArray());
		}
		write(file, bytes.toByteArray());
	}

	private static void writeShorts(DataOutputStream out, int[] values) throws IOException {
		out.writeShort(values.length);
		for (int v : values) {
			out.writeShort(v);
		}
	}

	private static void write(File file, byte[] data) throws IOException {
		// Creates the output directory if needed; a failure there shows up as an exception from
		// FileOutputStream.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
