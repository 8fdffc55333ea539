/*
 * Recycles a fixed pool of 16 orbs. spawn claims a free one at the source actor and aims it away
 * from the player with some spread. Phase 0 flies outward while slowing. Phase 1 homes on the
 * player while speeding up. Phase 2 waits for the collect animation, then adds 10 souls and frees
 * the slot. updateAll runs each active orb and queues it for drawing by pool index, which render
 * uses to draw it.
 */
import javax.microedition.lcdui.Graphics;

public final class SoulOrb extends Actor {

	private int angle;
	private int life;
	private int age;
	private boolean active;
	/**
	 * Filled once in the static block below, so spawn can take an orb without allocating one.
	 */
	private static SoulOrb[] pool;

	private SoulOrb() {
	}

	/**
	 * Returns null when all 16 orbs are active.
	 */
	public static SoulOrb spawn(Actor source) {
		SoulOrb shot = null;

		int i;
		for (i = 0; i < pool.length; i++) {
			if (!pool[i].active) {
				shot = pool[i];
				pool[i].active = true;
				break;
			}
		}

		if (shot == null) {
			return null;
		} else {
			// atan2 of source minus player points from the player toward the source, offset by
			// GameUtil.randomBelow(30) minus 30.
			shot.angle = GameUtil.atan2(source.state[8] - PlayerUnit.instance.state[8],
					-(source.state[9] - PlayerUnit.instance.state[9])) + GameUtil.randomBelow(30) - 30;
			// life is the speed. Phase 0 passes 16 down to 0 to moveToward and switches to phase 1
			// after 17 ticks, when life drops below zero.
			shot.life = 16;
			shot.age = 0;
			// A fresh 16-entry array leaves the phase at 0 and gives index 15 a slot. Flags 8 and
			// 16 stay set until the orb is collected.
			shot.state = new short[16];
			shot.state[8] = source.state[8];
			shot.state[9] = source.state[9];
			shot.setFlags(8);
			shot.setFlags(16);
			shot.state[7] = 1;
			return shot;
		}
	}

	/**
	 * An orb is queued only if it is still active after its step, since collecting it frees the
	 * slot within the same call.
	 */
	public static void updateAll() {
		int i;
		for (i = 0; i < pool.length; i++) {
			if (pool[i].active) {
				pool[i].runStep(pool[i].state[3]);
				if (pool[i].active) {
					DrawQueue.add((short) i, (byte) 4, pool[i].state[8], pool[i].state[9], (short) 1);
				}
			}
		}
	}

	public static void renderAll() {
		int i;
		for (i = 0; i < pool.length; i++) {
			if (pool[i].active) {
				DrawQueue.add((short) i, (byte) 4, pool[i].state[8], pool[i].state[9], (short) 1);
			}
		}
	}

	public static void render(Graphics g, int index) {
		Actor shot;
		int x = (shot = pool[index]).state[8] - Camera.getX();
		int y = shot.state[9] - Camera.getY() - 16;
		pool[index].draw(g, x, y);
	}

	/**
	 * Phase 1 starts at speed -1 and adds one per tick up to 24. It switches to the collect
	 * animation once within 16 pixels of the player.
	 */
	public final boolean runStep(short phase) {
		boolean handled = false;
		SoulOrb shot = this;
		this.age++;
		switch (phase) {
		case 0:
			shot.moveToward(shot.angle, shot.life);
			shot.life--;
			if (shot.life < 0) {
				shot.setPhase((short) 1);
			}

			handled = true;
			break;
		case 1:
			shot.angle = GameUtil.atan2(PlayerUnit.instance.state[8] - shot.state[8], -(PlayerUnit.instance.state[9] - shot.state[9]));
			shot.moveToward(shot.angle, shot.life);
			if (shot.life < 24) {
				shot.life++;
			}

			if (GameUtil.approxHypot(PlayerUnit.instance.state[8] - shot.state[8], PlayerUnit.instance.state[9] - shot.state[9]) < 16) {
				shot.setPhase((short) 2);
				shot.state[7] = 0;
			}

			handled = true;
			break;
		case 2:
			if (shot.isAnimIdle()) {
				PlayerUnit.instance.addSouls(10);
				shot.active = false;
				shot.clearFlags(16);
				shot.clearFlags(8);
			}

			handled = true;
		}

		return handled;
	}

	public final byte encodeByte(short order) {
		return 0;
	}

	public final short encodeShort(short i) {
		return 0;
	}

	public final void prepare() {
	}

	/**
	 * Uses one shared orb sprite whatever state[6] holds.
	 */
	public final Sprite getScene() {
		return Effects.sprites[Effects.soulOrbSprite];
	}

	static {
		pool = new SoulOrb[16];

		for (int i = 0; i < pool.length; ++i) {
			pool[i] = new SoulOrb();
		}
	}
}
