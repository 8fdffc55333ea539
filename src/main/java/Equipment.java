/*
 * Equipment loads the shared equipment name and property tables from the "equip" archive, then
 * builds items by id that take their name and description from those tables. load must run before
 * create, because the constructor indexes the static arrays directly.
 */
import java.io.DataInputStream;

// 装备
public final class Equipment extends Item {

  public static void load() {
    try {
      DataInputStream inputStream = Effects.openStream("equip");
      table = ArchiveReader.open(inputStream);
      names = (String[][][])table.find("equip_name").data();
      properties = (short[][][])table.find("equip_property").data();
      inputStream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
  
  public static Equipment create(int id) {
    if (id < 0) {
      return null;
    }
    return new Equipment(id);
  }
  
  private Equipment(int id) {
    this.id = id;
    this.name = names[id][0][0];            // 名称
    this.description = names[id][1][0];     // 描述
  }

  public final String getName() {
    return this.name;
  }

  public final String getDescription() {
    return this.description;
  }

  public final short getValue(int property, int index) {
    // Property indices 0 to 10 are valid and any other gives -1; index is not checked, so it must
    // fit the row for this id.
    if (property < 0 || property >= 11) {
      return -1;
    }
    return properties[id][property][index];
  }

  public final int getId() {
	  return this.id;
  }
  
  public final int id;
  public final String name;
  private String description;
 
  private static Archive table;
  private static String[][][] names;
  private static short[][][] properties;
}
