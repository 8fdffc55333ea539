/*
 * Goods loads the shared goods name and property tables from the "goods" archive and builds items
 * by id from them. loadAll must run before create, because the constructor reads names[id]
 * directly.
 */
import java.io.DataInputStream;

public final class Goods extends Item {
  public static void loadAll() {
    try {
      DataInputStream inputStream = Effects.openStream("goods");
      table = ArchiveReader.open(inputStream);
      names = (String[][][])table.find("goods_name").data();
      properties = (short[][][])table.find("goods_property").data();    // 数据
      inputStream.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public static Goods create(int id) {
    if (id < 0) {
      return null;
    }
    return new Goods(id);
  }

  private Goods(int id) {
    this.id = id;
    this.name = names[id][0][0];
    this.description = names[id][1][0];
  }

  public final String getName() {return this.name;}
  public final String getDescription() {return this.description;}
  public final short getValue(int property, int index) {
    // Property indices 0 to 9 are valid and any other gives -1; index must fit the row.
    if (property < 0 || property >= 10) {
      return -1;
    }
    return properties[id][property][index];
  }
  /**
   * This returns the table row itself, so writing into it changes the data seen by every Goods
   * with this id.
   */
  public final short[] getValues(int property) {
    return properties[id][property];
  }
  public final int getId() {return this.id;}
  
  public final int id;
  public final String name;
  public final String description;

  private static Archive table;
  private static String[][][] names;
  private static short[][][] properties;
}
