/*
 * Collects draw requests each frame into a fixed pool of 256 slots that are linked as a doubly
 * linked list ordered by z and then y, then walks that list to paint every entry in order. All
 * state is static and shared. Slots are handed out in order through count, so clear only resets
 * head and count, while reset also fills every slot with -1. The list is rebuilt by clear, then
 * add calls, then drawAll, which dispatches on each slot's type byte to the matching renderer.
 */
import javax.microedition.lcdui.Graphics;

public final class DrawQueue {
	// each entry: prev, renderId, x, y, z, next
	private static short[][] entries = new short[256][6];
	/**
	 * Parallel to entries and selects the drawAll branch; the -1 set by reset matches no case.
	 */
	private static byte[] types = new byte[256];
	private static int head;
	/**
	 * Both the number of used slots and the next free slot; slots are not reused until clear.
	 */
	private static int count;

	private DrawQueue() {
	}

	public static void reset() {
		for (int i = 0; i < entries.length; i++) {
			types[i] = -1;

			for (int j = 0; j < entries[i].length; j++) {
				entries[i][j] = -1;
			}
		}

		clear();
	}

	public static void clear() {
		head = -1;
		count = 0;
	}

	public static boolean add(short renderId, byte type, short x, short y, short z) {
		// With all 256 slots taken the request is dropped and false is returned, so that entry is
		// simply not drawn.
		if (count < 0 || count >= entries.length) {
			return false;
		} else {
			int cur;
			// Empty list: the new slot becomes the only node, with no links either way.
			if (head < 0) {
				entries[count][0] = -1;
				entries[count][1] = renderId;
				entries[count][2] = x;
				entries[count][3] = y;
				entries[count][4] = z;
				entries[count][5] = -1;
				types[count] = type;
				head = count;
				count++;
				return true;
			}

			// Walks from head and inserts before the first node the new entry should precede;
			// equal z and y fall through to after, so ties keep insertion order.
			for (cur = head; true; cur = entries[cur][5]) {
				short curY = entries[cur][3];
				short curZ = entries[cur][4];
				// ordered by z (-1 sorts last), then by y
				boolean before;
				// Example: z=2 meets curZ=5 and goes before it; z=-1 meets curZ=5 and keeps
				// walking.
				if (z == -1 && curZ != -1) {
					before = false;
				} else if (z != -1 && curZ == -1) {
					before = true;
				} else if (z > curZ) {
					before = false;
				} else if (z < curZ) {
					before = true;
				} else if (y < curY) {
					before = true;
				} else {
					before = false;
				}

				if (before) {
					short prev = entries[cur][0];
					entries[count][0] = prev;
					entries[count][1] = renderId;
					entries[count][2] = x;
					entries[count][3] = y;
					entries[count][4] = z;
					entries[count][5] = (short)cur;
					types[count] = type;
					entries[cur][0] = (short)count;
					// No predecessor means cur was head, so the new slot becomes head; otherwise
					// the predecessor's next link is pointed at it.
					if (entries[count][0] < 0) {
						head = count;
					} else {
						entries[prev][5] = (short)count;
					}

					count++;
					return true;
				}

				if (entries[cur][5] == -1) {
					break;
				}
			}

			// Reached the tail without a later node, so append after cur.
			entries[count][0] = (short)cur;
			entries[count][1] = renderId;
			entries[count][2] = x;
			entries[count][3] = y;
			entries[count][4] = z;
			entries[count][5] = -1;
			types[count] = type;
			entries[cur][5] = (short)count;
			count++;
			return true;
		}
	}

	/**
	 * Stored positions are world coordinates and have the camera subtracted here, except type 0,
	 * which draws from the actor's own state[8] and state[9] and only when flag 16 is set and flag
	 * 256 is clear.
	 */
	public static void drawAll(Graphics g) {
		if (head < 0) {
			return;
		}

		boolean end = false;
		int idx = head;

		while (!end) {
			short id = entries[idx][1];
			switch (types[idx]) {
				case 0:
					Actor actor;
					if ((actor = Effects.lookup(id)) != null
						&& actor.testFlag(16)
						&& !actor.testFlag(256)) {
						actor.draw(g, actor.state[8] - Camera.getX(), actor.state[9] - Camera.getY());
					}
					break;
				case 1:
					int drawX = entries[idx][2] - Camera.getX();
					int drawY = entries[idx][3] - Camera.getY();
					Effects.tileMap.drawObjects(g, drawX, drawY, id);
					break;
				case 2:
					Projectile.drawAt(g, id);
					break;
				case 3:
					Effect.drawAll(g, id);
					break;
				case 4:
					SoulOrb.render(g, id);
					break;
				case 5:
					Pickup.drawAll(g, id);
			}

			if ((idx = entries[idx][5]) < 0) {
				end = true;
			}
		}
	}
}
