// Debug log: one line to standard output
public final class Log {

	private Log() {
	}

	public static void write(String line) {
		System.out.println(line);
	}
}
