import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the Archive files the game reads its tables from: role, shop, goods, skill, equip, st.
 * Archive format (big-endian, DataOutputStream):
 *   short tableCount; per table: UTF name; byte type (0 short, 1 String); short rows;
 *   per row: short cells; per cell: short n; n values (short, or UTF).
 * The readers fix the meaning of each cell: GameData, Goods, Equipment, Skill, SkillTree, PlayerUnit.
 */
final class TableResources {

  private TableResources() { }

  /** A stat cell value of P + n means "n percent": the cell becomes {32767, n}. */
  private static final int P = 100000;
  /**
   * This is the marker in the first slot of a two-value stat cell. stat() emits it for any value
   * of P or more, so P + 20 gives {32767, 20}.
   */
  private static final short PCT = Short.MAX_VALUE;

  static void write(File dir) throws IOException {
    writeArchive(new File(dir, "role"),
        "role_name", ROLE_NAMES,
        "role_property", ints(ROLE_PROPERTIES),
        "role_levelup_0", levelUps(LEVELS_A),
        "role_levelup_1", levelUps(LEVELS_B));
    writeArchive(new File(dir, "shop"),
        "shop_data", ints(SHOP_DATA),
        "shop_name", SHOP_NAMES);
    writeArchive(new File(dir, "goods"),
        "goods_name", names(GOODS_NAMES),
        "goods_property", goods());
    writeArchive(new File(dir, "skill"),
        "skill_name", names(SKILL_NAMES),
        "skill_property", skills());
    writeArchive(new File(dir, "equip"),
        "equip_name", names(EQUIP_NAMES),
        "equip_property", equips());
    writeArchive(new File(dir, "st"),
        "skill_tree_0", tree(WEAPON_TREE, 4),
        "skill_tree_1", tree(SKILL_TREE, 3));
  }

  // ---------------------------------------------------------------- roles (GameData.loadRole / loadEnemyStats)

  private static final String[][][] ROLE_NAMES = {
    {{"石猴"}},          // 0 the player
    {{"混世魔王"}},      // 1 the Unit boss
  };

  // [role][k]: 0 attack, 1 defence, 2 HP, 3 MP, 4 dodge (stats[8]), 5 critical (stats[7]),
  // 6 skills (player: attack chain; enemy: id, weight pairs), 7 (player: dash attack; enemy: spell
  // triples id, base %, step %), 8 (player: quick A1 A2 B1 B2, super), 9 start level
  private static final int[][][] ROLE_PROPERTIES = {
    {{12}, {4}, {100}, {50}, {100}, {150}, {0, 1, 2}, {3}, {5, 6, 7, 8, 4}, {1}},
    {{12}, {5}, {200}, {100}, {0}, {100}, {9, 50, 10, 50}, {11, 20, 10, 12, 10, 10}, {-1}, {1}},
  };

  // per level 0..10: attack, defence, HP, MP, dodge, critical (per mille), exp to leave the level
  private static final int[][] LEVELS_A = { // form A (faction 0): attack
    {12, 4, 100, 50, 100, 150, 0},
    {12, 4, 100, 50, 100, 150, 30},
    {15, 5, 115, 55, 105, 155, 80},
    {18, 6, 130, 60, 110, 160, 150},
    {21, 7, 145, 65, 115, 165, 250},
    {24, 8, 160, 70, 120, 170, 400},
    {27, 9, 175, 75, 125, 175, 600},
    {30, 10, 190, 80, 130, 180, 850},
    {33, 11, 205, 85, 135, 185, 1200},
    {36, 12, 220, 90, 140, 190, 1600},
    {39, 13, 235, 95, 145, 195, 32767}, // last level: unreachable
  };
  private static final int[][] LEVELS_B = { // form B (faction 1): defence and MP
    {9, 7, 110, 70, 80, 100, 0},
    {9, 7, 110, 70, 80, 100, 30},
    {11, 9, 128, 78, 85, 105, 80},
    {13, 11, 146, 86, 90, 110, 150},
    {15, 13, 164, 94, 95, 115, 250},
    {17, 15, 182, 102, 100, 120, 400},
    {19, 17, 200, 110, 105, 125, 600},
    {21, 19, 218, 118, 110, 130, 850},
    {23, 21, 236, 126, 115, 135, 1200},
    {25, 23, 254, 134, 120, 140, 1600},
    {27, 25, 272, 142, 125, 145, 32767},
  };

