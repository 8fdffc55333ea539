/*
 * Moves a selection cursor over a static, shared list of actors kept sorted by state[1]. In phase
 * 0, held keys walk the cursor four units per step. The first member with flag 16 under the cursor
 * is highlighted with action 1 while the previous one returns to action 0, and a press matching
 * mask 16512 starts action 1 and phase 1. Phase 1 waits for the animation to finish, then writes
 * the chosen member's state[1] into variable 76 and returns to phase 0.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class UnitGroup extends Actor
{
	public final void prepare() 
	{
		return;
	}
	
	public final short encodeShort(short index) 
	{
		return index;
	}
	
	public final byte encodeByte(short index) 
	{
		return (byte)index;
	}
	
	/**
	 * Index of the highlighted member, with -1 meaning none. Because it is a byte field, it starts
	 * at 0 before any selection.
	 */
	private byte selected;
	
	public final boolean runStep(short phase) 
	{
		UnitGroup unit;
		Actor ani;
		Actor tar;
		Actor oob;
		boolean enabled;
		unit = null;
		ani = null;
		tar = null;
		oob = null;
		enabled = false;
		switch(phase) 
		{
			default:
				break;
			case 0:
				unit = this;
				// Walk directions: 0 decreases x, 1 increases x, 2 decreases y, and 3 increases y.
				if(KeyState.isHeld(4)) {
					unit.walk((short)0,4);
				}else if(KeyState.isHeld(8)) {
					unit.walk((short)1,4);
				}else if(KeyState.isHeld(1)) {
					unit.walk((short)2,4);
				}else if(KeyState.isHeld(2)) {
					unit.walk((short)3,4);
				}else if(KeyState.isPressed(16512)) {
					KeyState.reset();
					if(unit.selected >= 0 
							&& (ani = (Actor)members.elementAt(unit.selected)).testFlag(16)) 
					{
						unit.setPhase((short)1);
						unit.startAction((short)1, unit.state[15]);
					}
				}
				enabled = false;
				// Only the first overlapping member with flag 16 counts; leaving every member
				// deselects the old one.
				for(int i = 0; i < members.size(); i++) 
				{
					if((ani = (Actor)members.elementAt(i)).testFlag(16) 
							&& ani.overlaps(unit)) {
						if(unit.selected != i) 
						{
							if(unit.selected >= 0) 
							{
								(tar = (Actor)members.elementAt(unit.selected)).startAction((short)0, (short)1);
								unit.selected = (byte)i;
								(tar = (Actor)members.elementAt(unit.selected)).startAction((short)1, (short)1);
							}else{
								unit.selected = (byte)i;
								(tar = (Actor)members.elementAt(unit.selected)).startAction((short)1, (short)1);
							}
						}
						enabled = true;
						break;
					}
				}
				if(!enabled && unit.selected >= 0) 
				{
					(oob = (Actor)members.elementAt(unit.selected)).startAction((short)0, (short)1);
					unit.selected = -1;
					return false;
				}
				break;
			case 1:
				unit = this;
				if(unit.isAnimIdle()) 
				{
					Effects.setVar(76,((Actor)members.elementAt(unit.selected)).state[1]);
					unit.setPhase((short)0);
					unit.startAction((short)0, unit.state[15]);
				}
				break;
		}
		return false;
	}
	
	private static int cursorSteps;
	
	public final int walk(short dir, int maxSteps) 
	{
		short[] bbox;
		short nextX;
		short nextY;
		int totalMoved;
		int stepsLeft;
		int moved;
		int mask;
		cursorX = nextX = state[8];
		cursorY = nextY = state[9];
		cursorSteps = maxSteps;
		moved = 0;
		totalMoved = 0;
		stepsLeft = 0;
		while(cursorSteps > 0) 
		{
			mask = 0;
			// Moves in chunks of at most four. A chunk whose probe point hits a collision tile, or
			// which takes the player outside the camera limits, is undone entirely and ends the
			// walk. For example, maxSteps 10 splits into 4, 4, 2, and a wall in the second chunk
			// returns 4.
			if(cursorSteps >= 4) 
			{
				moved = 4;
				cursorSteps -= 4;
			}else{
				moved = cursorSteps;
				cursorSteps = 0;
			}
			shiftCursor(dir,moved);
			switch(dir) 
			{
				case 0:
					// Probe points sit 15 to the left, 10 to the right, 15 below or 25 above the
					// position, depending on direction.
					if(Effects.tileMap.getCollision(cursorX - 15,cursorY) != 0 
						&& (stepsLeft = moved) > 0) 
					{
						mask = stepsLeft;
					}
					break;
				case 1:
					if(Effects.tileMap.getCollision(cursorX + 10,cursorY) != 0
						&& (stepsLeft = moved) > 0) 
					{
						mask = stepsLeft;
					}
					break;
				case 3:
					if(Effects.tileMap.getCollision(cursorX,cursorY + 15) != 0
						&& (stepsLeft = moved) > 0) 
					{
						mask = stepsLeft;
					}
					break;
				default:
					if(Effects.tileMap.getCollision(cursorX,cursorY - 25) != 0
						&& (stepsLeft = moved) > 0) 
					{
						mask = stepsLeft;
					}
					break;
			}
			if(this == Effects.player) 
			{
				bbox = Camera.getLimits();
				if(!GameUtil.isPointInRect(cursorX, cursorY,
						bbox[0], bbox[1], bbox[2], bbox[3]) && (stepsLeft = moved) > mask) {
					mask = stepsLeft;
				}
			}
			stepsLeft = moved - mask;
			switch(dir) {
			case 0:
				nextX -= stepsLeft;
				break;
			case 1:
				nextX += stepsLeft;
				break;
			case 2:
				nextY -= stepsLeft;
				break;
			case 3:
				nextY += stepsLeft;
				break;
			}
			totalMoved += stepsLeft;
			cursorX = nextX;
			cursorY = nextY;
			// stop once anything blocked this step
			if(mask > 0) {
				cursorSteps = 0;
			}
		}
		state[8] = nextX;
		state[9] = nextY;
		return totalMoved;
	}
	
	public final void selectUnit(Actor unit) 
	{
		Actor tar;
		int idx;
		Enumeration iter;
		if(unit == null) {
			return;
		}
		idx = 0;
		iter = members.elements();
		while(iter.hasMoreElements()) 
		{
			(tar = (Actor)iter.nextElement()).startAction((short)0, tar.state[15]);
		}
		// A unit that is not in members sets selected to -1 while still being highlighted.
		idx = (byte)members.indexOf(unit);
		unit.startAction((short)1, unit.state[15]);
		state[8] = unit.state[8];
		state[9] = unit.state[9];
		selected = (byte)idx;
	}
	
	private static Vector members;
	
	public static void clearUnits() {
		members.removeAllElements();
	}
	
	public static void addUnit(Actor unit) 
	{
		int idx;
		boolean isTarget;
		Actor tar;
		Enumeration iter;
		if(unit == null) {
			return;
		}
		idx = 0;
		isTarget = false;
		iter = members.elements();
		while(iter.hasMoreElements()) 
		{
			// Insertion keeps ascending state[1] order, and a unit whose state[1] is already
			// present is not added. With 2 and 5 present, 4 goes in at index 1 and another 5 is
			// dropped.
			if((tar = (Actor)iter.nextElement()).state[1] == unit.state[1]) 
			{
				isTarget = true;
				break;
			}
			if(tar.state[1] > unit.state[1]) 
			{
				members.insertElementAt(unit, idx);
				isTarget = true;
				break;
			}
			++idx;
		}
		if(!isTarget) {
			members.addElement(unit);
		}
	}
	
	public static Actor getUnit(int idx) 
	{
		// Out-of-range indexes, including -1, return null.
		if(idx < 0 || idx >= members.size()) {
			return null;
		}
		return (Actor)members.elementAt(idx);
	}
	
	static 
	{
		members = new Vector();
	}
}
