// Debug switches
public final class DebugFlags {

	// TileMap names each sheet it loads
	public static boolean verbose = false;

	private DebugFlags() {
	}
}
