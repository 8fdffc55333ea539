import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import javax.imageio.ImageIO;

// 世界资源：地图与图集 (resmap6.bin)、动画 (sprites)、类型表 (types)、对白与日志 (text)、场景 (scenes)
//
// Placeholder art: every picture is a flat rectangle with a darker rim, one small sheet per sprite
// (sheet id = sprite id) plus one tile sheet for both maps. Boxes are {x0, y0, x1, y1} relative to the
// actor's feet for a right-facing pose. Actor.getBodyBox/getHitBox mirror a box for a left-facing actor
// by shifting it by |x0 + x1|, which is only a true mirror for a box symmetric about the feet or lying
// wholly in front (x0 >= 0): so body boxes are symmetric and hit boxes start at x0 = 0.
public final class WorldResources {

	private WorldResources() {
	}

	static final int TILE_SHEET = 14;
	static final int SHEETS = 15;

	static void write(File dir) throws IOException {
		// sprites() fills slots 0..13 with each sprite's own sheet, and the tile sheet takes the
		// last slot. resmap() serialises every slot, so SHEETS must be the sprite count plus one,
		// with no slot left null.
		Sheet[] sheets = new Sheet[SHEETS];
		SpriteDef[] sprites = sprites(sheets);
		sheets[TILE_SHEET] = tileSheet();
		save(dir, "resmap6.bin", resmap(sheets));
		save(dir, "sprites", spriteFile(sprites));
		save(dir, "types", types());
		save(dir, "text", text());
		save(dir, "scenes", scenes());
	}

	// ---------------------------------------------------------------------------------------------
	// sprites: 0 player form A, 1 form B, 2 enemy, 3 boss, 4 shopkeeper, 5 save statue, 6 pickup,
	// 7 soul orb, 8 skill effects, 9 system effects, 10 sky, 11 fog, 12 world-map cursor, 13 location

	static SpriteDef[] sprites(Sheet[] sheets) {
		SpriteDef[] s = {
			player(0, 0xC8782A),
			player(1, 0x3A6FD0),
			foe(2, 0x3C9A3C, 24, 48, 36),
			foe(3, 0x8A3CB0, 40, 64, 56),
			npc(4, 0xB05030, 24, 48),
			npc(5, 0x909090, 28, 56),
			pickup(6),
			soulOrb(7),
			skillEffects(8),
			systemEffects(9),
			strip(10, 120, 96, 0xFF88C0F0),
			strip(11, 120, 40, 0xA0DDDDEE),
			cursor(12),
			npc(13, 0xD0A040, 32, 32),
		};
		// Slot i holds sprite i's sheet, matching the sheetId that each SpriteDef writes, so the
		// array order must follow the ids.
		for (int i = 0; i < s.length; i++) {
			sheets[i] = s[i].sheet;
		}
		return s;
	}

	/** The poses every fighter has: a w x h body on its feet, a staff reaching `reach` px ahead. */
	static final class Poses {
		int stand, step, wind, hit, follow, wideHit, crouch, hurt, knocked, rise, lie, lieDim, portrait, flash, dash, dodge, ghost1, ghost2;

		Poses(SpriteDef s, int w, int h, int colour, int reach) {
			// Example with w 24, h 48, reach 40: the body spans x -10..10 and y -44..0, symmetric
			// so that mirroring holds. reachBox is {0, -34, 40, -12} and wideBox is {0, -40, 52,
			// -8}.
			int[] body = box(-(w / 2 - 2), -(h - 4), w / 2 - 2, 0);
			int[] low = box(-(w / 2 - 2), -(h * 2 / 3 - 2), w / 2 - 2, 0);
			int[] reachBox = box(0, -h * 34 / 48, reach, -h / 4);
			int[] wideBox = box(0, -h * 40 / 48, reach + 12, -h / 6);
			// The arm is sized so that a staff drawn at w / 2 - 4 ends exactly at reach (8 + 32 =
			// 40 for the player). rWide, 12 wider, ends at reach + 12 like wideBox.
			int arm = reach - w / 2 + 4;
			int rBody = s.sheet.region(w, h, colour);
			int rStep = s.sheet.region(w, h - 2, lighter(colour));
			int rArm = s.sheet.region(arm, 6, 0xFFE8C040);
			int rWide = s.sheet.region(arm + 12, 10, 0xFFF0E080);
			int rLow = s.sheet.region(w + 4, h * 2 / 3, colour);
			int rHurt = s.sheet.region(w + 4, h * 2 / 3, 0xFFE04040);
			int rLie = s.sheet.region(w * 2, h / 3, colour);
			int rLieDim = s.sheet.region(w * 2, h / 3, darker(colour));
			int rFace = s.sheet.region(40, 48, lighter(colour));
			int rFlash = s.sheet.region(w, h, 0xFFFFFFFF);
			int rDash = s.sheet.region(w + 8, h - 8, colour);
			int rGhost1 = s.sheet.region(w, h, 0x80000000 | (colour & 0xFFFFFF));
			int rGhost2 = s.sheet.region(w, h, 0x40000000 | (colour & 0xFFFFFF));
			int bx = -w / 2, by = -h;
			stand = s.pic(body, null, rBody, bx, by);
			step = s.pic(body, null, rStep, bx, by + 2);
			wind = s.pic(body, null, rBody, bx, by, rArm, bx - arm + 4, -h * 40 / 48);
			hit = s.pic(body, reachBox, rBody, bx, by, rArm, w / 2 - 4, -h * 30 / 48);
			follow = s.pic(body, null, rBody, bx, by, rArm, w / 2 - 4, -h * 30 / 48);
			wideHit = s.pic(body, wideBox, rBody, bx, by, rWide, w / 2 - 4, -h * 34 / 48);
			crouch = s.pic(low, null, rLow, bx - 2, -h * 2 / 3);
			hurt = s.pic(low, null, rHurt, bx - 2, -h * 2 / 3);
			knocked = s.pic(null, null, rHurt, bx - 2, -h * 2 / 3); // knocked down: cannot be hit again
			rise = s.pic(null, null, rLow, bx - 2, -h * 2 / 3);   // getting up: cannot be hit
			lie = s.pic(null, null, rLie, -w, -h / 3);             // down: cannot be hit
			lieDim = s.pic(null, null, rLieDim, -w, -h / 3);
			portrait = s.pic(null, null, rFace, 0, -48);            // drawn from the bottom-left of the dialog box
			flash = s.pic(body, null, rFlash, bx, by);
			dash = s.pic(body, null, rDash, bx - 4, by + 8);
			dodge = s.pic(null, null, rGhost1, bx, by);
			ghost1 = s.pic(null, null, rGhost1, bx, by);
			ghost2 = s.pic(null, null, rGhost2, bx, by);
		}
	}

