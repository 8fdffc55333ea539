/*
 * Draws horizontally repeating sprite strips and moves their scroll offset each frame. add builds
 * a task from a short record and inserts it into one shared static Vector kept in ascending
 * priority. updateAndDraw draws every task of the given stage, then scrolls it by a fixed step in
 * mode 1 or by the horizontal movement of the camera or an actor in mode 2. scroll wraps the
 * offset so the copies keep covering the 240-pixel width.
 */
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollLayer {
	private static Vector tasks = new Vector();
	private int actorId;
	private int step;
	private int cellSize;
	private int phase;
	private int baseY;
	private int setIndex;
	private int frameId;
	private int priority;
	private int mode;
	private int stage;
	private int offset;
	private int count;
	/**
	 * Cursor handed to advanceCursor between copies; it is never reset, so it carries over from
	 * frame to frame.
	 */
	private short[] pos = new short[2];
	private boolean reverse;
	/**
	 * Last sampled x of the tracked camera or actor; -1 until the first sample in mode 2.
	 */
	private int lastPos = -1;
	/**
	 * Movement not yet turned into whole scroll pixels.
	 */
	private int accum;

	private ScrollLayer() {
	}

	public static void add(short[] info) {
		ScrollLayer task;
		(task = new ScrollLayer()).step = info[18];
		task.cellSize = info[19];
		task.phase = 0;
		task.baseY = info[9];
		task.setIndex = info[6];
		task.frameId = info[7];
		task.mode = info[16];
		task.stage = info[17];
		task.priority = info[15];
		task.actorId = info[21];
		task.reverse = info[22] == 1;
		int index = 0;
		boolean inserted = false;

		// keep the list sorted by ascending priority
		for (Enumeration e = tasks.elements(); e.hasMoreElements(); index++) {
			ScrollLayer other;
			// Strict less-than places a new task after existing tasks of equal priority.
			if (task.priority < (other = (ScrollLayer)e.nextElement()).priority) {
				tasks.insertElementAt(task, index);
				inserted = true;
				break;
			}
		}

		// Empty list or no higher priority found: append at the end.
		if (!inserted) {
			tasks.addElement(task);
		}
	}

	public static void clearAll() {
		tasks.removeAllElements();
	}

	public static void updateAndDraw(Graphics g, int stage) {
		Enumeration e = tasks.elements();

		while (e.hasMoreElements()) {
			ScrollLayer task;
			if ((task = (ScrollLayer)e.nextElement()).stage != stage) {
				continue;
			}

			if (task.setIndex < 0) {
				continue;
			}

			Sprite sprite = Effects.sprites[task.setIndex];
			// enough copies to cover the 240-pixel screen width, plus one
			task.count = 240 / task.cellSize + (240 % task.cellSize > 0 ? 1 : 0) + 1;

			for (int i = 0; i < task.count; i++) {
				// Copies sit cellSize apart starting at offset; y is the fixed baseY shifted by
				// the camera.
				sprite.draw(g, task.frameId, task.pos[0], task.cellSize * i + task.offset, task.baseY - Camera.getY(), false);
				sprite.advanceCursor((short)task.frameId, task.pos);
			}

			switch (task.mode) {
				case 1:
					task.scroll(task.step);
					break;
				case 2:
					boolean followCamera = false;
					Actor actor = null;
					if (task.actorId == 0) {
						followCamera = true;
					} else {
						actor = Effects.actors[task.actorId];
					}

					if (actor == null && !followCamera) {
						break;
					}

					// The first sample only records the position, so no delta is measured from the
					// -1 start value.
					if (task.lastPos < 0) {
						task.lastPos = followCamera ? Camera.getX() : (int)actor.state[8];
						break;
					}

					int current = followCamera ? Camera.getX() : (int)actor.state[8];
					int delta = current - task.lastPos;
					task.lastPos = current;
					task.accum += delta;
					if (task.step >= 0) {
						// positive step: scroll one pixel per step units moved
						if (Math.abs(task.accum) >= task.step) {
							// Example: step 4, accum 10 scrolls 2 and leaves 10 % 4 = 2; accum -10
							// scrolls -2 and leaves -2.
							task.scroll(task.reverse ? -task.accum / task.step : task.accum / task.step);
							task.accum %= task.step;
						}
					} else {
						// negative step: scroll by a multiple of the movement
						task.scroll(task.reverse ? -task.accum * -task.step : task.accum * -task.step);
						task.accum = 0;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Forward moves wrap offset into -cellSize..-1, e.g. cellSize 32 and offset 5 give -27.
	 * Backward moves realign once the strip's right edge falls short of 240: count 9, cellSize 32,
	 * offset -50 gives right 238 and new offset -18.
	 */
	private void scroll(int step) {
		this.offset += step;
		if (step >= 0) {
			if (this.offset > 0) {
				this.offset = this.offset % this.cellSize - this.cellSize;
			}
		} else {
			int right;
			if ((right = this.offset + this.count * this.cellSize) < 240) {
				this.offset = 240 - (240 - right) % this.cellSize + this.cellSize - this.count * this.cellSize;
			}
		}
	}
}
