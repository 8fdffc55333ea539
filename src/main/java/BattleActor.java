/*
 * Adds combat state to actors: health and mana clamped against their maxima, and frame events read
 * from sprite nibbles. It also walks toward a target in phase 9, waits out repeated animations in
 * phase 10 and draws rising damage popups. Both move and tickTimer end by clearing the parent's
 * waiting flag, which lets the parent's route in Actor.update resume. The attach and setup methods
 * set the phase and start the matching animation after the base class has stored their arguments.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class BattleActor extends Actor {

	protected Effect attachedEffect;
	/**
	 * Each entry is an int[] of {value, age, type}.
	 */
	private Vector popups = new Vector();

	protected abstract boolean checkHits();

	protected int getAttack() {
		return stats[5];
	}

	/**
	 * Keeps stats[2] within 0 to stats[1]; for example, 90 + 25 with a maximum of 100 gives 100.
	 */
	protected final void adjustHealth(int amount) {
		stats[2] += amount;
		if (stats[2] < 0) {
			stats[2] = 0;
		} else if (stats[2] > stats[1]) {
			stats[2] = stats[1];
		}
	}

	/**
	 * Keeps stats[4] within 0 to stats[3].
	 */
	protected final void adjustMana(int amount) {
		stats[4] += amount;
		if (stats[4] < 0) {
			stats[4] = 0;
		} else if (stats[4] > stats[3]) {
			stats[4] = stats[3];
		}
	}

	/**
	 * Kinds 0 and 1 read nibble 0, kinds 2 and 3 read nibble 1, and kind 4 reads nibble 3 of the
	 * current frame. The result is -1 whenever there is no sprite or animState[1] is nonzero.
	 */
	protected final byte lookupFrame(byte kind) {
		byte result = -1;
		Sprite sprite = getScene();
		if (sprite == null) {
			return result;
		}
		switch (kind) {
			case 0: // fallthrough
			case 1:
				result = (byte) sprite.getNibble0(state[7], animState[0]);
				break;
			case 2: // fallthrough
			case 3:
				result = (byte) sprite.getNibble1(state[7], animState[0]);
				break;
			case 4:
				result = (byte) sprite.getNibble3(state[7], animState[0]);
				break;
			default:
				break;
		}
		if (animState[1] == 0) {
			return result;
		}
		return -1;
	}

	protected final void updateState() {
		short[] box;
		// only a hit box with a real area is checked
		if ((box = getHitBox())[0] != box[2] && box[1] != box[3]) {
			checkHits();
		}
		// Kinds 0 and 1 receive the same nibble value, which handleFrameEvent tells apart by kind.
		handleFrameEvent((byte) 0, lookupFrame((byte) 0));
		handleFrameEvent((byte) 1, lookupFrame((byte) 1));
		handleFrameEvent((byte) 4, lookupFrame((byte) 4));
	}

	protected abstract void handleFrameEvent(byte kind, byte value);

	/**
	 * Phase 9 makes the subclass drive move. The fourth argument is started as the action.
	 */
	public final void setup(short targetX, short targetY, short restFlags, short extra, boolean flag, Actor parent) {
		super.setup(targetX, targetY, restFlags, extra, flag, parent);
		short phase = 9;
		setPhase(phase);
		startAction(extra, state[15]);
	}

	/**
	 * Chooses one axis at a time, x before y, and snaps to the target once the gap is smaller than
	 * restX or restY. For example, x = 100, target 104 and restX 6 give a gap of 4, so x becomes
	 * 104. On arrival it restores restFlags as the move mode, goes idle and releases the parent,
	 * which must then be non-null.
	 */
	public final void move() {
		int moveDir;
		short cx = state[8];
		short cy = state[9];
		if (cx < targetX) {
			moveDir = 1;
			if (targetX - cx < restX) {
				state[8] = targetX;
			}
		} else if (cx > targetX) {
			moveDir = 0;
			if (cx - targetX < restX) {
				state[8] = targetX;
			}
		} else if (cy < targetY) {
			moveDir = 3;
			if (targetY - cy < restY) {
				state[9] = targetY;
			}
		} else if (cy > targetY) {
			moveDir = 2;
			if (cy - targetY < restY) {
				state[9] = targetY;
			}
		} else {
			moveDir = 1;
		}

		// The animation restarts only when the direction changes, so it is not reset every tick.
		if (moveDir != state[15]) {
			setMoveMode((short) moveDir);
			startAction((short) dir, state[15]);
		}

		if (targetX == state[8] && targetY == state[9]) {
			setMoveMode(restFlags);
			setPhase((short) 0);
			startAction((short) 0, state[15]);
			parent.waiting = false;
		}
	}

	/**
	 * The base class stores the third argument as moveTicks. Phase 10 then plays the animation
	 * given by the second argument.
	 */
	public final void attach(Actor parent, int anim, int ticks, boolean loop) {
		super.attach(parent, anim, ticks, loop);
		short phase = 10;
		setPhase(phase);
		startAction((short) anim, state[15]);
	}

	/**
	 * Counts one pass each time the animation reaches its last frame. When moveTicks reaches zero
	 * it releases the parent and, if looping, returns to phase 0. A moveTicks of zero or less
	 * never releases the parent.
	 */
	public final void tickTimer() {
		Sprite sprite;
		int burstDone = ((sprite = Effects.sprites[state[6]]).isLastFrame((int) state[7], animState)) ? 1 : 0;
		if (burstDone == 1) {
			if (moveTicks > 0) {
				moveTicks--;
				if (moveTicks <= 0) {
					parent.waiting = false;
					if (loop) {
						setPhase((short) 0);
						startAction((short) 0, state[15]);
					}
				}
			}
		}
	}

	public final void addPopup(int value, int type) {
		popups.addElement(new int[] { value, 0, type });
	}

	/**
	 * Type 0 starts at glyph base 1, type 1 at 4 and type 2 at 0. Ages 1 and 2 add one and ages 3
	 * to 5 add two. The popup rises one pixel per call from 80 above the actor. Each entry is
	 * replaced in place by a copy one older and dropped once its age reaches 6, so it is drawn six
	 * times. A value of -35 is drawn as 35.
	 */
	public final void drawPopups(Graphics g) {
		Enumeration e = popups.elements();
		int i = 0;
		while (e.hasMoreElements()) {
			int[] popup = (int[]) e.nextElement();
			int value = Math.abs(popup[0]);
			int age = popup[1];
			int frameBase = -1;
			switch (popup[2]) {
				case 0:
					frameBase = 1;
					break;
				case 1:
					frameBase = 4;
					break;
				case 2:
					frameBase = 0;
					break;
			}
			if (age > 0 && age < 3) {
				frameBase++;
			} else if (age >= 3 && age < 6) {
				frameBase += 2;
			}
			switch (popup[2]) {
				case 0: // fallthrough
				case 1:
					MenuScreen.drawGlyphString(g, "" + value, state[8] - Camera.getX(), state[9] - Camera.getY() - 80 - age, frameBase);
					break;
				case 2:
					MenuScreen.drawIcon(g, MenuScreen.GLYPH_BASE_7 + frameBase, state[8] - Camera.getX(), state[9] - Camera.getY() - 80 - age);
					break;
			}
			age++;
			popups.removeElementAt(i);
			if (age < 6) {
				popups.insertElementAt(new int[] { value, age, popup[2] }, i);
			}
			i++;
		}
	}
}
