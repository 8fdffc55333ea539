/*
 * Loads one animation from a stream and draws its frames from a shared ImageSheet array, which
 * setSprites must fill before any draw. Each frame is a pair of shorts in sheetRects: the low 10
 * bits of the first pick a part set and bits 10 to 14 give its duration in ticks, and the second
 * holds four nibbles. A cursor pair of frame index and tick is advanced by advanceCursor and
 * tested by isLastFrame. release nulls the drawing tables while keeping the id lists for markBits.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Sprite
{
	private short refCount;
	/**
	 * High 16 bits are a sheet id and low 16 bits a region index within that sheet.
	 */
	private int[] spriteRefs;

	private short regionCount;
	/**
	 * Two bytes per part set: the first selects a 4-short box in regionsA, the second one in
	 * regionsB.
	 */
	private byte[] regionIdx;
	private byte[] partCounts;
	/**
	 * Start of each part set's run in partData; load reads regionCount + 1 entries.
	 */
	private short[] partOffsets;
	private short partDataCount;
	private int[] partData;

	private short cellCount;
	/**
	 * Per cell: frameIndex picks a 5-byte row of frameInfo, frameCounts gives its frame count and
	 * cellStart its first short in sheetRects (two shorts per frame).
	 */
	private byte[] frameIndex;
	private byte[] frameCounts;
	private short[] cellStart;

	private short sheetCount;
	private short[] sheetRects;

	private short regCountA;
	private short regCountB;
	private short[] regionsA;
	private short[] regionsB;

	private short frameInfoCount;
	private byte[] frameInfo;

	/**
	 * load leaves every entry 0, so a draw without alt keeps each base id.
	 */
	private short[] defaultIds;

	private short count;
	private short[] ids;
	/**
	 * Sheet id actually drawn for each slot; only drawWithOffsets changes it, so draw reuses the
	 * last choice.
	 */
	private short[] currentIds;
	private short[][] altIdsA;
	private short[][] altIdsB;

	private static ImageSheet[] spriteSheets;
	/**
	 * Shared results of getPartRegion; the next call overwrites them, so callers copy what they
	 * keep.
	 */
	private static short[] bufA = new short[4];
	private static short[] bufB = new short[4];

	/**
	 * High byte of alt[i] picks the sheet (0 keeps ids[i], n uses altIdsB[i][n-1]) and the low
	 * byte is the variant, e.g. 0x0203 uses altIdsB[i][1] with variant 3.
	 */
	public final void drawWithOffsets(Graphics g, int frame, int movePart, int x, int y, boolean reverse, short[] alt) {
		if (alt == null) {
			alt = defaultIds;
		}

		for (int i = 0; i < count; i++) {
			int v = alt[i] >> 8 & 0xFF;
			int vv = alt[i] & 0xFF;
			currentIds[i] = v == 0 ? ids[i] : altIdsB[i][(v - 1)];
			spriteSheets[currentIds[i]].applyVariant(spriteSheets[ids[i]], vv);
		}
		draw(g, frame, movePart, x, y, reverse);
	}

	public final void draw(Graphics g, int frame, int movePart, int x, int y, boolean reverse) {
		int f = sheetRects[cellStart[frame] + (movePart << 1)] & 0x3FF;
		for (int i = 0; i < partCounts[f]; i++) {
			int j = partOffsets[f] + i;
			// packed part: reference (bits 18-27), signed dx (bits 9-17), signed dy (bits 0-8), transform (bits 28-30)
			int k = partData[j] >> 18 & 0x3FF;
			int dx = partData[j] >> 9 & 0x1FF;
			int dy = partData[j] & 0x1FF;
			int trans = partData[j] >> 28 & 0x7;
			// Sign-extends the 9-bit offsets: 0x1FF becomes -1 and 0x100 becomes -256.
			if ((dx & 0x100) != 0) {
				dx |= 0xFFFFFE00;
			}
			if ((dy & 0x100) != 0) {
				dy |= 0xFFFFFE00;
			}
			int sheetIdx = spriteRefs[k] >> 16 & 0xFFFF;
			int regionIdx = spriteRefs[k] & 0xFFFF;

			int sid = sheetIdx;
			// Maps the part's sheet id to its slot, so the part follows any replacement made for
			// that slot.
			ImageSheet sheet = spriteSheets[currentIds[getIdIndex(sid)]];
			if (reverse) {
				// mirror the transform horizontally
				switch (trans) {
					case 5:
						trans = 2;
						break;
					case 4:
						trans = 0;
						break;
					case 3:
						trans = 7;
						break;
					case 2:
						trans = 5;
						break;
					case 1:
						trans = 6;
						break;
					case 0:
						trans = 4;
				}

				// dx is mirrored around x using the drawn width, which is the region's height for
				// transforms 6 and 7: dx 5 with width 12 becomes -17.
				if ((trans == 6) || (trans == 7)) {
					dx = -dx - sheet.getRegionHeight(regionIdx);
				} else {
					dx = -dx - sheet.getRegionWidth(regionIdx);
				}

			}

			sheet.drawRegion(g, regionIdx, x + dx, y + dy, 20, trans);
		}
	}

	/**
	 * Linear search; returns count when sid is not among ids.
	 */
	private int getIdIndex(int sid) {
		int i;
		for (i = 0; (i < count) && (ids[i] != sid); i++)
			;
		return i;
	}

	/**
	 * Type 1 reads regionsA and type 2 regionsB at 4 times the masked byte (byte 3 gives shorts 12
	 * to 15); other types return null.
	 */
	public final short[] getPartRegion(byte partType, int frame, int movePart) {
		int f = sheetRects[cellStart[frame] + (movePart << 1)] & 0x3FF;
		switch (partType) {
			case 1:
				int i = (regionIdx[(f << 1)] & 0xFF) << 2;
				for (int j = 0; j < 4; j++) {
					bufB[j] = regionsA[(i + j)];
				}
				return bufB;
			case 2:
				i = (regionIdx[((f << 1) + 1)] & 0xFF) << 2;
				for (int j = 0; j < 4; j++) {
					bufA[j] = regionsB[(i + j)];
				}
				return bufA;
		}
		return null;
	}

	/**
	 * Signed bytes at offsets 0 and 1 of the frame's 5-byte frameInfo row.
	 */
	public final int getStepX(int frame) {
		return frameInfo[(frameIndex[frame] * 5)];
	}

	public final int getStepY(int frame) {
		return frameInfo[(frameIndex[frame] * 5 + 1)];
	}

	/**
	 * The four nibble getters read successive 4-bit fields of the frame's second short.
	 */
	public final int getNibble0(int frame, int movePart) {
		return sheetRects[cellStart[frame] + ((movePart << 1) + 1)] & 0xF;
	}

	public final int getNibble1(int frame, int movePart) {
		return (sheetRects[cellStart[frame] + ((movePart << 1) + 1)] & 0xF0) >> 4;
	}

	public final int getNibble2(int frame, int movePart) {
		return (sheetRects[cellStart[frame] + ((movePart << 1) + 1)] & 0xF00) >> 8;
	}

	public final int getNibble3(int frame, int movePart) {
		return (sheetRects[cellStart[frame] + ((movePart << 1) + 1)] & 0xF000) >> 12;
	}

	/**
	 * True on the final tick of the cell: durations 3 and 2 total 5, and cursor {1,1} has elapsed
	 * 3 + 1 = 4 = 5 - 1.
	 */
	public final boolean isLastFrame(int frame, short[] ptr) {
		int f = frame;
		int total = 0;
		for (int i = 0; i < frameCounts[f]; i++) {
			total += (sheetRects[cellStart[f] + (i << 1)] >> 10 & 0x1F);
		}
		int cursorFrame = ptr[0];
		int elapsed = 0;
		for (int i = 0; i < cursorFrame; i++) {
			elapsed += (sheetRects[cellStart[f] + (i << 1)] >> 10 & 0x1F);
		}
		int currentTotal = elapsed + ptr[1];

		return currentTotal == total - 1;
	}

	/**
	 * Loops: with durations 3 and 2, {0,2} goes to {1,0} and {1,1} wraps to {0,0}.
	 */
	public final void advanceCursor(short frame, short[] ptr) {
		ptr[1] = (short) (ptr[1] + 1);
		if (ptr[1] < (sheetRects[cellStart[frame] + (ptr[0] << 1)] >> 10 & 0x1F))
			return;
		ptr[1] = 0;
		ptr[0] = (short) (ptr[0] + 1);
		if (ptr[0] < frameCounts[frame])
			return;
		ptr[0] = 0;
	}

	/**
	 * Shared by every Sprite; ids and altIdsB entries index into this array.
	 */
	public static void setSprites(ImageSheet[] sprites) {
		spriteSheets = sprites;
	}

	/**
	 * Fields are read in declaration order of the format; altIdsB counts are signed bytes while
	 * the other counts are shorts.
	 */
	public static Sprite load(DataInputStream in) throws IOException {
		Sprite sprite = new Sprite();
		sprite.count = in.readShort();
		sprite.ids = new short[sprite.count];
		sprite.currentIds = new short[sprite.count];
		sprite.altIdsA = new short[sprite.count][];
		sprite.altIdsB = new short[sprite.count][];
		for (int i = 0; i < sprite.count; i++) {
			sprite.ids[i] = in.readShort();
			sprite.currentIds[i] = sprite.ids[i];
		}
		for (int i = 0; i < sprite.count; i++) {
			int n = in.readShort();
			sprite.altIdsA[i] = new short[n];
			for (int j = 0; j < n; j++) {
				sprite.altIdsA[i][j] = in.readShort();
			}
		}
		for (int i = 0; i < sprite.count; i++) {
			int n = in.readByte();
			sprite.altIdsB[i] = new short[n];
			for (int j = 0; j < n; j++) {
				sprite.altIdsB[i][j] = in.readShort();
			}
		}
		sprite.refCount = in.readShort();
		sprite.spriteRefs = new int[sprite.refCount];
		for (int i = 0; i < sprite.refCount; i++) {
			sprite.spriteRefs[i] = in.readInt();
		}
		sprite.regionCount = in.readShort();
		sprite.regionIdx = new byte[sprite.regionCount << 1];
		in.readFully(sprite.regionIdx);
		sprite.partCounts = new byte[sprite.regionCount];
		in.readFully(sprite.partCounts);
		sprite.partOffsets = new short[sprite.regionCount + 1];
		for (int i = 0; i < sprite.partOffsets.length; i++) {
			sprite.partOffsets[i] = in.readShort();
		}
		sprite.partDataCount = in.readShort();
		sprite.partData = new int[sprite.partDataCount];
		for (int i = 0; i < sprite.partDataCount; i++) {
			sprite.partData[i] = in.readInt();
		}
		sprite.cellCount = in.readShort();
		sprite.frameIndex = new byte[sprite.cellCount];
		in.readFully(sprite.frameIndex);
		sprite.frameCounts = new byte[sprite.cellCount];
		in.readFully(sprite.frameCounts);
		sprite.cellStart = new short[sprite.cellCount + 1];
		for (int i = 0; i < sprite.cellStart.length; i++) {
			sprite.cellStart[i] = in.readShort();
		}
		sprite.sheetCount = in.readShort();
		sprite.sheetRects = new short[sprite.sheetCount << 1];
		for (int i = 0; i < sprite.sheetRects.length; i++) {
			sprite.sheetRects[i] = in.readShort();
		}
		sprite.regCountA = in.readShort();
		sprite.regCountB = in.readShort();
		sprite.regionsA = new short[sprite.regCountA << 2];
		sprite.regionsB = new short[sprite.regCountB << 2];
		for (int i = 0; i < sprite.regionsA.length; i++) {
			sprite.regionsA[i] = in.readShort();
		}
		for (int i = 0; i < sprite.regionsB.length; i++) {
			sprite.regionsB[i] = in.readShort();
		}
		sprite.frameInfoCount = in.readShort();
		sprite.frameInfo = new byte[sprite.frameInfoCount * 5];
		in.readFully(sprite.frameInfo);
		if (sprite.defaultIds == null)
			sprite.defaultIds = new short[sprite.count];
		short[] alt = new short[sprite.count];
		System.arraycopy(sprite.defaultIds, 0, alt, 0, sprite.count);
		return sprite;
	}

	/**
	 * Sets a bit for each base and alternate sheet id, e.g. id 70 sets bit 6 of bits[1]; bits must
	 * hold at least highest id / 64 + 1 longs.
	 */
	public final void markBits(long[] bits) {
		for (int i = 0; i < ids.length; i++) {
			int sid = ids[i];
			bits[(sid / 64)] |= 1L << sid % 64;
			for (int j = 0; j < altIdsB[i].length; j++) {
				int altId = altIdsB[i][j];
				bits[(altId / 64)] |= 1L << altId % 64;
			}
		}
	}

	/**
	 * ids and altIdsB survive so markBits still works, but draw, getPartRegion and the cursor
	 * methods then hit null arrays.
	 */
	public final void release() {
		spriteRefs = null;
		regionIdx = null;
		partCounts = null;
		partData = null;
		frameIndex = null;
		frameCounts = null;
		sheetRects = null;
		regionsA = null;
		regionsB = null;
		frameInfo = null;
	}
}
