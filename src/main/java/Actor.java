/*
 * Base class for map actors whose properties live in one shared short array, bound by bindProps or
 * replaced by load. Index 2 holds flag bits, 3 the phase, 6 the sprite slot, 7 the animation, 8
 * and 9 the position, 10 to 13 the bounds and 15 the move mode. Each tick, update runs route
 * scripts through Effects while the actor is not waiting, then hands the current phase to the
 * subclass's runStep. Movement is done by walk, which checks tile collision, or by moveToward,
 * which follows an angle. The sprite supplies hit and body boxes, which are mirrored in move modes
 * 0, 4 and 6.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public abstract class Actor {
	/**
	 * Null until bindProps or load runs, so the flag, phase and position methods must not be
	 * called before one of them.
	 */
	public short[] state;
	public short typeId;
	public int[] stats;
	protected short startX;
	protected short startY;
	protected short savedFlags;
	/**
	 * Probe position that walk moves ahead of the committed position before it tests for
	 * collision.
	 */
	public short cursorX;
	public short cursorY;
	public short frameCount;
	/**
	 * Slot 0 is passed to the sprite as the frame index. setAnim clears both slots, and
	 * Sprite.advanceCursor moves them on.
	 */
	public short[] animState;
	/**
	 * Destination that BattleActor.move steers toward. restFlags is the move mode it restores on
	 * arrival.
	 */
	public short targetX;
	public short targetY;
	public short restFlags;
	public byte tag;
	/**
	 * Reused on every getBounds call, so a caller holding the result sees it overwritten by the
	 * next call.
	 */
	private short[] boundsBuf;
	private int lastDir;
	/**
	 * Number of completed animation passes still to wait for before the parent is released.
	 */
	protected int moveTicks;
	protected boolean loop;
	protected byte dir;
	protected byte prevDir;
	public byte[][] tileMaps;
	public byte[][] routes;
	public byte[] dataBytes;
	/**
	 * Together with subIndex and waypoint, -1 means no route is running and no resume point is
	 * stored. All three are saved and loaded.
	 */
	private int routeIndex;
	private int subIndex;
	private int waypoint;
	public int waitTicks;
	public short hitCount;
	public boolean waiting;
	protected Actor parent;
	private short saveTag;
	/**
	 * Static, so every actor shares it as walk's remaining distance.
	 */
	private static int pathSteps;
	private short[] tmpPos;
	public static boolean debugDraw = true;
	/**
	 * Snap distances read from the sprite for the current animation in startAction.
	 * BattleActor.move uses them to land exactly on its target.
	 */
	protected short restX;
	protected short restY;

	/**
	 * Sets the direction and route fields to the -1 "none" value. It leaves state null, which is
	 * why bindProps or load must follow.
	 */
	public Actor() {
		this.frameCount = 0;
		this.animState = new short[2];
		this.boundsBuf = new short[4];
		this.lastDir = -1;
		this.dir = -1;
		this.prevDir = -1;
		this.routeIndex = -1;
		this.subIndex = -1;
		this.waypoint = -1;
		this.hitCount = 0;
		this.tmpPos = new short[2];
	}

	/**
	 * Reads the per-type flag table in Effects by typeId, unlike testFlag, which reads this
	 * instance's state[2].
	 */
	public final boolean hasFlag(int flag) {
		return ((Effects.typeFlags[this.typeId]) & flag) != 0;
	}

	/**
	 * ORs the bits into state[2]; for example, state[2] = 8 followed by setFlags(16) gives 24.
	 */
	public final void setFlags(int flagMask) {
		this.state[2] |= flagMask;
	}

	public final void clearFlags(int flagMask) {
		this.state[2] &= ~flagMask;
	}

	public final boolean testFlag(int flagMask) {
		return (this.state[2] & flagMask) != 0;
	}

	/**
	 * Keeps the given array itself as state and resets the phase to 0 before registering with
	 * Effects. It records the start position before prepare runs. The move mode is applied only
	 * when the array has an index 15, otherwise savedFlags stays 0. The facing comes from
	 * encodeByte of the animation.
	 */
	public final void bindProps(short[] props) {
		this.state = props;
		this.state[3] = 0;
		Effects.register(this);
		this.startX = this.state[8];
		this.startY = this.state[9];
		this.prepare();
		if (this.state.length > 15) {
			this.savedFlags = this.state[15];
			this.setMoveMode(this.savedFlags);
		} else {
			this.savedFlags = 0;
		}
		this.prevDir = dir = this.encodeByte(this.state[7]);
	}

	public void onInit() {
	}

	public void onReset() {
	}

	/**
	 * Copies state[10..13] into the shared buffer, so the result is valid only until the next
	 * call.
	 */
	public final short[] getBounds() {
		boundsBuf[0] = this.state[10];
		boundsBuf[1] = this.state[11];
		boundsBuf[2] = this.state[12];
		boundsBuf[3] = this.state[13];
		return this.boundsBuf;
	}

	/**
	 * Here the second argument is not stored and the third becomes moveTicks. Subclasses use the
	 * second one after calling this.
	 */
	public void attach(Actor parent, int ticks, int moveType, boolean isLoop) {
		this.moveTicks = moveType;
		this.loop = isLoop;
		this.parent = parent;
	}

	public void move() {
	}

	/**
	 * Only the first three arguments are stored here, into targetX, targetY and restFlags. extra2
	 * and autoStart are left to overriding methods.
	 */
	public void setup(short routeIdx, short waitReason, short extra1, short extra2, boolean autoStart, Actor parent) {
		this.parent = parent;
		this.targetX = routeIdx;
		this.targetY = waitReason;
		this.restFlags = extra1;
	}

	public final void setOwnerId(int value) {
		if (this.lastDir != value) {
			this.lastDir = value;
		}
	}

	public abstract void prepare();

	/**
	 * Restarting frameCount lets a phase count its ticks from zero.
	 */
	public void setPhase(short phase) {
		this.state[3] = phase;
		this.frameCount = 0;
	}

	public void setMoveMode(short state) {
		this.state[15] = state;
	}

	/**
	 * encodeShort maps the order to an animation, and a negative result leaves everything
	 * unchanged (NullActor always returns -1). Otherwise the order becomes dir and the animation
	 * restarts. The sprite's step sizes for that animation then update restX and restY, except
	 * where the sprite reports 127, which keeps the previous value.
	 */
	public void startAction(short order, short stepKind) {
		short dirValue = this.encodeShort(order);
		if (dirValue < 0) {
			return;
		}
		this.dir = (byte) order;
		this.setAnim(dirValue);
		Actor actor = this;
		if (this.getScene() != null) {
			short stepX = (short) actor.getScene().getStepX(actor.state[7]);
			short stepY = (short) actor.getScene().getStepY(actor.state[7]);
			if (stepX != 127) {
				actor.restX = stepX;
			}

			if (stepY != 127) {
				actor.restY = stepY;
			}
		}

	}

	public abstract short encodeShort(short stat);

	public abstract byte encodeByte(short index);

	public void setAnim(short anim) {
		this.state[7] = anim;
		this.animState[1] = 0;
		this.animState[0] = 0;
	}

	/**
	 * Returns null when state[6] is negative or the slot is empty. An exception during the lookup
	 * is printed, and scene is still null when it is returned.
	 */
	public Sprite getScene() {
		Sprite scene = null;

		try {
			int sceneIndex;
			if ((sceneIndex = this.state[6]) < 0) {
				return null;
			}

			if ((scene = Effects.sprites[sceneIndex]) == null) {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return scene;
	}

	public final boolean isAnimIdle() {
		return this.animState[0] == 0 && this.animState[1] == 0;
	}

	public final void setPosition(short x, short y) {
		this.state[8] = (x);
		this.state[9] = (y);
	}

	/**
	 * Advances the animation cursor unless flag 512 is set, no animation is chosen or no sprite is
	 * found.
	 */
	public final void refreshFrame() {
		if (this.testFlag(512)) {
			return;
		}

		short frame;
		if ((frame = this.state[7]) < 0) {
			return;
		}

		Sprite scene;
		if ((scene = this.getScene()) == null) {
			return;
		}

		scene.advanceCursor(frame, this.animState);
	}

	/**
	 * Pairs 0 with 1, 2 with 3, 4 with 7 and 5 with 6; any other value gives -1. In walk, 0 and 1
	 * move along x and 2 and 3 along y.
	 */
	public static final byte reverseDir(int dir) {
		switch (dir) {
		case 0:
			return 1;
		case 1:
			return 0;
		case 2:
			return 3;
		case 3:
			return 2;
		case 4:
			return 7;
		case 5:
			return 6;
		case 6:
			return 5;
		case 7:
			return 4;
		default:
			return -1;
		}
	}

	/**
	 * Takes sprite part 2 for the current frame. In move modes 0, 4 and 6, which draw also
	 * mirrors, it flips the box about the origin. For example, {3,0,10,5} gives toX = 13 and
	 * becomes {-10,0,-3,5}. The box is then moved to the world position.
	 */
	public final short[] getHitBox() {
		short[] hitBox = Effects.sprites[this.state[6]].getPartRegion((byte) 2, this.state[7], this.animState[0]);
		if (this.state[15] == 0 || this.state[15] == 4 || this.state[15] == 6) {
			short toX = (short) (hitBox[0] + hitBox[2]);
			if (toX < 0) {
				toX = (short) (-toX);
			}

			hitBox[0] -= toX;
			hitBox[2] -= toX;
		}

		GameUtil.moveRect(hitBox, this.state[8], this.state[9]);
		return hitBox;
	}

	/**
	 * Same steps as getHitBox, but for sprite part 1.
	 */
	public final short[] getBodyBox() {
		short[] bodyBox = Effects.sprites[this.state[6]].getPartRegion((byte) 1, this.state[7], this.animState[0]);
		if (this.state[15] == 0 || this.state[15] == 4 || this.state[15] == 6) {
			short toX = (short) (bodyBox[0] + bodyBox[2]);
			if (toX < 0) {
				toX = (short) (-toX);
			}

			bodyBox[0] -= toX;
			bodyBox[2] -= toX;
		}

		GameUtil.moveRect(bodyBox, this.state[8], this.state[9]);
		return bodyBox;
	}

	/**
	 * Throws when getScene returns null, because the nibble is read without a check.
	 */
	public final int getFrameValue() {
		int value = 0;
		short frame = this.state[7];
		short animIndex = this.animState[0];
		Sprite scene = this.getScene();
		value = scene.getNibble3(frame, animIndex);

		return value;
	}

	/**
	 * Tests only the other actor's position point against this actor's stored bounds, not against
	 * its boxes.
	 */
	public boolean overlaps(Actor other) {
		short[] box = this.getBounds();
		return GameUtil.isPointInRect(other.state[8], other.state[9], box[0], box[1], box[2], box[3]);
	}

	public boolean isTouching(Actor other) {
		return false;
	}

	/**
	 * Moves along one axis in slices of at most 4. A slice counts as blocked if the probed tile
	 * collides or, for the player, if the probe leaves the camera limits. A blocked slice adds
	 * nothing and ends the walk. For example, distance 10 gives slices 4, 4 and 2, and a wall on
	 * the second slice returns 4.
	 */
	public int walk(short direction, int distance) {
		short curX = this.cursorX = this.state[8];
		short curY = this.cursorY = this.state[9];
		pathSteps = distance;
		int moved = 0;
		while (pathSteps > 0) {
			int blocked = 0;

			int step;
			if (pathSteps >= 4) {
				step = 4;
				pathSteps -= 4;
			} else {
				step = pathSteps;
				pathSteps = 0;
			}

			this.shiftCursor(direction, step);
			if (Effects.tileMap.getCollision(this.cursorX, this.cursorY) != 0 && step > 0) {
				blocked = step;
			}

			// the player may not leave the camera limits
			if (this == Effects.player) {
				short[] bounds = Camera.getLimits();
				if (!GameUtil.isPointInRect(this.cursorX, this.cursorY, bounds[0], bounds[1], bounds[2], bounds[3])) {
					if (step > blocked) {
						blocked = step;
					}
				}
			}

			int advance = step - blocked;
			switch (direction) {
			case 0:
				curX -= advance;
				break;
			case 1:
				curX += advance;
				break;
			case 2:
				curY -= advance;
				break;
			case 3:
				curY += advance;
				break;
			}

			moved += advance;
			// The probe restarts from the accepted position, so the next slice is tested from
			// where the actor really is.
			this.cursorX = curX;
			this.cursorY = curY;
			if (blocked > 0) {
				pathSteps = 0;
			}
		}

		this.state[8] = (curX);
		this.state[9] = (curY);
		return moved;
	}

	/**
	 * dy is negated because screen y grows downward. Each step is at most 4 pixels along the
	 * dominant axis, and the <<8 and >>8 cancel out. For example, dx = 12 and dy = 5 give 3 steps
	 * with stepX 4 and stepY 1. No collision is checked, and the method always returns 0.
	 */
	public final int moveToward(int angle, int speed) {
		int dx = GameUtil.cos(speed, angle);
		int dy = -GameUtil.sin(speed, angle);
		short curX = this.state[8];
		short curY = this.state[9];
		int x = curX;
		int y = curY;
		int lastX = curX;
		int lastY = curY;
		int steps;
		int stepX;
		int stepY;
		if (Math.abs(dx) < 4 && Math.abs(dy) < 4) {
			steps = 1;
			stepX = dx;
			stepY = dy;
		} else {
			steps = ((Math.abs(dx) > Math.abs(dy) ? Math.abs(dx) : Math.abs(dy)) << 8) / 4 >> 8;
			stepX = (dx << 8) / steps >> 8;
			stepY = (dy << 8) / steps >> 8;
		}

		for (int i = 0; i < steps; ++i) {
			try {
				if (Math.abs(stepX) >= Math.abs(stepY)) {
					x += stepX;
					// The other coordinate is rebuilt from GameUtil.tan, used as a value scaled by
					// 4096. Angles 90 and 270 are skipped here.
					if (angle != 90 && angle != 270) {
						y = (((-(x - curX)) * GameUtil.tan(angle)) >> 12) + curY;
					}
				} else {
					y += stepY;
					if (angle != 90 && angle != 270) {
						x = (((-(y - curY) << 16) / GameUtil.tan(angle)) >> 4) + curX;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// The body box result is not used.
			this.getBodyBox();
			lastX = x;
			lastY = y;
		}

		this.setPosition((short) lastX, (short) lastY);
		return 0;
	}

	/**
	 * Moves only the probe, not state[8] and state[9]. A direction outside 0 to 3 leaves it
	 * unchanged.
	 */
	public final void shiftCursor(int dir, int amount) {
		switch (dir) {
		case 0:
			this.cursorX -= amount;
			break;
		case 1:
			this.cursorX += amount;
			break;
		case 2:
			this.cursorY -= amount;
			break;
		case 3:
			this.cursorY += amount;
			break;
		default:
			return;
		}

	}

	/**
	 * Gives false when either rectangle is null.
	 */
	public final boolean intersects(short[] other) {
		short[] bodyBox = this.getBodyBox();
		byte hit;
		if (other != null && bodyBox != null) {
			hit = GameUtil.rectsIntersect(bodyBox, other) ? (byte) 1 : (byte) 0;
		} else {
			hit = 0;
		}

		return hit != 0;
	}

	/**
	 * The write order must match load field for field; fields not listed here are not written.
	 */
	public void save(DataOutputStream out) throws IOException {
		GameUtil.writeShorts(this.state, out);
		GameUtil.writeInts(this.stats, out);
		out.writeBoolean(this.waiting);
		out.writeInt(this.waitTicks);
		out.writeInt(this.routeIndex);
		out.writeInt(this.subIndex);
		out.writeInt(this.waypoint);
		GameUtil.writeByteArrays(this.routes, out);
		out.writeShort(this.saveTag);
		Log.write("actor " + this.state[1] + " save.");
	}

	/**
	 * Assigns a new array to state in place of the one bound by bindProps, without calling
	 * bindProps again.
	 */
	public void load(DataInputStream in) throws IOException {
		this.state = GameUtil.readShorts(in);
		this.stats = GameUtil.readInts(in);
		this.waiting = in.readBoolean();
		this.waitTicks = in.readInt();
		this.routeIndex = in.readInt();
		this.subIndex = in.readInt();
		this.waypoint = in.readInt();
		this.routes = GameUtil.readByteArrays(in);
		this.saveTag = in.readShort();
		Log.write("actor " + this.state[1] + " parse.");
	}

	/**
	 * Route scripting is skipped while state[5] is negative or Effects is paused, but runStep
	 * always runs. While waiting, waitTicks counts down to release the actor. With no timer,
	 * waiting stays true until other code clears it, as BattleActor.move and tickTimer do for
	 * their parent. An unfinished route stores Effects.nextRoute and nextWaypoint as its resume
	 * point.
	 */
	public final boolean update() {
		++this.frameCount;
		Actor actor = this;

		boolean stop;
		if (this.state[5] >= 0 && !Effects.isPaused()) {
			if (actor.waiting) {
				if (actor.waitTicks > 0) {
					--actor.waitTicks;
					if (actor.waitTicks <= 0) {
						actor.waiting = false;
					}
				}
			} else {
				int routeIndex;
				// Both indices at -1 means no route is in progress, so a new one is looked up.
				if (actor.routeIndex == -1 && actor.subIndex == -1) {
					if ((routeIndex = Effects.findRoute(actor)) >= 0) {
						actor.routeIndex = routeIndex;
						Effects.startRoute(actor, actor.routes[routeIndex]);
						Effects.activate(actor);
						if (Effects.isRouteDone()) {
							actor.routeIndex = -1;
							Effects.release(actor);
						} else {
							actor.waiting = true;
							actor.subIndex = Effects.nextRoute;
							actor.waypoint = Effects.nextWaypoint;
						}
					}
				} else {
					Effects.resumeRoute(actor, actor.routes[actor.routeIndex], actor.subIndex, actor.waypoint);
					actor.subIndex = -1;
					actor.waypoint = -1;
					if (Effects.isRouteDone()) {
						actor.routeIndex = -1;
						Effects.release(actor);
					} else {
						actor.waiting = true;
						actor.subIndex = Effects.nextRoute;
						actor.waypoint = Effects.nextWaypoint;
					}
				}
			}
		}

		if (this.runStep(this.state[3])) {
			stop = true;
		} else {
			stop = false;
		}

		return stop;
	}

	public abstract boolean runStep(short i);

	public void afterUpdate() {
	}

	/**
	 * tmpPos[0] serves as the frame index, as animState[0] does in draw, and is kept separate from
	 * the actor's own animation. The effect is drawn 60 pixels above the actor and never mirrored.
	 */
	public final void drawEffect(Graphics g, Sprite scene, short frame) {
		short x = 0;
		scene.advanceCursor(frame, this.tmpPos);
		x = this.tmpPos[0];
		scene.draw(g, frame, x, this.state[8] - Camera.getX(), this.state[9] - Camera.getY() - 60, false);
	}

	/**
	 * Type flag 32 selects drawWithOffsets. Move modes 0, 4 and 6 draw mirrored. Animation
	 * advances only when debugDraw is set, so clearing it stops draw from moving animations on.
	 */
	public void draw(Graphics g, int x, int y) {
		Sprite scene = this.getScene();
		boolean mirror = false;
		try {
			if (!this.hasFlag(32)) {
				try {
					mirror = this.state[15] == 0 || this.state[15] == 4 || this.state[15] == 6;
					scene.draw(g, this.state[7], this.animState[0], x, y, mirror);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				scene.drawWithOffsets(g, this.state[7], this.animState[0], x, y, (this.state[15] == 0 || this.state[15] == 4 || this.state[15] == 6), null);
			}

			if (debugDraw) {
				this.refreshFrame();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void renderMarker(Graphics g, int[] r, boolean flag) {
	}

}