	/** Player forms: the 24 actions of SPEC (frames: picture, ticks, n0 event, n1 effect, n2 thrust, n3 hurt/combo). */
	static SpriteDef player(int id, int colour) {
		SpriteDef s = new SpriteDef(id);
		Poses p = new Poses(s, 24, 48, 0xFF000000 | colour, 40);
		s.act(0, 0, 0, f(p.stand, 4), f(p.step, 4));                                  // idle
		s.act(1, 4, 3, f(p.step, 3), f(p.stand, 3), f(p.step, 3), f(p.stand, 3));       // walk
		// combo: wind-up, hit (n3 hurt kind), then the window (n3 8) still open when the action wraps:
		// PlayerUnit only chains while inputMode is true at the wrap, so attacks 1 and 2 end on it
		s.act(2, 0, 0, f(p.wind, 2), f(p.hit, 1, 0, 0, 0, 1), f(p.follow, 4, 0, 0, 0, 8)); // attack 1
		s.act(3, 10, 0, f(p.dash, 2), f(p.dash, 2), f(p.dash, 2));                    // dash
		s.act(4, 0, 0, f(p.hurt, 4, 0, 0, 2, 0));                                     // hurt (thrust = knock-back in phase 5)
		s.act(5, 0, 0, f(p.hurt, 4, 0, 0, 3, 0));
		s.act(6, 0, 0, f(p.hurt, 4, 0, 0, 2, 0), f(p.crouch, 4));
		s.act(7, 0, 0, f(p.knocked, 4, 0, 0, 4, 0), f(p.knocked, 4, 0, 0, 2, 0));          // heavy hurt
		s.act(8, 0, 0, f(p.lie, 4), f(p.lie, 4));                                     // fall
		s.act(9, 0, 0, f(p.rise, 4), f(p.rise, 4));                                   // get up
		s.act(10, 0, 0, f(p.lie, 6), f(p.lieDim, 6));                                 // die
		s.act(11, 0, 0, f(p.portrait, 8));                                            // portrait
		s.act(12, 0, 0, f(p.wind, 2), f(p.hit, 1, 0, 0, 0, 2), f(p.follow, 4, 0, 0, 0, 8)); // attack 2
		s.act(13, 0, 0, f(p.flash, 2), f(p.stand, 2), f(p.flash, 2), f(p.stand, 2));   // form switch
		s.act(14, -4, 0, f(p.dodge, 3), f(p.dodge, 3));                               // dodge (steps back)
		s.act(15, 0, 0, f(p.crouch, 3), f(p.stand, 3));                               // charge
		s.act(16, 0, 0, f(p.wind, 1), f(p.wideHit, 1, 0, 0, 0, 4), f(p.follow, 3));   // charge release
		// attack 3 ends the chain: window then the closing frame (n3 9 cuts the recovery short)
		s.act(17, 0, 0, f(p.wind, 2), f(p.wideHit, 1, 0, 0, 0, 4), f(p.follow, 3, 0, 0, 0, 8), f(p.stand, 2, 0, 0, 0, 9));
		s.act(18, 0, 0, f(p.ghost2, 2));                                              // ghost trail poses
		s.act(19, 0, 0, f(p.ghost1, 2));
		// events (n0) never sit on frame 0: its first tick comes again when the action wraps, before the
		// phase ends, so a frame-0 event fires twice (a shake started there would outlive its stop)
		s.act(20, 0, 0, f(p.wind, 1), f(p.wind, 2, 1, 0, 0, 0), f(p.hit, 1, 2, 1, 0, 2), // quick skill A: aura on self,
				f(p.follow, 3), f(p.stand, 2));                                        // spark on the enemies hit
		s.act(21, 0, 0, f(p.wind, 1), f(p.wind, 2, 11, 0, 0, 0), f(p.wideHit, 1, 1, 2, 0, 3), // quick skill B: short shake,
				f(p.follow, 2, 12, 0, 0, 0), f(p.wideHit, 1, 0, 0, 0, 3), f(p.follow, 2)); // wave on self, two hits
		s.act(22, 0, 0, f(p.wind, 1), f(p.wind, 2, 7, 0, 0, 0), f(p.wind, 2, 3, 3, 0, 0), // super: white flash, screen burst,
				f(p.wideHit, 1, 5, 0, 0, 4), f(p.follow, 3), f(p.wideHit, 1, 2, 5, 0, 4), f(p.follow, 3), f(p.stand, 2));
		s.act(23, 4, 0, f(p.dash, 1, 0, 0, 2, 0), f(p.dash, 1, 1, 4, 2, 0),           // dash attack: dust on self
				f(p.wideHit, 1, 0, 0, 0, 4), f(p.follow, 3));
		return s;
	}

	/** Enemies and bosses: 0..15 of SPEC (3 unused, 14 reappear, 15 rage). */
	static SpriteDef foe(int id, int colour, int w, int h, int reach) {
		SpriteDef s = new SpriteDef(id);
		Poses p = new Poses(s, w, h, 0xFF000000 | colour, reach);
		s.act(0, 0, 0, f(p.stand, 4), f(p.step, 4));                                  // idle
		s.act(1, 2, 2, f(p.step, 3), f(p.stand, 3), f(p.step, 3), f(p.stand, 3));       // walk
		s.act(2, 0, 0, f(p.wind, 2), f(p.hit, 1, 0, 0, 0, 1), f(p.follow, 3), f(p.stand, 2)); // attack
		s.act(3, 0, 0, f(p.stand, 4));                                                // unused
		s.act(4, 0, 0, f(p.hurt, 4));                                                 // hurt
		s.act(5, 0, 0, f(p.hurt, 4), f(p.crouch, 2));
		s.act(6, 0, 0, f(p.hurt, 4), f(p.hurt, 4));
		s.act(7, 0, 0, f(p.knocked, 4), f(p.knocked, 4));                                   // heavy hurt
		s.act(8, 0, 0, f(p.lie, 4), f(p.lie, 4));                                     // fall
		s.act(9, 0, 0, f(p.rise, 4), f(p.rise, 4));                                   // get up
		s.act(10, 0, 0, f(p.lie, 6), f(p.lieDim, 6));                                 // die
		s.act(11, 0, 0, f(p.portrait, 8));                                            // portrait
		// no event on frame 0 (see player())
		s.act(12, 0, 0, f(p.wind, 1), f(p.wind, 2, 5, 0, 0, 0), f(p.wideHit, 1, 0, 0, 0, 2), // skill A: dark flash
				f(p.follow, 3), f(p.stand, 2));
		s.act(13, 0, 0, f(p.wind, 1), f(p.wind, 2, 11, 0, 0, 0), f(p.wideHit, 1, 0, 0, 0, 3), // skill B: short shake
				f(p.follow, 2, 12, 0, 0, 0), f(p.wideHit, 1, 0, 0, 0, 3), f(p.follow, 2));
		s.act(14, 0, 0, f(p.flash, 2), f(p.ghost1, 2), f(p.flash, 2), f(p.stand, 2));  // reappear (HidingBoss)
		s.act(15, 0, 0, f(p.flash, 1), f(p.flash, 2, 8, 0, 0, 0), f(p.wind, 2, 11, 0, 0, 0), // rage: white flash, shake
				f(p.wideHit, 1, 0, 0, 0, 4), f(p.follow, 3, 12, 0, 0, 0), f(p.wideHit, 1, 0, 0, 0, 4), f(p.follow, 3), f(p.stand, 2));
		return s;
	}

