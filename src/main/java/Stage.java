/*
 * Runs a triggered encounter. In phase 0 it waits until the player overlaps it; onInit then
 * activates the enemies named by stats[1], [3], [5] and [7] plus all of extraUnits, switches the
 * camera to stats[9] and sets variable stats[11]. Phase 1 reactivates enemies flagged 256 while
 * respawns remain. Once every filled slot is flagged 256 with none left, it resets them, switches
 * the camera to stats[10], sets variable stats[13] and returns to phase 0.
 */
import java.util.Enumeration;
import java.util.Vector;

public final class Stage extends Actor 
{
	private Enemy units[];
	private byte respawnsLeft[];
	
	public Vector extraUnits = new Vector();
	
	public final void prepare() 
	{
		stats = new int[15];
		stats[1] = state[17];
		stats[2] = state[18];
		stats[3] = state[19];
		stats[4] = state[20];
		stats[5] = state[21];
		stats[6] = state[22];
		stats[7] = state[23];
		stats[8] = state[24];
		stats[13] = state[29];
		stats[14] = state[30];
		stats[9] = state[25];
		stats[10] = state[26];
		stats[11] = state[27];
		stats[12] = state[28];
		setPhase((short)0);
	}
	
	public final short encodeShort(short index) 
	{
		return 0;
	}
	public final byte encodeByte(short index) 
	{
		return 0;
	}
	
	public final boolean runStep(short phase) 
	{
		Stage self;
		Camera cam;
		int enabled;
		self = this;
		switch(phase) 
		{
			case 0:
				if(self.overlaps(PlayerUnit.instance)) {
					self.onInit();
				}
				return true;
			case 1:
				enabled = 1;
				for(int i = 0; i < self.units.length; i++) 
				{
					if(self.units[i] == null) {
						continue;
					}
					if(!self.units[i].testFlag(256)) {
						enabled = 0;
					}else if(self.respawnsLeft[i] > 0) {
						enabled = 0;
						self.units[i].onInit();
						self.units[i].setFlags(8);
						self.units[i].setFlags(16);
						self.units[i].clearFlags(128);
						self.units[i].clearFlags(256);
						self.respawnsLeft[i]--;
					}
				}
				if(enabled != 0) 
				{
					self.onReset();
					// stats[10] must name a Camera or nothing; null makes setCurrent fall back to
					// the view rectangle.
					Camera.setCurrent(cam = (Camera)Effects.lookup(self.stats[10]), false);
					self.setPhase((short)0);
					Effects.setVar(self.stats[13], self.stats[14]);
				}
				return true;
		}
		return false;
	}
	
	public final void onInit() 
	{
		Stage self;
		Enemy unit;
		Camera cam;
		int index;
		Enumeration iter;
		self = this;
		index = 4;
		unit = null;
		setFlags(8);
		setPhase((short)1);
		self.units = new Enemy[4 + self.extraUnits.size()];
		self.respawnsLeft = new byte[4 + self.extraUnits.size()];
		// Odd stats entries hold enemy ids, and the even entry after each holds its respawn count,
		// mapped to slots 0 to 3 by (i - 1) / 2. For example, stats[5] fills slot 2 with stats[6]
		// respawns. Ids that do not resolve to an Enemy leave a null slot, which phase 1 skips.
		for(int i = 1; i <= 8; i += 2) 
		{
			if(Effects.lookup(self.stats[i]) == null
					|| !(Effects.lookup(self.stats[i]) instanceof Enemy)) {
				continue;
			}
			(unit = (Enemy)Effects.lookup(self.stats[i])).clearFlags(256);
			unit.setFlags(8);
			unit.setFlags(16);
			unit.stats[2] = unit.stats[1];
			unit.stats[4] = unit.stats[3];
			self.units[(i - 1) / 2] = unit;
			self.respawnsLeft[(i - 1) / 2] = (byte)self.stats[i + 1];
		}
		iter = self.extraUnits.elements();
		while(iter.hasMoreElements()) 
		{
			(unit = (Enemy)iter.nextElement()).clearFlags(256);
			unit.setFlags(8);
			unit.setFlags(16);
			unit.stats[2] = unit.stats[1];
			unit.stats[4] = unit.stats[3];
			self.units[index] = unit;
			self.respawnsLeft[index++] = 0;
		}
		Effects.setVar(stats[11], stats[12]);
		Camera.setCurrent(cam = (Camera)Effects.lookup(stats[9]), false);
		Effect.spawn(Effects.systemEffectSprite, (short)7, (short)120, (short)160, (short)100, 1, false);
	}
	
	public final void onReset() 
	{
		Stage self;
		self = this;
		for(int i = 0; i < self.units.length; i++) 
		{
			if(self.units[i] != null) {
				self.units[i].onReset();
			}
		}
		clearFlags(8);
		clearFlags(16);
	}
}
