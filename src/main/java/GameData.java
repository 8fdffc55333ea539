/*
 * GameData holds the player's inventory, equipped item, money and two quick-use slots, together
 * with the role, level-up and shop tables that loadData reads from the "role" and "shop" archives.
 * setLevel, loadRole and loadEnemyStats copy values from those tables into a unit's stats array
 * and skill fields, so loadData must run first. save and load write and read the inventory state
 * in one fixed field order, and each must mirror the other.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class GameData {

  private GameData() { }

  public static void clearInventory() {
    // Dropping the inventory also clears the equipped item; money and the quick-slot references
    // are left as they are.
    inventory.removeAllElements();
    equipment = null;
  }

  public static void setLevel(PlayerUnit unit, int level) {
    if (unit == null) {
      return;
    }
    // stats[15] takes the level-up value of the previous level, or 0 at level 1, and stats[11]
    // takes the value for this level. For level 3 that means entries 2 and 3 of the faction's
    // table.
    unit.stats[9] = level;
    unit.stats[15] = level > 1 ? (int)getLevelUpValue(PlayerUnit.faction, level - 1, LEVELUP_VALUE) : 0;
    unit.stats[11] = getLevelUpValue(PlayerUnit.faction, level, LEVELUP_VALUE);
    unit.recalcStats();
    int role = unit.stats[0];
    // The skill row is picked by the unit's stats[0], while the values above use
    // PlayerUnit.faction, so both must be valid first indices of roleLevelUps, which has two.
    short[] skills = roleLevelUps[role][level][LEVELUP_SKILLS];

    for (int i=0; i<skills.length; i++) {
      if (skills[i] >= 0) {
        new Skill(skills[i]);
      }
    }

    // These run after recalcStats so that stats[2] and stats[4] take the recalculated stats[1] and
    // stats[3], the same pairs loadEnemyStats fills with HP and MP.
    unit.stats[2] = unit.stats[1];
    unit.stats[4] = unit.stats[3];
  }

  public static void loadRole(PlayerUnit unit) {
    if (unit == null) {
      return ;
    }
    short role = unit.state[18];
    // Setting the level first fills the stats before the skills and trees below are attached.
    setLevel(unit, roleProperties[role][PROP_LEVEL][0]);

    // In each role list a first entry below zero stands for "none", so that field is left
    // unchanged.
    if (roleProperties[role][PROP_SKILLS].length > 0 && roleProperties[role][PROP_SKILLS][0] >= 0) {
      unit.attackChain = new Skill[roleProperties[role][PROP_SKILLS].length];
      for (int i=0; i<unit.attackChain.length; i++) {
        unit.attackChain[i] = new Skill(roleProperties[role][PROP_SKILLS][i]);
      }
    }

    if (roleProperties[role][PROP_DASH_SKILL].length > 0 && roleProperties[role][PROP_DASH_SKILL][0] >= 0) {
      unit.dashSkill = new Skill(roleProperties[role][PROP_DASH_SKILL][0]);
    }

    if (roleProperties[role][PROP_QUICK_SKILLS].length > 0 && roleProperties[role][PROP_QUICK_SKILLS][0] >= 0) {
      unit.loadItems(roleProperties[role][PROP_QUICK_SKILLS]);
    }

    weaponTree = SkillTree.create(unit, (byte) 0);   // 第二天赋
    // The weapon tree starts with entry 0 unlocked; the skill tree starts with none.
    weaponTree.unlock(0);
    skillTree  = SkillTree.create(unit, (byte) 1);   // 第一天赋
  }

  public static void loadEnemyStats(Enemy enemy) {
    if (enemy == null) {
      return;
    }
    short role = enemy.state[18];
    enemy.stats[2] = enemy.stats[1] = (int)roleProperties[role][PROP_HP][0];// 生命
    enemy.stats[4] = enemy.stats[3] = (int)roleProperties[role][PROP_MP][0];                 // 法力
    enemy.stats[5] = (int)roleProperties[role][PROP_ATTACK][0];                 // 攻击
    enemy.stats[6] = (int)roleProperties[role][PROP_DEFENCE][0];                // 防御
    enemy.stats[7] = (int)roleProperties[role][PROP_CRITICAL][0];
    enemy.stats[8] = (int)roleProperties[role][PROP_DODGE][0];     // 闪避

    if (roleProperties[role][PROP_SKILLS].length > 0 && roleProperties[role][PROP_SKILLS][0] >= 0) {
      // Enemy skills are stored as (skill id, weight) pairs. For example {12, 30, 15, 70} gives
      // skills 12 and 15 with weights 30 and 70, and an odd trailing entry is dropped by the
      // division.
      enemy.skills = new Skill[roleProperties[role][PROP_SKILLS].length / 2];
      enemy.skillWeights = new int[roleProperties[role][PROP_SKILLS].length / 2];

      for (int i = 0; i < enemy.skills.length; i++) {
        enemy.skills[i] = new Skill(roleProperties[role][PROP_SKILLS][(i << 1)]);
        enemy.skillWeights[i] = roleProperties[role][PROP_SKILLS][(i << 1) + 1];
      }
    }

    // Column 7 is the dash skill for players but is read here as (skill id, param, param) triples.
    // The third parameter of each triple starts at 0.
    if (roleProperties[role][ENEMY_SPELLS].length > 0 && roleProperties[role][ENEMY_SPELLS][0] >= 0) {
      enemy.skillSlots = new Skill[roleProperties[role][ENEMY_SPELLS].length / 3];
      enemy.skillParams = new int[roleProperties[role][ENEMY_SPELLS].length / 3][3];

      for (int i = 0; i < enemy.skillSlots.length; i++) {
        enemy.skillSlots[i] = new Skill(roleProperties[role][ENEMY_SPELLS][i * 3]);
        enemy.skillParams[i][0] = roleProperties[role][ENEMY_SPELLS][i * 3 + 1];
        enemy.skillParams[i][1] = roleProperties[role][ENEMY_SPELLS][i * 3 + 2];
        enemy.skillParams[i][2] = 0;
      }
    }
  }

  public static short getLevelUpValue(int faction, int level, int valueId) {
    // Only the first entry of the value row is returned.
    return roleLevelUps[faction][level][valueId][0];
  }

  public static void addGoods(Goods goods) {
    if (goods == null) {
      return;
    }

    boolean added = false;

    for (Enumeration itemEnum = inventory.elements(); itemEnum.hasMoreElements(); ) {
      Goods current = (Goods)itemEnum.nextElement();

      // Goods stack by id: a match raises the existing count by one whatever the incoming count,
      // and the passed object is kept only when its id is new.
      if (current.id == goods.id) {
        current.count += 1;
        added = true;
        break;
      }
    }

    if (!added) {
      inventory.addElement(goods);
    }
  }

  public static void removeGoods(int id, int quantity) {
    for (Enumeration itemEnum = inventory.elements(); itemEnum.hasMoreElements(); ) {
      Goods itemData = (Goods)itemEnum.nextElement();

      if (itemData.id != id) {
        continue;
      }

      // A matching entry with count 5 and quantity 2 drops to 3. With quantity 8 the entry is
      // removed instead, and the remaining 3 carries on to any later entry with the same id.
      if (itemData.count <= quantity) {
        quantity -= itemData.count;
        itemData.count = 0;
        inventory.removeElement(itemData);
      } else {
        itemData.count -= quantity;
        quantity = 0;
      }

      if (quantity <= 0) {
        break;
      }
    }
  }

  public static Goods[] getAllGoods() {
    Goods[] goods = new Goods[inventory.size()];

    for (int i=0; i<goods.length; i++) {
      goods[i] = (Goods)inventory.elementAt(i);
    }

    return goods;
  }

  public static Equipment[] getEquipped() {
    // The result always has exactly one element, which is null when nothing is equipped.
    Equipment[] equipmentArr = new Equipment[1];
    equipmentArr[0] = equipment;
    return equipmentArr;
  }

  public static int countGoods(int id) {
    int count = 0;

    for (Enumeration itemEnum = inventory.elements(); itemEnum.hasMoreElements(); ) {
      Goods itemData = (Goods)itemEnum.nextElement();

      // Counts from every entry with the id are summed, so split stacks still give one total.
      if (itemData.id == id) {
        count += itemData.count;
      }      
    }

    return count;
  }

  public static void loadData() {
    try {
      DataInputStream dataInputStream = null;
      Archive archive = null;

      // Each archive stream is closed before the next one opens; an exception is printed and
      // leaves the tables not yet assigned as they were.
      dataInputStream = Effects.openStream("role");
      archive = ArchiveReader.open(dataInputStream);
      archive.find("role_name");
      roleProperties = (short[][][]) archive.find("role_property").data();

      roleLevelUps = new short[2][][][];
      roleLevelUps[0] = (short[][][]) archive.find("role_levelup_0").data();
      roleLevelUps[1] = (short[][][]) archive.find("role_levelup_1").data();

      dataInputStream.close();

      dataInputStream = Effects.openStream("shop");
      archive = ArchiveReader.open(dataInputStream);

      shopData = (short[][][]) archive.find("shop_data").data();
      archive.find("shop_name");
      dataInputStream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static Item[] getShopItems(byte shopId) {
    Vector<Item> itemList = new Vector<Item>();
    short[] goodsList = shopData[shopId][SHOPDATA_GOODS];
    short[] equipmentList = shopData[shopId][SHOPDATA_EQUIP];
    int i = 0;

    // Goods ids come before equipment ids in the result, and negative entries in either row are
    // skipped.
    for (i=0; i<goodsList.length; i++) {
      if (goodsList[i] < 0) {
        continue;
      }
      itemList.addElement(Goods.create(goodsList[i]));
    }

    for (i=0; i<equipmentList.length; i++) {
      if (equipmentList[i] < 0) {
        continue;
      }

      itemList.addElement(Equipment.create(equipmentList[i]));
    }

    Item[] items = new Item[itemList.size()];
    i = 0;

    for (Enumeration itemEnum = itemList.elements(); itemEnum.hasMoreElements(); i++) {
      items[i] = (Item)itemEnum.nextElement();
    }

    return items;
  }

  public static void save(DataOutputStream outputStream) throws IOException {
    outputStream.writeInt(inventory.size());
    int firstIndex = -1;
    int secondIndex = -1;
    int i = 0;

    // Each entry is written as a short id and a short count. Quick slots are stored as positions
    // in this order, found by identity, and stay -1 when the slot goods is not in the inventory.
    for (Enumeration itemEnum = inventory.elements(); itemEnum.hasMoreElements(); i++) {
      Goods itemData = (Goods)itemEnum.nextElement();
      outputStream.writeShort((short)itemData.id);
      outputStream.writeShort((short)itemData.count);

      if (itemData == firstSlotGoods) {
        firstIndex = i;
      }
      if (itemData == secondSlotGoods) {
        secondIndex = i;
      }
    }

    if (equipment == null) {
      outputStream.writeShort(-1);
    } else {
      outputStream.writeShort(equipment.id);
    }

    outputStream.writeInt(money);
    outputStream.writeInt(firstIndex);
    outputStream.writeInt(secondIndex);
  }

  public static void load(DataInputStream inputStream) throws IOException {
    // Fields are read in the exact order save writes them: count, id/count pairs, equipment id or
    // -1, money, then the two quick-slot positions.
    inventory.removeAllElements();
    int itemCount = inputStream.readInt();

    for (int i=0; i<itemCount; i++) {
      int itemId = inputStream.readShort();
      int itemQuantity = inputStream.readShort();
      Goods itemData = Goods.create(itemId);
      itemData.count = itemQuantity;
      inventory.addElement(itemData);
    }

    int item = inputStream.readShort();
    if (item >= 0) {
      equipment = Equipment.create(item);
    } else {
      equipment = null;
    }

    money = inputStream.readInt();
    item = inputStream.readInt();

    if (item >= 0) {
      // Quick slots are rebuilt from positions in the freshly loaded inventory, so these are the
      // new Goods objects.
      firstSlotGoods = (Goods)inventory.elementAt(item);
    } else {
      firstSlotGoods = null;
    }

    item = inputStream.readInt();

    if (item >= 0) {
      secondSlotGoods = (Goods)inventory.elementAt(item);
    } else {
      secondSlotGoods = null;
    }
  }

  /**
   * Column indices into the role_property rows.
   */
  private static final int PROP_HP = 2;
  private static final int PROP_MP = 3;
  private static final int PROP_ATTACK = 0;
  private static final int PROP_DEFENCE = 1;
  private static final int PROP_CRITICAL = 5;
  private static final int PROP_DODGE = 4;
  private static final int PROP_SKILLS = 6;
  private static final int PROP_DASH_SKILL = 7;
  private static final int PROP_QUICK_SKILLS = 8;
  private static final int PROP_LEVEL = 9;
  private static final int ENEMY_SPELLS = 7;

  private static final int LEVELUP_VALUE = 6;
  private static final int LEVELUP_SKILLS = 7;

  private static final int SHOPDATA_GOODS = 0;
  private static final int SHOPDATA_EQUIP = 1;

  public static SkillTree skillTree;            // 天赋
  public static SkillTree weaponTree;
  /**
   * Starting money is 200 until load replaces it.
   */
  private static int money = 200;
  private static Vector inventory = new Vector();

  public static Goods firstSlotGoods;         // 快速使用 1
  public static Goods secondSlotGoods;       // 快速使用 2

  public static Equipment equipment;       // 武器

  private static short[][][] roleProperties;
  static short[][][][] roleLevelUps;
  private static short[][][] shopData;
}
