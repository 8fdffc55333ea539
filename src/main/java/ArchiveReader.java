import java.io.DataInputStream;
import java.io.IOException;

// Reads a table file (role, shop, goods, skill, equip, st). Big-endian:
//   short tableCount
//   per table: UTF name; byte type (0 short table, 1 String table); short rows;
//     per row: short cells; per cell: short n; n values (short, or UTF for String tables)
public final class ArchiveReader {

	public static final byte TYPE_SHORT = 0;
	public static final byte TYPE_STRING = 1;

	private ArchiveReader() {
	}

	public static Archive open(DataInputStream in) throws IOException {
		int count = in.readShort();
		Archive[] tables = new Archive[count];
		for (int t = 0; t < count; t++) {
			String name = in.readUTF();
			byte type = in.readByte();
			int rows = in.readShort();
			Object data;
			if (type == TYPE_STRING) {
				String[][][] cells = new String[rows][][];
				for (int r = 0; r < rows; r++) {
					cells[r] = new String[in.readShort()][];
					for (int c = 0; c < cells[r].length; c++) {
						cells[r][c] = new String[in.readShort()];
						for (int v = 0; v < cells[r][c].length; v++) {
							cells[r][c][v] = in.readUTF();
						}
					}
				}
				data = cells;
			} else {
				short[][][] cells = new short[rows][][];
				for (int r = 0; r < rows; r++) {
					cells[r] = new short[in.readShort()][];
					for (int c = 0; c < cells[r].length; c++) {
						cells[r][c] = new short[in.readShort()];
						for (int v = 0; v < cells[r][c].length; v++) {
							cells[r][c][v] = in.readShort();
						}
					}
				}
				data = cells;
			}
			tables[t] = new Archive(name, data, null);
		}
		return new Archive(null, null, tables);
	}
}
