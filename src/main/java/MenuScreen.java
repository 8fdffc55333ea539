/*
 * Runs the game's menus, message boxes and in-game HUD from one set of static state.
 * loadResourceMap reads a packed table of image regions and layout cells, which drawIcon paints
 * and CACHE_MAP turns into screen rectangles, so it must run before anything else here. Screens
 * live on a stack: pushScreen and popScreen call enterScreen and leaveScreen to fetch or drop each
 * screen's rectangles and cursors. Each frame, update handles keys for the top screen and returns
 * an action code, and draw paints the whole stack bottom-up before moving the trailing cursor.
 * Shared scratch fields such as CUR_RECT, RECTS and MSG_TIMER carry values between these calls.
 */
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen {
    /**
     * The three arrow ids are consecutive cells of one page; drawScrollIndicator stacks them as
     * the top cap, the tiled middle and the bottom cap of a scroll thumb.
     */
    private static final int ARROW_TOP_ID = packId(1, 14, 0);
    private static final int ARROW_MID_ID = packId(1, 14, 1);
    private static final int ARROW_BOTTOM_ID = packId(1, 14, 2);
    /**
     * drawScrollIndicator reads slot 0 as the thumb width, slot 3 as the step between tiled middle
     * pieces and slot 5 as the height of the bottom cap.
     */
    private static final short[] ARROW_SIZES = {
            5, 3, 5, 3, 5, 3};
    /**
     * Decoded images indexed by slot 0 of a RES_INDEX record. The array is sized from the first
     * short of resmap13.bin and filled lazily by loadImagesFromFile, and releaseImages sets
     * entries back to null.
     */
    private static Image[] IMAGES;
    /**
     * One record per region: slot 0 is an image index, slots 1 to 4 the source rectangle handed to
     * Effects.drawRegion, and an optional slot 5 the transform. A negative slot 0 marks a layout
     * rectangle instead of a picture; for those, slots 4 and 5 are read as width and height when
     * CACHE_MAP is built.
     */
    private static short[][] RES_INDEX;
    /**
     * Indexed as [group][page][cell]. Each cell is a flat run of (region index, dx, dy) triples
     * whose offsets are relative to the point the cell is drawn at.
     */
    private static short[][][][] RES_TABLE;
    /**
     * Maps a packed cell id, written as a decimal string, to that cell's layout rectangles in
     * screen coordinates; only cells containing at least one marker region get an entry.
     */
    private static Hashtable CACHE_MAP;
    /**
     * Shared by drawIconAtPoint, so its contents are only meaningful for the duration of one call.
     */
    private static int[] SCRATCH_RECT = new int[5];
    /**
     * The whole 240x320 screen in the int[5] rectangle layout. Its centre (120, 160) is the origin
     * that the packed offsets and the CACHE_MAP rectangles are built around.
     */
    private static int[] FULL_RECT = {0, 0, 0, 240, 320};
    private static int PREV_SCREEN;
    private static int CUR_SCREEN;
    /**
     * Screen ids from the bottom of the stack up to STACK_TOP. Unused slots hold -1, and a
     * STACK_TOP of -1 means the stack is empty.
     */
    private static int[] SCREEN_STACK = new int[15];
    private static int STACK_TOP = -1;
    /**
     * Scratch pointer to whichever rectangle is being worked on. Nearly every draw and update step
     * reassigns it, and drawTextAligned reads it directly, so it is set immediately before each
     * use rather than relied on across calls.
     */
    private static int[] CUR_RECT = new int[5];
    /**
     * Layout of the screen currently being painted, reassigned at the start of each drawScreen
     * case.
     */
    private static int[][] RECTS;
    /**
     * The ids below are packed (group, page, cell) triples; drawIcon and getCellRects decode them
     * with shifts and 0xFF masks.
     */
    private static int MAIN_BG_ID = packId(0, 0, 0);
    private static int MAIN_MENU_ITEM_ID =
            packId(0, 2, 0);
    private static int BG_FULL_ID = packId(0, 3, 0);
    private static int BG_HALF_ID = packId(0, 3, 1);
    /**
     * Only the length of this array is used: update clamps MENU_CURSOR to 0 through length - 1.
     */
    private static String[] MENU_LABELS = {
            "\u65b0\u6e38\u620f",
            "\u7ee7\u7eed\u6e38\u620f",
            "\u66f4\u591a\u6e38\u620f",
            "\u58f0\u97f3 \u5f00",
            "\u5e2e\u52a9",
            "\u5173\u4e8e",
            "\u9000\u51fa"};
    /**
     * Cell offset under MAIN_MENU_ITEM_ID for each main-menu position. Slot 3 switches between 3
     * and 4 to follow the sound setting, which is why offset 4 is missing from the initial list.
     * drawScreen adds 8 to get the variant it draws for the neighbours of the selection.
     */
    private static int[] MENU_ORDER = {
            0, 1, 2, 3, 5, 6, 7};
    private static int MENU_CURSOR;
    private static boolean HELP_OPEN;
    private static boolean ABOUT_OPEN;
    private static boolean EXIT_CONFIRM;
    private static boolean OVERWRITE_CONFIRM;
    private static Image EXIT_IMAGE = null;
    /**
     * Counts update calls while the main menu is on top; enterScreen resets it.
     */
    private static int FRAME_COUNT;
    private static int[][] CACHED_RECTS;
    private static final int HELP_BG_ID = packId(0, 4, 0);
    private static final int HELP_UP_ID = packId(0, 4, 1);
    private static final int HELP_DOWN_ID = packId(0, 4, 2);
    /**
     * Vertical offset applied to the help or about text. drawHelpDialog keeps it between 0 and the
     * negative amount by which the text overflows its box.
     */
    private static int HELP_SCROLL;
    private static int GAME_MENU_BG_ID = packId(1, 1, 0);
    private static int PAUSE_BG_ID = packId(0, 1, 0);
    private static int CURSOR_SEL_ID = packId(1, 9, 0);
    private static int CURSOR_IDLE_ID = packId(1, 9, 5);
    private static int CURSOR_OFF_ID = packId(1, 9, 11);
    private static int STATUS_BG_ID = packId(1, 2, 0);
    private static int WEAPON_TREE_BG_ID = packId(1, 3, 0);
    private static int SKILL_TREE_BG_ID = packId(1, 4, 0);
    private static int ITEM_LIST_BG_ID = packId(1, 5, 0);
    private static int JOURNAL_BG_ID = packId(1, 6, 0);
    private static int SAVE_BG_ID = packId(1, 8, 0);
    private static int SAVE_OVERWRITE_ID = packId(1,
            8, 1);
    private static int SHOP_BG_ID = packId(1, 7, 0);
    private static int ITEM_ICON_BASE = packId(1, 10, 0);
    private static int STAT_BG_ID = packId(1, 12, 0);
    private static int STAT_ALT_BG_ID = packId(1, 12, 1);
    /**
     * Pager state for the tab row of the in-game menu. Slot 0 is the selected position, slot 1 the
     * number of positions, and slot 2 the orientation flag that handlePagerInput reads.
     */
    private static byte[] CURSOR_STATE = new byte[3];
    /**
     * Translates a tab position to the panel it shows: 0 runs screen 17, 1 screen 15, 2 screen 21,
     * 3 screen 20 and 4 screen 14. Position 0 maps to 4, so the menu opens on screen 14.
     */
    private static final byte[] MENU_ORDER_MAP = {
            4, 1, 0, 2, 3};
    private static int[][] GAME_MENU_RECTS;
    private static int[][] STATUS_RECTS;
    private static int[][] SKILL_GRID_RECTS;
    private static int[][] ITEM_RECTS;
    private static int[][] JOURNAL_RECTS;
    /**
     * True while keys go to the open panel instead of the tab row. update clears it when the
     * panel's update returns 1.
     */
    private static boolean SKILL_ACTIVE;
    /**
     * Centre of the in-game menu's panel rectangle, set on entering screen 2. Every panel layout
     * is fetched with getCellRectsAt around this point, so the panels are placed correctly only
     * after screen 2 has been entered.
     */
    private static int PANEL_CENTER_X = -1;
    private static int PANEL_CENTER_Y = -1;
    private static int[] PANEL_RECT = new int[5];
    private static final int FORM_LABEL_ID = packId(1,
            2, 4);
    private static final int STATUS_HP_BAR_ID = packId(1,
            2, 1);
    private static final int STATUS_MP_BAR_ID = packId(1,
            2, 2);
    private static final int STATUS_EXP_BAR_ID = packId(1,
            2, 3);
    private static final int LEVEL_LABEL_ID = packId(1, 2, 6);
    /**
     * Four values per form, filled by enterScreen for screen 14: row 0 holds stats 5 to 8 with
     * faction 0, and row 1 holds the same stats with faction 1.
     */
    private static int[][] STAT_VALUES;
    private static String CUR_TEXT;
    private static boolean BLOCK_UNLOCK;
    private static boolean UNLOCK_OK;
    private static boolean UNLOCK_FAIL;
    /**
     * The tree being browsed: GameData.weaponTree on screen 15 and GameData.skillTree on screen
     * 17. The navigation and unlock code reads either one through the same calls.
     */
    private static SkillTree SKILL_MODEL;
    private static final int SKILL_LOCKED_ID = packId(1,
            3, 1);
    private static final int SKILL_DONE_ID = packId(1, 3,
            2);
    private static final int SKILL_SEL_ID = packId(1, 3,
            3);
    private static final int SKILL_FILL_ID = packId(1, 3,
            4);
    private static final int SKILL_EMPTY_ID = packId(1,
            3, 5);
    private static final int SKILL_EQUIP_ID = packId(1,
            3, 6);
    /**
     * Node selected in SKILL_MODEL. It also selects grid rectangle 1 + SKILL_INDEX and, on screen
     * 15, the entry of WEAPONS.
     */
    private static int SKILL_INDEX;
    private static int SKILL_PICK;
    /**
     * Set on the first input frame of a tree panel; the draw methods show the detail box only once
     * it is true.
     */
    private static boolean SKILL_DIRTY;
    /**
     * Set while an equip question is open on the weapon tree; updateWeaponTree then only answers
     * that question.
     */
    private static boolean SKILL_EQUIP_PENDING;
    /**
     * Sixteen equipment objects from Equipment.create(0) to Equipment.create(15), built once on
     * first entry to screen 15 and compared by id with GameData.equipment.
     */
    private static Equipment[] WEAPONS;
    private static String CUR_DESC;
    /**
     * Vertical offset of the scrolling description in drawPlayerSkills; it is reset to 0 whenever
     * the selection moves.
     */
    private static int DESC_SCROLL = 0;
    /**
     * Set after goods are used; it blocks list input until the timed message in drawItemList
     * finishes.
     */
    private static boolean USED_PENDING;
    /**
     * ITEM_PICK_MODE shows the action list for the chosen goods. ITEM_SLOT_MODE, entered from that
     * list, picks one of the two HUD quick slots.
     */
    private static boolean ITEM_PICK_MODE;
    private static boolean ITEM_SLOT_MODE;
    private static String USED_NAME;
    private static Goods[] ITEMS;
    /**
     * Pager state for the action list; resetPager gives it two actions and the vertical
     * orientation.
     */
    private static byte[] ITEM_CURSOR = new byte[3];
    private static final String[] ITEM_ACTIONS = {
            "\u4f7f\u7528",
            "\u653e\u7f6e\u5230\u5feb\u6377\u680f"};
    /**
     * List cursor for handleListInput. Slot 0 is the selected index, slot 1 the index bound, slot
     * 2 the visible count, slot 4 the row step, and slot 5 the first visible index.
     */
    private static int[] ITEM_CURSOR_IDX = new int[8];
    private static final int ACTION_SEL_ID = packId(1,
            5, 1);
    private static final int ACTION_ID = packId(1, 5, 2);
    /**
     * Either 0 or 1. It selects HUD rectangle 10 or 11, and GameData.firstSlotGoods or
     * secondSlotGoods.
     */
    private static byte SLOT_SIDE;
    // [0] row on page, [1] page, [2] page count, [3] rows per page, [4] rows on last page, [8] scroll offset
    private static byte[] LIST_STATE = new byte[9];
    private static String[] JOURNAL_TITLES;
    private static String[] JOURNAL_TEXTS;
    private static Item[] SHOP_GOODS;
    private static int[][] SHOP_RECTS;
    /**
     * MSG_PENDING shows the purchase message and NOT_ENOUGH the shortfall message; while either is
     * set, the shop ignores list input.
     */
    private static boolean MSG_PENDING;
    private static boolean NOT_ENOUGH;
    private static String MSG_TEXT;
    /**
     * List cursor for the shop grid, set up by initListCursor like ITEM_CURSOR_IDX. Its index maps
     * to SHOP_RECTS[index + 1].
     */
    private static int[] SHOP_CURSOR = new int[8];
    /**
     * Goods under the shop cursor, or null when the cursor sits on an empty cell.
     */
    private static Goods SELECTED_ITEM;
    private static final int SAVE_SLOT_SELECTED_ID = packId(1,
            8, 2);
    private static final int SAVE_SLOT_ID = packId(1,
            8, 3);
    private static final int SAVE_TITLE_ID = packId(1,
            8, 4);
    private static final int LOAD_TITLE_ID =
            packId(1, 8, 5);
    private static int[][] SAVE_RECTS;
    /**
     * Slot index 0 or 1; records are stored under slot number SAVE_CURSOR + 1.
     */
    private static byte SAVE_CURSOR;
    /**
     * SAVE_DONE and SAVE_FAIL hold the result message; while either is set, the slot screen
     * ignores input.
     */
    private static boolean SAVE_DONE;
    private static boolean SAVE_FAIL;
    /**
     * SAVE_CONFIRM shows the overwrite question, and SAVE_PENDING defers the actual write to the
     * next update.
     */
    private static boolean SAVE_CONFIRM;
    private static boolean SAVE_PENDING;
    /**
     * True to write slots, false to read them. update and drawSaveSlots branch on it, and the main
     * menu sets it to false before opening the slot screen.
     */
    public static boolean SAVE_MODE;
    /**
     * For each slot, the stored name and a level string, or null when the slot's summary record
     * did not load.
     */
    private static String[][] SAVE_INFO;
    private static final int LOADING_BG_ID = packId(3,
            0, 0);
    private static final int LOADING_BAR_ID = packId(3,
            0, 1);
    private static final int LOADING_LABEL_ID = packId(3, 0,
            2);
    /**
     * Incremented on each loading-screen draw to cycle through four label cells.
     */
    private static int LOADING_FRAME;
    /**
     * Copied from Effects.loadProgress every frame and read as a percentage of the bar width.
     */
    private static int LOADING_PROGRESS;
    private static int[][] LOADING_RECTS;
    /**
     * Public ids of dialog cells; getDirectionRects reads rectangles 2 and 3 of DIALOG_PLAIN_ID.
     */
    public static final int DIALOG_LEFT_ID = packId(2, 0, 0);
    public static final int DIALOG_RIGHT_ID = packId(2, 0, 1);
    public static final int DIALOG_UP_ID = packId(2, 1, 0);
    public static final int DIALOG_DOWN_ID = packId(2, 2, 0);
    public static final int DIALOG_PLAIN_ID = packId(2, 3, 0);
    private static int[][] PAUSE_RECTS;
    private static final String[] PAUSE_LABELS = {
            "\u7ee7\u7eed\u6e38\u620f",
            "\u58f0\u97f3",
            "\u5e2e\u52a9",
            "\u8fd4\u56de\u4e3b\u83dc\u5355"};
    /**
     * Pager state for the pause list, with four entries and the vertical orientation.
     */
    private static byte[] PAUSE_CURSOR = new byte[3];
    /**
     * Player whose stats feed the status panel and the HUD bars; set by setPlayer.
     */
    private static PlayerUnit PLAYER;
    /**
     * Frame counter shared by every timed message. Code that raises a message resets it to 0, and
     * drawMessageTimed counts it up.
     */
    private static int MSG_TIMER;
    private static int MSG_BG_ID =
            packId(1, 15, 0);
    private static final int HUD_BG_ID = packId(1, 0, 0);
    private static final int FORM_A_ICON_ID = packId(1, 0, 7);
    private static final int FORM_B_ICON_ID = packId(1, 0,
            8);
    private static final int LEFT_SOFT_KEY_ID = packId(1, 0,
            9);
    private static final int RIGHT_SOFT_KEY_ID = packId(1, 0,
            10);
    private static final int COMBO_LABEL_ID = packId(1, 11,
            0);
    private static final int HUD_HP_BAR_ID = packId(1, 0, 1);
    private static final int HUD_MP_BAR_ID = packId(1, 0, 2);
    private static final int HUD_EXP_BAR_ID = packId(1, 0, 3);
    private static final int SLOT_SWAP_BASE_ID = packId(1,
            13, 0);
    private static final int SKILL_SLOT_FRAME_ID = packId(1, 0,
            4);
    private static final int QUICK_ITEM_FRAME_ID = packId(1, 0, 5);
    private static final int SUPER_SKILL_FRAME_ID = packId(1, 0, 6);
    private static final int STAR_KEY_LABEL_ID = packId(1, 0,
            11);
    private static final int POUND_KEY_LABEL_ID = packId(1, 0,
            12);
    private static final int KEY_7_LABEL_ID = packId(1, 0,
            13);
    private static final int KEY_9_LABEL_ID = packId(1, 0,
            14);
    private static final int KEY_1_LABEL_ID = packId(1, 0,
            19);
    private static final int BOSS_BAR_BACK_ID = packId(1, 0,
            15);
    private static final int BOSS_BAR_HIGH_ID = packId(1, 0,
            16);
    private static final int BOSS_BAR_MID_ID = packId(1, 0,
            17);
    private static final int BOSS_BAR_LOW_ID = packId(1, 0,
            18);
    /**
     * Filled on the first drawHud call and kept afterwards. updateItemList also reads rectangles
     * 10 and 11 from it for the quick-slot cursor.
     */
    private static int[][] HUD_RECTS;
    /**
     * While SLOT_SWAP_ACTIVE is set, drawSkillSlots advances SLOT_SWAP_STEP by one frame per draw.
     */
    private static boolean SLOT_SWAP_ACTIVE;
    private static int SLOT_SWAP_STEP;
    /**
     * Skills shown in the four HUD slots. refreshSkillSlots loads them, and the swap animation
     * reorders them.
     */
    private static Skill[] SKILL_SLOTS =
            new Skill[4];
    /**
     * One glyph page of group 4 per glyph type; drawGlyphString picks the page from its type
     * argument.
     */
    private static final int GLYPH_BASE_0 = packId(4,
            0, 0);
    private static final int GLYPH_BASE_1 = packId(4,
            1, 0);
    private static final int GLYPH_BASE_2 = packId(4,
            2, 0);
    private static final int GLYPH_BASE_3 = packId(4,
            3, 0);
    private static final int GLYPH_BASE_4 = packId(4,
            4, 0);
    private static final int GLYPH_BASE_5 = packId(4,
            5, 0);
    private static final int GLYPH_BASE_6 = packId(4,
            6, 0);
    public static final int GLYPH_BASE_7 = packId(4, 7,
            0);
    private static int GLYPH_BASE_8 = packId(4, 8, 0);
    /**
     * Order matters: a character's index here is the cell offset of its glyph under the chosen
     * glyph base.
     */
    private static final char[] GLYPH_CHARS = {
            '0', '1', '2', '3', '4', '5', '6',
            '7', '8', '9', '/', '+', '-'};
    /**
     * For each glyph type, the horizontal advance and the glyph height. drawGlyphString steps by
     * the first, and drawTextAligned centres with both.
     */
    private static final int[][] GLYPH_SIZES = {{
            6, 7
    },
            {
                    15, 14
            },
            {
                    15, 14
            },
            {
                    15, 14
            },
            {
                    13, 12
            },
            {
                    13, 12
            },
            {
                    13, 12
            },
            {
                    0, 0
            },
            {
                    21, 23
            }
    };
    /**
     * Trail point i is drawn with cell ANIM_ID_0 + i.
     */
    private static final int ANIM_ID_0 =
            packId(5, 0, 0);
    /**
     * POINTER is the cursor's current position and TARGET is where it is heading. STEP holds the
     * per-frame move that setCursorPos computes.
     */
    private static int POINTER_X;
    private static int POINTER_Y;
    private static int TARGET_X;
    private static int TARGET_Y;
    private static int STEP_X;
    private static int STEP_Y;
    private static int ANGLE;
    /**
     * The last three pointer positions, newest in row 0, shifted along by draw.
     */
    private static int[][] TRAIL_RECTS =
            new int[3][2];
    /**
     * Turns the trailing cursor on or off; enterScreen and leaveScreen switch it per screen.
     */
    public static boolean TRAIL_ACTIVE = false;
    private static int SOUND_ID_A = packId(10, 0, 0);
    private static int SOUND_ID_B = packId(10, 1, 0);

    /**
     * Counts entries from the pager state, where every page but the last is full. Seven entries at
     * three per page give 3 pages with 1 on the last, so (3 - 1) * 3 + 1 = 7. No pages gives 0.
     */
    private static int totalItemCount(byte[] state) {
        if (state[2] == 0) {
            return 0;
        }
        return (state[2] - 1) * state[3] + state[4];
    }

    /**
     * Absolute entry index: page start plus row plus scroll offset. Page 1, row 2 and offset -2,
     * with three rows per page, give 3 + 2 - 2 = 3.
     */
    private static int currentItemIndex(byte[] state) {
        return state[1] * state[3] + state[0] + state[8];
    }

    /**
     * Draws the visible rows of a paged list, starting at entry state[1] * state[3] + state[8] and
     * stopping after the last entry. The selected row is red (0xFF0000) and the others white. Each
     * label is centred horizontally in its row rectangle and vertically by the small font's
     * height.
     */
    private static void drawPagerLabels(Graphics g, byte[] state,
                                        String[] items, int[][] rects, int left, int top, int width,
                                        int height, int selectedColor, int normalColor, int shadowColor,
                                        int lineGap, boolean centered) {
        // No pages means an empty list, so nothing is drawn.
        if (state[2] <= 0) {
            return;
        }
        byte col = state[1];
        byte rows = state[3];
        g.setFont(UiFonts.smallFont);
        for (int i = 0; i < state[3]; i++) {
            // rows * page + offset + i is the formula of currentItemIndex with the row replaced by
            // i.
            int idx = rows * col + state[8] + i;
            if (idx >= totalItemCount(state)) {
                break;
            }
            if (i == state[0]) {
                g.setColor(16711680);
            } else {
                g.setColor(16777215);
            }
            // Centres the font vertically inside the row. Anchor 17 is HCENTER | TOP, so x is the
            // row's horizontal centre.
            int y = rects[i][2]
                    + (rects[i][4] - g.getFont().getHeight())
                    / 2;
            int x = rects[i][1] + rects[i][3] / 2;
            g.drawString(items[idx], x, y, 17);
        }
    }

    /**
     * Draws a scroll thumb in the gutter rectangle. Its height is the visible share of the
     * rectangle, at least 6 pixels, and it moves (rect height - thumb) / (total - 1) pixels per
     * entry. For a 60-pixel rectangle, 7 entries and 3 visible, the thumb is 3 * 60 / 7 = 25
     * pixels and moves (60 - 25) / 6 = 5 pixels per entry.
     */
    private static void drawScrollIndicator(Graphics g, int total,
                                            int current, int visible, int[] rect) {
        int arrowX =
                rect[1] + (rect[3] - ARROW_SIZES[0]) / 2;
        int barY = rect[2];
        int thumbH = 6;
        // When everything fits, the thumb fills the whole gutter at its top. Because visible is at
        // least 1 here, this branch also keeps total - 1 from being 0.
        if (total == 0 || total <= visible) {
            thumbH = rect[4];
        } else {
            int scaled = visible * rect[4] / total;
            if (6 >= scaled) {
                thumbH = 6;
            } else {
                thumbH = scaled;
            }
            barY += (rect[4] - thumbH) / (total - 1) * current;
        }
        // Clipping to the thumb lets the tiled middle pieces and the caps overrun it without
        // drawing outside. The full-screen clip is restored at the end.
        g.setClip(arrowX, barY, ARROW_SIZES[0],
                thumbH);
        int step = 0;
        // Tiles the middle piece every ARROW_SIZES[3] pixels until the whole thumb height is
        // covered.
        while (step < thumbH) {
            drawIconAtPoint(g, ARROW_MID_ID, arrowX,
                    barY + step);
            step += ARROW_SIZES[3];
        }
        // The caps are drawn after the tiles so they sit on top at both ends.
        drawIconAtPoint(g, ARROW_TOP_ID, arrowX, barY);
        drawIconAtPoint(g, ARROW_BOTTOM_ID, arrowX,
                (barY + thumbH) - ARROW_SIZES[5]);
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Starts a pager on its first entry. The second argument becomes the entry count in slot 1
     * that handlePagerInput wraps at, and the third becomes the orientation flag in slot 2.
     */
    private static void resetPager(byte[] state, int pageCount,
                                   int rowsPerPage) {
        state[0] = 0;
        state[1] = (byte) pageCount;
        state[2] = (byte) rowsPerPage;
    }

    /**
     * Moves a pager cursor with wrap-around and reports what happened: -3 for a move, -1 for the
     * 20608 mask, -2 for the 40960 mask, and 0 otherwise. Orientation 0 listens to key masks 4 and
     * 8, orientation 1 to masks 1 and 2. A pager with no entries never moves.
     */
    private static int handlePagerInput(byte[] state) {
        int action = 0;
        if (state[1] > 0) {
            if ((state[2] == 0 && KeyState.isPressed(4))
                    || (state[2] == 1 && KeyState.isPressed(1))) {
                // Wraps below zero to the last entry: with 4 entries, 0 becomes 3. Both directions
                // are tested in one call, so pressing both steps back and then forward again,
                // leaving the index where it was.
                state[0] = --state[0] < 0 ? (byte) (state[1] - 1)
                        : state[0];
                action = -3;
            }
            if ((state[2] == 0
                    && KeyState.isPressed(8))
                    || (state[2] == 1
                    && KeyState.isPressed(2))) {
                // Wraps past the last entry back to 0.
                state[0] = ++state[0] > state[1] - 1 ? (byte) 0
                        : state[0];
                action = -3;
            }
        }
        // Confirm and cancel clear the key state here. After a -3 move, the caller resets the keys
        // itself.
        if (KeyState.isPressed(20608)) {
            KeyState.reset();
            action = -1;
        } else if (KeyState.isPressed(40960)) {
            KeyState.reset();
            action = -2;
        }
        return action;
    }

    /**
     * Prepares a grid cursor for handleListInput. The index starts at 0 and is bounded by
     * itemCount, vertical moves step by 6, and the window shows 12 entries starting at index 0.
     * The window and step values are the constants set below.
     */
    private static final void initListCursor(int[] state, int itemCount,
                                             int rowsPerPage, int cols) {
        state[0] = 0;
        state[1] = itemCount;
        state[3] = 2;
        state[4] = 6;
        state[2] = 12;
        state[5] = 0;
        state[6] = 0;
        state[7] = -1;
    }

    /**
     * Moves a grid cursor and returns -3 for a move, -1 for the 16512 or 4096 masks, -2 for 40960,
     * or 0. Masks 1 and 2 step by a row (state[4]) and masks 4 and 8 by one entry, so a horizontal
     * step off the end of a row lands on the next row. A move that would leave 0 through state[1]
     * - 1 is dropped. KeyState is not reset here; the callers reset it.
     */
    private static final int handleListInput(int[] state) {
        int action = 0;
        int idx = state[0];
        if (KeyState.isPressed(1)) {
            idx -= state[4];
            action = -3;
        } else if (KeyState.isPressed(2)) {
            idx += state[4];
            action = -3;
        } else if (KeyState.isPressed(4)) {
            idx--;
            action = -3;
        } else if (KeyState.isPressed(8)) {
            idx++;
            action = -3;
        }
        // Crossing the window's top or bottom edge shifts the window start in slot 5 by one row.
        // With bound 12 and a 12-entry window, moving index 9 down by 6 gives 15, which exceeds
        // 11, so the index stays 9.
        if (idx < state[5]) {
            if (idx < 0) {
                idx = state[0];
            } else {
                state[5] -= state[4];
            }
        } else if (idx > state[5] + state[2] - 1) {
            if (idx > state[1] - 1) {
                idx = state[0];
            } else {
                state[5] += state[4];
            }
        }
        state[0] = idx;
        // Confirm is tested after the move, so a frame with both a move and a confirm reports -1.
        if (KeyState.isPressed(16512)
                || KeyState.isPressed(4096)) {
            action = -1;
        } else if (KeyState.isPressed(40960)) {
            action = -2;
        }
        return action;
    }

    /**
     * Reads the region table and the cell table from resmap14.bin, sizes IMAGES from resmap13.bin,
     * empties the screen stack and builds CACHE_MAP. Every array is written as a short count
     * followed by its elements. The nesting runs from region records, then groups, then pages,
     * then cells, down to cell values.
     */
    public static void loadResourceMap() {
        // Read errors are swallowed. Whatever was read before a failure stays in place, and the
        // later steps work with it.
        try {
            DataInputStream in = Effects.openStream("resmap14.bin");
            RES_INDEX = new short[in.readShort()][];
            for (int i = 0; i < RES_INDEX.length; i++) {
                RES_INDEX[i] = new short[in.readShort()];
                for (int j = 0; j < RES_INDEX[i].length; j++) {
                    RES_INDEX[i][j] = in.readShort();
                }
            }
            RES_TABLE = new short[in.readShort()][][][];
            for (int group = 0; group < RES_TABLE.length; group++) {
                RES_TABLE[group] = new short[in.readShort()][][];
                for (int page = 0; page < RES_TABLE[group].length; page++) {
                    RES_TABLE[group][page] = new short[in.readShort()][];
                    for (int i = 0; i < RES_TABLE[group][page].length; i++) {
                        RES_TABLE[group][page][i] = new short[in.readShort()];
                        for (int j = 0; j < RES_TABLE[group][page][i].length; j++) {
                            RES_TABLE[group][page][i][j] = in.readShort();
                        }
                    }
                }
            }
            in.close();
            in = Effects.openStream("resmap13.bin");
            // Only the image count is read here; the image data is loaded on demand by
            // loadImagesFromFile.
            IMAGES = new Image[in.readShort()];
            in.close();
        } catch (Exception e) {
        }
        // The screen stack is emptied here, so the menu state starts over every time the map is
        // loaded.
        CUR_SCREEN = -1;
        PREV_SCREEN = -1;
        for (int i = SCREEN_STACK.length - 1; i >= 0; i--) {
            SCREEN_STACK[i] = -1;
        }
        CACHE_MAP = new Hashtable();
        Hashtable res = new Hashtable();
        // Collects the marker regions (negative slot 0) keyed by their index as a string, which
        // matches how cell values are looked up below.
        for (int i = 0; i < RES_INDEX.length; i++) {
            if (RES_INDEX[i][0] < 0) {
                res.put(String.valueOf(i), RES_INDEX[i]);
            }
        }
        if (res.size() != 0) {
            for (int group = 0; group < RES_TABLE.length; group++) {
                for (int page = 0; page < RES_TABLE[group].length; page++) {
                    for (int i = 0; i < RES_TABLE[group][page].length; i++) {
                        Vector v = new Vector();
                        // Each cell holds triples. A cell too short for one full triple still has
                        // its first value checked.
                        int sz = RES_TABLE[group][page][i].length / 3;
                        if (sz == 0) {
                            sz = 1;
                        }
                        for (int j = 0; j < sz; j++) {
                            String key = String.valueOf(RES_TABLE[group][page][i][j * 3]);
                            if (res.containsKey(key)) {
                                short[] r = (short[]) res.get(key);
                                short img = r[0];
                                short w = r[4];
                                short h = r[5];
                                short x = RES_TABLE[group][page][i][j * 3 + 1];
                                short y = RES_TABLE[group][page][i][j * 3 + 2];
                                // Turns the centre-relative offset into a top-left corner on the
                                // 240x320 screen centred at (120, 160). A marker 40 wide and 20
                                // high at dx -50, dy 30 gives x = -50 - 20 + 120 = 50 and y = 30 -
                                // 10 + 160 = 180. Slot 0 keeps the marker's own value.
                                v.addElement(new int[]{
                                        img, (x - (w >> 1)) + 120,
                                        (y - (h >> 1)) + 160, w, h});
                            }
                        }
                        if (v.size() != 0) {
                            int c[][] = new int[v.size()][5];
                            int k = 0;
                            for (int n = 0; n < c.length; n++) {
                                c[n] = (int[]) v.elementAt(k++);
                            }
                            // Keyed the same way packId builds ids, so getCellRects(packId(g, p,
                            // c)) finds this entry.
                            CACHE_MAP.put(
                                    String.valueOf((group << 16)
                                            | (page << 8) | i),
                                    c);
                        }
                    }
                }
            }
        }
    }

    /**
     * Loads every image referenced by any cell, using -1 as the wildcard for both group and page.
     */
    public static void preloadAllImages() {
        preloadImages(-1, -1, -1);
    }

    /**
     * Reads a stream made of one skipped short and an image count, then for each image a short
     * index, an int byte length and the encoded bytes. With a null selection every image is
     * wanted; otherwise only the indices listed in sel.
     */
    private static void loadImagesFromFile(String name,
                                           int[] sel) {
        try {
            DataInputStream in = Effects.openStream(name);
            in.readShort();
            short n = in.readShort();
            for (int i = 0; i < n; i++) {
                short idx = in.readShort();
                int stop = in.readInt();
                boolean loaded = false;
                if (sel != null) {
                    for (int j = 0; j < sel.length; j++) {
                        if (sel[j] == idx) {
                            loaded = true;
                            break;
                        }
                    }
                } else {
                    loaded = true;
                }
                // The condition reduces to this: decode only when the index is wanted and IMAGES
                // holds nothing there yet. Otherwise its bytes are skipped, so the stream stays
                // aligned with the next header.
                if (!(loaded && (!loaded || IMAGES[idx] == null))) {
                    in.skip(stop);
                } else {
                    byte[] data = new byte[stop];
                    in.readFully(data);
                    IMAGES[idx] = Image.createImage(data, 0,
                            data.length);
                }
            }
            in.close();
        } catch (Exception e) {
        }
    }

    /**
     * Gathers the image indices that are not loaded yet and are used by cells of the given group
     * and page (-1 means all of them), then loads just those from resmap13.bin. An index can be
     * gathered more than once; that only repeats a membership match.
     */
    private static void preloadImages(int group, int page, int cell) {
        Vector v = new Vector();
        for (int k = 0; k < RES_TABLE.length; k++) {
            if (k == group || group == -1) {
                short[][][] pages = RES_TABLE[k];
                for (int j = 0; j < pages.length; j++) {
                    if (j == page || page == -1) {
                        short[][] cells = pages[j];
                        for (int n = 0; n < cells.length; n++) {
                            short[] res = cells[n];
                            for (int p = 0; p < res.length; p += 3) {
                                short resId = res[p];
                                short imageId = RES_INDEX[resId][0];
                                // Marker regions have a negative image index and carry no picture,
                                // so they are left out.
                                if (imageId >= 0 && IMAGES[imageId] == null) {
                                    v.addElement(new int[]{
                                            imageId});
                                }
                            }
                        }
                    }
                }
            }
        }
        int ids[] = new int[v.size()];
        for (int n = 0; n < ids.length; n++) {
            ids[n] = ((int[]) v.elementAt(n))[0];
        }
        loadImagesFromFile("resmap13.bin", ids);
    }

    /**
     * Drops the images of group 0 pages that match page (-1 means all pages). An image also used
     * by a cell elsewhere is dropped too, so that cell needs a preload before it is drawn again.
     */
    private static void releaseImages(int group, int page, int cell) {
        for (int k = 0; k < RES_TABLE.length;
             k++) {
            if (k == 0) {
                short[][][] pages = RES_TABLE[k];
                for (int j = 0; j < pages.length; j++) {
                    if (j == page || page == -1) {
                        short[][] cells = pages[j];
                        for (int n = 0; n < cells.length; n++) {
                            short[] res = cells[n];
                            for (int p = 0; p < res.length; p += 3) {
                                short resId = res[p];
                                short imageId = RES_INDEX[resId][0];
                                if ((imageId >= 0)
                                        && (IMAGES[imageId] != null)) {
                                    IMAGES[imageId] = null;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Number of cells in the page that holds id. drawSkillSlots uses it as the frame count of an
     * animation laid out one frame per cell.
     */
    private static int getCellCount(int id) {
        return RES_TABLE[id >> 16
                & 0xFF][id >> 8 & 0xFF].length;
    }

    /**
     * Returns the array stored in CACHE_MAP itself, or null when the cell has no markers. Changes
     * made through the returned array change the cache.
     */
    private static int[][] getCellRects(int id) {
        return (int[][]) CACHE_MAP.get(String.valueOf(id));
    }

    /**
     * Copies a cell's rectangles, moved from the screen centre to (cx, cy): each x becomes x + cx
     * - 120, and each y becomes y + cy - 160. A rectangle at x 50 placed around cx 100 lands at
     * 30. Slot 0 of each copy is left at 0.
     */
    private static int[][] getCellRectsAt(int id, int cx, int cy) {
        int[][] list = (int[][]) CACHE_MAP.get(String.valueOf(id));
        if (list == null)
            return null;
        int[][] rects = new int[list.length][5];
        for (int i = 0; i < rects.length; i++) {
            rects[i][1] = (list[i][1] + cx) - 120;
            rects[i][2] = (list[i][2] + cy) - 160;
            rects[i][3] = list[i][3];
            rects[i][4] = list[i][4];
        }
        return rects;
    }

    /**
     * Draws every region of a cell. Each triple's region is centred on (cx + dx, cy + dy) using
     * its own size, then drawn with top-left anchor 20. For example, a 30x20 region at dx 4 gets
     * its left edge at cx + 4 - 15. Marker regions are stepped over together with their two
     * offsets.
     */
    public static void drawIcon(Graphics g, int id, int cx, int cy) {
        short[] cell = RES_TABLE[id >> 16 & 0xff][id >> 8 & 0xff][id & 0xff];
        short transform;
        for (int n = 0, len = cell.length; n < len; ) {
            short[] res = RES_INDEX[cell[n++]];
            if (res[0] < 0) {
                n++;
                n++;
                continue;
            }
            // Records longer than five values carry a transform in slot 5; shorter records draw
            // untransformed.
            if (res.length > 5) {
                transform = res[5];
            } else {
                transform = 0;
            }
            short dx = cell[n++];
            short dy = cell[n++];
            Effects.drawRegion(g, IMAGES[res[0]],
                    res[1], res[2], res[3], res[4],
                    cx + dx - (res[3] >> 1),
                    cy + dy - (res[4] >> 1),
                    20, transform);
        }
    }

    /**
     * A zero-size rectangle makes its centre equal to the given point.
     */
    private static void drawIconAtPoint(Graphics g, int id, int cx, int cy) {
        SCRATCH_RECT[1] = cx;
        SCRATCH_RECT[2] = cy;
        SCRATCH_RECT[3] = 0;
        SCRATCH_RECT[4] = 0;
        drawIconInRect(g, id, SCRATCH_RECT);
    }

    /**
     * Centres the cell on the rectangle. The right shift halves the width and height, rounding
     * down.
     */
    private static void drawIconInRect(Graphics g, int id, int[] rect) {
        drawIcon(g, id, rect[1] + (rect[3] >> 1),
                rect[2] + (rect[4] >> 1));
    }

    /**
     * Centres on (120, 160), the origin the CACHE_MAP rectangles were computed from, so a
     * full-screen cell lines up with its own stored rectangles.
     */
    private static void drawIconFull(Graphics g, int id) {
        drawIconInRect(g, id, FULL_RECT);
    }

    // lines break on '&' or when the width is exceeded; returns the height used
    private static int drawWrappedText(Graphics g, String text, int offsetY, int x, int y,
                                       int width, int height, int anchor, int maxChars) {
        // Each character's width is added before the break tests. A line that goes over the width
        // backs up one character, so that character starts the next line. With a 50-pixel width
        // and 12-pixel characters, the fifth character pushes the total to 60, so four characters
        // are drawn. An '&' ends a line without being drawn, and the last character flushes
        // whatever remains.
        String line = null;
        int lineWidth = 0;
        int drawX = x;
        int drawY = y;
        int bottom = 0;
        int lineStart = 0;
        // A negative maxChars, or one at least as long as the text, keeps the whole text.
        if (maxChars >= 0 && maxChars < text.length()) {
            text = text.substring(0, maxChars);
        }
        for (int i = 0; i < text.length(); i++) {
            lineWidth += g.getFont().charWidth(text.charAt(i));
            if (text.charAt(i) == '&') {
                line = text.substring(lineStart, i - 1 + 1);
                lineStart = i + 1;
                lineWidth = 0;
            } else if (lineWidth > width) {
                i--;
                line = text.substring(lineStart, i + 1);
                lineWidth = 0;
                lineStart = i + 1;
            } else if (i == text.length() - 1) {
                line = text.substring(lineStart, i + 1);
                lineWidth = 0;
            }
            if (line != null) {
                // Each line is clipped to the box so scrolled text never draws outside it; the
                // full-screen clip is restored afterwards.
                g.setClip(x, y, width, height);
                // Anchor 17 moves x to the box centre and falls through to the draw call. Anchor
                // 20 draws at the left edge. Any other anchor draws nothing but still advances the
                // line.
                switch (anchor) {
                    case 17:
                        drawX = x + width / 2;
                    case 20:
                        GameUtil.drawOutlinedText(g, line, drawX, drawY + offsetY, anchor, g.getColor(), 0);
                        break;
                    default:
                        break;
                }
                // Lines are spaced by the font height plus one pixel. bottom tracks where the last
                // line ends, so the height used can be returned; empty text returns 0.
                bottom = drawY += g.getFont().getHeight() + 1;
                line = null;
                g.setClip(0, 0, 240, 320);
            }
        }
        return bottom - y;
    }

    /**
     * Calls drawWrappedText with no character limit and returns the height the text used.
     */
    public static int drawText(Graphics g, String text, int offsetY, int x, int y,
                               int w, int h, int anchor) {
        return drawWrappedText(g, text, offsetY, x, y, w, h, anchor, -1);
    }

    private static int drawTextInRect(Graphics g, String text, int offsetY,
                                      int rect[], int anchor) {
        return drawText(g, text, offsetY, rect[1], rect[2],
                rect[3], rect[4], anchor);
    }

    /**
     * Draws the text top-left in the rectangle with no scroll offset and no length limit, whatever
     * offsetY, anchor and maxChars are passed.
     */
    private static int drawTextInRectPlain(Graphics g, String text, int offsetY,
                                           int rect[], int anchor, int maxChars) {
        return drawWrappedText(g, text, 0, rect[1], rect[2],
                rect[3], rect[4], 20, -1);
    }

    /**
     * Handles one frame of input for CUR_SCREEN and returns an action code for the caller. The
     * code is 0 when there is nothing to act on, and -1 when no screen is active. Panels nested in
     * the in-game menu are updated through that menu, and screens 15, 17, 20 and 21 pass their
     * panel's result straight back.
     */
    public static int update() {
        int action = -1;
        switch (CUR_SCREEN) {
            case 0:
                action = 0;
                break;
            case 1:
                FRAME_COUNT++;
                action = 0;
                // Two exit flows share EXIT_CONFIRM. Entry 2 quits on the 4096 mask or backs out
                // on 40960. Any other entry first sets Effects.exitPrompted and returns 9, then
                // quits on a second 4096 press.
                if (EXIT_CONFIRM) {
                    if (MENU_CURSOR == 2) {
                        if (KeyState.isPressed(4096)) {
                            KeyState.reset();
                            Overlay.quit(true);
                            action = -1;
                        } else if (KeyState.isPressed(40960)) {
                            KeyState.reset();
                            EXIT_CONFIRM = false;
                        }
                        break;
                    }
                    if (KeyState.isPressed(4096)) {
                        KeyState.reset();
                        if (Effects.exitPrompted) {
                            Overlay.quit(true);
                            action = -1;
                        } else {
                            Effects.exitPrompted = true;
                            action = 9;
                        }
                    } else if (KeyState.isPressed(40960)) {
                        KeyState.reset();
                        // Cancelling after the prompt stops Effects.running and returns at once,
                        // instead of going back to the menu.
                        if (Effects.exitPrompted) {
                            Effects.running = false;
                            return -1;
                        }
                        EXIT_CONFIRM = false;
                    }
                } else if (ABOUT_OPEN) {
                    if (KeyState.isPressed(40960)) {
                        KeyState.reset();
                        ABOUT_OPEN = false;
                    }
                } else if (HELP_OPEN) {
                    if (KeyState.isPressed(40960)) {
                        KeyState.reset();
                        HELP_OPEN = false;
                    }
                } else if (OVERWRITE_CONFIRM) {
                    // While the flag stays set, the 4096 mask returns 6 on every frame with no key
                    // reset; only the 40960 mask closes the question.
                    if (KeyState.isPressed(4096)) {
                        action = 6;
                    } else if (KeyState.isPressed(40960)) {
                        KeyState.reset();
                        OVERWRITE_CONFIRM = false;
                    }
                } else {
                    // Cursor moves clamp at the first and last entries instead of wrapping.
                    if (KeyState.isPressed(1)) {
                        KeyState.reset();
                        MENU_CURSOR--;
                        if (MENU_CURSOR < 0) {
                            MENU_CURSOR = 0;
                        }
                    }
                    if (KeyState.isPressed(2)) {
                        KeyState.reset();
                        MENU_CURSOR++;
                        if (MENU_CURSOR >= MENU_LABELS.length) {
                            MENU_CURSOR = MENU_LABELS.length - 1;
                        }
                    }
                    // Entry 0 returns 6 straight away. Entry 1 opens the slot screen in load mode
                    // on top of the menu. Entries 2 and 6 both open the exit question. Entry 3
                    // toggles sound and swaps the label cell in MENU_ORDER[3]. Entries 4 and 5
                    // open the help and about boxes with the scroll reset.
                    if (KeyState.isPressed(20608)) {
                        KeyState.reset();
                        switch (MENU_CURSOR) {
                            case 0:
                                return 6;
                            case 1:
                                SAVE_MODE = false;
                                pushScreen(22);
                                break;
                            case 2:
                                EXIT_CONFIRM = true;
                                break;
                            case 3:
                                if (SoundManager.isSoundEnabled()) {
                                    SoundManager.disableSound();
                                    SoundManager.refreshMusic();
                                    MENU_ORDER[3] = 4;
                                } else {
                                    SoundManager.enableSound();
                                    SoundManager.playSfx(0);
                                    SoundManager.refreshMusic();
                                    MENU_ORDER[3] = 3;
                                }
                                break;
                            case 4:
                                HELP_OPEN = true;
                                HELP_SCROLL = 0;
                                break;
                            case 5:
                                ABOUT_OPEN = true;
                                HELP_SCROLL = 0;
                                break;
                            case 6:
                                EXIT_CONFIRM = true;
                                break;
                        }
                    }
                }
                break;
            case 2:
                action = 0;
                // While a panel has focus, its update runs. A result of 1 gives focus back to the
                // tab row and moves the cursor to that tab's bottom-right corner; the tab
                // rectangles start at index 3 of GAME_MENU_RECTS.
                if (SKILL_ACTIVE) {
                    int result = 0;
                    switch (MENU_ORDER_MAP[CURSOR_STATE[0]]) {
                        case 0:
                            result = updateSkillTree();
                            break;
                        case 1:
                            result = updateWeaponTree();
                            break;
                        case 2:
                            result = updateItemList();
                            break;
                        case 3:
                            result = updateJournalList();
                            break;
                    }
                    if (result == 1) {
                        SKILL_ACTIVE = false;
                        CUR_RECT = GAME_MENU_RECTS[CURSOR_STATE[0] + 3];
                        setCursorPos(CUR_RECT[1] + CUR_RECT[3] - 2,
                                CUR_RECT[2] + CUR_RECT[4] - 2, false);
                    }
                } else {
                    int prevCursor = CURSOR_STATE[0];
                    int sub = handlePagerInput(CURSOR_STATE);
                    // The 20608 mask counts as confirm even when the pager returned another code.
                    if (KeyState.isPressed(20608)) {
                        sub = -1;
                    }
                    // skip the entries that are unavailable
                    if (CURSOR_STATE[0] == 1
                            && Effects.getVar(88) == 0) {
                        // While Effects.getVar(88) is 0, the jump depends on direction. Stepping
                        // forward from 0 lands on 1 and moves on to 3; stepping back from 3 lands
                        // on 2 and moves on to 0.
                        CURSOR_STATE[0] = 3;
                    } else if (
                            (CURSOR_STATE[0] == 2)
                                    && (Effects.getVar(88) == 0)) {
                        CURSOR_STATE[0] = 0;
                    }
                    // On a move, leaveScreen drops the old panel's state and enterScreen sets up
                    // the new one. These panels are never pushed on the stack, because drawScreen
                    // for screen 2 draws the current panel itself.
                    switch (sub) {
                        case -3:
                            KeyState.reset();
                            CUR_RECT = GAME_MENU_RECTS[CURSOR_STATE[0] + 3];
                            setCursorPos(CUR_RECT[1] + CUR_RECT[3] - 2,
                                    CUR_RECT[2] + CUR_RECT[4] - 2, false);
                            switch (MENU_ORDER_MAP[prevCursor]) {
                                case 0:
                                    leaveScreen(17);
                                    break;
                                case 1:
                                    leaveScreen(15);
                                    break;
                                case 2:
                                    leaveScreen(21);
                                    break;
                                case 3:
                                    leaveScreen(20);
                                    break;
                                case 4:
                                    leaveScreen(14);
                                    break;
                            }
                            switch (MENU_ORDER_MAP[CURSOR_STATE[0]]) {
                                case 0:
                                    enterScreen(17);
                                    break;
                                case 1:
                                    enterScreen(15);
                                    break;
                                case 2:
                                    enterScreen(21);
                                    break;
                                case 3:
                                    enterScreen(20);
                                    break;
                                case 4:
                                    enterScreen(14);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        // Cancel pops the in-game menu and returns 3.
                        case -2:
                            KeyState.reset();
                            popScreen();
                            return 3;
                        case -1:
                            KeyState.reset();
                            // Confirm hands focus to panels 0 to 3. The panel at map value 4
                            // (screen 14) takes no input.
                            switch (MENU_ORDER_MAP[CURSOR_STATE[0]]) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    SKILL_ACTIVE = true;
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
                }
                break;
            case 3:
                action = 0;
                break;
            case 4:
                action = 0;
                break;
            case 10:
                action = 0;
                // The pause screen handles its help box and its return question first; confirming
                // that question returns 5.
                if (HELP_OPEN) {
                    if (KeyState.isPressed(40960)) {
                        KeyState.reset();
                        HELP_OPEN = false;
                    }
                } else if (EXIT_CONFIRM) {
                    if (KeyState.isPressed(4096)) {
                        KeyState.reset();
                        EXIT_CONFIRM = false;
                        action = 5;
                    } else if (KeyState.isPressed(40960)) {
                        KeyState.reset();
                        EXIT_CONFIRM = false;
                    }
                } else {
                    // The pause list is vertical, and the 4096 mask is also taken as confirm.
                    int sub = handlePagerInput(PAUSE_CURSOR);
                    if (KeyState.isPressed(4096)) {
                        sub = -1;
                    }
                    if (sub == -1) {
                        KeyState.reset();
                        // Entry 0 returns 3 at once. Entries 1 to 3 toggle sound, open help, or
                        // open the return question, and those frames return 10.
                        switch (PAUSE_CURSOR[0]) {
                            case 0:
                                return 3;
                            case 1:
                                if (SoundManager.isSoundEnabled()) {
                                    SoundManager.disableSound();
                                } else {
                                    SoundManager.enableSound();
                                    SoundManager.playSfx(0);
                                }
                                break;
                            case 2:
                                HELP_OPEN = true;
                                HELP_SCROLL = 0;
                                break;
                            case 3:
                                EXIT_CONFIRM = true;
                                break;
                        }
                        action = 10;
                    } else if (sub == -2) {
                        KeyState.reset();
                        action = 1;
                    } else if (sub == -3) {
                        // Moves the cursor to the bottom centre of the newly selected label.
                        CUR_RECT = PAUSE_RECTS[PAUSE_CURSOR[0]];
                        setCursorPos(CUR_RECT[1]
                                        + CUR_RECT[3] / 2,
                                CUR_RECT[2] + CUR_RECT[4] - 2,
                                false);
                    }
                }
                break;
            case 14:
                action = 0;
                break;
            case 15:
                action = updateWeaponTree();
                break;
            case 17:
                action = updateSkillTree();
                break;
            case 18:
                // Shop input waits while a result message is showing.
                if (!NOT_ENOUGH && !MSG_PENDING) {
                    switch (handleListInput(SHOP_CURSOR)) {
                        case -3: {
                            KeyState.reset();
                            CUR_RECT = SHOP_RECTS[SHOP_CURSOR[0] + 1];
                            int p = SHOP_CURSOR[0];
                            // The grid has more cells than goods. A cell past the end of the goods
                            // clears the name, the description and the selection.
                            if (p < SHOP_GOODS.length) {
                                CUR_TEXT = SHOP_GOODS[p].getName();
                                CUR_DESC = SHOP_GOODS[p].getDescription();
                                SELECTED_ITEM = (Goods) SHOP_GOODS[p];
                            } else {
                                CUR_TEXT = "";
                                CUR_DESC = "";
                                SELECTED_ITEM = null;
                            }
                            setCursorPos(CUR_RECT[1] + CUR_RECT[3] - 8,
                                    CUR_RECT[2] + CUR_RECT[4] - 8, false);
                            break;
                        }
                        case -2:
                            KeyState.reset();
                            return 1;
                        case -1:
                            KeyState.reset();
                            // Buying compares stats[12] with the goods' getValue(9, 0) price. With
                            // 120 and a price of 100, the player pays and keeps 20, gets a new
                            // Goods from Goods.create, and the purchase message starts. With less,
                            // the shortfall message starts instead. Confirm on an empty cell does
                            // nothing.
                            if (SELECTED_ITEM != null) {
                                if (PlayerUnit.instance.stats[12] >= SELECTED_ITEM.getValue(9, 0)) {
                                    PlayerUnit.instance.stats[12] -= SELECTED_ITEM.getValue(9, 0);
                                    GameData.addGoods(Goods.create(SELECTED_ITEM.id));
                                    MSG_PENDING = true;
                                    MSG_TEXT = "\u83b7\u5f97\u4e00\u4e2a" + SELECTED_ITEM.name;
                                    MSG_TIMER = 0;
                                    break;
                                }
                                NOT_ENOUGH = true;
                                MSG_TIMER = 0;
                            }
                            break;
                        default:
                            break;
                    }
                }
                action = 0;
                break;
            case 20:
                action = updateJournalList();
                break;
            case 21:
                action = updateItemList();
                break;
            case 22:
                action = 0;
                // While a result message is showing, the slot screen takes no input.
                if (!SAVE_DONE && !SAVE_FAIL) {
                    if (SAVE_CONFIRM) {
                        if (KeyState.isPressed(20608)) {
                            KeyState.reset();
                            SAVE_PENDING = true;
                            SAVE_CONFIRM = false;
                        } else if (KeyState.isPressed(40960)) {
                            SAVE_CONFIRM = false;
                        }
                        break;
                    }
                    // The write happens one update after it is requested. The second record is
                    // written only if the first succeeds, and the slot list is reloaded either way
                    // so the screen shows what is stored.
                    if (SAVE_PENDING) {
                        boolean flag =
                                Effects.saveRecord("ssrg", SAVE_CURSOR + 1)
                                        && Effects.saveRecord("ssri",
                                        SAVE_CURSOR + 1);
                        if (flag) {
                            SAVE_DONE = true;
                            MSG_TIMER = 0;
                        } else {
                            SAVE_FAIL = true;
                            MSG_TIMER = 0;
                        }
                        loadSaveSlots();
                        SAVE_PENDING = false;
                        break;
                    }
                    // There are two slots, so the cursor clamps to 0 and 1, and it is moved to the
                    // selected slot every frame.
                    if (KeyState.isPressed(1)) {
                        SAVE_CURSOR--;
                        if (SAVE_CURSOR < 0) {
                            SAVE_CURSOR = 0;
                        }
                    } else if (KeyState.isPressed(2)) {
                        SAVE_CURSOR++;
                        if (SAVE_CURSOR > 1) {
                            SAVE_CURSOR = 1;
                        }
                    }
                    CUR_RECT = SAVE_RECTS[SAVE_CURSOR + 1];
                    setCursorPos(CUR_RECT[1] + CUR_RECT[3] - 8,
                            CUR_RECT[2] + CUR_RECT[4] - 8, false);
                    if (KeyState.isPressed(20608)) {
                        KeyState.reset();
                        // Saving into an empty slot writes straight away, while saving into a used
                        // slot asks first. Loading acts only on a used slot: it reads the slot's
                        // record, pops the screen and returns 8.
                        if (SAVE_MODE) {
                            if (SAVE_INFO[SAVE_CURSOR] == null) {
                                SAVE_PENDING = true;
                            } else {
                                SAVE_CONFIRM = true;
                            }
                        } else if (SAVE_INFO[SAVE_CURSOR] != null) {
                            Effects.loadRecord("ssrg", SAVE_CURSOR + 1);
                            popScreen();
                            return 8;
                        }
                    } else if (KeyState.isPressed(40960)) {
                        // Cancel returns 1 in save mode and pops the screen in load mode.
                        if (SAVE_MODE) {
                            return 1;
                        }
                        popScreen();
                    }
                }
                break;
            default:
                break;
        }
        return action;
    }

    /**
     * Paints every stacked screen from the bottom up, so later screens cover earlier ones, then
     * paints the trailing cursor. The cursor moves here, one step per draw. Starting about 100
     * pixels from its target, it advances 30 at a time to 70, 40 and 10 away, then snaps onto the
     * target on the fourth frame once it is within 30.
     */
    public static void draw(Graphics g) {
        for (int i = 0; i <= STACK_TOP; i++) {
            drawScreen(g, SCREEN_STACK[i]);
        }
        if (TRAIL_ACTIVE) {
            // Trail points are drawn from the oldest up, so the newest icon sits on top.
            for (int i = TRAIL_RECTS.length - 1;
                 i >= 0; i--) {
                drawIcon(g,
                        ANIM_ID_0 + i,
                        TRAIL_RECTS[i][0],
                        TRAIL_RECTS[i][1]);
            }
            int dist = GameUtil.approxHypot(TARGET_X - POINTER_X,
                    TARGET_Y - POINTER_Y);
            if (dist > 0) {
                if (dist <= 30) {
                    POINTER_X = TARGET_X;
                    POINTER_Y = TARGET_Y;
                } else {
                    POINTER_X += STEP_X;
                    POINTER_Y += STEP_Y;
                }
            }
            // Shifts the history back one row before the new position is stored in row 0.
            for (int i = TRAIL_RECTS.length - 1;
                 i >= 0; i--) {
                if (i - 1 >= 0) {
                    TRAIL_RECTS[i][0] = TRAIL_RECTS[i - 1][0];
                    TRAIL_RECTS[i][1] = TRAIL_RECTS[i - 1][1];
                }
            }
            TRAIL_RECTS[0][0] = POINTER_X;
            TRAIL_RECTS[0][1] = POINTER_Y;
        }
    }

    /**
     * Makes screen i current. If i is already on the stack, the stack is cut back to it and the
     * screens above are dropped without leaveScreen; with [1, 22], pushing 1 leaves [1] and
     * PREV_SCREEN -1. Otherwise i goes on top. In both cases enterScreen runs, so the screen's
     * state is rebuilt.
     */
    public static void pushScreen(int i) {
        boolean exist = false;
        for (int j = 0; j <= STACK_TOP; j++) {
            if (SCREEN_STACK[j] == i) {
                exist = true;
                STACK_TOP = j;
                CUR_SCREEN = SCREEN_STACK[STACK_TOP];
                if (STACK_TOP > 0) {
                    PREV_SCREEN = SCREEN_STACK[STACK_TOP - 1];
                } else {
                    PREV_SCREEN = -1;
                }
                break;
            }
        }

        if (!exist) {
            PREV_SCREEN = CUR_SCREEN;
            CUR_SCREEN = i;
            STACK_TOP++;
            SCREEN_STACK[STACK_TOP] = CUR_SCREEN;
        }
        enterScreen(CUR_SCREEN);
    }

    /**
     * Removes the top screen, makes the one below current, and runs leaveScreen for the removed
     * screen. Popping an empty stack leaves it empty with CUR_SCREEN -1.
     */
    public static void popScreen() {
        PREV_SCREEN = CUR_SCREEN;
        STACK_TOP--;
        if (STACK_TOP >= 0) {
            CUR_SCREEN = SCREEN_STACK[STACK_TOP];
        } else {
            CUR_SCREEN = -1;
            if (STACK_TOP < -1) {
                STACK_TOP = -1;
            }
        }
        leaveScreen(PREV_SCREEN);
    }

    private static void drawRectFrame(Graphics graphics, int rectid[], int focusColor) {
        drawRectOutline(graphics, rectid[1], rectid[2],
                rectid[3], rectid[4],
                focusColor);
    }

    /**
     * MIDP drawRect covers w + 1 by h + 1 pixels, so both sizes are reduced by one to cover
     * exactly w by h. The previous colour is restored afterwards.
     */
    private static void drawRectOutline(Graphics g, int x, int y, int w,
                                        int h, int focusColor) {
        int oc = g.getColor();
        g.setColor(focusColor);
        g.drawRect(x, y, w - 1, h - 1);
        g.setColor(oc);
    }

    /**
     * Sets up a screen's layout, cursors and data when it becomes current or, for panels, when the
     * in-game menu switches to it.
     */
    private static void enterScreen(int screen) {
        switch (screen) {
            case 0:
                break;
            case 1:
                MENU_CURSOR = 0;
                OVERWRITE_CONFIRM = false;
                ABOUT_OPEN = false;
                HELP_OPEN = false;
                // The exit picture is loaded once and kept until leaveScreen for screen 1 drops
                // it.
                if (EXIT_IMAGE == null) {
                    EXIT_IMAGE = GameUtil.loadImage("gplus/exit");
                }
                FRAME_COUNT = 0;
                CACHED_RECTS = getCellRects(MAIN_BG_ID);
                TRAIL_ACTIVE = false;
                // Keeps the sound entry's label cell in step with the current sound setting.
                MENU_ORDER[3] = SoundManager.isSoundEnabled() ?
                        3 : 4;
                break;
            case 2:
                SKILL_ACTIVE = false;
                // Five tabs with orientation 0, starting at position 0.
                resetPager(CURSOR_STATE, MENU_ORDER_MAP.length, 0);
                GAME_MENU_RECTS = getCellRects(GAME_MENU_BG_ID);
                CUR_RECT = GAME_MENU_RECTS[0];
                // The centre of the panel rectangle becomes the anchor for every panel layout
                // fetched with getCellRectsAt.
                PANEL_CENTER_X = CUR_RECT[1] + CUR_RECT[3] / 2;
                PANEL_CENTER_Y = CUR_RECT[2] + CUR_RECT[4] / 2;
                PANEL_RECT = GAME_MENU_RECTS[0];
                // Position 0 maps to panel value 4, so screen 14 is set up directly.
                enterScreen(14);
                CUR_RECT = GAME_MENU_RECTS[3];
                // Snaps the cursor, trail included, to 2 pixels inside the bottom-right corner of
                // the first tab.
                setCursorPos(CUR_RECT[1] + CUR_RECT[3] - 2,
                        CUR_RECT[2] + CUR_RECT[4] - 2, true);
                TRAIL_ACTIVE = true;
                break;
            case 3:
                LOADING_FRAME = 0;
                LOADING_RECTS = getCellRects(LOADING_BG_ID);
                break;
            case 4:
                break;
            case 10:
                // Four entries with the vertical orientation.
                resetPager(PAUSE_CURSOR,
                        PAUSE_LABELS.length, 1);
                PAUSE_RECTS = getCellRects(PAUSE_BG_ID);
                CUR_RECT = PAUSE_RECTS[PAUSE_CURSOR[0]];
                setCursorPos(CUR_RECT[1] + CUR_RECT[3] / 2,
                        CUR_RECT[2] + CUR_RECT[4] - 2, true);
                break;
            case 14: {
                STATUS_RECTS = getCellRectsAt(STATUS_BG_ID, PANEL_CENTER_X, PANEL_CENTER_Y);
                STAT_VALUES = new int[2][4];
                // compute the stats of both forms, then restore the current one
                byte faction = PlayerUnit.faction;
                // recalcStats runs once per form to read stats 5 to 8 for each, then once more
                // with the saved faction. HP and MP are written back last, so the recalculations
                // leave them as they were.
                int hp = PLAYER.stats[2], mp = PLAYER.stats[4];
                PlayerUnit.faction = 0;
                PLAYER.recalcStats();
                STAT_VALUES[0][0] = PLAYER.stats[5];
                STAT_VALUES[0][1] = PLAYER.stats[6];
                STAT_VALUES[0][2] = PLAYER.stats[7];
                STAT_VALUES[0][3] = PLAYER.stats[8];
                PlayerUnit.faction = 1;
                PLAYER.recalcStats();
                STAT_VALUES[1][0] = PLAYER.stats[5];
                STAT_VALUES[1][1] = PLAYER.stats[6];
                STAT_VALUES[1][2] = PLAYER.stats[7];
                STAT_VALUES[1][3] = PLAYER.stats[8];
                PlayerUnit.faction = faction;
                PLAYER.recalcStats();
                PLAYER.stats[2] = hp;
                PLAYER.stats[4] = mp;
                break;
            }
            case 15:
                SKILL_GRID_RECTS = getCellRectsAt(WEAPON_TREE_BG_ID, PANEL_CENTER_X, PANEL_CENTER_Y);
                SKILL_MODEL = GameData.weaponTree;
                SKILL_INDEX = 0;
                SKILL_DIRTY = false;
                // Built on first entry only and reused afterwards.
                if (WEAPONS == null) {
                    WEAPONS = new Equipment[16];
                    for (int i = 0; i < 16; i++) {
                        WEAPONS[i] = Equipment.create(i);
                    }
                }
                updateWeaponName();
                break;
            case 17:
                SKILL_GRID_RECTS = getCellRectsAt(SKILL_TREE_BG_ID, PANEL_CENTER_X, PANEL_CENTER_Y);
                SKILL_MODEL = GameData.skillTree;
                SKILL_INDEX = 0;
                updateSkillDesc();
                SKILL_DIRTY = false;
                break;
            case 18: {
                // Effects.shopId picks the shop. initListCursor bounds the cursor at 8 cells,
                // whatever the number of goods.
                SHOP_GOODS = GameData.getShopItems(Effects.shopId);
                initListCursor(SHOP_CURSOR, 8, 2, 6);
                int p = SHOP_CURSOR[0];
                if (p < SHOP_GOODS.length) {
                    CUR_TEXT = SHOP_GOODS[p].getName();
                    CUR_DESC = SHOP_GOODS[p].getDescription();
                    SELECTED_ITEM = (Goods) SHOP_GOODS[p];
                } else {
                    CUR_TEXT = "";
                    CUR_DESC = "";
                    SELECTED_ITEM = null;
                }
                SHOP_RECTS = getCellRects(SHOP_BG_ID);
                CUR_RECT = SHOP_RECTS[SHOP_CURSOR[0] + 1];
                setCursorPos(CUR_RECT[1] + CUR_RECT[3] - 8,
                        CUR_RECT[2] + CUR_RECT[4] - 8, true);
                break;
            }
            case 20: {
                JOURNAL_RECTS = getCellRectsAt(JOURNAL_BG_ID, PANEL_CENTER_X, PANEL_CENTER_Y);
                // Each journal entry stores an id; its title and text sit at journalTexts[2 * id]
                // and journalTexts[2 * id + 1].
                JOURNAL_TITLES = new String[Effects.journalEntries.size()];
                JOURNAL_TEXTS = new String[Effects.journalEntries.size()];
                int p = 0;
                for (Enumeration e = Effects.journalEntries.elements(); e.hasMoreElements(); ) {
                    int id = ((int[]) e.nextElement())[0];
                    JOURNAL_TITLES[p] = Effects.journalTexts[id << 1];
                    JOURNAL_TEXTS[p] = Effects.journalTexts[(id << 1) + 1];
                    p++;
                }
                // three rows per page
                int count = JOURNAL_TITLES.length;
                byte[] state = LIST_STATE;
                state[0] = 0;
                state[8] = 0;
                state[1] = 0;
                // Pages round up: 7 entries give 3 pages with 1 on the last, 6 entries give 2
                // pages with 3 on the last, and 0 entries give no pages and 0.
                byte pages = (byte) (count / 3);
                if (count % 3 != 0) {
                    pages++;
                }
                state[2] = pages;
                state[3] = 3;
                byte lastRows = (byte) (count % 3);
                // A count that divides evenly fills the last page; without this step, the
                // remainder 0 would mark the last page as empty.
                if (count != 0 && count % 3 == 0) {
                    lastRows = state[3];
                }
                state[4] = lastRows;
                state[5] = -1;
                state[6] = 1;
                state[7] = 1;
                break;
            }
            case 21:
                CUR_TEXT = "";
                CUR_DESC = "";
                ITEM_RECTS = getCellRectsAt(ITEM_LIST_BG_ID, PANEL_CENTER_X, PANEL_CENTER_Y);
                ITEMS = GameData.getAllGoods();
                // The goods grid cursor is bounded at 12 cells, and the action pager gets the two
                // actions in the vertical orientation.
                initListCursor(ITEM_CURSOR_IDX, 12, 2, 6);
                resetPager(ITEM_CURSOR, ITEM_ACTIONS.length, 1);
                break;
            case 22:
                // Loads the slot summaries before placing the cursor on slot 0 and turning on the
                // trail.
                SAVE_RECTS = getCellRects(SAVE_BG_ID);
                SAVE_CURSOR = 0;
                loadSaveSlots();
                CUR_RECT = SAVE_RECTS[SAVE_CURSOR + 1];
                setCursorPos(CUR_RECT[1] + CUR_RECT[3] - 8,
                        CUR_RECT[2] + CUR_RECT[4] - 8, true);
                TRAIL_ACTIVE = true;
                break;
            default:
                break;
        }
    }

    /**
     * Releases what enterScreen fetched. Leaving the main menu turns the trailing cursor on, and
     * leaving the slot screen turns it off.
     */
    private static void leaveScreen(int screen) {
        switch (screen) {
            case 0:
                break;
            case 1:
                EXIT_IMAGE = null;
                CACHED_RECTS = null;
                TRAIL_ACTIVE = true;
                break;
            case 2:
                GAME_MENU_RECTS = null;
                break;
            case 3:
                LOADING_RECTS = null;
                break;
            case 4:
                break;
            case 10:
                PAUSE_RECTS = null;
                break;
            case 14:
                STATUS_RECTS = null;
                STAT_VALUES = null;
                break;
            case 15:
                SKILL_GRID_RECTS = null;
                break;
            case 17:
                SKILL_GRID_RECTS = null;
                break;
            case 18:
                break;
            case 20:
                JOURNAL_RECTS = null;
                break;
            case 21:
                ITEM_RECTS = null;
                break;
            case 22:
                SAVE_RECTS = null;
                SAVE_INFO = null;
                TRAIL_ACTIVE = false;
                break;
        }
    }

    /**
     * Paints one screen. Screen 2 recurses into the panel chosen by its tab, and the panels draw
     * inside PANEL_RECT.
     */
    private static void drawScreen(Graphics g, int screen) {
        switch (screen) {
            case 0:
                break;
            case 1:
                drawIconFull(g, MAIN_BG_ID);
                RECTS = CACHED_RECTS;
                CUR_RECT = RECTS[0];
                g.setColor(16777215);
                // The menu shows three cells: the previous entry's +8 variant above, the selected
                // entry in the middle, and the next entry's variant below. At cursor 3 with sound
                // on, MENU_ORDER gives offsets 2 + 8, 3 and 5 + 8. The first entry has nothing
                // above and the last has nothing below; those ids stay -1 and are skipped.
                int visible0 = -1;
                int invisible = -1;
                if (MENU_CURSOR == 0) {
                    invisible = MAIN_MENU_ITEM_ID + MENU_ORDER[MENU_CURSOR + 1] + 8;
                } else if (MENU_CURSOR == MENU_ORDER.length - 1) {
                    visible0 = MAIN_MENU_ITEM_ID + MENU_ORDER[MENU_CURSOR - 1] + 8;
                } else {
                    visible0 = MAIN_MENU_ITEM_ID + MENU_ORDER[MENU_CURSOR - 1] + 8;
                    invisible = MAIN_MENU_ITEM_ID + MENU_ORDER[MENU_CURSOR + 1] + 8;
                }
                int sel0 = MAIN_MENU_ITEM_ID + MENU_ORDER[MENU_CURSOR];
                CUR_RECT = RECTS[0];
                if (visible0 >= 0) {
                    drawIconInRect(g, visible0, CUR_RECT);
                }
                CUR_RECT = RECTS[1];
                if (sel0 >= 0) {
                    drawIconInRect(g, sel0, CUR_RECT);
                }
                CUR_RECT = RECTS[2];
                if (invisible >= 0) {
                    drawIconInRect(g, invisible, CUR_RECT);
                }
                // The overlays are painted in the order help, about, exit, overwrite, each over
                // the previous one.
                if (HELP_OPEN) {
                    drawHelpDialog(g, "\u5e2e\u52a9",
                            "\u3010\u5267\u60c5\u6897\u6982\u3011&\u4e00\u767e\u5e74\u524d\uff0c\u7075\u660e\u77f3\u7334\u4e3a\u4e86\u4fee\u6210\u6b63\u679c\uff0c\u4e0d\u60dc\u4e0e\u7ed3\u62dc\u5927\u54e5\u7b49\u6614\u65e5\u5144\u5f1f\u5927\u6253\u51fa\u624b\u3002\u767e\u5e74\u4e4b\u540e\uff0c\u4fa5\u5e78\u5b58\u6709\u4e00\u7f15\u9b42\u9b44\u7684\u7ed3\u62dc\u5927\u54e5\u501f\u5973\u5a32\u4e4b\u77f3\u91cd\u751f\u3002" +
                                    "\u91cd\u751f\u540e\u4ed6\u6740\u5bb3\u795e\u754c\u3001\u9b54\u754c\u3001\u4eba\u754c\u4e09\u5c0a\u8005\u7684\u5f1f\u5b50\uff0c\u6253\u7834\u51a5\u754c\u5c01\u5370\u3002\u4e3a\u7684\u4fbf\u662f\u6bc1\u706d\u4e09\u754c\uff0c\u81ea\u7acb\u4e3a\u5c0a\u3002\u4e09\u754c\u5c0a\u8005\u8054\u624b\u4fee\u590d\u5c01\u5370\uff0c\u5206\u8eab\u4e4f\u672f\u3002\u80fd\u591f\u62ef\u6551\u4e09\u754c\u4f17\u751f\u7684\u53ea\u5269\u4e0b\u66fe\u7ecf\u6253\u8d25\u8fc7\u7ed3\u62dc\u5144\u957f\u7684\u7075\u660e\u77f3\u7334\u2026\u2026" +
                                    "&\u3010\u57fa\u672c\u64cd\u4f5c\u3011&\u79fb\u52a8&  \u5bfc\u822a\u952e\u6216\u6570\u5b57\u952e2\u30014\u30016\u30018 &\u653b\u51fb&  \u5bfc\u822a\u4e2d\u95f4\u952e\u6216\u8005\u6570\u5b575\u952e&\u5207\u6362\u5f62\u6001&0\u952e&\u6280\u80fd& 7\u952e\u30019\u952e&\u8d85\u5fc5\u6740\u6280&1\u952e&\u7269\u54c1\u5feb\u6377\u952e" +
                                    "&*\u952e\u3001#\u952e &\u5176\u5b83&  \u5de6\u8f6f\u952e\u786e\u8ba4\uff0c\u53f3\u8f6f\u952e\u53d6\u6d88\u3002&\u6e38\u620f\u4e2d\u5de6\u8f6f\u952e\u8c03\u51fa\u7cfb\u7edf\u83dc\u5355\uff0c\u53f3\u8f6f\u952e\u8c03\u51fa\u6e38\u620f\u83dc\u5355\u3002", 20);
                }
                if (ABOUT_OPEN) {
                    drawHelpDialog(g, "\u5173\u4e8e",
                            "&&\u67d0\u516c\u53f8&-\u4e2d\u56fd\u5730\u533a\u53d1\u884c\u5546&WWW.PUBLISHER.EXAMPLE&000 - 00000000&SUPPORT@PUBLISHER.EXAMPLE", 17);
                }
                if (EXIT_CONFIRM) {
                    if (MENU_CURSOR == 2) {
                        Effects.fillScreen(g, 0);
                        g.setColor(16777215);
                        drawTextInRect(g,
                                "\u4f60\u786e\u5b9a\u8bbf\u95ee\u6e38\u620f\u9891\u9053\u5e76\u9000\u51fa\u6e38\u620f\u5417\uff1f",
                                0, new int[]{-1, 5, 80, 230, 295}, 17);
                        g.drawString("\u786e\u5b9a", 0, 320, 36);
                        g.drawString("\u53d6\u6d88", 240, 320, 40);
                    } else {
                        // Once the exit prompt has been shown, Overlay.paint takes over and the
                        // overwrite overlay is skipped for this frame.
                        if (Effects.exitPrompted) {
                            Overlay.paint(g, 240, 320);
                            break;
                        }
                        Effects.fillScreen(g, 0);
                        if (EXIT_IMAGE != null) {
                            g.drawImage(EXIT_IMAGE, 0, 0, 0);
                        }
                    }
                }
                if (OVERWRITE_CONFIRM) {
                    Effects.fillScreen(g, 0);
                    g.setColor(16777215);
                    g.drawString("\u8986\u76d6\u539f\u6709\u5b58\u6863?", 120,
                            160 - g.getFont().getHeight() / 2, 17);
                    g.setColor(16711680);
                    g.drawString("\u786e\u5b9a", 0, 317, 36);
                    g.setColor(16777215);
                    g.drawString("\u53d6\u6d88", 240, 317, 40);
                }
                break;
            case 2:
                drawIconFull(g, GAME_MENU_BG_ID);
                RECTS = GAME_MENU_RECTS;
                CUR_RECT = RECTS[1];
                drawIconInRect(g, STAT_BG_ID, CUR_RECT);
                CUR_RECT = RECTS[2];
                drawIconInRect(g, STAT_ALT_BG_ID, CUR_RECT);
                // While Effects.getVar(88) is 0, tabs 1 and 2 draw the disabled cell, matching the
                // positions that update skips. Other tabs draw the selected or idle cell for their
                // position.
                for (int i = 0; i < MENU_ORDER_MAP.length; i++) {
                    CUR_RECT = RECTS[i + 3];
                    if ((i == 1
                            || i == 2)
                            && Effects.getVar(88) == 0) {
                        drawIconInRect(g, CURSOR_OFF_ID, CUR_RECT);
                    } else if (i == CURSOR_STATE[0]) {
                        drawIconInRect(g, CURSOR_SEL_ID + i, CUR_RECT);
                    } else {
                        drawIconInRect(g, CURSOR_IDLE_ID + i, CUR_RECT);
                    }
                }
                switch (MENU_ORDER_MAP[CURSOR_STATE[0]]) {
                    case 0:
                        drawScreen(g, 17);
                        break;
                    case 1:
                        drawScreen(g, 15);
                        break;
                    case 2:
                        drawScreen(g, 21);
                        break;
                    case 3:
                        drawScreen(g, 20);
                        break;
                    case 4:
                        drawScreen(g, 14);
                }
                break;
            case 3: {
                // The bar is clipped to the progress share of its width, so 45 of a 200-pixel bar
                // shows 90 pixels.
                LOADING_PROGRESS = Effects.loadProgress;
                RECTS = LOADING_RECTS;
                drawIconFull(g, LOADING_BG_ID);
                CUR_RECT = RECTS[0];
                int w = LOADING_PROGRESS * CUR_RECT[3] / 100;
                g.setClip(CUR_RECT[1], CUR_RECT[2], w,
                        CUR_RECT[4]);
                drawIconInRect(g, LOADING_BAR_ID, CUR_RECT);
                g.setClip(0, 0, 240, 320);
                CUR_RECT = RECTS[1];
                // The label cycles through four consecutive cells, one per draw.
                drawIconInRect(g, LOADING_LABEL_ID
                        + LOADING_FRAME++
                        % 4, CUR_RECT);
                break;
            }
            case 4:
                break;
            case 10:
                drawIconFull(g, PAUSE_BG_ID);
                RECTS = PAUSE_RECTS;
                for (int i = 0; i < PAUSE_LABELS.length; i++) {
                    if (i == PAUSE_CURSOR[0]) {
                        g.setColor(16711680);
                    } else {
                        g.setColor(0);
                    }
                    CUR_RECT = RECTS[i];
                    String label = PAUSE_LABELS[i];
                    // The second label is replaced by one of two strings, chosen by the sound
                    // setting.
                    if (i == 1) {
                        label = SoundManager.isSoundEnabled() ?
                                "\u58f0\u97f3 \u5f00"
                                : "\u58f0\u97f3 \u5173";
                    }
                    GameUtil.drawOutlinedText(g, label,
                            CUR_RECT[1] + CUR_RECT[3] / 2,
                            CUR_RECT[2] + (CUR_RECT[4] - g.getFont().getHeight()) / 2,
                            17,
                            i == PAUSE_CURSOR[0] ? 16711680 : 16777215,
                            0);
                }
                if (HELP_OPEN) {
                    drawHelpDialog(g, "\u5e2e\u52a9",
                            "\u3010\u5267\u60c5\u6897\u6982\u3011&\u4e00\u767e\u5e74\u524d\uff0c\u7075\u660e\u77f3\u7334\u4e3a\u4e86\u4fee\u6210\u6b63\u679c\uff0c\u4e0d\u60dc\u4e0e\u7ed3\u62dc\u5927\u54e5\u7b49\u6614\u65e5\u5144\u5f1f\u5927\u6253\u51fa\u624b\u3002\u767e\u5e74\u4e4b\u540e\uff0c\u4fa5\u5e78\u5b58\u6709\u4e00\u7f15\u9b42\u9b44\u7684\u7ed3\u62dc\u5927\u54e5\u501f\u5973\u5a32\u4e4b\u77f3\u91cd\u751f\u3002" +
                                    "\u91cd\u751f\u540e\u4ed6\u6740\u5bb3\u795e\u754c\u3001\u9b54\u754c\u3001\u4eba\u754c\u4e09\u5c0a\u8005\u7684\u5f1f\u5b50\uff0c\u6253\u7834\u51a5\u754c\u5c01\u5370\u3002\u4e3a\u7684\u4fbf\u662f\u6bc1\u706d\u4e09\u754c\uff0c\u81ea\u7acb\u4e3a\u5c0a\u3002\u4e09\u754c\u5c0a\u8005\u8054\u624b\u4fee\u590d\u5c01\u5370\uff0c\u5206\u8eab\u4e4f\u672f\u3002\u80fd\u591f\u62ef\u6551\u4e09\u754c\u4f17\u751f\u7684\u53ea\u5269\u4e0b\u66fe\u7ecf\u6253\u8d25\u8fc7\u7ed3\u62dc\u5144\u957f\u7684\u7075\u660e\u77f3\u7334\u2026\u2026" +
                                    "&\u3010\u57fa\u672c\u64cd\u4f5c\u3011&\u79fb\u52a8&  \u5bfc\u822a\u952e\u6216\u6570\u5b57\u952e2\u30014\u30016\u30018 &\u653b\u51fb&  \u5bfc\u822a\u4e2d\u95f4\u952e\u6216\u8005\u6570\u5b575\u952e&\u5207\u6362\u5f62\u6001&0\u952e&\u6280\u80fd& 7\u952e\u30019\u952e&\u8d85\u5fc5\u6740\u6280&1\u952e&\u7269\u54c1\u5feb\u6377\u952e" +
                                    "&*\u952e\u3001#\u952e &\u5176\u5b83&  \u5de6\u8f6f\u952e\u786e\u8ba4\uff0c\u53f3\u8f6f\u952e\u53d6\u6d88\u3002&\u6e38\u620f\u4e2d\u5de6\u8f6f\u952e\u8c03\u51fa\u7cfb\u7edf\u83dc\u5355\uff0c\u53f3\u8f6f\u952e\u8c03\u51fa\u6e38\u620f\u83dc\u5355\u3002", 20);
                }
                if (EXIT_CONFIRM) {
                    Effects.fillScreen(g, 16050123);
                    g.setColor(0);
                    g.drawString("\u786e\u8ba4\u8fd4\u56de\u4e3b\u83dc\u5355\u5417\uff1f", 120, 160, 65);
                    g.drawString("\u672a\u4fdd\u5b58\u7684\u8fdb\u5ea6\u5c06\u4e22\u5931\uff01", 120, 170, 17);
                    g.drawString("\u786e\u5b9a", 0, 320, 36);
                    g.drawString("\u8fd4\u56de", 240, 320, 40);
                }
                break;
            case 14: {
                // Bars are clipped to current over maximum, so 30 of 120 HP shows a quarter of the
                // bar.
                drawIconInRect(g, STATUS_BG_ID, PANEL_RECT);
                RECTS = STATUS_RECTS;
                CUR_RECT = RECTS[0];
                drawIconInRect(g, FORM_LABEL_ID + PlayerUnit.faction, CUR_RECT);
                int w = ((CUR_RECT = RECTS[1])[3]
                        * PLAYER.stats[2]
                        / PLAYER.stats[1]);
                g.setClip(CUR_RECT[1], CUR_RECT[2], w, CUR_RECT[4]);
                drawIconInRect(g, STATUS_HP_BAR_ID, CUR_RECT);
                g.setClip(0, 0, 240, 320);
                CUR_RECT = RECTS[2];
                drawTextAligned(g,
                        new StringBuffer().append(PLAYER.stats[2]).append("/").append(PLAYER.stats[1]).toString(),
                        CUR_RECT, 0, 0);
                w = ((CUR_RECT = RECTS[3])[3]
                        * PLAYER.stats[4]
                        / PLAYER.stats[3]);
                g.setClip(CUR_RECT[1], CUR_RECT[2], w, CUR_RECT[4]);
                drawIconInRect(g, STATUS_MP_BAR_ID, CUR_RECT);
                g.setClip(0, 0, 240, 320);
                CUR_RECT = RECTS[4];
                drawTextAligned(g,
                        new StringBuffer().append(PLAYER.stats[4]).append("/").append(PLAYER.stats[3]).toString(),
                        CUR_RECT, 0, 0);
                // The third bar is (stats[10] - stats[15]) / (stats[11] - stats[15]). With 150,
                // 300 and 100, it shows 50 / 200, a quarter of the width.
                w = ((CUR_RECT = RECTS[5])[3]
                        * (PLAYER.stats[10] - PLAYER.stats[15])
                        / (PLAYER.stats[11] - PLAYER.stats[15]));
                g.setClip(CUR_RECT[1], CUR_RECT[2], w, CUR_RECT[4]);
                drawIconInRect(g, STATUS_EXP_BAR_ID, CUR_RECT);
                g.setClip(0, 0, 240, 320);
                CUR_RECT = RECTS[6];
                drawTextAligned(g,
                        new StringBuffer().append(PLAYER.stats[10] - PLAYER.stats[15]).append("/").append(PLAYER.stats[11] - PLAYER.stats[15]).toString(), CUR_RECT,
                        0, 0);
                // Rectangles 7 to 10 show the faction 0 values from STAT_VALUES, and rectangles 11
                // to 14 the faction 1 values.
                CUR_RECT = RECTS[7];
                drawTextAligned(g, String.valueOf(STAT_VALUES[0][0]), CUR_RECT, 0,
                        0);
                CUR_RECT = RECTS[8];
                drawTextAligned(g, String.valueOf(STAT_VALUES[0][1]), CUR_RECT, 0,
                        0);
                CUR_RECT = RECTS[9];
                drawTextAligned(g, String.valueOf(STAT_VALUES[0][2]), CUR_RECT, 0,
                        0);
                CUR_RECT = RECTS[10];
                drawTextAligned(g, String.valueOf(STAT_VALUES[0][3]), CUR_RECT, 0,
                        0);
                CUR_RECT = RECTS[11];
                drawTextAligned(g, String.valueOf(STAT_VALUES[1][0]), CUR_RECT, 0,
                        0);
                CUR_RECT = RECTS[12];
                drawTextAligned(g, String.valueOf(STAT_VALUES[1][1]), CUR_RECT, 0,
                        0);
                CUR_RECT = RECTS[13];
                drawTextAligned(g, String.valueOf(STAT_VALUES[1][2]), CUR_RECT, 0,
                        0);
                CUR_RECT = RECTS[14];
                drawTextAligned(g, String.valueOf(STAT_VALUES[1][3]), CUR_RECT, 0,
                        0);
                CUR_RECT = RECTS[15];
                drawIconInRect(g, LEVEL_LABEL_ID, CUR_RECT);
                CUR_RECT = RECTS[16];
                // Alignment 2 right-aligns the value of stats[9] inside rectangle 16.
                drawTextAligned(g, String.valueOf(PlayerUnit.instance.stats[9]),
                        CUR_RECT, 0, 2);
                break;
            }
            case 15:
                drawWeaponTree(g);
                break;
            case 17:
                drawPlayerSkills(g);
                break;
            case 18:
                drawShop(g);
                break;
            case 20: {
                drawIconInRect(g, JOURNAL_BG_ID, PANEL_RECT);
                RECTS = JOURNAL_RECTS;
                // The first three rectangles are the visible rows, rectangle 3 is the scroll
                // gutter, and rectangle 4 holds the text of the selected entry.
                int rects[][] = {
                        RECTS[0], RECTS[1], RECTS[2]};
                drawPagerLabels(g, LIST_STATE, JOURNAL_TITLES, rects, -1, -1, -1, -1,
                        16711680, 16777215, 0, 0, true);
                CUR_RECT = RECTS[3];
                drawScrollIndicator(g, totalItemCount(LIST_STATE),
                        currentItemIndex(LIST_STATE),
                        LIST_STATE[3], CUR_RECT);
                // An empty journal has no entry to index, so the body text is skipped.
                if (JOURNAL_TEXTS.length > 0) {
                    g.setColor(16777215);
                    CUR_RECT = RECTS[4];
                    drawTextInRectPlain(g, JOURNAL_TEXTS[currentItemIndex(LIST_STATE)],
                            0, CUR_RECT, 20, -1);
                }
                break;
            }
            case 21:
                drawItemList(g);
                break;
            case 22:
                drawSaveSlots(g);
                break;
            default:
                return;
        }
    }

    // packs group, page and cell into one resource id
    private static int packId(int x, int y, int z) {
        // Each part must fit in 8 bits because the readers mask with 0xFF. packId(1, 14, 2) =
        // 65536 + 3584 + 2 = 69122, and adding n to a packed id selects the cell n places further
        // on in the same page.
        return x << 16 | y << 8 | z;
    }

    /**
     * Draws a full-screen box with a title, a frame and scrolling content, using the cells of
     * HELP_BG_ID. Scrolling is handled here while drawing: holding key 1 or 2 moves the text 6
     * pixels per frame.
     */
    private static void drawHelpDialog(Graphics g, String title, String content,
                                       int anchor) {
        Effects.fillScreen(g, 16050123);
        RECTS = getCellRects(HELP_BG_ID);
        CUR_RECT = RECTS[0];
        g.setColor(0);
        if (title != null) {
            // titleAnchor is the constant 17, so only the top-centre case runs: x is the
            // rectangle's centre and y is its top.
            int titleAnchor = 17;
            int[] rect = CUR_RECT;
            int[] point = new int[2];
            switch (titleAnchor) {
                case 3:
                    point[0] = rect[1] + (rect[3] >> 1);
                    point[1] = rect[2] + (rect[4] >> 1);
                    break;
                case 6:
                    point[0] = rect[1];
                    point[1] = rect[2] + (rect[4] >> 1);
                    break;
                case 10:
                    point[0] = rect[1] + rect[3];
                    point[1] = rect[2] + (rect[4] >> 1);
                    break;
                case 17:
                    point[0] = rect[1] + (rect[3] >> 1);
                    point[1] = rect[2];
                    break;
                case 20:
                    point[0] = rect[1];
                    point[1] = rect[2];
                    break;
                case 24:
                    point[0] = rect[1] + rect[3];
                    point[1] = rect[2];
                    break;
                case 33:
                    point[0] = rect[1] + (rect[3] >> 1);
                    point[1] = rect[2] + rect[4];
                    break;
                case 36:
                    point[0] = rect[1];
                    point[1] = rect[2] + rect[4];
                    break;
                case 40:
                    point[0] = rect[1] + rect[3];
                    point[1] = rect[2] + rect[4];
                    break;
                case 65:
                    point[0] = rect[1] + (rect[3] >> 1);
                    point[1] = rect[2] + (rect[4] >> 1) + UiFonts.baselineOffset;
                    break;
                default:
                    break;
            }
            g.drawString(title, point[0], point[1], 17);
        }
        CUR_RECT = RECTS[1];
        drawRectFrame(g, CUR_RECT, 0);
        CUR_RECT = RECTS[2];
        g.setColor(16777215);
        int i = drawTextInRect(g, content, HELP_SCROLL, CUR_RECT, anchor);
        // Scrolling up stops at 0. Scrolling down stops when the bottom of the text reaches the
        // bottom of the box, at box height minus text height. A 300-pixel text in a 200-pixel box
        // scrolls from 0 to -100; text shorter than the box never scrolls.
        if (KeyState.isHeld(1)) {
            if ((HELP_SCROLL += 6) > 0) {
                HELP_SCROLL = 0;
            }
        } else if (KeyState.isHeld(2)) {
            HELP_SCROLL -= 6;
            if (i < CUR_RECT[4]) {
                HELP_SCROLL = 0;
            } else if (HELP_SCROLL < CUR_RECT[4] - i) {
                HELP_SCROLL = CUR_RECT[4] - i;
            }
        }
        // The down arrow appears while text remains below the box, and the up arrow while the top
        // of the text is scrolled off.
        if (HELP_SCROLL > CUR_RECT[4] - i) {
            CUR_RECT = RECTS[4];
            drawIconInRect(g, HELP_DOWN_ID, CUR_RECT);
        }
        if (HELP_SCROLL < 0) {
            CUR_RECT = RECTS[3];
            drawIconInRect(g, HELP_UP_ID, CUR_RECT);
        }
        g.setColor(0);
        g.drawString("\u8fd4\u56de", 240, 320, 40);
    }

    /**
     * Draws a background cell centred on (x, 0), then blacks out the screen to the right of x when
     * full is set, or to the left of x otherwise.
     */
    public static void drawWipe(Graphics g, int x, boolean full) {
        int bgId = BG_FULL_ID;
        if (!full) {
            bgId = BG_HALF_ID;
        }
        drawIcon(g, bgId, x, 0);
        g.setColor(0);
        if (full) {
            g.fillRect(x, 0, 240, 320);
        } else {
            g.fillRect(0, 0, x, 320);
        }
    }

    private static void updateWeaponName() {
        CUR_TEXT = WEAPONS[SKILL_INDEX].name;
    }

    /**
     * Handles input on the weapon tree and returns 1 when focus should leave it. An open equip
     * question takes every key, and a showing unlock message blocks input until drawWeaponTree
     * clears it.
     */
    private static int updateWeaponTree() {
        if (SKILL_EQUIP_PENDING) {
            if (KeyState.isPressed(20608)) {
                KeyState.reset();
                GameData.equipment = WEAPONS[SKILL_INDEX];
                PlayerUnit.instance.recalcStats();
                SKILL_EQUIP_PENDING = false;
            } else if (KeyState.isPressed(40960)) {
                KeyState.reset();
                SKILL_EQUIP_PENDING = false;
            }
            return 0;
        }
        if (UNLOCK_OK) {
            return 0;
        }
        if (BLOCK_UNLOCK) {
            return 0;
        }
        if (UNLOCK_FAIL) {
            return 0;
        }
        if (!SKILL_DIRTY) {
            SKILL_DIRTY = true;
        }
        SKILL_PICK = -1;
        // Each key mask follows a link of the current node: mask 1 uses link 2, mask 2 link 3,
        // mask 4 link 0 and mask 8 link 1. A negative link leaves the selection where it is.
        if (KeyState.isPressed(1)) {
            KeyState.reset();
            SKILL_PICK = SKILL_MODEL.getLink(SKILL_INDEX, 2);
        } else if (KeyState.isPressed(2)) {
            KeyState.reset();
            SKILL_PICK = SKILL_MODEL.getLink(SKILL_INDEX, 3);
        } else if (KeyState.isPressed(4)) {
            KeyState.reset();
            SKILL_PICK = SKILL_MODEL.getLink(SKILL_INDEX, 0);
        } else if (KeyState.isPressed(8)) {
            KeyState.reset();
            SKILL_PICK = SKILL_MODEL.getLink(SKILL_INDEX, 1);
        }
        if (SKILL_PICK >= 0) {
            SKILL_INDEX = SKILL_PICK;
            updateWeaponName();
        }
        if (KeyState.isPressed(20608)) {
            KeyState.reset();
            // An unlocked weapon other than the equipped one raises the equip question, and with
            // nothing equipped it is equipped at once. A locked weapon that can be unlocked costs
            // getCost(index, 9) from stats[12], so 300 with a cost of 200 leaves 100. Too little,
            // or not unlockable, each raise their own message.
            if (!SKILL_MODEL.isLocked(SKILL_INDEX)) {
                if (GameData.equipment != null) {
                    if (WEAPONS[SKILL_INDEX].id
                            != GameData.equipment.id) {
                        SKILL_EQUIP_PENDING = true;
                    }
                } else {
                    GameData.equipment = WEAPONS[SKILL_INDEX];
                    PlayerUnit.instance.recalcStats();
                }
            } else if (SKILL_MODEL.canUnlock(SKILL_INDEX)) {
                if (PlayerUnit.instance.stats[12]
                        >= SKILL_MODEL.getCost(SKILL_INDEX, (byte) 9)) {
                    PlayerUnit.instance.stats[12] -= SKILL_MODEL.getCost(SKILL_INDEX, (byte) 9);
                    SKILL_MODEL.unlock(SKILL_INDEX);
                    UNLOCK_OK = true;
                } else {
                    BLOCK_UNLOCK = true;
                }
            } else {
                UNLOCK_FAIL = true;
            }
            MSG_TIMER = 0;
        } else if (KeyState.isPressed(40960)) {
            KeyState.reset();
            return 1;
        }
        // The cursor eases to the centre of grid cell 1 + SKILL_INDEX.
        CUR_RECT = SKILL_GRID_RECTS[1 + SKILL_INDEX];
        setCursorPos(CUR_RECT[1] + CUR_RECT[3] / 2,
                CUR_RECT[2] + CUR_RECT[4] / 2, false);
        return 0;
    }

    /**
     * Draws the weapon grid, the amount in stats[12], and then at most one message or the detail
     * box. When the unlock message ends, the equip question opens for the weapon just unlocked.
     */
    private static void drawWeaponTree(Graphics g) {
        drawIconInRect(g, WEAPON_TREE_BG_ID, PANEL_RECT);
        RECTS = SKILL_GRID_RECTS;
        // Cells 1 to 16 map to nodes 0 to 15. Locked nodes get the SKILL_DONE_ID cell, plus
        // SKILL_LOCKED_ID when they cannot be unlocked yet. The equipped weapon gets a marker 4
        // pixels in from its bottom-right corner.
        for (int i = 1; i <= 16; i++) {
            if (GameData.weaponTree.isLocked(i - 1)) {
                drawIconInRect(g, SKILL_DONE_ID, RECTS[i]);
                if (!GameData.weaponTree.canUnlock(i - 1)) {
                    drawIconInRect(g, SKILL_LOCKED_ID, RECTS[i]);
                }
            }
            if (GameData.equipment != null
                    && GameData.equipment.id == WEAPONS[i - 1].id) {
                CUR_RECT = RECTS[i];
                drawIconAtPoint(g, SKILL_EQUIP_ID, CUR_RECT[1]
                                + CUR_RECT[3] - 4,
                        CUR_RECT[2] + CUR_RECT[4] - 4);
            }
        }
        CUR_RECT = RECTS[0];
        drawTextAligned(g, String.valueOf(PlayerUnit.instance.stats[12]), CUR_RECT, 0,
                0);
        if (UNLOCK_OK) {
            if (!(UNLOCK_OK = !drawMessageTimed(g, "\u89e3\u9501\u6210\u529f\uff01",
                    5))) {
                SKILL_EQUIP_PENDING = true;
                return;
            }
        } else if (BLOCK_UNLOCK) {
            BLOCK_UNLOCK = !drawMessageTimed(g, "\u9b42\u6570\u4e0d\u8db3\uff01", 15);
        } else if (UNLOCK_FAIL) {
            UNLOCK_FAIL = !drawMessageTimed(g, "\u5c1a\u65e0\u6cd5\u89e3\u9501\uff01", 15);
        } else if (SKILL_EQUIP_PENDING) {
            drawMessageTimed(g,
                    new StringBuffer().append("\u73b0\u5728\u88c5\u5907").append(WEAPONS[SKILL_INDEX].name).append("\uff1f").toString(), 1);
        } else if (SKILL_DIRTY && !SKILL_EQUIP_PENDING) {
            // Nodes 0 to 8 show the detail box in rectangle 18, and the rest in rectangle 17.
            if (SKILL_INDEX >= 0 && SKILL_INDEX <= 8) {
                CUR_RECT = RECTS[18];
            } else {
                CUR_RECT = RECTS[17];
            }
            drawRectOutline(g, CUR_RECT[1] - 2, CUR_RECT[2] - 2, CUR_RECT[3] + 4, CUR_RECT[4] + 4,
                    329215);
            GameUtil.fillRectFromArray(g, CUR_RECT, -1879047937);
            drawIconInRect(g, SKILL_SEL_ID, CUR_RECT);
            // These are the detail cell's own rectangles, centred on the box: 21 holds the name,
            // 22 the status line, and 1 to 20 four rows of five pips.
            int[][] detail = getCellRectsAt(SKILL_SEL_ID, CUR_RECT[1]
                    + CUR_RECT[3] / 2, CUR_RECT[2] + CUR_RECT[4] / 2);
            CUR_RECT = detail[21];
            Equipment equipment = WEAPONS[SKILL_INDEX];
            GameUtil.drawOutlinedText(g, equipment.name, CUR_RECT[1]
                            + CUR_RECT[3] / 2,
                    CUR_RECT[2] + (g.getFont().getHeight() - CUR_RECT[4]) / 2,
                    17, 16777215, 0);
            CUR_RECT = detail[22];
            if (SKILL_MODEL.isLocked(SKILL_INDEX)) {
                GameUtil.drawOutlinedText(g,
                        new StringBuffer().append("\u9700").append(SKILL_MODEL.getCost(SKILL_INDEX, (byte) 9)).append("\u9b42").toString(), CUR_RECT[1]
                                + CUR_RECT[3] / 2,
                        CUR_RECT[2] + (g.getFont().getHeight()
                                - CUR_RECT[4])
                                / 2,
                        17, 16777215, 0);
            } else if (GameData.equipment != null
                    && GameData.equipment.id
                    == WEAPONS[SKILL_INDEX].id) {
                GameUtil.drawOutlinedText(g, "\u88c5\u5907\u4e2d", CUR_RECT[1]
                                + CUR_RECT[3] / 2,
                        CUR_RECT[2] + (g.getFont().getHeight()
                                - CUR_RECT[4])
                                / 2,
                        17, 16777215, 0);
            } else {
                GameUtil.drawOutlinedText(g, "\u5df2\u89e3\u9501", CUR_RECT[1]
                                + CUR_RECT[3] / 2,
                        CUR_RECT[2] + (g.getFont().getHeight()
                                - CUR_RECT[4])
                                / 2,
                        17, 16777215, 0);
            }
            // Each row fills as many pips as equipment.getValue(10, row) gives, so a value of 3
            // fills the first three of five.
            int val = equipment.getValue(10, 0);
            for (int i = 1; i <= 5; i++) {
                CUR_RECT = detail[i];
                drawIconInRect(g, SKILL_EMPTY_ID, CUR_RECT);
                if (val > i - 1) {
                    drawIconInRect(g, SKILL_FILL_ID, CUR_RECT);
                }
            }
            val = equipment.getValue(10, 1);
            for (int i = 6; i <= 10; i++) {
                CUR_RECT = detail[i];
                drawIconInRect(g, SKILL_EMPTY_ID, CUR_RECT);
                if (val > i - 6) {
                    drawIconInRect(g, SKILL_FILL_ID, CUR_RECT);
                }
            }
            val = equipment.getValue(10, 2);
            for (int i = 11; i <= 15; i++) {
                CUR_RECT = detail[i];
                drawIconInRect(g, SKILL_EMPTY_ID, CUR_RECT);
                if (val > i - 11) {
                    drawIconInRect(g, SKILL_FILL_ID, CUR_RECT);
                }
            }
            val = equipment.getValue(10, 3);
            for (int i = 16; i <= 20; i++) {
                CUR_RECT = detail[i];
                drawIconInRect(g, SKILL_EMPTY_ID, CUR_RECT);
                if (val > i - 16) {
                    drawIconInRect(g, SKILL_FILL_ID, CUR_RECT);
                }
            }
        }
    }

    private static void updateSkillDesc() {
        CUR_DESC = SKILL_MODEL.describe(SKILL_INDEX);
    }

    /**
     * Follows the same navigation and unlock flow as updateWeaponTree, without equipping. Confirm
     * acts only on a locked node, and a showing message blocks input.
     */
    private static int updateSkillTree() {
        if (UNLOCK_OK) {
            return 0;
        }
        if (BLOCK_UNLOCK) {
            return 0;
        }
        if (UNLOCK_FAIL) {
            return 0;
        }
        if (!SKILL_DIRTY) {
            SKILL_DIRTY = true;
        }
        SKILL_PICK = -1;
        if (KeyState.isPressed(1)) {
            KeyState.reset();
            SKILL_PICK = SKILL_MODEL.getLink(SKILL_INDEX, 2);
        } else if (KeyState.isPressed(2)) {
            KeyState.reset();
            SKILL_PICK = SKILL_MODEL.getLink(SKILL_INDEX, 3);
        } else if (KeyState.isPressed(4)) {
            KeyState.reset();
            SKILL_PICK = SKILL_MODEL.getLink(SKILL_INDEX, 0);
        } else if (KeyState.isPressed(8)) {
            KeyState.reset();
            SKILL_PICK = SKILL_MODEL.getLink(SKILL_INDEX, 1);
        }
        if (SKILL_PICK >= 0) {
            SKILL_INDEX = SKILL_PICK;
            updateSkillDesc();
            DESC_SCROLL = 0;
        }
        if (KeyState.isPressed(20608)) {
            KeyState.reset();
            if (SKILL_MODEL.isLocked(SKILL_INDEX)) {
                if (SKILL_MODEL.canUnlock(SKILL_INDEX)) {
                    if (PlayerUnit.instance.stats[12]
                            >= SKILL_MODEL.getCost(SKILL_INDEX, (byte) 9)) {
                        PlayerUnit.instance.stats[12] -= SKILL_MODEL.getCost(SKILL_INDEX, (byte) 9);
                        SKILL_MODEL.unlock(SKILL_INDEX);
                        UNLOCK_OK = true;
                    } else {
                        BLOCK_UNLOCK = true;
                    }
                } else {
                    UNLOCK_FAIL = true;
                }
            }
            // MSG_TIMER is reset on every confirm, even on an unlocked node that raises no
            // message.
            MSG_TIMER = 0;
        } else if (KeyState.isPressed(40960)) {
            KeyState.reset();
            return 1;
        }
        CUR_RECT = SKILL_GRID_RECTS[1 + SKILL_INDEX];
        setCursorPos(CUR_RECT[1] + CUR_RECT[3] / 2,
                CUR_RECT[2] + CUR_RECT[4] / 2, false);
        return 0;
    }

    /**
     * Draws the nine-node skill grid, the amount in stats[12], any unlock message for 5 frames
     * and, once input has started, the description box.
     */
    private static void drawPlayerSkills(Graphics g) {
        drawIconInRect(g, SKILL_TREE_BG_ID, PANEL_RECT);
        RECTS = SKILL_GRID_RECTS;
        for (int i = 1; i <= 9; i++) {
            if (GameData.skillTree.isLocked(i - 1)) {
                drawIconInRect(g, SKILL_DONE_ID, RECTS[i]);
                if (!GameData.skillTree.canUnlock(i - 1)) {
                    drawIconInRect(g, SKILL_LOCKED_ID, RECTS[i]);
                }
            }
        }
        CUR_RECT = RECTS[0];
        drawTextAligned(g, String.valueOf(PlayerUnit.instance.stats[12]), CUR_RECT, 0,
                0);
        if (UNLOCK_OK) {
            UNLOCK_OK = !drawMessageTimed(g, "\u89e3\u9501\u6210\u529f\uff01", 5);
        }
        if (BLOCK_UNLOCK) {
            BLOCK_UNLOCK = !drawMessageTimed(g, "\u9b42\u6570\u4e0d\u8db3\uff01", 5);
        }
        if (UNLOCK_FAIL) {
            UNLOCK_FAIL = !drawMessageTimed(g, "\u5c1a\u65e0\u6cd5\u89e3\u9501\uff01", 5);
        }
        if (SKILL_DIRTY) {
            // Nodes 0 to 5 put the description in rectangle 11, and the rest in rectangle 10.
            if (SKILL_INDEX >= 0 && SKILL_INDEX <= 5) {
                CUR_RECT = RECTS[11];
            } else {
                CUR_RECT = RECTS[10];
            }
            drawRectFrame(g, CUR_RECT, 329215);
            GameUtil.fillRectFromArray(g, CUR_RECT, 1426063615);
            g.setColor(16777215);
            int textHeight = drawTextInRect(g, CUR_DESC, DESC_SCROLL, CUR_RECT, 20);
            // scroll the description upwards and restart below the box
            if (--DESC_SCROLL < -textHeight - 10) {
                // Text 40 pixels tall scrolls up one pixel per frame until DESC_SCROLL passes -50,
                // then starts again from the bottom edge of the box.
                DESC_SCROLL = CUR_RECT[4];
            }
        }
    }

    /**
     * Runs the goods panel in three nested modes, checked in order: choosing a quick slot,
     * choosing an action, then browsing the grid. It returns 1 only when browsing is cancelled.
     */
    private static int updateItemList() {
        if (ITEM_SLOT_MODE) {
            // In slot mode, key masks 4 and 8 flip between the two quick slots, confirm stores the
            // selected goods in that slot, and cancel leaves with no change. The cursor sits on
            // HUD rectangle 10 or 11, so drawHud must have filled HUD_RECTS before this mode is
            // used.
            if (!KeyState.isPressed(4) && !KeyState.isPressed(8)) {
                if (KeyState.isPressed(40960)) {
                    KeyState.reset();
                    ITEM_SLOT_MODE = false;
                } else if (KeyState.isPressed(20608)) {
                    KeyState.reset();
                    switch (SLOT_SIDE) {
                        case 0:
                            GameData.firstSlotGoods = ITEMS[ITEM_CURSOR_IDX[0]];
                            break;
                        case 1:
                            GameData.secondSlotGoods = ITEMS[ITEM_CURSOR_IDX[0]];
                            break;
                        default:
                            break;
                    }
                    ITEM_SLOT_MODE = false;
                }
            } else {
                KeyState.reset();
                SLOT_SIDE = (byte) (SLOT_SIDE == 0 ? 1 : 0);
            }
            CUR_RECT = HUD_RECTS[10 + SLOT_SIDE];
            setCursorPos(CUR_RECT[1] + CUR_RECT[3] / 2,
                    CUR_RECT[2] + CUR_RECT[4] / 2, false);
            return 0;
        }
        if (ITEM_PICK_MODE) {
            CUR_RECT = ITEM_RECTS[15 + ITEM_CURSOR[0]];
            setCursorPos(CUR_RECT[1] + CUR_RECT[3] - 10,
                    CUR_RECT[2] + CUR_RECT[4] / 2, false);
            int sub = handlePagerInput(ITEM_CURSOR);
            Goods goods = ITEMS[ITEM_CURSOR_IDX[0]];
            switch (sub) {
                case -3:
                    KeyState.reset();
                    break;
                case -2:
                    ITEM_PICK_MODE = false;
                    KeyState.reset();
                    break;
                case -1:
                    KeyState.reset();
                    // Using goods calls useGoods and removes one of them. When the goods object's
                    // count has reached 0, it is cleared from both quick slots so the HUD no
                    // longer shows it. The list is then rebuilt and the used message starts.
                    switch (ITEM_CURSOR[0]) {
                        case 0:
                            PlayerUnit.instance.useGoods(goods);
                            GameData.removeGoods(goods.id, 1);
                            if (goods.count <= 0) {
                                GameData.firstSlotGoods = GameData.firstSlotGoods == goods ? null : GameData.firstSlotGoods;
                                GameData.secondSlotGoods = GameData.secondSlotGoods == goods ? null : GameData.secondSlotGoods;
                            }
                            ITEMS = GameData.getAllGoods();
                            USED_PENDING = true;
                            USED_NAME = goods.name;
                            MSG_TIMER = 0;
                            ITEM_PICK_MODE = false;
                            return 0;
                        case 1:
                            SLOT_SIDE = 0;
                            ITEM_SLOT_MODE = true;
                            return 0;
                        default:
                            return 0;
                    }
                default:
                    break;
            }
            return 0;
        }
        if (USED_PENDING) {
            return 0;
        }
        // The name and description follow the cursor. An empty cell shows blanks, and confirm
        // there does nothing.
        if (ITEMS.length - 1 >= ITEM_CURSOR_IDX[0]) {
            CUR_TEXT = ITEMS[ITEM_CURSOR_IDX[0]].name;
            CUR_DESC = ITEMS[ITEM_CURSOR_IDX[0]].description;
        } else {
            CUR_TEXT = "";
            CUR_DESC = "";
        }
        int sub = handleListInput(ITEM_CURSOR_IDX);
        CUR_RECT = ITEM_RECTS[1 + ITEM_CURSOR_IDX[0]];
        setCursorPos(CUR_RECT[1] + CUR_RECT[3] - 2,
                CUR_RECT[2] + CUR_RECT[4] - 2, false);
        switch (sub) {
            case -3:
                KeyState.reset();
                break;
            case -2:
                KeyState.reset();
                return 1;
            case -1:
                KeyState.reset();
                if (ITEMS.length - 1 >= ITEM_CURSOR_IDX[0]) {
                    ITEM_PICK_MODE = true;
                }
                break;
            default:
                break;
        }
        return 0;
    }

    /**
     * Draws the goods panel: the amount in stats[12], one icon per goods with its count in type 0
     * glyphs near the bottom-right, the selected name, and, unless the action list is open, its
     * description.
     */
    private static void drawItemList(Graphics g) {
        drawIconInRect(g, ITEM_LIST_BG_ID, PANEL_RECT);
        CUR_RECT = (RECTS = ITEM_RECTS)[0];
        drawTextAligned(g, String.valueOf(PlayerUnit.instance.stats[12]), CUR_RECT, 0,
                0);
        for (int i = 0; i < ITEMS.length; i++) {
            CUR_RECT = RECTS[i + 1];
            // ITEM_ICON_BASE + id selects the goods' icon cell in page 10 of group 1.
            drawIconInRect(g, ITEM_ICON_BASE + ITEMS[i].id, CUR_RECT);
            int count = ITEMS[i].count;
            drawGlyphString(g, String.valueOf(count),
                    CUR_RECT[1] + CUR_RECT[3] - 6, CUR_RECT[2] + CUR_RECT[4] - 7, 0);
        }
        CUR_RECT = RECTS[13];
        g.setColor(0);
        g.drawString(CUR_TEXT, CUR_RECT[1] + CUR_RECT[3] / 2,
                CUR_RECT[2] + (g.getFont().getHeight() - CUR_RECT[4]) / 2, 17);
        CUR_RECT = RECTS[14];
        g.setColor(16777215);
        if (!ITEM_PICK_MODE) {
            drawTextInRect(g, CUR_DESC, 0, CUR_RECT, 20);
        }
        // The two actions sit in rectangles 15 and 16, with the selected one drawn on
        // ACTION_SEL_ID.
        if (ITEM_PICK_MODE) {
            for (int i = 0; i < ITEM_ACTIONS.length; i++) {
                CUR_RECT = RECTS[i + 15];
                if (i == ITEM_CURSOR[0]) {
                    drawIconInRect(g, ACTION_SEL_ID, CUR_RECT);
                    GameUtil.drawOutlinedText(g, ITEM_ACTIONS[i], CUR_RECT[1] + CUR_RECT[3] / 2,
                            CUR_RECT[2] + (CUR_RECT[4] - g.getFont().getHeight()) / 2, 17,
                            16777215, 0);
                } else {
                    drawIconInRect(g, ACTION_ID, CUR_RECT);
                    GameUtil.drawOutlinedText(g, ITEM_ACTIONS[i], CUR_RECT[1] + CUR_RECT[3] / 2,
                            CUR_RECT[2] + (CUR_RECT[4] - g.getFont().getHeight()) / 2, 17,
                            16777215, 0);
                }
            }
        }
        if (USED_PENDING) {
            USED_PENDING = !drawMessageTimed(g,
                    new StringBuffer().append("\u4f7f\u7528\u4e86").append(USED_NAME).toString(), 15);
        }
    }

    /**
     * Moves the journal selection one entry at a time and returns 1 on the 40960 mask, otherwise
     * 0. The list scrolls by single entries using the offset in slot 8, and turns the page when
     * the offset passes its limit.
     */
    private static int updateJournalList() {
        byte[] state = LIST_STATE;
        int result;
        if (KeyState.isPressed(2)) {
            if (state[2] > 0) {
                state[0]++;
                if (currentItemIndex(state) > totalItemCount(state) - 1) {
                    // past the last entry: wrap to the first
                    state[0] = 0;
                    state[1] = 0;
                    state[8] = 0;
                } else if (state[0] > state[3] - 1) {
                    state[0] = (byte) (state[3] - 1);
                    // Example with three rows: page 0, row 2, offset 0 is entry 2. Down gives row
                    // 3, so the row stays at 2 and the offset becomes 1. Since that is positive,
                    // the page becomes 1 with offset -2, which gives 3 + 2 - 2 = entry 3.
                    state[8]++;
                    if (state[8] > 0) {
                        state[1]++;
                        state[8] = (byte) (-state[3] + 1);
                    }
                }
            }
            result = -3;
        } else if (KeyState.isPressed(1)) {
            if (state[2] > 0) {
                state[0]--;
                if (currentItemIndex(state) < 0) {
                    // before the first entry: wrap to the last
                    state[1] = (byte) (state[2] - 1);
                    // A single page puts the selection on its last row. With more pages, the
                    // selection goes to the bottom row of the last page, with the offset that
                    // lands on the last entry: 7 entries at 3 rows give page 2, row 2, offset 6 -
                    // 6 - 2 = -2, entry 6.
                    if (state[2] == 1) {
                        state[0] = (byte) ((state[1] == state[2] - 1 ? state[4] : state[3]) - 1);
                        state[8] = 0;
                    } else {
                        state[0] = (byte) (state[3] - 1);
                        state[8] = (byte) (totalItemCount(state) - 1 - state[3] * state[1] - state[0]);
                    }
                } else if (state[0] < 0) {
                    // Moving above the top row keeps row 0 and shifts the offset back; at -3 with
                    // three rows, it returns to the previous page with offset 0. From page 1, row
                    // 0, offset 0 (entry 3), offsets -1 and -2 give entries 2 and 1, and the next
                    // step gives page 0, entry 0.
                    state[0]++;
                    state[8]--;
                    if (state[8] <= -state[3]) {
                        state[1]--;
                        state[8] = 0;
                    }
                }
            }
            result = -3;
        } else {
            // Without a move, the 16512 or 4096 masks give -1 and the 40960 mask gives -2; only -2
            // leads to a non-zero return.
            result = !KeyState.isPressed(16512) && !KeyState.isPressed(4096)
                    ? KeyState.isPressed(40960) ? -2 : 0 : -1;
        }
        // The cursor follows the selected row's rectangle, 5 pixels in from its bottom-right
        // corner.
        CUR_RECT = JOURNAL_RECTS[LIST_STATE[0]];
        setCursorPos(CUR_RECT[1] + CUR_RECT[3] - 5,
                CUR_RECT[2] + CUR_RECT[4] - 5, false);
        switch (result) {
            case -2:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Draws the shop over the game background: the amount in stats[12], the selected goods' name,
     * its price in yellow, its description, how many are owned, one icon per goods, and any
     * message.
     */
    private static void drawShop(Graphics g) {
        Effects.drawBackground(g);
        RECTS = SHOP_RECTS;
        drawIconFull(g, SHOP_BG_ID);
        CUR_RECT = RECTS[0];
        drawTextAligned(g, String.valueOf(PlayerUnit.instance.stats[12]), CUR_RECT, 0,
                0);
        CUR_RECT = RECTS[13];
        GameUtil.drawOutlinedText(g, CUR_TEXT, CUR_RECT[1] + CUR_RECT[3] / 2,
                CUR_RECT[2] + CUR_RECT[4] / 2 - g.getFont().getHeight() / 2, 17, 16777215, 0);
        CUR_RECT = RECTS[15];
        if (SELECTED_ITEM != null) {
            GameUtil.drawOutlinedText(g,
                    new StringBuffer().append("\u9700").append(SELECTED_ITEM.getValue(9, 0)).append("\u9b42").toString(),
                    CUR_RECT[1] + CUR_RECT[3] / 2,
                    CUR_RECT[2] + CUR_RECT[4] / 2 - g.getFont().getHeight() / 2, 17, 16776960, 0);
        }
        CUR_RECT = RECTS[14];
        g.setColor(16777215);
        drawTextInRect(g, CUR_DESC, 0, CUR_RECT, 20);
        CUR_RECT = RECTS[16];
        if (SELECTED_ITEM != null) {
            int owned = GameData.countGoods(SELECTED_ITEM.id);
            drawTextAligned(g, String.valueOf(owned), CUR_RECT, 0, 1);
        }
        for (int i = 0; i < SHOP_GOODS.length; i++) {
            CUR_RECT = RECTS[i + 1];
            drawIconInRect(g, ITEM_ICON_BASE + SHOP_GOODS[i].getId(), CUR_RECT);
        }
        if (MSG_PENDING) {
            MSG_PENDING = !drawMessageTimed(g, MSG_TEXT, 15);
        }
        // When the shortfall message ends, MSG_TIMER is reset for the next message.
        if (NOT_ENOUGH && !(NOT_ENOUGH = !drawMessageTimed(g, "\u6ca1\u6709\u8db3\u591f\u7684\u9b42\uff01", 15))) {
            MSG_TIMER = 0;
        }
    }

    /**
     * Rebuilds SAVE_INFO from the summary records of slots 1 and 2. A record that loads yields
     * Effects.savedName and a level string from Effects.savedLevel; one that does not load leaves
     * the slot null.
     */
    private static void loadSaveSlots() {
        SAVE_INFO = new String[2][2];
        for (int i = 0; i < SAVE_INFO.length; i++) {
            if (!Effects.loadRecord("ssri", i + 1)) {
                SAVE_INFO[i] = null;
            } else {
                SAVE_INFO[i][0] = Effects.savedName;
                SAVE_INFO[i][1] = new StringBuffer().append(Effects.savedLevel).append("\u7ea7").toString();
            }
        }
    }

    /**
     * Draws the slot screen: a save or load title, and two slots with the selected one
     * highlighted. A used slot i shows its name and level in rectangles 3 + 2i and 4 + 2i, so slot
     * 1 uses 5 and 6. Result messages and the overwrite question are drawn on top.
     */
    private static void drawSaveSlots(Graphics g) {
        drawIconFull(g, SAVE_BG_ID);
        CUR_RECT = (RECTS = SAVE_RECTS)[0];
        if (SAVE_MODE) {
            drawIconInRect(g, SAVE_TITLE_ID, CUR_RECT);
        } else {
            drawIconInRect(g, LOAD_TITLE_ID, CUR_RECT);
        }
        g.setColor(0);
        for (int i = 0; i < SAVE_INFO.length; i++) {
            CUR_RECT = RECTS[i + 1];
            if (i == SAVE_CURSOR) {
                drawIconInRect(g, SAVE_SLOT_SELECTED_ID, CUR_RECT);
            } else {
                drawIconInRect(g, SAVE_SLOT_ID, CUR_RECT);
            }
            if (SAVE_INFO[i] == null) {
                g.drawString("\u672a\u4f7f\u7528", CUR_RECT[1]
                                + CUR_RECT[3] / 2,
                        CUR_RECT[2] + (CUR_RECT[4]
                                - g.getFont().getHeight())
                                / 2,
                        17);
            } else {
                CUR_RECT = RECTS[3 + (i << 1)];
                g.drawString(SAVE_INFO[i][0], CUR_RECT[1]
                                + CUR_RECT[3] / 2,
                        CUR_RECT[2] + (CUR_RECT[4]
                                - g.getFont().getHeight())
                                / 2,
                        17);
                CUR_RECT = RECTS[3 + (i << 1) + 1];
                g.drawString(SAVE_INFO[i][1], CUR_RECT[1]
                                + CUR_RECT[3] / 2,
                        CUR_RECT[2] + (CUR_RECT[4]
                                - g.getFont().getHeight())
                                / 2,
                        17);
            }
        }
        if (SAVE_DONE) {
            SAVE_DONE = !drawMessageTimed(g, "\u4fdd\u5b58\u6210\u529f", 15);
        }
        if (SAVE_FAIL) {
            SAVE_FAIL = !drawMessageTimed(g, "\u4fdd\u5b58\u5931\u8d25", 15);
        }
        if (SAVE_CONFIRM) {
            int[][] rects = getCellRects(SAVE_OVERWRITE_ID);
            drawIconFull(g, SAVE_OVERWRITE_ID);
            CUR_RECT = rects[0];
            GameUtil.drawOutlinedText(g, "\u8986\u6539\u5df2\u6709\u5b58\u6863\uff1f", CUR_RECT[1]
                            + CUR_RECT[3] / 2,
                    CUR_RECT[2] - (CUR_RECT[4]
                            - g.getFont().getHeight())
                            / 2,
                    17, 16777215, 0);
        }
    }

    /**
     * Draws a whole-screen cell centred at (120, 160).
     */
    public static final void paintIcon(Graphics g, int id) {
        drawIconFull(g, id);
    }

    /**
     * Returns one of the first four stored rectangles of a cell. Part 4 gives the first rectangle
     * again, and any other part gives null. The arrays returned are the cached ones.
     */
    public static final int[] getRectPart(int id, int part) {
        int[][] rects = getCellRects(id);
        switch (part) {
            case 0:
                return rects[0];

            case 1:
                return rects[1];

            case 2:
                return rects[2];

            case 3:
                return rects[3];

            case 4:
                return rects[0];
        }
        return null;
    }

    /**
     * Returns rectangles 2 and 3 of DIALOG_PLAIN_ID as CACHE_MAP's own arrays.
     */
    public static final int[][] getDirectionRects() {
        int[][] result = new int[2][];
        int[][] rects = getCellRects(DIALOG_PLAIN_ID);
        result[0] = rects[2];
        result[1] = rects[3];
        return result;
    }

    /**
     * Must be called before the status panel or the HUD is drawn, since both read this player's
     * stats.
     */
    public static void setPlayer(PlayerUnit gameState) {
        PLAYER = gameState;
    }

    // returns true once the message has been shown for more than the given number of frames
    private static boolean drawMessageTimed(Graphics g, String msg, int delay) {
        // Draws the message box with the text 3 pixels right of centre, then counts one frame.
        // With a delay of 15 and MSG_TIMER starting at 0, the 17th call sees 16 > 15 and returns
        // true. Every message shares MSG_TIMER, so two messages drawn in one frame advance it
        // twice.
        drawIconFull(g, MSG_BG_ID);
        int[][] rects = getCellRects(MSG_BG_ID);
        CUR_RECT = rects[0];
        GameUtil.drawOutlinedText(g, msg, CUR_RECT[1] + CUR_RECT[3]
                        / 2 + 3,
                CUR_RECT[2] + CUR_RECT[4] / 2
                        - g.getFont().getHeight()
                        / 2,
                17, 16777215, 0);
        if (MSG_TIMER++ > delay) {
            return true;
        }
        return false;
    }

    /**
     * Draws the HUD. With Effects.getVar(43) at 0, it shows the bars, form icon, combo count,
     * skill slots, super skill and quick items. At 0 or 3, it shows the soft-key labels. While
     * Effects.getVar(41) names an actor that Effects.lookup finds, it shows that actor's health
     * bar.
     */
    public static void drawHud(Graphics g) {
        if (HUD_RECTS
                == null) {
            HUD_RECTS = getCellRects(HUD_BG_ID);
        }
        RECTS = HUD_RECTS;
        if (Effects.getVar(43) == 0) {
            drawIconFull(g, HUD_BG_ID);
            CUR_RECT = RECTS[0];
            // Each bar is clipped to its ratio of the width: stats[2] of stats[1], stats[4] of
            // stats[3], and (stats[10] - stats[15]) of (stats[11] - stats[15]).
            int barW = CUR_RECT[3]
                    * PLAYER.stats[2]
                    / PLAYER.stats[1];
            g.setClip(CUR_RECT[1], CUR_RECT[2], barW, CUR_RECT[4]);
            drawIconInRect(g, HUD_HP_BAR_ID, CUR_RECT);
            g.setClip(0, 0, 240, 320);
            barW = ((CUR_RECT = RECTS[1])[3]
                    * PLAYER.stats[4]
                    / PLAYER.stats[3]);
            g.setClip(CUR_RECT[1], CUR_RECT[2], barW, CUR_RECT[4]);
            drawIconInRect(g, HUD_MP_BAR_ID, CUR_RECT);
            g.setClip(0, 0, 240, 320);
            barW = ((CUR_RECT = RECTS[2])[3]
                    * (PLAYER.stats[10] - PLAYER.stats[15])
                    / (PLAYER.stats[11]
                    - PLAYER.stats[15]));
            g.setClip(CUR_RECT[1], CUR_RECT[2], barW, CUR_RECT[4]);
            drawIconInRect(g, HUD_EXP_BAR_ID, CUR_RECT);
            g.setClip(0, 0, 240, 320);
            CUR_RECT = RECTS[3];
            drawIconInRect(g, PlayerUnit.faction == 0 ? FORM_A_ICON_ID
                    : FORM_B_ICON_ID, CUR_RECT);
            // The combo label and a right-aligned count appear only while comboCount is above 0.
            if (PlayerUnit.instance.comboCount > 0) {
                CUR_RECT = RECTS[13];
                drawIconInRect(g, COMBO_LABEL_ID, CUR_RECT);
                CUR_RECT = RECTS[14];
                drawTextAligned(g, String.valueOf(PlayerUnit.instance.comboCount), CUR_RECT, 8,
                        2);
            }
            CUR_RECT = RECTS[7];
            drawSkillSlots(g, CUR_RECT);
            // The super skill slot appears only when there is one and Effects.getVar(89) is above
            // 0. Its icon comes from getValue(7, 0).
            if (PlayerUnit.instance.superSkill != null && Effects.getVar(89) > 0) {
                CUR_RECT = RECTS[15];
                drawIconInRect(g, SUPER_SKILL_FRAME_ID, CUR_RECT);
                drawIconInRect(g, ITEM_ICON_BASE
                        + PlayerUnit.instance.superSkill.getValue(7, 0), CUR_RECT);
                drawIconAtPoint(g, KEY_1_LABEL_ID, CUR_RECT[1] + 5,
                        CUR_RECT[2]
                                + CUR_RECT[4] - 7);
            }
            CUR_RECT = RECTS[10];
            drawIconInRect(g, QUICK_ITEM_FRAME_ID, CUR_RECT);
            // A quick slot shows its goods' icon, count and key label only when it is filled; the
            // frame is drawn either way.
            if (GameData.firstSlotGoods != null) {
                drawIconInRect(g, ITEM_ICON_BASE
                                + GameData.firstSlotGoods.id,
                        CUR_RECT);
                drawGlyphString(g, String.valueOf(GameData.firstSlotGoods.count), CUR_RECT[1] + CUR_RECT[3] - 10,
                        CUR_RECT[2] + CUR_RECT[4] - 10, 0);
                drawIconAtPoint(g, STAR_KEY_LABEL_ID, CUR_RECT[1]
                        + 5, CUR_RECT[2]
                        + CUR_RECT[4] - 7);
            }
            CUR_RECT = RECTS[11];
            drawIconInRect(g, QUICK_ITEM_FRAME_ID, CUR_RECT);
            if (GameData.secondSlotGoods != null) {
                drawIconInRect(g, ITEM_ICON_BASE
                                + GameData.secondSlotGoods.id,
                        CUR_RECT);
                drawGlyphString(g, String.valueOf(GameData.secondSlotGoods.count), CUR_RECT[1] + CUR_RECT[3] - 10,
                        CUR_RECT[2] + CUR_RECT[4] - 10, 0);
                drawIconAtPoint(g, POUND_KEY_LABEL_ID, CUR_RECT[1]
                        + 5, CUR_RECT[2]
                        + CUR_RECT[4] - 7);
            }
        }
        if (Effects.getVar(43) == 0 || Effects.getVar(43) == 3) {
            CUR_RECT = RECTS[5];
            drawIconInRect(g, LEFT_SOFT_KEY_ID, CUR_RECT);
            CUR_RECT = RECTS[6];
            drawIconInRect(g, RIGHT_SOFT_KEY_ID, CUR_RECT);
        }
        Actor actor;
        if (Effects.getVar(41) > 0 && (actor = Effects.lookup(Effects.getVar(41))) != null) {
            CUR_RECT = RECTS[12];
            int cur = actor.stats[2];
            int max = actor.stats[1];
            // The colour cell follows the share left. With a maximum of 300, a value of 99 uses
            // the low cell, 150 the middle one (below 200), and 200 or more the high one. Here max
            // / 3 << 1 means (max / 3) * 2.
            int hpBarId = BOSS_BAR_HIGH_ID;
            if (cur < max / 3) {
                hpBarId = BOSS_BAR_LOW_ID;
            } else if (cur < max / 3 << 1) {
                hpBarId = BOSS_BAR_MID_ID;
            }
            drawIconInRect(g, BOSS_BAR_BACK_ID, CUR_RECT);
            // The bar is clipped to cur / max of the rectangle's width, over the background cell.
            g.setClip(CUR_RECT[1], CUR_RECT[2], CUR_RECT[3] * cur / max,
                    CUR_RECT[4]);
            drawIconInRect(g, hpBarId, CUR_RECT);
            g.setClip(0, 0, 240, 320);
        }
    }

    /**
     * Loads the four HUD slots with the current faction's two quick skills first and the other
     * faction's two second. Any other faction value leaves the slots unchanged.
     */
    public static void refreshSkillSlots() {
        switch (PlayerUnit.faction) {
            case 0:
                SKILL_SLOTS[0] = PlayerUnit.instance.quickSkills[0][0];
                SKILL_SLOTS[1] = PlayerUnit.instance.quickSkills[0][1];
                SKILL_SLOTS[2] = PlayerUnit.instance.quickSkills[1][0];
                SKILL_SLOTS[3] = PlayerUnit.instance.quickSkills[1][1];
                break;
            case 1:
                SKILL_SLOTS[0] = PlayerUnit.instance.quickSkills[1][0];
                SKILL_SLOTS[1] = PlayerUnit.instance.quickSkills[1][1];
                SKILL_SLOTS[2] = PlayerUnit.instance.quickSkills[0][0];
                SKILL_SLOTS[3] = PlayerUnit.instance.quickSkills[0][1];
                break;
        }
    }

    /**
     * Reloads the slots and starts the swap animation from frame 0; drawSkillSlots runs the
     * animation.
     */
    public static void startSlotSwap() {
        SLOT_SWAP_ACTIVE = true;
        SLOT_SWAP_STEP = 0;
        refreshSkillSlots();
    }

    /**
     * Draws the slot frame for the current animation step, then each slot in that frame's
     * rectangles with its skill icon and key label: 7 for slots 0 and 2, 9 for slots 1 and 3. The
     * animation advances one step per draw.
     */
    private static void drawSkillSlots(Graphics g, int rect[]) {
        drawIconInRect(g, SLOT_SWAP_BASE_ID + SLOT_SWAP_STEP, rect);
        int slots[][] = getCellRectsAt(SLOT_SWAP_BASE_ID + SLOT_SWAP_STEP, rect[1] +
                rect[3] / 2, rect[2] + rect[4] / 2);
        for (int j = 0; j < slots.length; j++) {
            int slot[] = slots[j];
            drawIconInRect(g, SKILL_SLOT_FRAME_ID, slot);
            Skill skill;
            if ((skill = SKILL_SLOTS[j]) != null) {
                drawIconInRect(g, ITEM_ICON_BASE + skill.getValue(7, 0), slot);
                if (j == 0 || j == 2) {
                    drawIconAtPoint(g, KEY_7_LABEL_ID, slot[1] + 5, slot[2] +
                            slot[4] - 7);
                } else if (j == 1 || j == 3) {
                    drawIconAtPoint(g, KEY_9_LABEL_ID, slot[1] + 5, slot[2] +
                            slot[4] - 7);
                }
            }
        }

        if (SLOT_SWAP_ACTIVE) {
            // Steps wrap modulo the number of cells in the animation page, and returning to 0 ends
            // the animation. With 10 cells it runs from 1 to 9, and at step 5 the pairs swap, so
            // the display changes order partway through. A page with 5 cells or fewer never
            // reaches step 5, so no swap happens.
            if ((SLOT_SWAP_STEP = ++SLOT_SWAP_STEP % getCellCount(SLOT_SWAP_BASE_ID)) == 0) {
                SLOT_SWAP_ACTIVE = false;
            } else if (SLOT_SWAP_STEP == 5) {
                // halfway through the animation the two slot pairs trade places
                Skill skill = SKILL_SLOTS[0];
                SKILL_SLOTS[0] = SKILL_SLOTS[2];
                SKILL_SLOTS[2] = skill;
                skill = SKILL_SLOTS[1];
                SKILL_SLOTS[1] = SKILL_SLOTS[3];
                SKILL_SLOTS[3] = skill;
            }
        }
    }

    /**
     * Draws text with the glyph cells of the given type, one character at a time, each centred on
     * x before x advances by GLYPH_SIZES[type][0]. A character missing from GLYPH_CHARS, or a type
     * with no glyph base in the switch, is drawn as a red font character instead but still
     * advances. For "12" in type 0, the glyphs are centred at x and x + 6.
     */
    public static final void drawGlyphString(Graphics g,
                                             String text,
                                             int x, int y, int type) {
        int regionId;
        int len = text.length();
        for (int i = 0; i < len; i++) {
            char cc = text.charAt(i);
            regionId = -1;
            for (int j = 0; j < GLYPH_CHARS.length; j++) {
                if (cc == GLYPH_CHARS[j]) {
                    switch (type) {
                        case 0:
                            regionId = GLYPH_BASE_0 + j;
                            break;
                        case 1:
                            regionId = GLYPH_BASE_1 + j;
                            break;
                        case 2:
                            regionId = GLYPH_BASE_2 + j;
                            break;
                        case 3:
                            regionId = GLYPH_BASE_3 + j;
                            break;
                        case 4:
                            regionId = GLYPH_BASE_4 + j;
                            break;
                        case 5:
                            regionId = GLYPH_BASE_5 + j;
                            break;
                        case 6:
                            regionId = GLYPH_BASE_6 + j;
                            break;
                        case 8:
                            regionId = GLYPH_BASE_8 + j;
                            break;
                    }
                }
            }
            if (regionId >= 0) {
                drawIcon(g, regionId, x, y);
            } else {
                g.setColor(16711680);
                g.drawChar(cc, x, y, 17);
            }
            x += GLYPH_SIZES[type][0];
        }
    }

    /**
     * Places glyph text in a rectangle, centred vertically by the type's glyph height.
     * Horizontally it is centred by default, left-aligned for align 1 and right-aligned for align
     * 2. For x 100, width 40 and "250" in type 0 (18 pixels wide), centring starts at 111 and
     * right alignment at 122. Alignments 1 and 2 read CUR_RECT, so the rectangle passed must be
     * CUR_RECT, as every caller here does.
     */
    private static void drawTextAligned(Graphics g, String text,
                                        int[] rect, int type, int align) {
        int len = text.length();
        int drawY = rect[2]
                + (rect[4] - GLYPH_SIZES[type][1]) / 2;
        int anchorX = rect[1]
                + (rect[3] - len * GLYPH_SIZES[type][0])
                / 2;
        switch (align) {
            case 1:
                anchorX = CUR_RECT[1];
                break;
            case 2:
                anchorX = CUR_RECT[1] + CUR_RECT[3]
                        - len * GLYPH_SIZES[type][0];
                break;
        }
        drawGlyphString(g, text, anchorX, drawY, type);
    }

    /**
     * Sets where the cursor heads. When instant is set, the cursor jumps there and the trail
     * collapses onto it. Otherwise the target is stored along with a 30-pixel per-frame step along
     * the angle from the current position, which draw then applies. A call for the point the
     * cursor already occupies does nothing.
     */
    private static void setCursorPos(int x, int y, boolean instant) {
        if (POINTER_X == x && POINTER_Y == y) {
            return;
        }
        if (instant) {
            POINTER_X = TARGET_X = x;
            POINTER_Y = TARGET_Y = y;
            for (int i = 0; i < TRAIL_RECTS.length; i++) {
                TRAIL_RECTS[i][0] = POINTER_X;
                TRAIL_RECTS[i][1] = POINTER_Y;
            }
        } else {
            TARGET_X = x;
            TARGET_Y = y;
            ANGLE = GameUtil.atan2(TARGET_X - POINTER_X, TARGET_Y - POINTER_Y);
            STEP_X = GameUtil.cos(30, ANGLE);
            STEP_Y = GameUtil.sin(30, ANGLE);
        }
    }

    /**
     * Loads the images of pages 10 and 11 of group 0; releaseMenuImages drops the same pages.
     */
    public static void preloadMenuImages() {
        preloadImages(0, 10, -1);
        preloadImages(0, 11, -1);
    }

    public static void releaseMenuImages() {
        releaseImages(0, 10, -1);
        releaseImages(0, 11, -1);
    }
}