  // [level][0..7]: the seven values above, each {v}, then 7 skills learned {-1}
  private static short[][][] levelUps(int[][] levels) {
    // Every level row yields eight cells: the seven numbers in row order, then the learned-skills
    // cell. Each number is cast to short, so values must stay within 32767; the last level's exp
    // of 32767 is the largest that fits.
    short[][][] t = new short[levels.length][8][];
    for (int l = 0; l < levels.length; l++) {
      for (int k = 0; k < 7; k++) {
        t[l][k] = new short[] {(short) levels[l][k]};
      }
      // A lone -1 means no skill is learned at this level.
      t[l][7] = new short[] {-1};
    }
    return t;
  }

  // ---------------------------------------------------------------- shop (GameData.getShopItems)

  // [shop][0] goods ids, [shop][1] equipment ids ({-1}: MenuScreen casts every entry to Goods)
  private static final int[][][] SHOP_DATA = {
    {{0, 1, 2}, {-1}},
  };
  private static final String[][][] SHOP_NAMES = {
    {{"山神小铺"}},
  };

  // ---------------------------------------------------------------- goods (Goods, PlayerUnit.useGoods)

  private static final String[][] GOODS_NAMES = {
    {"小还丹", "恢复50点生命。"},
    {"聚气丹", "恢复30点气力。"},
    {"九转金丹", "恢复一半生命。"},
  };
  // effect list ([4]: kind 2 HP / 3 MP, amount or 32767, percent) and price in souls ([9])
  private static final int[][] GOODS_EFFECTS = {
    {2, 50, 0},
    {3, 30, 0},
    {2, 32767, 50},
  };
  /**
   * These are indexed by the same goods id as GOODS_EFFECTS. goods() sizes the table by
   * GOODS_EFFECTS, so this array needs at least as many entries.
   */
  private static final int[] GOODS_PRICES = {20, 20, 60};

  private static short[][][] goods() {
    // Each goods row has ten cells, all {0} unless set below; only effect cell 4 and price cell 9
    // carry data.
    short[][][] t = new short[GOODS_EFFECTS.length][10][];
    for (int i = 0; i < t.length; i++) {
      for (int k = 0; k < 10; k++) {
        t[i][k] = new short[] {0};
      }
      // The effect triple is copied as is, not through stat(). Goods 2 writes {2, 32767, 50}, an
      // HP effect with 32767 in the amount slot and 50 as the percent.
      t[i][4] = shorts(GOODS_EFFECTS[i]);
      t[i][9] = new short[] {(short) GOODS_PRICES[i]};
    }
    return t;
  }

  // ---------------------------------------------------------------- skills (Skill; ids and actions per SPEC)

  private static final String[][] SKILL_NAMES = {
    {"劈棍", "当头一棍。"},                         // 0  attack chain 1
    {"扫棍", "横扫一片。"},                         // 1  attack chain 2
    {"砸棍", "全力下砸，攻击+50%。"},               // 2  attack chain 3
    {"冲锋棍", "冲刺中出棍，攻击+30%。"},           // 3  dash attack
    {"大闹天宫", "倾尽全力的绝招，攻击+200%。"},     // 4  super
    {"金箍旋风", "舞棍成风，横扫四周。"},           // 5  form A quick A
    {"裂地击", "一棍裂地，攻击+80%。"},             // 6  form A quick B
    {"岩崩", "召来落石砸向敌人。"},                 // 7  form B quick A
    {"山岳震", "震动大地，攻击+60%。"},             // 8  form B quick B
    {"利爪", "妖怪的利爪。"},                       // 9  enemy skill A
    {"妖风", "妖怪吹起的黑风。"},                   // 10 enemy skill B
    {"反震", "受击时震开对手。"},                   // 11 boss counter-spell
    {"妖火", "受击时喷出妖火。"},                   // 12 boss counter-spell
    {"定身法", "定住眼前的敌人。"},                 // 13 learned by the skill tree
    {"筋斗云", "一个筋斗冲向敌人。"},               // 14
    {"七十二变", "变化之术，攻防俱佳。"},           // 15
    {"分身术", "拔毛变出分身助战。"},               // 16
    {"铜头铁臂", "刀枪不入之身。"},                 // 17
    {"火眼金睛", "看破妖怪的破绽。"},               // 18
    {"魔王之怒", "首领的暴怒一击。"},               // 19 boss rage
  };
  // attack bonus (flat or P + percent), MP cost, action; icon = id + 3 (icons 0..2 are the goods)
  private static final int[][] SKILLS = {
    {0, 0, 2}, {2, 0, 12}, {P + 50, 0, 17},   // 0 1 2 attack chain
    {P + 30, 0, 23},                          // 3 dash attack
    {P + 200, 30, 22},                        // 4 super
    {5, 10, 20}, {P + 80, 15, 21},            // 5 6 form A quick skills
    {4, 10, 20}, {P + 60, 15, 21},            // 7 8 form B quick skills
    {3, 0, 12}, {6, 0, 13},                   // 9 10 enemy skills
    {4, 0, 13}, {8, 0, 12},                   // 11 12 boss counter-spells
    {5, 10, 20}, {8, 10, 20}, {10, 12, 20},   // 13 14 15 learned
    {12, 12, 20}, {15, 15, 20}, {P + 50, 15, 20}, // 16 17 18 learned
    {P + 50, 0, 15},                          // 19 boss rage
  };