	/** NPCs and world-map locations: 0 idle, 1 lit, 2 talk, 11 portrait. */
	static SpriteDef npc(int id, int colour, int w, int h) {
		SpriteDef s = new SpriteDef(id);
		colour |= 0xFF000000;
		int[] body = box(-(w / 2 - 2), -(h - 4), w / 2 - 2, 0);
		int rBody = s.sheet.region(w, h, colour);
		int stand = s.pic(body, null, rBody, -w / 2, -h);
		int breathe = s.pic(body, null, s.sheet.region(w, h - 2, lighter(colour)), -w / 2, -h + 2);
		int lit = s.pic(body, null, s.sheet.region(w + 8, h + 8, 0xFFFFF080), -w / 2 - 4, -h - 4, rBody, -w / 2, -h); // glow behind
		int talk = s.pic(body, null, s.sheet.region(w, h, darker(colour)), -w / 2, -h);
		int face = s.pic(null, null, s.sheet.region(40, 48, lighter(colour)), 0, -48);
		s.act(0, 0, 0, f(stand, 4), f(breathe, 4));
		s.act(1, 0, 0, f(lit, 3), f(stand, 3));
		s.act(2, 0, 0, f(talk, 3), f(stand, 3));
		s.act(11, 0, 0, f(face, 8));
		return s;
	}

	/** Pickup: 0 appear, 1 idle (one long frame), 2 taken. */
	static SpriteDef pickup(int id) {
		SpriteDef s = new SpriteDef(id);
		int small = s.pic(null, null, s.sheet.region(8, 8, 0xFFF0D020), -4, -8);
		int full = s.pic(null, null, s.sheet.region(14, 14, 0xFFF0D020), -7, -14);
		int up = s.pic(null, null, s.sheet.region(10, 10, 0xFFFFF0A0), -5, -22);
		int gone = s.pic(null, null, s.sheet.region(4, 4, 0xFFFFFFFF), -2, -30);
		s.act(0, 0, 0, f(small, 2), f(full, 2));
		s.act(1, 0, 0, f(full, 10));
		s.act(2, 0, 0, f(full, 2), f(up, 2), f(up, 2), f(gone, 2));
		return s;
	}

	/** Soul orb: 0 absorbed, 1 flying. */
	static SpriteDef soulOrb(int id) {
		SpriteDef s = new SpriteDef(id);
		int orb = s.pic(null, null, s.sheet.region(10, 10, 0xFF60E0FF), -5, -5);
		int glow = s.pic(null, null, s.sheet.region(12, 12, 0xFFB0F0FF), -6, -6);
		int burst = s.pic(null, null, s.sheet.region(18, 18, 0x8060E0FF), -9, -9);
		s.act(0, 0, 0, f(glow, 2), f(burst, 2), f(orb, 2));
		s.act(1, 0, 0, f(orb, 2), f(glow, 2));
		return s;
	}

	/** Skill effects 0..7 (a frame's n1): drawn at the actor's feet, or at screen (120, 159) for n0 = 3. */
	static SpriteDef skillEffects(int id) {
		SpriteDef s = new SpriteDef(id);
		int[][] shapes = { // w, h, colour, dy (from the feet)
			{ 40, 56, 0x80FFE060, -56 },  // 0 aura
			{ 24, 24, 0xC0FFFFFF, -40 },  // 1 spark on an enemy hit
			{ 64, 16, 0xA060C0FF, -16 },  // 2 ground wave
			{ 200, 120, 0x60FF8040, -60 }, // 3 screen burst
			{ 32, 12, 0xA0C0A080, -12 },  // 4 dash dust
			{ 48, 48, 0xA0FF4040, -48 },  // 5 fire
			{ 20, 60, 0xA080FF80, -60 },  // 6 pillar
			{ 36, 36, 0xA0A060FF, -44 },  // 7 ring
		};
		for (int a = 0; a < shapes.length; a++) {
			int[] sh = shapes[a];
			int big = s.pic(null, null, s.sheet.region(sh[0], sh[1], sh[2]), -sh[0] / 2, sh[3]);
			// mid and small keep big's centre. For the aura (40 x 56, dy -56), big spans y -56..0,
			// mid (30 x 42) starts at -49 and small (20 x 28) at -42, all centred on y -28.
			int mid = s.pic(null, null, s.sheet.region(sh[0] * 3 / 4, sh[1] * 3 / 4, lighter(sh[2])), -sh[0] * 3 / 8, sh[3] + sh[1] / 8);
			int small = s.pic(null, null, s.sheet.region(sh[0] / 2, sh[1] / 2, sh[2]), -sh[0] / 4, sh[3] + sh[1] / 4);
			s.act(a, 0, 0, f(small, 2), f(big, 2), f(mid, 2));
		}
		return s;
	}

	/** System effects: 7 stage banner, 8 level up (Effect.spawn at screen (120, 160) - 100/99). */
	static SpriteDef systemEffects(int id) {
		SpriteDef s = new SpriteDef(id);
		// A fully transparent 2 x 2 picture, too small for a rim, so actions 0..6 show nothing.
		int dot = s.pic(null, null, s.sheet.region(2, 2, 0x00000000), 0, 0);
		int banner = s.pic(null, null, s.sheet.region(160, 32, 0xE0802020), -80, -16);
		int bannerHi = s.pic(null, null, s.sheet.region(160, 32, 0xE0C04040), -80, -16);
		int level = s.pic(null, null, s.sheet.region(96, 24, 0xE0F0C020), -48, -12);
		int levelHi = s.pic(null, null, s.sheet.region(104, 28, 0xE0FFF080), -52, -14);
		for (int a = 0; a < 7; a++) {
			s.act(a, 0, 0, f(dot, 1));
		}
		s.act(7, 0, 0, f(bannerHi, 4), f(banner, 12), f(bannerHi, 8));
		s.act(8, 0, 0, f(levelHi, 4), f(level, 6), f(levelHi, 4), f(level, 6));
		return s;
	}

