/*
 * Static helpers shared across the game: array serialization over data streams, random rolls and
 * weighted picks, drawing helpers for outlined, scrolling and filled shapes, rectangle tests and
 * integer trigonometry. Each writeX pairs with the readX of the same type, which reads a presence
 * flag, a length and then the elements, so both sides must use the matching pair. The trig
 * functions take whole degrees and return 12-bit fixed-point results read from the shared sine and
 * tangent tables. One Random instance serves every random call, and the scrolling-text routine
 * keeps its position in two static fields between frames.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 工具类
public final class GameUtil {
    private GameUtil() {
    }

    /**
     * Writes false for a null array; otherwise writes true, an int length, then one byte per
     * element. readBytes reads this format back.
     */
    public static final void writeBytes(byte[] data, DataOutputStream dos) throws IOException {
        if (data == null) {
            dos.writeBoolean(false);
            return;
        }
        dos.writeBoolean(true);
        int length = data.length;
        dos.writeInt(length);
        for (int i = 0; i < length; ++i) {
            dos.writeByte(data[i]);
        }
    }

    public static final byte[] readBytes(DataInputStream dis) throws IOException {
        if (!dis.readBoolean()) {
            return null;
        }
        // The int length written by writeBytes sizes the array; a length of zero gives an empty
        // array, not null.
        byte[] data = new byte[dis.readInt()];
        for (int i = 0; i < data.length; ++i) {
            data[i] = dis.readByte();
        }
        return data;
    }

    /**
     * Format: a presence flag, an int row count, then for each row an int length and its bytes.
     * Every row must be non-null, because each row's length is read.
     */
    public static final void writeByteArrays(byte[][] data, DataOutputStream dos) throws IOException {
        if (data == null) {
            dos.writeBoolean(false);
            return;
        }
        dos.writeBoolean(true);
        dos.writeInt(data.length);
        for (int i = 0; i < data.length; ++i) {
            dos.writeInt(data[i].length);
            for (int j = 0; j < data[i].length; ++j) {
                dos.writeByte(data[i][j]);
            }
        }
    }

    public static final byte[][] readByteArrays(DataInputStream dis) throws IOException {
        if (!dis.readBoolean()) {
            return null;
        }
        // Rows are allocated one by one from their own stored lengths, so the result may be
        // jagged.
        byte[][] data = new byte[dis.readInt()][];
        for (int i = 0; i < data.length; ++i) {
            data[i] = new byte[dis.readInt()];
            for (int j = 0; j < data[i].length; ++j) {
                data[i][j] = dis.readByte();
            }
        }
        return data;
    }

    /**
     * Unlike writeBytes, the length is written as a short.
     */
    public static final void writeShorts(short[] data, DataOutputStream dos) throws IOException {
        if (data == null) {
            dos.writeBoolean(false);
            return;
        }
        dos.writeBoolean(true);
        int length = data.length;
        dos.writeShort(length);
        for (int i = 0; i < length; ++i) {
            dos.writeShort(data[i]);
        }
    }

    /**
     * The length is written as a short while each element is a full int; readInts reads the same
     * layout.
     */
    public static final void writeInts(int[] data, DataOutputStream dos) throws IOException {
        if (data == null) {
            dos.writeBoolean(false);
            return;
        }
        dos.writeBoolean(true);
        int length = data.length;
        dos.writeShort(length);
        for (int i = 0; i < length; ++i) {
            dos.writeInt(data[i]);
        }
    }

    public static final short[] readShorts(DataInputStream dis) throws IOException {
        if (!dis.readBoolean()) {
            return null;
        }
        short[] data = new short[dis.readShort()];
        for (int i = 0; i < data.length; ++i) {
            data[i] = dis.readShort();
        }
        return data;
    }

    public static final int[] readInts(DataInputStream dis) throws IOException {
        if (!dis.readBoolean()) {
            return null;
        }
        int[] data = new int[dis.readShort()];
        for (int i = 0; i < data.length; ++i) {
            data[i] = dis.readInt();
        }
        return data;
    }

    /**
     * Reads length bytes starting at start as a big-endian value. Example: {0x01, 0x02} with
     * length 2 gives 0x0102 = 258. The mask keeps sign extension of a negative byte from spilling
     * into higher bits.
     */
    public static final int bytesToInt(byte data[], int start, int length) {
        int v = 0;
        for (int i = length - 1; i >= 0; -- i) {
            int shift = (length - i - 1) << 3;
            v |= (data[start + i] << shift) & (0xFF << shift);
        }
        // One- and two-byte results are sign-extended by the cast, so {0xFF} with length 1 gives
        // -1 instead of 255; longer lengths are left as assembled.
        switch (length) {
            case 1:
                v = (byte) v;
                break;
            case 2:
                v = (short) v;
                break;
            default:
                break;
        }
        return v;
    }

    public static final boolean rollPercent(int percent) {
        return rollChance(percent, 100);
    }

    /**
     * Returns true with chance cur/total; cur <= 0 always fails and cur >= total always succeeds
     * without drawing a number. Example: rollChance(30, 100) succeeds when randomBelow(100) lands
     * in 0..29.
     */
    public static final boolean rollChance(int cur, int total) {
        if (cur <= 0) {
            return false;
        }
        if (cur >= total) {
            return true;
        }
        int r = randomBelow(total);
        if (r < cur) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns a value in 0..max-1 from the shared generator; max of 0 returns 0 so there is no
     * division by zero.
     */
    public static final int randomBelow(int max) {
        if (max == 0) {
            return 0;
        }
        return Math.abs(random.nextInt()) % max;
    }

    /**
     * Returns min plus a draw below len - min, so len acts as the exclusive upper bound:
     * randomRange(5, 10) gives 5 through 9.
     */
    public static final int randomRange(int min, int len) {
        int r = randomBelow(len - min);
        return min + r;
    }

    /**
     * Picks an index with chance proportional to its weight, or -1 for a null array or a total
     * weight of zero or less. Negative weights count as zero in the total.
     */
    public static final int pickWeighted(int[] probs) {
        if (probs == null) {
            return -1;
        }

        int cur = 0;
        for (int i = 0; i < probs.length; ++i) {
            cur += (probs[i] >= 0 ? probs[i] : 0);
        }
        if (cur <= 0) {
            return -1;
        }
        // Example: weights {2, 0, 3} give a total of 5; r of 0 or 1 selects index 0, index 1
        // covers the empty range [2, 2), and r of 2 to 4 selects index 2.
        int r = randomRange(0, cur);
        int prev = 0;
        for (int i = 0; i < probs.length; ++i) {
            if (r >= prev && r < prev + probs[i]) {
                if (probs[i] == 0) {
                    continue;
                }
                return i;
            }
            prev += probs[i];
        }
        return -1;
    }

    // loads the image
    public static final Image loadImage(String name) {
        Image slice = null;
        try {
            // The name gets a leading slash and a .png suffix, so it names a PNG at the resource
            // root; any failure leaves the result null.
            slice = Image.createImage("/" + name + ".png");
        } catch (Exception e) {
        }
        return slice;
    }

    /**
     * Draws the text four times in the outline colour, shifted one pixel left, right, up and down,
     * then once in the text colour on top, and restores the caller's colour at the end.
     */
    public static final void drawOutlinedText(Graphics g, String text, int x, int y, int anchor, int tcl, int ocl)
    {
        int cl = g.getColor();
        // Only the exact BASELINE | HCENTER anchor is shifted down by UiFonts.baselineOffset;
        // other anchors draw at y unchanged.
        if (anchor == (Graphics.BASELINE | Graphics.HCENTER))
        {
            y += UiFonts.baselineOffset;
        }
        g.setColor(ocl);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(tcl);
        g.drawString(text, x, y, anchor);

        g.setColor(cl);
    }

    // fills the rectangle
    public static final void fillRect(Graphics g, int x, int y, int width, int height, int cl) {
        // Builds the four corners clockwise from the top-left and fills them as a polygon through
        // the Nokia DirectGraphics API, which takes cl as an ARGB colour including alpha.
        int[] rectx = new int[4];
        int[] recty = new int[4];

        rectx[0] = x;
        rectx[1] = x + width;
        rectx[2] = x + width;
        rectx[3] = x;

        recty[0] = y;
        recty[1] = y;
        recty[2] = y + height;
        recty[3] = y + height;

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.fillPolygon(rectx, 0, recty, 0, rectx.length, cl);
    }

    // fills the rectangle
    public static final void fillRectFromArray(Graphics g, int[] rect, int cl) {
        // Reads x, y, width and height from rect[1] to rect[4]; rect[0] is not read.
        int[] rectx = new int[4];
        int[] recty = new int[4];

        rectx[0] = rect[1];
        rectx[1] = rect[1] + rect[3];
        rectx[2] = rect[1] + rect[3];
        rectx[3] = rect[1];

        recty[0] = rect[2];
        recty[1] = rect[2];
        recty[2] = rect[2] + rect[4];
        recty[3] = rect[2] + rect[4];

        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        dg.fillPolygon(rectx, 0, recty, 0, rectx.length, cl);
    }

    /**
     * Treats rect as two corner points [x1, y1, x2, y2] and moves both by the offsets; a null rect
     * is ignored.
     */
    public static void moveRect(short[] rect, int offset_x, int offset_y) {
        if (rect == null) {
            return;
        }
        rect[0] += offset_x;
        rect[1] += offset_y;
        rect[2] += offset_x;
        rect[3] += offset_y;
    }

    public static void copyOffsetRect(short[] src, short[] dst, int offset_x, int offset_y) {
        // Nothing is copied when either array is null or their lengths differ; only the first four
        // entries of dst are written.
        if (src == null || dst == null || src.length != dst.length) {
            return;
        }
        dst[0] = (short) (src[0] + offset_x);
        dst[1] = (short) (src[1] + offset_y);

        dst[2] = (short) (src[2] + offset_x);
        dst[3] = (short) (src[3] + offset_y);
    }

    /**
     * Edges are inclusive and the corners may come in either order. Example: start (10, 10) and
     * end (0, 0) still contain point (5, 5).
     */
    public static final boolean isPointInRect(int x, int y, int startX, int startY, int endX, int endY) {
        if (startX > endX) {
            if (x > startX || x < endX) {
                return false;
            }
        } else {
            if (x < startX || x > endX) {
                return false;
            }
        }

        if (startY > endY) {
            if (y > startY || y < endY) {
                return false;
            }
        } else {
            if (y < startY || y > endY) {
                return false;
            }
        }

        return true;
    }

    // a和b是否相交
    public static final boolean rectsIntersect(short[] a, short[] b) {
        // 参数检查
        if (a == null || b == null) {
            return false;
        }

        // 判断相交性
        if (a[0] > b[2] || b[0] > a[2]) {
            return false;
        }
        // Edges are inclusive, so rectangles that only share an edge, such as a[2] equal to b[0],
        // count as intersecting.
        if (a[1] > b[3] || b[1] > a[3]) {
            return false;
        }
        return true;
    }

    /**
     * Horizontal scroll position in pixels, shared by every drawScrollingText call.
     */
    private static int textOffset = 0;
    /**
     * Text drawn on the last call; a different text restarts the scroll from offset 0.
     */
    private static String lastText = "";
    // draws scrolling text
    public static final void drawScrollingText(Graphics g, String text, int left, int top, int width, int height) {
        if (text == null || text == "") {
            return;
        }
        if (!lastText.equals(text)) {
            textOffset = 0;
            lastText = text;
        }

        // The clip keeps the moving text inside the box, three pixels narrower than width, and is
        // reset below to a 240 by 320 area.
        g.setClip(left, top, width - 3, height);

        g.drawString(text, left - textOffset, top, Graphics.LEFT | Graphics.TOP);

        // scrolls by 6px per frame, restarts from the right once the whole text has passed
        textOffset += 6;
        // The width is measured with UiFonts.smallFont. Jumping to -width makes the text re-enter
        // from the right edge of the box on the next frame.
        if (textOffset > UiFonts.smallFont.stringWidth(text)) {
            textOffset = -width;
        }

        g.setClip(0, 0, 240, 320);
    }

    /**
     * Approximates sqrt(a*a + b*b) as max + min - min/2 - min/4 + min/8 using shifts. Example:
     * (30, 40) gives 40 + 30 - 15 - 7 + 3 = 51 against an exact 50.
     */
    public static final int approxHypot(int a, int b) {
        int abs_a = a >= 0 ? a : -a;
        int abs_b = b >= 0 ? b : -b;

        int result=0;
        int max;
        int min;
        if (abs_a > abs_b) {
            max = abs_a;
            min = abs_b;
        } else {
            max = abs_b;
            min = abs_a;
        }

        result = max + min - (min >> 1) - (min >> 2) + (min >> 3);
        return result;
    }

    /**
     * Returns tan in 12-bit fixed point for whole degrees, folding the angle into 0..179 and
     * mirroring 91..179 onto 1..89 with a negative sign. An angle of 90, modulo 180, throws
     * through sneakyThrow, so the checked exception leaves without a throws clause.
     */
    public final static int tan(int angle) {
        int result=0;
        int realAngle;
        try {
            realAngle = angle % 180;
            if (realAngle < 0) {
                realAngle += 180;
            }
            if (realAngle == 90) {
                throw new Exception("tan(int angle):angle is unavailable!");
            }
            int f = 1;
            if (realAngle > 90) {
                f = -1;
            }
            if (realAngle > 90) {
                realAngle = 180 - realAngle;
            }
            result = tanTable[realAngle];
            result *= f;
        } catch (Throwable t) {
            throw GameUtil.<RuntimeException>sneakyThrow(t);
        }
        return result;
    }

    /**
     * Single generator behind randomBelow and everything built on it.
     */
    private static Random random = new Random();

    /**
     * Returns a times sin(angle); the table value is scaled by 4096, removed by the final shift.
     * Example: sin(100, 30) reads sinTable[30] = 2048 and returns (100 * 2048) >> 12 = 50;
     * sin(100, 210) flips the sign and reuses 30, giving -50.
     */
    public static int sin(int a, int angle) {
        // normalize the angle to 0..359
        angle = angle % 360;
        if (angle < 0) {
            angle += 360;
        }
        int f = 1;
        if (angle > 180) {
            f = -1;
            angle -= 180;
        }

        if (angle > 90) {
            angle = 180 - angle;
        }

        int b = sinTable[angle];
        b *= f;
        return (a * b) >> 12;
    }

    /**
     * Folds the angle into 0..90, sets the sign negative for 91..269, and reads sin(90 - angle).
     * Example: cos(100, 120) sets f to -1 and mirrors 120 to 60, reading sinTable[30] for a result
     * of -50.
     */
    public static int cos(int a, int angle) {
        // normalize the angle to 0..359
        angle = angle % 360;
        if (angle < 0) {
            angle += 360;
        }
        int f = 1;
        if (angle > 90 && angle < 270) {
            f = -1;
        }

        if (angle >= 270) {
            angle = 360 - angle;
        }
        if (angle >= 180) {
            angle -= 180;
        }
        if (angle >= 90) {
            angle = 90 - (angle - 90);
        }

        int b = sinTable[90 - angle];
        b *= f;
        return (a * b) >> 12;
    }

    /**
     * Returns the direction of (x, y) in whole degrees, 0..359 counted from the positive x axis. x
     * = 0 returns 270 for negative y and 90 otherwise, including the origin.
     */
    public static final int atan2(int x, int y) {
        if (x == 0) {
            if (y < 0) {
                return 270;
            } else {
                return 90;
            }
        }
        int lx = x >= 0 ? x : -x;
        int ly = y >= 0 ? y : -y;
        // |y|/|x| in the same 12-bit fixed point as tanTable, so the nearest table index is the
        // angle in the first quadrant. Example: (-1, 1) gives 4096, index 45, then 180 - 45 = 135.
        int vv = (ly << 12) / lx;
        int longIndex = binarySearchInTan(vv);
        if (x < 0 || y < 0) {
            if (x < 0 && y >= 0) {
                longIndex = 180 - longIndex;
            } else if (x < 0 && y < 0) {
                longIndex = longIndex + 180;
            } else if (x >= 0 && y < 0) {
                longIndex = 360 - longIndex;
            }
        }
        return longIndex;
    }

    /**
     * Binary search that keeps both ends of the range until at most two entries remain, then
     * returns the nearer index, taking end on a tie. It relies on tanTable rising, and ratios
     * beyond the last entry resolve to the last index.
     */
    private static final int binarySearchInTan(int val) {
        int start = 0;
        int end = tanTable.length - 1;
        int mid = 0;
        int length = tanTable.length;
        while (true) {
            if (length <= 2) {
                int v = val - tanTable[start] < tanTable[end] - val ? start : end;
                return v;
            }
            mid = start + (length >> 1);
            int v = tanTable[mid];
            if (v == val) {
                return mid;
            }
            if (val > v) {
                start = mid;
                length = end - start + 1;
            } else {
                end = mid;
                length = mid - start + 1;
            }
        }
    }
    /**
     * Sine of 0..90 degrees, one entry per degree, scaled so that 4096 means 1.
     */
    private final static int[] sinTable = new int[]{
        0, 71, 142, 214, 285, 357, 428, 499, 570, 641,
        711, 781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333,
        1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985,
        2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577,
        2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091,
        3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510,
        3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823,
        3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020,
        4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096
    };

    /**
     * Tangent per whole degree from 0 upward, on the same 4096 scale; tan reads indices up to 89
     * and binarySearchInTan searches the whole table.
     */
    private final static int[] tanTable = new int[]{0, 71, 142, 214, 285, 358, 430, 502, 575, 649,
        722, 795, 870, 945, 1020, 1097, 1173, 1251, 1330, 1410, 1489, 1572, 1654, 1738, 1822, 1908,
        1997, 2086, 2177, 2269, 2364, 2461, 2559, 2659, 2762, 2867, 2975, 3085, 3199, 3316, 3436,
        3559, 3688, 3819, 3955, 4096, 4241, 4392, 4548, 4713, 4881, 5059, 5243, 5437, 5637, 5850,
        6072, 6307, 6555, 6816, 7094, 7391, 7706, 8039, 8399, 8788, 9203, 9651, 10138, 10666, 11261,
        11897, 12611, 13403, 14296, 15286, 16441, 17749, 19281, 21083, 23233, 25847, 29146, 33367,
        38978, 46811, 58723, 78283, 118062, 236241};
    
    /**
     * Formats the device's current date as year.month.day with no zero padding; Calendar.MONTH
     * counts from 0, hence the +1.
     */
    public final static String today() {  
        StringBuffer sb = new StringBuffer();  
        Calendar calendar = Calendar.getInstance();  
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int date = calendar.get(Calendar.DATE);
        sb.append(year).append(".").append(month).append(".").append(date);
        return sb.toString();
    }

    // rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    
}
