import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// An image sheet: images (0 the default, the others palette variants), regions in them, and region sets.
// Stored in resmap6.bin:
//   short imageCount; per image: int length; PNG bytes
//   short regionCount; per region: short x, y, w, h
//   short setCount; per set: short n; n shorts = region indices
public final class ImageSheet {

	private Image[] images;
	// this sheet's own regions (x, y, w, h each) and sets
	private short[] rects;
	private short[][] sets;

	// what is drawn now: an image of this sheet with the regions of itself or of a base sheet
	private Image image;
	private short[] curRects;
	private short[][] curSets;

	private ImageSheet() {
	}

	static ImageSheet load(DataInputStream in) throws IOException {
		ImageSheet s = new ImageSheet();
		s.images = new Image[in.readShort()];
		for (int i = 0; i < s.images.length; i++) {
			byte[] png = new byte[in.readInt()];
			in.readFully(png);
			s.images[i] = Image.createImage(png, 0, png.length);
		}
		// Four shorts per region, so 3 regions take 12 entries.
		s.rects = new short[in.readShort() << 2];
		for (int i = 0; i < s.rects.length; i++) {
			s.rects[i] = in.readShort();
		}
		s.sets = new short[in.readShort()][];
		for (int i = 0; i < s.sets.length; i++) {
			s.sets[i] = new short[in.readShort()];
			for (int j = 0; j < s.sets[i].length; j++) {
				s.sets[i][j] = in.readShort();
			}
		}
		// After load, image, curRects and curSets are never null: they hold image 0 and this
		// sheet's own regions and sets.
		s.applyVariant(s, 0);
		return s;
	}

	// region `frame` of region set `set`
	public final void draw(Graphics g, int set, int x, int y, int anchor, int frame) {
		// The set entry at `frame` is a region index, not a coordinate.
		drawRegion(g, curSets[set][frame], x, y, anchor, 0);
	}

	public final void drawRegion(Graphics g, int region, int x, int y, int anchor, int transform) {
		// Region 5 starts at entry 20: x, y, w, h at 20 to 23.
		int r = region << 2;
		Effects.drawRegion(g, image, curRects[r], curRects[r + 1], curRects[r + 2], curRects[r + 3], x, y, anchor, transform);
	}

	public final int getRegionWidth(int region) {
		return curRects[(region << 2) + 2];
	}

	public final int getRegionHeight(int region) {
		return curRects[(region << 2) + 3];
	}

	// draw with base's regions and sets in this sheet's image `variant` (base itself and 0: the sheet as loaded)
	public final void applyVariant(ImageSheet base, int variant) {
		// The arrays are shared, not copied, and base's coordinates are cut from this sheet's
		// image, so the variant images must share base's layout.
		curRects = base.rects;
		curSets = base.sets;
		// `variant` must be below images.length.
		image = images[variant];
	}
}