	/** A scroll layer: one picture of a cell's width, top-left at the layer's (x, baseY). */
	static SpriteDef strip(int id, int w, int h, int argb) {
		SpriteDef s = new SpriteDef(id);
		s.act(0, 0, 0, f(s.pic(null, null, s.sheet.region(w, h, argb), 0, 0), 10));
		return s;
	}

	/** World-map cursor (UnitGroup): 0 idle, 1 pick. */
	static SpriteDef cursor(int id) {
		SpriteDef s = new SpriteDef(id);
		int big = s.pic(null, null, s.sheet.region(16, 16, 0xFFFF4040), -8, -16);
		int small = s.pic(null, null, s.sheet.region(12, 12, 0xFFFF8080), -6, -14);
		int white = s.pic(null, null, s.sheet.region(20, 20, 0xFFFFFFFF), -10, -18);
		s.act(0, 0, 0, f(big, 4), f(small, 4));
		s.act(1, 0, 0, f(white, 2), f(big, 2), f(white, 2), f(big, 2));
		return s;
	}

	// ---------------------------------------------------------------------------------------------
	// maps (resmap6.bin): one tile table and one object table shared by both maps

	static final int FLOOR = 0, FLOOR2 = 1, CLIFF = 2, ROCK = 3, GRASS = 4, ROAD = 5, MOUNTAIN = 6;
	static final int[] TILE_COLOURS = { 0xFF6B5B3A, 0xFF736246, 0xFF4A3B2A, 0xFF55504A, 0xFF4C8C3C, 0xFFC8B070, 0xFF5A5048 };
	// objects: w, h, colour, sx, sy (drawn from the top-left of their cell)
	static final int[][] OBJECTS = {
		{ 32, 64, 0xFF2E6B2E, -8, -48 },  // 0 tree
		{ 24, 16, 0xFF7A7A70, -4, 0 },    // 1 rock
		{ 24, 20, 0xFF3E8A3E, -4, -4 },   // 2 bush
		{ 16, 40, 0xFF9A8A70, 0, -24 },   // 3 pillar
	};

	static Sheet tileSheet() {
		Sheet t = new Sheet();
		int[] tiles = new int[TILE_COLOURS.length];
		for (int i = 0; i < tiles.length; i++) {
			tiles[i] = t.region(16, 16, TILE_COLOURS[i]);
		}
		int[] objects = new int[OBJECTS.length];
		for (int i = 0; i < objects.length; i++) {
			objects[i] = t.region(OBJECTS[i][0], OBJECTS[i][1], OBJECTS[i][2]);
		}
		t.sets.clear();
		// Tile regions were added first, so frame i of set 0 is region i and also tile id i.
		// Object regions follow at 7..10 and are reached only through set 1.
		t.sets.add(tiles);    // set 0: tiles, frame = tile id
		t.sets.add(objects);  // set 1: objects, frame = object id
		return t;
	}

	static final class MapDef {
		final int cols, rows;
		final byte[] tiles, objects, walls;

		MapDef(int cols, int rows) {
			this.cols = cols;
			this.rows = rows;
			tiles = new byte[cols * rows];
			objects = new byte[cols * rows];
			walls = new byte[cols * rows];
			// -1 (written as 0xFF) marks a cell without an object; only cells set through object()
			// carry one.
			Arrays.fill(objects, (byte) -1);
		}

		/**
		 * Both corners are inclusive, and cells are stored row-major at r * cols + c.
		 */
		void fill(int c0, int r0, int c1, int r1, int tile, int wall) {
			for (int r = r0; r <= r1; r++) {
				for (int c = c0; c <= c1; c++) {
					tiles[r * cols + c] = (byte) tile;
					walls[r * cols + c] = (byte) wall;
				}
			}
		}

		void object(int c, int r, int obj) {
			objects[r * cols + c] = (byte) obj;
		}
	}

	/** Map 0, level 1: 60 x 30; rows 0..8 a wall band (open to the sky layer), floor y 144..480. */
	static MapDef level1() {
		MapDef m = new MapDef(60, 30);
		for (int r = 9; r < 30; r++) {
			for (int c = 0; c < 60; c++) {
				// FLOOR2 on every fourth diagonal, FLOOR elsewhere.
				m.tiles[r * 60 + c] = (byte) (((r + c) & 3) == 0 ? FLOOR2 : FLOOR);
			}
		}
		// A tile of -1 is stored as 0xFF, meaning no tile.
		m.fill(0, 0, 59, 8, -1, 1);        // no tile: the sky scroll layer shows through
		m.fill(16, 20, 17, 21, ROCK, 1);   // a few wall tiles on the floor
		m.fill(44, 12, 45, 12, ROCK, 1);
		m.object(8, 10, 0);                // tree
		m.object(24, 26, 1);               // rock
		m.object(36, 12, 2);               // bush
		m.object(52, 18, 3);               // pillar
		return m;
	}

	/** Map 1, the world map: 30 x 30, mountain border, an L-shaped road between the two locations. */
	static MapDef worldMap() {
		MapDef m = new MapDef(30, 30);
		m.fill(0, 0, 29, 29, MOUNTAIN, 1);
		m.fill(1, 1, 28, 28, GRASS, 0);
		// Road cells 7 and 22, at 16 px, have centres 7 * 16 + 8 = 120 and 22 * 16 + 8 = 360, the
		// positions of the two locations.
		m.fill(7, 7, 22, 7, ROAD, 0);      // (120, 120) ..
		m.fill(22, 7, 22, 22, ROAD, 0);    // .. (360, 360)
		return m;
	}