  // [id][0..7]: 0 attack bonus, 3 MP cost, 5 action, 7 icon, others {0}
  private static short[][][] skills() {
    // Each skill has eight cells, all {0} except cells 0, 3, 5 and 7.
    short[][][] t = new short[SKILLS.length][8][];
    for (int i = 0; i < t.length; i++) {
      for (int k = 0; k < 8; k++) {
        t[i][k] = new short[] {0};
      }
      // Only the attack bonus goes through stat(): skill 2's P + 50 becomes {32767, 50}, while
      // skill 1's 2 stays {2}.
      t[i][0] = stat(SKILLS[i][0]);
      t[i][3] = new short[] {(short) SKILLS[i][1]};
      t[i][5] = new short[] {(short) SKILLS[i][2]};
      // Icons are offset past the three goods icons, so skill 0 uses icon 3 and skill 19 uses icon
      // 22. Both lie inside the icon cells (1,10,0..31) that UiResources writes.
      t[i][7] = new short[] {(short) (i + 3)};
    }
    return t;
  }

  // ---------------------------------------------------------------- weapons (Equipment, MenuScreen screen 15)

  private static final String[][] EQUIP_NAMES = {
    {"木棍", "花果山上折来的木棍。"},
    {"铁棍", "寻常的铁棍。"},
    {"铜棍", "沉重的铜棍，强身健体。"},
    {"钢棍", "精钢打造，偶有暴击。"},
    {"齐眉棍", "轻巧灵便，利于闪避。"},
    {"镔铁棍", "镔铁铸成，攻守兼备。"},
    {"盘龙棍", "盘龙缠绕，多得魂魄。"},
    {"伏虎棍", "伏虎之棍，暴击更多。"},
    {"降妖杖", "降妖除魔，多得经验。"},
    {"紫金棍", "紫金铸就，威力不凡。"},
    {"玄铁棍", "玄铁所制，坚不可摧。"},
    {"混铁棍", "混铁之棍，生命气力大增。"},
    {"乌金棍", "乌金所铸，暴击大增。"},
    {"定海棍", "镇海之宝，攻守俱强。"},
    {"如意棍", "随心如意，诸般加成。"},
    {"如意金箍棒", "一万三千五百斤的神兵。"},
  };
  // attack, defence, HP, MP, dodge, critical (flat or P + percent), soul %, exp %; then four stars 0..5
  private static final int[][] EQUIPS = {
    {2, 0, 0, 0, 0, 0, 0, 0,              1, 0, 0, 0}, // 0  木棍
    {5, 1, 0, 0, 0, 0, 0, 0,              1, 1, 0, 0}, // 1  铁棍
    {7, 0, 20, 0, 0, 0, 0, 0,             2, 0, 1, 0}, // 2  铜棍
    {9, 2, 0, 0, 0, 20, 0, 0,             2, 1, 0, 1}, // 3  钢棍
    {10, 0, 0, 20, 30, 0, 0, 0,           2, 0, 1, 1}, // 4  齐眉棍
    {13, 4, 0, 0, 0, 0, 0, 0,             3, 2, 0, 0}, // 5  镔铁棍
    {15, 0, 40, 0, 0, 0, 10, 0,           3, 0, 2, 1}, // 6  盘龙棍
    {17, 2, 0, 0, 0, 50, 0, 0,            3, 1, 0, 2}, // 7  伏虎棍
    {18, 0, 0, 40, 0, 0, 0, 20,           3, 0, 2, 2}, // 8  降妖杖
    {22, 5, 30, 0, 0, 0, 0, 0,            4, 2, 1, 0}, // 9  紫金棍
    {25, 8, 0, 0, 0, 0, 0, 0,             4, 3, 0, 0}, // 10 玄铁棍
    {27, 0, 60, 20, 0, 0, 0, 0,           4, 0, 3, 0}, // 11 混铁棍
    {30, 4, 0, 0, 50, P + 20, 0, 0,       4, 1, 0, 3}, // 12 乌金棍
    {33, 10, 80, 0, 0, 0, 0, 0,           5, 4, 3, 0}, // 13 定海棍
    {36, 6, 0, 50, 0, 80, 20, 20,         5, 2, 2, 4}, // 14 如意棍
    {40, 10, P + 20, P + 20, 80, 100, 30, 30, 5, 5, 5, 5}, // 15 如意金箍棒
  };

