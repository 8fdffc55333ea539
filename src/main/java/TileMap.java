/*
 * Loads one map from resmap6.bin, consisting of three byte layers of cols×rows cells plus a tile
 * table and an object table, and loads only the image sheets those tables name. paint draws layer0
 * tiles for the visible window and queues layer1 objects into DrawQueue, whose drawAll later calls
 * drawObjects for each. layer2 holds the codes read by getCollision. The viewport fields are
 * static and shared: load sets viewCols and viewRows, which paint needs. setTile edits cells, and
 * release drops the arrays.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
	public static ImageSheet[] sheets;
	private short cols;
	private short rows;
	private byte cellW;
	private byte cellH;
	private short widthPx;
	private short heightPx;
	/**
	 * Background tile per cell in row-major order; negative values are not drawn.
	 */
	private byte[] layer0;
	/**
	 * Object index per cell; negative means no object.
	 */
	private byte[] layer1;
	private byte[] layer2;
	private byte tableIndex0;
	private short[] spriteIds0;
	private short[][] spriteLists0;
	/**
	 * Pairs of (sheet id, set id) used by background tiles.
	 */
	private byte[] tileSprites;
	/**
	 * Pairs of (tileSprites pair index, frame) for each tile id.
	 */
	private byte[] tileFrames;
	private byte spriteCount0;
	private byte tableIndex1;
	private short[] spriteIds1;
	private short[][] spriteLists1;
	/**
	 * Pairs of (sheet id, set id) used by object parts.
	 */
	private byte[] objSprites;
	/**
	 * Per object, groups of four bytes: objSprites pair index, frame, x offset, y offset.
	 */
	private byte[][] objCells;
	private byte spriteCount1;
	private static int startCol;
	private static int startRow;
	private static int offsetX;
	private static int offsetY;
	private static int endCol;
	private static int endRow;
	private static byte viewCols;
	private static byte viewRows;

	/**
	 * Each object is drawn part by part at relX, relY plus the part's offsets; anchor 20 is
	 * Graphics.TOP | Graphics.LEFT.
	 */
	public final void drawObjects(Graphics g, int relX, int relY, int objIndex) {
		int count = objCells[objIndex].length >> 2;
		for (int i = 0; i < count; i++) {
			int base = i << 2;
			byte objUnitIdx = objCells[objIndex][base++];
			byte frame = objCells[objIndex][base++];
			byte sx = objCells[objIndex][base++];
			byte sy = objCells[objIndex][base];
			int unitBase = objUnitIdx << 1;
			byte spriteId = objSprites[unitBase++];
			byte setId = objSprites[unitBase];
			sheets[spriteId].draw(g, setId, relX + sx, relY + sy, 20, frame);
		}
	}

	public static TileMap load(int index) {
		try {
			// one bit per sprite resource that this map needs
			long[] loadedSprites = new long[Effects.sheetCount / 64 + 1];
			DataInputStream rIn0 = Effects.openStream("resmap6.bin");
			// Reading the first offset table only advances the stream past it.
			byte indexCount0 = rIn0.readByte();
			int[] offsets0 = new int[indexCount0 + 1];
			for (int i = 0; i < offsets0.length; i++) {
				offsets0[i] = rIn0.readInt();
			}

			byte indexCount1 = rIn0.readByte();
			int[] offsets1 = new int[indexCount1 + 1];
			for (int i = 0; i < offsets1.length; i++) {
				offsets1[i] = rIn0.readInt();
			}

			// Offsets count from the end of the table, so skipping offsets1[index] lands on this
			// map's record.
			rIn0.skip(offsets1[index]);
			TileMap tileMap = new TileMap();
			// Masking lets rows and columns range from 0 to 255.
			tileMap.cols = (short)(rIn0.readByte() & 0xFF);
			tileMap.rows = (short)(rIn0.readByte() & 0xFF);
			tileMap.cellW = rIn0.readByte();
			tileMap.cellH = rIn0.readByte();
			tileMap.widthPx = (short)(tileMap.cols * tileMap.cellW);
			tileMap.heightPx = (short)(tileMap.rows * tileMap.cellH);
			tileMap.tableIndex0 = rIn0.readByte();
			tileMap.tableIndex1 = rIn0.readByte();
			tileMap.layer0 = new byte[tileMap.cols * tileMap.rows];
			rIn0.readFully(tileMap.layer0);
			tileMap.layer1 = new byte[tileMap.cols * tileMap.rows];
			rIn0.readFully(tileMap.layer1);
			tileMap.layer2 = new byte[tileMap.cols * tileMap.rows];
			rIn0.readFully(tileMap.layer2);
			// After the record ends at offsets1[index + 1], skipping to offsets1[indexCount1] puts
			// the stream at the end of the map block, where the next table starts.
			rIn0.skip(offsets1[indexCount1] - offsets1[index + 1]);
			int indexCount2 = rIn0.readByte() & 0xFF;
			int[] offsets2 = new int[indexCount2 + 1];
			for (int i = 0; i < offsets2.length; i++) {
				offsets2[i] = rIn0.readInt();
			}

			// tableIndex0 chooses the tile table; the same skip pattern moves in and out of it.
			rIn0.skip(offsets2[tileMap.tableIndex0]);
			tileMap.spriteCount0 = rIn0.readByte();
			tileMap.spriteIds0 = new short[tileMap.spriteCount0];
			tileMap.spriteLists0 = new short[tileMap.spriteCount0][];
			for (int i = 0; i < tileMap.spriteCount0; i++) {
				tileMap.spriteIds0[i] = rIn0.readShort();
				loadedSprites[tileMap.spriteIds0[i] / 64] |= 1L << (tileMap.spriteIds0[i] % 64);
			}

			for (int i = 0; i < tileMap.spriteCount0; i++) {
				short count = rIn0.readShort();
				tileMap.spriteLists0[i] = new short[count];
				for (int j = 0; j < count; j++) {
					tileMap.spriteLists0[i][j] = rIn0.readShort();
				}
			}

			// Counts are in pairs, so the arrays hold twice as many bytes.
			int count = rIn0.readByte() & 0xFF;
			tileMap.tileSprites = new byte[count << 1];
			rIn0.readFully(tileMap.tileSprites);
			count = rIn0.readByte() & 0xFF;
			tileMap.tileFrames = new byte[count << 1];
			rIn0.readFully(tileMap.tileFrames);
			rIn0.skip(offsets2[indexCount2] - offsets2[tileMap.tableIndex0 + 1]);
			int indexCount3 = rIn0.readByte();
			int[] offsets3 = new int[indexCount3 + 1];
			for (int i = 0; i < offsets3.length; i++) {
				offsets3[i] = rIn0.readInt();
			}

			// tableIndex1 chooses the object table.
			rIn0.skip(offsets3[tileMap.tableIndex1]);
			tileMap.spriteCount1 = rIn0.readByte();
			tileMap.spriteIds1 = new short[tileMap.spriteCount1];
			tileMap.spriteLists1 = new short[tileMap.spriteCount1][];
			for (int i = 0; i < tileMap.spriteCount1; i++) {
				tileMap.spriteIds1[i] = rIn0.readShort();
				loadedSprites[tileMap.spriteIds1[i] / 64] |= 1L << (tileMap.spriteIds1[i] % 64);
			}

			for (int i = 0; i < tileMap.spriteCount1; i++) {
				short listLen = rIn0.readShort();
				tileMap.spriteLists1[i] = new short[listLen];
				for (int j = 0; j < listLen; j++) {
					tileMap.spriteLists1[i][j] = rIn0.readShort();
				}
			}

			count = rIn0.readByte();
			tileMap.objSprites = new byte[count << 1];
			rIn0.readFully(tileMap.objSprites);
			count = rIn0.readByte();
			tileMap.objCells = new byte[count][];
			for (int i = 0; i < count; i++) {
				int cellLen = rIn0.readByte();
				// Each object has cellLen parts of four bytes.
				tileMap.objCells[i] = new byte[cellLen << 2];
				rIn0.readFully(tileMap.objCells[i]);
			}

			rIn0.skip(offsets3[indexCount3] - offsets3[tileMap.tableIndex1 + 1]);
			// Sheet i spans typeOffsets[i + 1] - typeOffsets[i] bytes, which lets unneeded sheets
			// be skipped by length.
			int[] typeOffsets = new int[Effects.sheetCount + 1];
			for (int i = 0; i < typeOffsets.length; i++) {
				typeOffsets[i] = rIn0.readInt();
			}

			for (int i = 0; i < Effects.sheetCount; i++) {
				if ((loadedSprites[i / 64] & (1L << (i % 64))) != 0L) {
					// Each sheet is loaded or skipped in order, so the stream stays aligned with
					// the next sheet.
					sheets[i] = ImageSheet.load(rIn0);
					if (DebugFlags.verbose) {
						System.out.print(i + ",");
					}
				} else {
					rIn0.skip(typeOffsets[i + 1] - typeOffsets[i]);
				}
			}

			rIn0.close();
			TileMap map = tileMap;
			// number of cells needed to cover a 240x320 screen, plus one for partial scrolling
			viewCols = (byte)(240 / map.cellW);
			viewRows = (byte)(320 / map.cellH);
			if (240 % map.cellW != 0) {
				viewCols++;
			}

			if (320 % map.cellH != 0) {
				viewRows++;
			}

			viewCols++;
			viewRows++;
			return map;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Layer 0 ids must lie below the tile table size and layer 1 ids below the object count; for
	 * layer 2, maxId stays 0, so only negative ids pass. Returns the row-major cell index.
	 */
	public final short setTile(byte layer, int col, int row, byte tileId) {
		int maxId = 0;
		if (layer == 0) {
			maxId = tileFrames.length >> 1;
		} else if (layer == 1) {
			maxId = objCells.length;
		}

		if (tileId > maxId - 1) {
			return -1;
		} else {
			int cellIndex = row * cols + col;
			TileMap map = this;
			byte value = tileId;
			byte target = layer;
			switch (target) {
				case 0:
					map.layer0[cellIndex] = value;
					break;
				case 1:
					map.layer1[cellIndex] = value;
					break;
				case 2:
					map.layer2[cellIndex] = value;
			}

			return (short)cellIndex;
		}
	}

	/**
	 * Positions outside the map and indices past the array read as code 3. Layer2 codes 1 and 4 to
	 * 7 give 3, code 2 gives 1, code 3 gives 4, and anything else gives 0.
	 */
	public final byte getCollision(int x, int y) {
		if (x >= 0 && y >= 0 && x < widthPx && y <= heightPx) {
			int idx = y / cellH * cols + x / cellW;
			if (idx >= 0 && idx < layer0.length) {
				byte tile = layer2[idx];
				if (tile > 0) {
					switch (tile) {
						case 1:
						case 4:
						case 5:
						case 6:
						case 7:
							return 3;
						case 2:
							return 1;
						case 3:
							return 4;
					}
				}

				return 0;
			} else {
				return 3;
			}
		} else {
			return 3;
		}
	}

	public final void release() {
		this.layer0 = null;
		this.layer1 = null;
		this.layer2 = null;
		this.spriteIds0 = null;
		this.spriteLists0 = null;
		this.tileSprites = null;
		this.tileFrames = null;
		this.spriteIds1 = null;
		this.spriteLists1 = null;
		this.objSprites = null;
		this.objCells = null;
	}

	/**
	 * x and y are the world position of the screen's top-left corner. Example: cellW 16 and x 40
	 * give startCol 2 and offsetX -8, so the first column is drawn half off screen.
	 */
	public final void paint(Graphics g, int x, int y) {
		startRow = y / cellH;
		startCol = x / cellW;
		endRow = startRow + viewRows;
		endCol = startCol + viewCols;
		offsetY = -(y % cellH);
		offsetX = -(x % cellW);
		int firstRow = startRow;
		int lastRow = endRow;
		int firstCol = startCol;
		int lastCol = endCol;

		for (int row = firstRow; row < lastRow; row++) {
			// Rows and columns outside the map are skipped, and loops stop once past the far edge.
			if (row >= 0) {
				if (row >= rows) {
					break;
				}

				int rowBase = row * cols;
				for (int col = firstCol; col < lastCol; col++) {
					if (col >= 0) {
						if (col >= cols) {
							break;
						}

						if (layer0[rowBase + col] >= 0) {
							int tile = layer0[rowBase + col] & 255;
							int drawX = (col - firstCol) * cellW + offsetX;
							int drawY = (row - firstRow) * cellH + offsetY;
							if (tile != 255) {
								// Two-step lookup: the tile id gives a tileSprites pair and a
								// frame, and that pair gives the sheet and set.
								int frameIdx = tileFrames[tile << 1] & 255;
								int frame = tileFrames[(tile << 1) + 1] & 255;
								int spriteBase = frameIdx << 1;
								int spriteId = tileSprites[spriteBase++] & 255;
								int setId = tileSprites[spriteBase] & 255;
								sheets[spriteId].draw(g, setId, drawX, drawY, 20, frame);
							}
						}
					}
				}
			}
		}

		// objects are queued over a view widened by 4 cells on every side
		startRow -= 4;
		endRow += 4;
		startCol -= 4;
		endCol += 4;

		for (int row = startRow; row < endRow; row++) {
			if (row >= 0) {
				if (row >= rows) {
					// Once the rows pass the bottom of the map nothing more can be queued, so
					// paint ends.
					return;
				}

				int rowBase = row * cols;
				for (int col = startCol; col < endCol; col++) {
					if (col >= 0) {
						if (col >= cols) {
							break;
						}

						byte obj;
						if ((obj = layer1[rowBase + col]) >= 0) {
							// Queued at the cell's world position, using the cell size of
							// Effects.tileMap, with z 1, so DrawQueue orders objects by y among
							// other z-1 entries; drawAll subtracts the camera later.
							DrawQueue.add((short)obj, (byte)1, (short)(col * Effects.tileMap.cellW), (short)(row * Effects.tileMap.cellH), (short)1);
						}
					}
				}
			}
		}
	}

	public final int getWidth() {
		return this.widthPx;
	}

	public final int getHeight() {
		return this.heightPx;
	}

	public final int getCellWidth() {
		return this.cellW;
	}

	public final int getCellHeight() {
		return this.cellH;
	}
}