	static byte[] resmap(Sheet[] sheets) throws IOException {
		MapDef[] maps = { level1(), worldMap() };
		// maps section
		List<byte[]> mapBytes = new ArrayList<byte[]>();
		for (MapDef m : maps) {
			Out o = new Out();
			// cols and rows are single bytes, so a map is at most 255 cells on a side.
			o.b(m.cols, m.rows, 16, 16, 0, 0); // cell 16 x 16, tile table 0, object table 0
			o.d.write(m.tiles);
			o.d.write(m.objects);
			o.d.write(m.walls);
			mapBytes.add(o.bytes());
		}
		// tile table 0: sheets used; (sheet, set) pairs; tiles as (pair index, frame)
		Out tt = new Out();
		tt.b(1);
		tt.s(TILE_SHEET);
		tt.s(1).s(0);
		tt.b(1).b(TILE_SHEET, 0);
		tt.b(TILE_COLOURS.length);
		for (int i = 0; i < TILE_COLOURS.length; i++) {
			tt.b(0, i);
		}
		// object table 0: sheets used; (sheet, set) pairs; objects as lists of (pair, frame, sx, sy)
		Out ot = new Out();
		ot.b(1);
		ot.s(TILE_SHEET);
		ot.s(1).s(1);
		ot.b(1).b(TILE_SHEET, 1);
		ot.b(OBJECTS.length);
		for (int i = 0; i < OBJECTS.length; i++) {
			// Each object is a list of one part: pair 0, frame i, and the draw offset from
			// OBJECTS.
			ot.b(1).b(0, i, OBJECTS[i][3], OBJECTS[i][4]);
		}
		byte[] mapSection = indexed(mapBytes);
		byte[] tileSection = indexed(Arrays.asList(tt.bytes()));
		byte[] objSection = indexed(Arrays.asList(ot.bytes()));
		List<byte[]> sheetBytes = new ArrayList<byte[]>();
		for (Sheet sh : sheets) {
			sheetBytes.add(sh.bytes());
		}
		Out sheetSection = new Out();
		int at = 0;
		// n + 1 offsets with no count in front. The last is the total length, so sheet k spans
		// off[k]..off[k + 1].
		sheetSection.i(at);
		for (byte[] b : sheetBytes) {
			sheetSection.i(at += b.length);
		}
		for (byte[] b : sheetBytes) {
			sheetSection.d.write(b);
		}
		Out o = new Out();
		o.b(3); // offsets of the maps, tile tables, object tables and sheets, from the byte after this table
		o.i(0).i(mapSection.length).i(mapSection.length + tileSection.length)
				.i(mapSection.length + tileSection.length + objSection.length);
		o.d.write(mapSection);
		o.d.write(tileSection);
		o.d.write(objSection);
		o.d.write(sheetSection.bytes());
		return o.bytes();
	}

	/** byte n; int offsets[n + 1] (from the byte after them); the n records. */
	static byte[] indexed(List<byte[]> records) throws IOException {
		Out o = new Out();
		// The count is one byte, so there are at most 255 records. Record k runs from offsets[k]
		// to offsets[k + 1].
		o.b(records.size());
		int at = 0;
		o.i(at);
		for (byte[] r : records) {
			o.i(at += r.length);
		}
		for (byte[] r : records) {
			o.d.write(r);
		}
		return o.bytes();
	}

	// ---------------------------------------------------------------------------------------------
	// types, text

	static byte[] types() throws IOException {
		int[] flags = { 0, 1, 0, 1 | 32, 0 }; // 0 player, 1 enemy, 2 npc, 3 boss (drawWithOffsets), 4 zone
		Out o = new Out();
		o.s(flags.length);
		for (int f : flags) {
			o.s(f);
		}
		return o.bytes();
	}

	static final String[] LINES = {
		"石猴：这是什么地方……",
		"山神：小猴子，前面妖气冲天，多加小心。",
		"店主：欢迎光临，看看需要什么？",
		"石像：是否记录当前进度？",
		"山神：拿好这个，去吧！",
	};
	static final String[][] JOURNAL = {
		{ "初入山洞", "山神提醒石猴：前方妖怪众多。击败妖怪收集魂魄，锻造武器。" },
	};

	static byte[] text() throws IOException {
		Out o = new Out();
		o.s(LINES.length);
		for (String l : LINES) {
			// writeUTF writes a 2-byte length and then modified UTF-8, so each encoded line must
			// stay within 65535 bytes; these CJK characters take 3 bytes each.
			o.d.writeUTF(l);
		}
		o.s(JOURNAL.length);
		for (String[] j : JOURNAL) {
			o.d.writeUTF(j[0]);
			o.d.writeUTF(j[1]);
		}
		return o.bytes();
	}

	// ---------------------------------------------------------------------------------------------
	// scenes

	static final int PLAYER = -1;
	static final int T_PLAYER = 0, T_ENEMY = 1, T_NPC = 2, T_BOSS = 3, T_ZONE = 4;
	static final int ACTIVE = 8, SHOWN = 16, LIVE = ACTIVE | SHOWN;

	static byte[] scenes() throws IOException {
		Out o = new Out();
		// The scene count must match the number of scenes written below.
		o.s(2);
		level1Scene(o);
		worldMapScene(o);
		return o.bytes();
	}

	static void level1Scene(Out o) throws IOException {
		List<Entry> e = new ArrayList<Entry>();
		e.add(new Entry(Effects.KIND_PLAYER, new P(20, T_PLAYER, 0, LIVE, 0, 60, 240, 1).at(17, 1, 0)));
		e.add(new Entry(Effects.KIND_NULL, new P(16, T_ZONE, 1, ACTIVE, -1, 0, 0, 0),
				new Route(Effects.TRIGGER_VAR, 88, 0)             // the opening
						.dialog(PLAYER, 0, 0)
						.pan(300, 240, 8)
						.dialog(3, 1, 1)
						.focus(PLAYER)
						.walk(PLAYER, 120, 240, 1, 1)
						.act(PLAYER, 2, 1, 1)
						.dialog(3, 1, 4)
						.give(0, 2)
						.journal(0)
						.var(88, 1)));
		e.add(new Entry(Effects.KIND_STATIC, new P(16, T_NPC, 3, LIVE, 4, 220, 180, 0).bounds(190, 140, 250, 220),
				new Route(Effects.TRIGGER_TALK, 0, 0).dialog(3, 1, 2).shop(0)));
		e.add(new Entry(Effects.KIND_STATIC, new P(16, T_NPC, 4, LIVE, 5, 320, 180, 0).bounds(290, 140, 350, 220),
				new Route(Effects.TRIGGER_TALK, 0, 0).dialog(4, 1, 3).save()));
		e.add(enemy(5, LIVE, 420, 240));
		e.add(enemy(6, LIVE, 480, 300));
		e.add(new Entry(Effects.KIND_PICKUP, new P(16, T_ZONE, 7, LIVE, 6, 160, 300, 0)));
		// stage: enemies 11, 12; camera region 10 on start, whole map when cleared; var 60 = 1 on start, 89 = 1 when cleared
		e.add(new Entry(Effects.KIND_STAGE, new P(31, T_ZONE, 8, ACTIVE, -1, 0, 0, 0).bounds(600, 144, 640, 480)
				.at(17, 11, 0, 12, 0, -1, 0, -1, 0, 10, -1, 60, 1, 89, 1)));
		// camera region: limits on all four sides (state[15..18]), no insets
		e.add(new Entry(Effects.KIND_CAMERA, new P(23, T_ZONE, 10, 0, -1, 0, 0, 0).bounds(560, 0, 800, 480)
				.at(15, 1, 1, 1, 1, 0, 0, 0, 0)));
		e.add(enemy(11, 0, 700, 240));
		e.add(enemy(12, 0, 740, 320));
		// the boss arena waits, not drawn and not acting, until the player enters stage 16: it brings both
		// bosses, locks the camera (and so the player) to region 23, short of the exit, and shows the Unit
		// boss's HP bar (var 41); when both have fallen, the camera frees and the bar goes.
		// The minions come when their boss rages.
		e.add(new Entry(Effects.KIND_UNIT, boss(13, 880, 260, 14, 15)));
		e.add(enemy(14, 0, 840, 220));
		e.add(enemy(15, 0, 840, 320));
		e.add(new Entry(Effects.KIND_STAGE, new P(31, T_ZONE, 16, ACTIVE, -1, 0, 0, 0).bounds(808, 144, 848, 480)
				.at(17, 13, 0, 17, 0, -1, 0, -1, 0, 23, -1, 41, 13, 41, 0)));
		e.add(new Entry(Effects.KIND_CAMERA, new P(23, T_ZONE, 23, 0, -1, 0, 0, 0).bounds(700, 0, 940, 480)
				.at(15, 1, 1, 1, 1, 0, 0, 0, 0)));
		e.add(new Entry(Effects.KIND_HIDING_BOSS, boss(17, 760, 420, 18, 19)));
		e.add(enemy(18, 0, 720, 400));
		e.add(enemy(19, 0, 800, 400));
		// scroll layers: [6] sprite [7] action [9] baseY [15] priority [16] mode [17] stage [18] step [19] cell
		// [21] actor (0 = camera) [22] reverse
		e.add(new Entry(Effects.KIND_SCROLL, new P(23, T_ZONE, 20, 0, 10, 0, 48, 0).at(15, 0, 2, 0, 2, 120, 0, 0, 1)));
		e.add(new Entry(Effects.KIND_SCROLL, new P(23, T_ZONE, 21, 0, 11, 0, 370, 0).at(15, 1, 1, 1, -1, 120, 0, 0, 0)));
		// The exit occupies the last map column, 944..960 (60 x 16 = 960). Camera region 23 ends
		// at x 940, so it stays out of reach while the boss lock holds.
		e.add(new Entry(Effects.KIND_NULL, new P(16, T_ZONE, 22, ACTIVE, -1, 0, 0, 0).bounds(944, 144, 960, 480),
				new Route(Effects.TRIGGER_ENTER, 0, 0).scene(1, 240, 240)));
		scene(o, 0, 2, e);
	}