  // [id][0..10]: 0..5 stats ({v} or {32767, %}), 6 soul % (PlayerUnit.addSouls), 7 exp % (Enemy), 8 {0}, 9 {0}, 10 stars
  private static short[][][] equips() {
    // Each weapon has eleven cells, and every EQUIPS row needs twelve values: eight stats and four
    // stars.
    short[][][] t = new short[EQUIPS.length][11][];
    for (int i = 0; i < t.length; i++) {
      int[] e = EQUIPS[i];
      for (int k = 0; k < 8; k++) {
        // All eight leading values go through stat(), soul % and exp % included, so a P value in
        // any of them becomes a two-value cell. Weapon 15's HP of P + 20 becomes {32767, 20}.
        t[i][k] = stat(e[k]);
      }
      t[i][8] = new short[] {0};
      t[i][9] = new short[] {0};
      // The four stars share one cell, in EQUIPS column order 8..11.
      t[i][10] = new short[] {(short) e[8], (short) e[9], (short) e[10], (short) e[11]};
    }
    return t;
  }

  // ---------------------------------------------------------------- trees (SkillTree; st)

  // per node: attack, defence, HP, MP, dodge, critical, (6, unused), learned skill (-1 none), cost in souls.
  // Links: a row-major grid of the given width; prerequisite: the node before it.
  // Weapon tree (id 0): node i unlocks weapon i; the weapon's own stats come from equip_property.
  private static final int[][] WEAPON_TREE = {
    {0, 0, 0, 0, 0, 0, 0, -1, 0},   {0, 0, 0, 0, 0, 0, 0, -1, 30},
    {0, 0, 0, 0, 0, 0, 0, -1, 45},  {0, 0, 0, 0, 0, 0, 0, -1, 60},
    {0, 0, 0, 0, 0, 0, 0, -1, 80},  {0, 0, 0, 0, 0, 0, 0, -1, 100},
    {0, 0, 0, 0, 0, 0, 0, -1, 120}, {0, 0, 0, 0, 0, 0, 0, -1, 150},
    {0, 0, 0, 0, 0, 0, 0, -1, 180}, {0, 0, 0, 0, 0, 0, 0, -1, 220},
    {0, 0, 0, 0, 0, 0, 0, -1, 260}, {0, 0, 0, 0, 0, 0, 0, -1, 300},
    {0, 0, 0, 0, 0, 0, 0, -1, 350}, {0, 0, 0, 0, 0, 0, 0, -1, 400},
    {0, 0, 0, 0, 0, 0, 0, -1, 460}, {0, 0, 0, 0, 0, 0, 0, -1, 520},
  };
  // Skill tree (id 1, GameData.skillTree): bonuses counted by PlayerUnit.recalcStats
  private static final int[][] SKILL_TREE = {
    {3, 0, 0, 0, 0, 0, 0, -1, 30},        // 0 attack +3
    {0, 0, 20, 0, 0, 0, 0, 13, 40},       // 1 HP +20, 定身法
    {0, 2, 0, 0, 0, 0, 0, -1, 50},        // 2 defence +2
    {0, 0, 0, 15, 0, 0, 0, 14, 60},       // 3 MP +15, 筋斗云
    {0, 0, 0, 0, 0, 30, 0, 15, 80},       // 4 critical +30, 七十二变
    {0, 0, 0, 0, 30, 0, 0, -1, 100},      // 5 dodge +30
    {P + 10, 0, 0, 0, 0, 0, 0, 16, 120},  // 6 attack +10 %, 分身术
    {0, 0, P + 15, 0, 0, 0, 0, 17, 150},  // 7 HP +15 %, 铜头铁臂
    {0, P + 10, 0, P + 10, 0, 0, 0, 18, 200}, // 8 defence, MP +10 %, 火眼金睛
  };

