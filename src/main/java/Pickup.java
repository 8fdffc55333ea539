/*
 * Keeps 16 preallocated pickups that drawAll draws by index relative to the camera. runStep
 * advances phases 0, 1, 2 with state[7] set to match: wait for the animation, wait until the
 * player is within 8, then on the idle animation clear flags 8 and 16 and add goods.
 */
import javax.microedition.lcdui.Graphics;

public final class Pickup extends Actor
{
	private static Pickup[] pool = new Pickup[16];

	static {
		for (int i = 0; i < pool.length; i++)
			pool[i] = new Pickup();
	}

	public final void prepare() {
	}

	public static void drawAll(Graphics g, int elemId) {
		Pickup r = pool[elemId];
		r.draw(g, r.state[8] - Camera.getX(), r.state[9] - Camera.getY());
	}

	public final boolean runStep(short step) {
		switch (step) {
			case 0:
				if (isAnimIdle()) {
					setPhase((short) 1);
					state[7] = 1;
				}
				return true;
			case 1:
				if (GameUtil.approxHypot(PlayerUnit.instance.state[8] - state[8], PlayerUnit.instance.state[9] - state[9]) < 8) {
					setPhase((short) 2);
					state[7] = 2;
				}
				return true;
			case 2:
				if (isAnimIdle()) {
					clearFlags(8);
					clearFlags(16);
					GameData.addGoods(null);
				}
				return true;
		}
		return false;
	}

	public final byte encodeByte(short key) {
		return 0;
	}

	public final short encodeShort(short key) {
		return 0;
	}
}