	static void worldMapScene(Out o) throws IOException {
		List<Entry> e = new ArrayList<Entry>();
		// the map script takes id 0 and the cursor id 3: actors update in id order, and the cursor's first
		// update reads members.elementAt(selected = 0), so the script must have added the locations already
		e.add(new Entry(Effects.KIND_UNIT_GROUP, new P(16, T_ZONE, 3, LIVE, 12, 240, 240, 1)));
		// locations: their ids are the var 76 values the cursor sets when one is picked
		e.add(new Entry(Effects.KIND_STATIC, new P(16, T_NPC, 1, LIVE, 13, 120, 120, 1).bounds(90, 90, 150, 150)));
		e.add(new Entry(Effects.KIND_STATIC, new P(16, T_NPC, 2, LIVE, 13, 360, 360, 1).bounds(330, 330, 390, 390)));
		e.add(new Entry(Effects.KIND_NULL, new P(16, T_ZONE, 0, ACTIVE, -1, 0, 0, 0),
				new Route(Effects.TRIGGER_VAR, 76, 0).mapAdd(1).mapAdd(2).mapSelect(1).var(76, -1),
				new Route(Effects.TRIGGER_VAR, 76, 1).var(76, 0).scene(0, 60, 240),
				new Route(Effects.TRIGGER_VAR, 76, 2).var(76, 0).scene(0, 560, 240)));
		scene(o, 1, 1, e);
	}

	/** A plain enemy: attack 6, defence 2, HP 40, skills 9 and 10 weighted 50/50, 2 orbs, 12 exp. */
	static Entry enemy(int id, int flags, int x, int y) {
		return new Entry(Effects.KIND_ENEMY, new P(41, T_ENEMY, id, flags, 2, x, y, 0)
				.at(17, 0, 0, 6, 2, 0, 0, 40, 0)              // [17] stats from props, [19] attack, [20] defence, [23] HP, [24] MP
				.at(25, 9, 50, 10, 50, -1, 0, -1, 0)          // skills and weights
				.at(33, 2, 12, 0, 15, 40, 24, 30, 30));       // orbs, exp, -, skill %, touch range, close distance, cooldown, attack %
	}

	/** A boss (Unit or HidingBoss), role 1, with two minions. */
	static P boss(int id, int x, int y, int minionA, int minionB) {
		return new P(31, T_BOSS, id, 0, 3, x, y, 0)
				.at(17, 1, 1, 5, 50, 0, 40, 50, 30, 25, 10, minionA, minionB, -1, -1);
	}

	static void scene(Out o, int map, int music, List<Entry> entries) throws IOException {
		o.s(map).s(music).s(entries.size());
		for (Entry en : entries) {
			o.b(en.kind);
			o.d.writeBoolean(true);                           // GameUtil.writeShorts
			o.s(en.props.length);
			for (short v : en.props) {
				o.s(v);
			}
			o.d.writeBoolean(true);                           // GameUtil.writeByteArrays
			o.d.writeInt(en.routes.length);
			for (byte[] r : en.routes) {
				o.d.writeInt(r.length);
				o.d.write(r);
			}
		}
	}

	/**
	 * One scene entry: the actor kind, its props, and its routes, each already closed with
	 * CMD_END.
	 */
	static final class Entry {
		final int kind;
		final short[] props;
		final byte[][] routes;

		Entry(int kind, P props, Route... routes) {
			this.kind = kind;
			this.props = props.v;
			this.routes = new byte[routes.length][];
			for (int i = 0; i < routes.length; i++) {
				this.routes[i] = routes[i].end();
			}
			// Slot 5 stays -1 for an entry given no routes.
			if (routes.length > 0) {
				// props is the P's own array, so this changes the caller's P as well: slot 5 goes
				// from -1 to 0.
				this.props[5] = 0; // runs its routes
			}
		}
	}

	/** Props (the actor's state[]): 0 type, 1 id, 2 flags, 4 height 0, 5 -1 (no routes), 6 sprite, 7 action 0, 8 x, 9 y, 15 dir. */
	static final class P {
		final short[] v;

		P(int length, int type, int id, int flags, int sprite, int x, int y, int dir) {
			v = new short[length];
			// This fills slots 0..9. The length must be at least 16, because dir goes into v[15].
			// A later at(15, ...) overwrites dir, as the camera and scroll entries do. Every at()
			// range has to end below the length: enemy()'s at(33, eight values) ends at slot 40,
			// the last of 41.
			at(0, type, id, flags, 0, 0, -1, sprite, 0, x, y);
			v[15] = (short) dir;
		}

