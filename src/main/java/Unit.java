/*
 * An enemy that, on each hit, may fire a slot skill with a rising chance. In pickAction it fires
 * skill 19 once as health falls past 80, 50 and 30 percent of stats[1]. That skill sets
 * summonOnSkillEnd, and endSkill then activates each minion from minionIds that is flagged neither
 * 8 nor 16. Otherwise pickAction faces the player along the larger axis and picks action 2 for a
 * contact skill, 3 at close range, or 1; the first choice set wins.
 */
import javax.microedition.lcdui.Graphics;

public class Unit extends Enemy
{
	protected short minionIds[];
	private Skill target;
	
	private byte rageThresholds[][] = { {80,0},{50,0},{30,0}, };
	
	protected boolean summonOnSkillEnd;
	
	
	public final void prepare() 
	{
		stats = new int[19];
		if(state[17] == 1) 
		{
			GameData.loadEnemyStats(this);
		}else{
			stats[2] = stats[1] = 100;
			stats[4] = stats[3] = 100;
			stats[5] = stats[6] = stats[7] = stats[8] = 10;
		}
		stats[15] = state[22];
		stats[14] = state[21];
		stats[13] = state[20];
		stats[12] = state[19];
		stats[17] = state[25];
		stats[16] = state[23];
		stats[18] = state[24];
		minionIds = new short[4];
		minionIds[0] = state[27];
		minionIds[1] = state[28];
		minionIds[2] = state[29];
		minionIds[3] = state[30];
	}
	
	protected final void onHit(BattleActor actor) 
	{
		super.onHit(actor);
		for(int i = 0; i < skillParams.length; i++)
		{
			// The chance for each slot is the base skillParams[i][0] plus an accumulator [i][2],
			// which grows by [i][1] on each miss and resets on success. With {10, 5, 0}, the rolls
			// are 10, 15, then 20 percent until one hits. Only the first successful slot fires.
			if(GameUtil.rollPercent(skillParams[i][0] + skillParams[i][2])) {
				target = skillSlots[i];
				skillParams[i][2] = 0;
				break;
			}else{
				skillParams[i][2] += skillParams[i][1];
			}
		}
		if(target != null) 
		{
			useSkill(target);
			setPhase((short)4);
			target = null;
			tag = -1;
		}
	}
	
	protected void endSkill() 
	{
		if(isAnimIdle() && frameCount > 1 && summonOnSkillEnd) 
		{
			summonOnSkillEnd = false;
			for(int i = 0; i < minionIds.length; i++) 
			{
				Actor ani;
				if((ani = Effects.lookup(minionIds[i])) == null 
						|| (ani.testFlag(8) || ani.testFlag(16))) {
					continue;
				}
					ani.onInit();
					ani.setFlags(8);
					ani.setFlags(16);
					ani.clearFlags(256);
					ani.clearFlags(128);
			}
		}
		super.endSkill();
	}
	
	protected final void endHurt() 
	{
		if(isAnimIdle() && frameCount > 1) 
		{
			switch(dir) 
			{
				case 4:
				case 5:
				case 6:
					setPhase((short)0);
					startAction((short)0, state[15]);
					return;
				case 7:
					setPhase((short)6);
					startAction((short)8, state[15]);
					return;
				default:
					System.out.println("warn!!!");
			}
		}
	}
	
	protected final void pickAction() 
	{
		int dist;
		int diffX;
		int diffY;
		Actor unit;
		unit = PlayerUnit.instance;
		action = 0;
		diffX = Math.abs(unit.state[8] - state[8]);
		diffY = Math.abs(unit.state[9] - state[9]);
		if(diffX >= diffY) 
		{
			if(state[8] < unit.state[8]) {
				facing = 1;
			}else{
				facing = 0;
			}
		}else if(state[9] < unit.state[9]) {
			facing = 3;
		}else{
			facing = 2;
		}
		dist = GameUtil.approxHypot(diffX,diffY);
		for(int i = 0; i < rageThresholds.length; i++) 
		{
			// Thresholds are checked in order, each fires once per unit, and at most one fires per
			// call. With stats[1] 200 and stats[2] 100, the first call fires the 80 entry (100 <=
			// 160) and the next call fires the 50 entry (100 <= 100).
			if(rageThresholds[i][1] == 0 
					&& stats[2] <= (rageThresholds[i][0] * stats[1]) / 100) 
			{
				rageThresholds[i][1] = 1;
				useSkill(new Skill(19));
				setPhase((short)4);
				summonOnSkillEnd = true;
				return;
			}
		}
		if(cooldown <= 0 && isTouching(unit)) {
			if(GameUtil.rollPercent(stats[15])) {
				tag = (byte)GameUtil.pickWeighted(skillWeights);
				if(tag >= 0) {
					action = action != 0 ? action : (byte)2;
				}
			}
		}
		// Inside range stats[18], action 3 is always picked when dist is under 16, and otherwise
		// with chance state[26].
		if(dist < stats[18]) 
		{
			if(dist < 16) {
				action = action != 0 ? action : (byte)3;
			}else if(GameUtil.rollPercent(state[26])) {
				action = action != 0 ? action : (byte)3;
			}
		}
		action = action != 0 ? action : (byte)1;
	}
	
	public final void renderMarker(Graphics g, int yOff[], boolean flag) 
	{
		Sprite map;
		if((map = getScene()) == null) {
			return;
		}
		if(!flag) {
			map.draw(g, 11, 0, yOff[1],
					yOff[2] + yOff[4], flag);
		}else{
			map.draw(g, 11, 0, yOff[1] + yOff[3],
					yOff[2] + yOff[4], flag);
		}
	}
}
