/*
 * Item for one skill whose id selects rows of static name and property tables read from the
 * "skill" archive by loadAll. loadAll has to run first, since the constructor and getNameById
 * index those tables.
 */
import java.io.DataInputStream;

public final class Skill extends Item {
	private int id;
	private String name;
	private String description;
	private static Archive loader;
	private static String[][][] nameTable;
	private static short[][][] propTable;

	public Skill(int id) {
		this.id = id;
		this.name = nameTable[id][0][0];
		this.description = nameTable[id][1][0];
	}

	public final String getName() {
		return this.name;
	}

	public final String getDescription() {
		return this.description;
	}

	public final int getId() {
		return this.id;
	}

	/**
	 * Only index 0..7 is accepted, otherwise -1 is returned; sub has to be a valid position in
	 * that row.
	 */
	public final short getValue(int index, int sub) {
		if (index >= 0 && index < 8) {
			return propTable[this.id][index][sub];
		} else {
			return -1;
		}
	}

	public static void loadAll() {
		try {
			DataInputStream in = Effects.openStream("skill");
			loader = ArchiveReader.open(in);
			nameTable = (String[][][])loader.find("skill_name").data();
			propTable = (short[][][])loader.find("skill_property").data();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public static String getNameById(int id) {
		return nameTable[id][0][0];
	}
}