		P at(int i, int... values) {
			for (int k = 0; k < values.length; k++) {
				v[i + k] = (short) values[k];
			}
			return this;
		}

		P bounds(int x0, int y0, int x1, int y1) {
			return at(10, x0, y0, x1, y1);
		}
	}

	/** A route: trigger header {type, p1, p2}, then commands (layout at the top of Effects). */
	static final class Route {
		private final Out o = new Out();

		Route(int trigger, int p1, int p2) {
			b(trigger, p1, p2);
		}

		private Route b(int... v) {
			o.b(v);
			return this;
		}

		private Route s(int v) {
			o.s(v);
			return this;
		}

		Route dialog(int speaker, int side, int line) { return b(Effects.CMD_DIALOG, speaker, side, line); }
		Route pan(int x, int y, int speed) { return b(Effects.CMD_PAN).s(x).s(y).b(speed); }
		Route focus(int actor) { return b(Effects.CMD_FOCUS, actor); }
		Route walk(int actor, int x, int y, int dir, int action) { return b(Effects.CMD_WALK, actor).s(x).s(y).b(dir, action); }
		Route act(int actor, int action, int times, int loop) { return b(Effects.CMD_ACT, actor, action, times, loop); }
		Route give(int goods, int count) { return b(Effects.CMD_GIVE, goods, count); }
		Route journal(int entry) { return b(Effects.CMD_JOURNAL, entry); }
		/**
		 * The variable id is one byte and the value a short, so -1 and values above 255 both fit.
		 */
		Route var(int var, int value) { return b(Effects.CMD_VAR, var).s(value); }
		Route shop(int shop) { return b(Effects.CMD_SHOP, shop); }
		Route save() { return b(Effects.CMD_SAVE); }
		Route scene(int scene, int x, int y) { return b(Effects.CMD_SCENE, scene).s(x).s(y); }
		Route mapAdd(int actor) { return b(Effects.CMD_MAP_ADD, actor); }
		Route mapSelect(int actor) { return b(Effects.CMD_MAP_SELECT, actor); }

