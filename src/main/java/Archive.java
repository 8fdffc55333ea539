// A table file read by ArchiveReader, or one named table of it (short[][][] or String[][][])
public final class Archive {

	private final String name;
	private final Object data;
	private final Archive[] tables;

	Archive(String name, Object data, Archive[] tables) {
		this.name = name;
		this.data = data;
		this.tables = tables;
	}

	// the table called name, null if absent
	public final Archive find(String name) {
		if (tables == null) {
			return null;
		}
		for (int i = 0; i < tables.length; i++) {
			if (tables[i].name.equals(name)) {
				return tables[i];
			}
		}
		return null;
	}

	// the table's cells: [row][cell][value]
	public final Object data() {
		return data;
	}
}
