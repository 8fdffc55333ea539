/**
 * When the minion-activating skill ends, saves the boss position, moves it to -100, -100, clears
 * flag 16 and waits in phase 13. Each phase 13 step checks the minions. Once all that exist carry
 * flag 256, the boss returns to the saved spot with move mode set by the player's side, sets flag
 * 16 and enters phase 12.
 */
public final class HidingBoss extends Unit 
{
	private short savedX;
	private short savedY;
	
	public final boolean runStep(short phase) 
	{
		HidingBoss unit;
		Actor ani;
		boolean go;
		unit = null;
		go = false;
		if(!super.runStep(phase))
		{
			switch(phase) 
			{
				case 13:
					go = true;
					unit = this;
					for(int i = 0; i < unit.minionIds.length; i++) 
					{
						if((ani = Effects.lookup(unit.minionIds[i])) != null 
								&& !ani.testFlag(256)) {
							go = false;
							break;
						}
					}
					if(go) 
					{
						unit.setPosition(unit.savedX, unit.savedY);
						unit.setFlags(16);
						if(PlayerUnit.instance.state[8] >= unit.state[8]) {
							unit.setMoveMode((short)1);
						}else{
							unit.setMoveMode((short)0);
						}
						unit.startAction((short)14, unit.state[15]);
						unit.setPhase((short)12);
					}
					return true;
			}
		}
		return false;
	}
	
	protected final void endSkill() 
	{
		boolean isFirst;
		// Read before super.endSkill, which clears summonOnSkillEnd.
		isFirst = isAnimIdle() && frameCount > 1 && summonOnSkillEnd;
		super.endSkill();
		if(isFirst) 
		{
			startAction((short)0, state[15]);
			setPhase((short)13);
			clearFlags(16);
			savedX = state[8];
			savedY = state[9];
			setPosition((short)(-100),(short)(-100));
		}
	}
}