		byte[] end() {
			// Each call appends another CMD_END; Entry calls it exactly once per route.
			b(Effects.CMD_END);
			return o.bytes();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// builders

	static int[] box(int x0, int y0, int x1, int y1) {
		return new int[] { x0, y0, x1, y1 };
	}

	/** A frame: picture, ticks (1..31), then n0 event, n1 effect action, n2 thrust, n3 hurt kind / combo window. */
	static int[] f(int pic, int ticks, int... nibbles) {
		int[] fr = new int[6];
		fr[0] = pic;
		fr[1] = ticks;
		// At most four nibbles fit the six slots; a fifth makes arraycopy throw. Any nibbles left
		// out stay 0.
		System.arraycopy(nibbles, 0, fr, 2, nibbles.length);
		return fr;
	}

	/** An image sheet: flat rectangles packed in rows; set 0 lists every region. */
	static final class Sheet {
		static final int WIDTH = 256;
		final List<int[]> regions = new ArrayList<int[]>(); // x, y, w, h, argb
		final List<int[]> sets = new ArrayList<int[]>();
		private int x, y, rowH;

		int region(int w, int h, int argb) {
			// Shelf packing: a region that does not fit in what is left of the row starts a new
			// row below the tallest region so far. Example: three regions 96 wide go to x 0, 96
			// and then 0 on the next row.
			if (x + w > WIDTH) {
				x = 0;
				y += rowH;
				rowH = 0;
			}
			regions.add(new int[] { x, y, w, h, argb });
			x += w;
			rowH = Math.max(rowH, h);
			return regions.size() - 1;
		}

		byte[] png() throws IOException {
			// BufferedImage rejects a height of 0, so an empty sheet still gets an image 1 px
			// high. Otherwise the height is the last row's top plus that row's tallest region.
			BufferedImage img = new BufferedImage(WIDTH, Math.max(1, y + rowH), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();
			for (int[] r : regions) {
				g.setColor(new Color(r[4], true));
				g.fillRect(r[0], r[1], r[2], r[3]);
				// On a region 2 px or less across, the rim would cover it entirely, so such
				// regions are left flat.
				if (r[2] > 2 && r[3] > 2) {
					g.setColor(new Color(darker(r[4]), true));
					g.drawRect(r[0], r[1], r[2] - 1, r[3] - 1);
				}
			}
			g.dispose();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		}

		/** ImageSheet: short images; int length + PNG; short regions; x, y, w, h; short sets; short n + indices. */
		byte[] bytes() throws IOException {
			// With no explicit sets, set 0 lists every region in order. This also stores that set,
			// so later calls write the same. tileSheet() supplies its own two sets instead.
			if (sets.isEmpty()) {
				int[] all = new int[regions.size()];
				for (int i = 0; i < all.length; i++) {
					all[i] = i;
				}
				sets.add(all);
			}
			Out o = new Out();
			byte[] png = png();
			o.s(1).i(png.length);
			o.d.write(png);
			o.s(regions.size());
			for (int[] r : regions) {
				o.s(r[0]).s(r[1]).s(r[2]).s(r[3]);
			}
			o.s(sets.size());
			for (int[] set : sets) {
				o.s(set.length);
				for (int i : set) {
					o.s(i);
				}
			}
			return o.bytes();
		}
	}

	/** A sprite in Sprite.load's format, drawing from its own sheet (sheet id = sprite id). */
	static final class SpriteDef {
		final int sheetId;
		final Sheet sheet = new Sheet();
		final List<int[]> pics = new ArrayList<int[]>();       // body box, hit box, then (region, dx, dy) per part
		final List<int[]> bodies = new ArrayList<int[]>();
		final List<int[]> hits = new ArrayList<int[]>();
		final TreeMap<Integer, int[][]> actions = new TreeMap<Integer, int[][]>();
		final TreeMap<Integer, int[]> steps = new TreeMap<Integer, int[]>();

		SpriteDef(int sheetId) {
			this.sheetId = sheetId;
			// Entry 0 of each box list means "no box"; pic() maps a null box to it.
			bodies.add(new int[4]); // box 0 = none
			hits.add(new int[4]);
		}

		/** A picture: its body box and hit box (null = none) and its parts (region, dx, dy from the feet). */
		int pic(int[] body, int[] hit, int... parts) {
			int[] p = new int[2 + parts.length];
			p[0] = boxIndex(bodies, body);
			p[1] = boxIndex(hits, hit);
			System.arraycopy(parts, 0, p, 2, parts.length);
			pics.add(p);
			return pics.size() - 1;
		}

		private static int boxIndex(List<int[]> boxes, int[] b) {
			// Equal boxes share one index, so all poses built from the same body array reuse a
			// single entry.
			if (b == null) {
				return 0;
			}
			for (int i = 0; i < boxes.size(); i++) {
				if (Arrays.equals(boxes.get(i), b)) {
					return i;
				}
			}
			boxes.add(b);
			return boxes.size() - 1;
		}

		/** An action with its step (stepX, stepY per tick; 127 keeps the previous) and frames. */
		void act(int id, int stepX, int stepY, int[]... frames) {
			actions.put(id, frames);
			steps.put(id, new int[] { stepX, stepY });
		}

		byte[] bytes() throws IOException {
			// Action ids need not be contiguous. Every id up to the highest is written, and a
			// missing one repeats action 0's frames and step. An npc() sprite with actions 0, 1, 2
			// and 11 writes 12 actions, of which 3..10 are copies of idle. For this reason every
			// sprite defines action 0.
			int count = actions.lastKey() + 1; // gaps get action 0's frames
			Out o = new Out();
			o.s(1).s(sheetId);                  // sheets used
			o.s(0);                             // altIdsA: none
			o.b(0);                             // altIdsB: none
			o.s(sheet.regions.size());          // references: (sheet << 16) | region
			for (int r = 0; r < sheet.regions.size(); r++) {
				o.i(sheetId << 16 | r);
			}
			o.s(pics.size());                   // pictures
			for (int[] p : pics) {
				o.b(p[0], p[1]);
			}
			int parts = 0;
			for (int[] p : pics) {
				// A picture holds its two box indexes followed by (region, dx, dy) triples, so
				// this is its part count, written as one byte.
				o.b((p.length - 2) / 3);
			}
			// Each picture's first part index is the running total of the part counts of the
			// pictures before it. The grand total follows the list, written twice.
			for (int[] p : pics) {
				o.s(parts);
				parts += (p.length - 2) / 3;
			}
			o.s(parts);
			o.s(parts);
			for (int[] p : pics) {
				// Example: region 3 with dx -12 and dy -48 packs as 3 << 18 | 500 << 9 | 464,
				// because -12 & 0x1FF = 500 and -48 & 0x1FF = 464. The masks confine each field to
				// its bits, so dx and dy survive only within -256..255 and the region index only
				// below 1024. The reference index equals the region index because the references
				// above are written one per region, in region order.
				for (int k = 2; k < p.length; k += 3) {
					// reference bits 18-27, dx bits 9-17, dy bits 0-8 (signed), transform 0
					o.i((p[k] & 0x3FF) << 18 | (p[k + 1] & 0x1FF) << 9 | (p[k + 2] & 0x1FF));
				}
			}
			o.s(count);                         // actions
			for (int a = 0; a < count; a++) {
				o.b(a);                         // frameInfo entry = the action's own
			}
			for (int a = 0; a < count; a++) {
				o.b(frames(a).length);
			}
			int at = 0;
			for (int a = 0; a < count; a++) {
				o.s(at);
				// Offsets count shorts, two per frame. Player idle has two frames, so it moves the
				// next action's offset on by 4. The total in shorts is written, then half of it as
				// the frame count.
				at += frames(a).length * 2;
			}
			o.s(at);
			o.s(at / 2);                        // frames: picture | ticks << 10, nibbles n0 | n1 << 4 | n2 << 8 | n3 << 12
			for (int a = 0; a < count; a++) {
				for (int[] fr : frames(a)) {
					// The picture fills bits 0-9 and ticks fill bits 10-14, so picture indexes
					// stay below 1024 and ticks at most 31. s() keeps the low 16 bits, so an n3 of
					// 8 or more still comes out intact (0x8000 and up). Example: f(p.hit, 1, 0, 0,
					// 0, 1) writes the nibble word 0x1000.
					o.s(fr[0] | fr[1] << 10);
					o.s(fr[2] | fr[3] << 4 | fr[4] << 8 | fr[5] << 12);
				}
			}
			o.s(bodies.size()).s(hits.size());  // boxes: part type 1 (body), part type 2 (hit)
			for (int[] b : bodies) {
				o.s(b[0]).s(b[1]).s(b[2]).s(b[3]);
			}
			for (int[] b : hits) {
				o.s(b[0]).s(b[1]).s(b[2]).s(b[3]);
			}
			o.s(count);                         // frameInfo: stepX, stepY, 0, 0, 0
			for (int a = 0; a < count; a++) {
				int[] st = steps.containsKey(a) ? steps.get(a) : steps.get(0);
				o.b(st[0], st[1], 0, 0, 0);
			}
			return o.bytes();
		}

		private int[][] frames(int a) {
			return actions.containsKey(a) ? actions.get(a) : actions.get(0);
		}
	}

	static byte[] spriteFile(SpriteDef[] sprites) throws IOException {
		Out o = new Out();
		o.s(SHEETS);                       // sheetCount: sheets in resmap6.bin
		o.s(0).s(1);                       // skinA, skinB
		// These are indexes into the sprite list below and follow the order in sprites(): 0 and 1
		// are the player forms, 8 skill effects, 9 system effects, 7 the soul orb.
		o.s(8).s(9).s(7);                  // skill effects, system effects, soul orb
		o.s(sprites.length);
		for (SpriteDef s : sprites) {
			o.d.write(s.bytes());
		}
		return o.bytes();
	}

	static int lighter(int argb) {
		int a = argb & 0xFF000000;
		// Each channel gains 48, capped at 255, and alpha is untouched. Example: 0xFFC8782A
		// becomes 0xFFF8A85A.
		int r = Math.min(255, (argb >> 16 & 0xFF) + 48), g = Math.min(255, (argb >> 8 & 0xFF) + 48), b = Math.min(255, (argb & 0xFF) + 48);
		return a | r << 16 | g << 8 | b;
	}

	static int darker(int argb) {
		int a = argb & 0xFF000000;
		// Shifting the whole word moves each channel's low bit into the top of the channel below
		// it. The 0x7F7F7F mask drops those bits, and alpha is kept apart. Example: 0xFFC8782A
		// becomes 0xFF643C15.
		return a | (argb >> 1 & 0x7F7F7F);
	}

	static final class Out {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream d = new DataOutputStream(bytes);

		Out b(int... v) {
			for (int x : v) {
				// Only the low 8 bits of each value are written, so a step of -4 goes out as 0xFC
				// and a tile of -1 as 0xFF. Writes through d land in the same stream in call
				// order, because DataOutputStream passes each write straight through.
				bytes.write(x);
			}
			return this;
		}

		Out s(int v) {
			// Big-endian: the high byte first.
			return b(v >> 8, v);
		}

		Out i(int v) {
			return b(v >> 24, v >> 16, v >> 8, v);
		}

		byte[] bytes() {
			return bytes.toByteArray();
		}
	}

	static void save(File dir, String name, byte[] data) throws IOException {
		// Closed in finally, so the file is released even when the write throws.
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