  // [node][0..10]: 0..6 bonuses, 7 learned skills, 8 links {left, right, up, down}, 9 {cost}, 10 prerequisites
  private static short[][][] tree(int[][] nodes, int width) {
    short[][][] t = new short[nodes.length][11][];
    for (int i = 0; i < nodes.length; i++) {
      int[] n = nodes[i];
      // Cells 0..6 include the unused column 6, so the bonus cells keep the same indices as the
      // node rows.
      for (int k = 0; k < 7; k++) {
        t[i][k] = stat(n[k]);
      }
      t[i][7] = new short[] {(short) n[7]};
      // Links follow a row-major grid, with -1 for a missing neighbour. With width 4 and 16 nodes,
      // node 5 (column 1) links left 4, right 6, up 1 and down 9, while node 3 in the last column
      // has no right link.
      int col = i % width;
      // The right link also checks the node count, so a short last row never links past the end.
      t[i][8] = new short[] {
        (short) (col > 0 ? i - 1 : -1),
        (short) (col < width - 1 && i + 1 < nodes.length ? i + 1 : -1),
        (short) (i - width >= 0 ? i - width : -1),
        (short) (i + width < nodes.length ? i + width : -1),
      };
      // The cost in souls is cast to short; the largest here is 520.
      t[i][9] = new short[] {(short) n[8]};
      // Prerequisites form one chain in node order, whatever the grid: node i needs node i - 1.
      t[i][10] = new short[] {(short) (i - 1)};   // node 0: {-1}
    }
    return t;
  }

  // ---------------------------------------------------------------- helpers

  private static short[] stat(int v) {
    // Values of P and up become {32767, v - P}, so P + 15 gives {32767, 15}. Smaller values are
    // written as one short, and the cast keeps only the low 16 bits, so they must fit in a short.
    return v >= P ? new short[] {PCT, (short) (v - P)} : new short[] {(short) v};
  }

  /**
   * This is a narrowing copy: each int is truncated to its low 16 bits.
   */
  private static short[] shorts(int[] v) {
    short[] s = new short[v.length];
    for (int i = 0; i < v.length; i++) {
      s[i] = (short) v[i];
    }
    return s;
  }

  /**
   * Keeps the ragged shape: every row and cell keeps its own length, so role cells of 1 to 6
   * values survive as written.
   */
  private static short[][][] ints(int[][][] t) {
    short[][][] s = new short[t.length][][];
    for (int i = 0; i < t.length; i++) {
      s[i] = new short[t[i].length][];
      for (int k = 0; k < t[i].length; k++) {
        s[i][k] = shorts(t[i][k]);
      }
    }
    return s;
  }

  /** {name, description} rows -> [id][0][0] name, [id][1][0] description. */
  private static String[][][] names(String[][] rows) {
    // Each row must hold a name and a description; any extra column is dropped.
    String[][][] t = new String[rows.length][][];
    for (int i = 0; i < rows.length; i++) {
      t[i] = new String[][] {{rows[i][0]}, {rows[i][1]}};
    }
    return t;
  }

  /** tables: name, short[][][] or String[][][], name, table, ... */
  private static void writeArchive(File file, Object... tables) throws IOException {
    // Bytes go through a buffer. close() in the finally block flushes them and releases the file
    // even when a write throws, but the file is then left partly written.
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    try {
      // tables must alternate name and table, and the count is the number of pairs. An odd length
      // fails at tables[t + 1].
      out.writeShort(tables.length / 2);
      for (int t = 0; t < tables.length; t += 2) {
        out.writeUTF((String) tables[t]);
        Object data = tables[t + 1];
        // Only a String[][][] is written as text (type 1). Anything else is taken as a short[][][]
        // (type 0) and fails the casts below if it is not one.
        boolean text = data instanceof String[][][];
        out.writeByte(text ? 1 : 0);
        // Both table kinds are Object[], because the rows of a short[][][] are short[][] objects.
        Object[] rows = (Object[]) data;
        out.writeShort(rows.length);
        for (Object r : rows) {
          Object[] cells = (Object[]) r;
          out.writeShort(cells.length);
          for (Object c : cells) {
            if (text) {
              String[] v = (String[]) c;
              out.writeShort(v.length);
              for (String s : v) {
                // writeUTF uses modified UTF-8 with a two-byte length, so each string is limited
                // to 65535 encoded bytes. The Chinese text takes three bytes per character.
                out.writeUTF(s);
              }
            } else {
              short[] v = (short[]) c;
              out.writeShort(v.length);
              for (short s : v) {
                out.writeShort(s);
              }
            }
          }
        }
      }
    } finally {
      out.close();
    }
  }
}
