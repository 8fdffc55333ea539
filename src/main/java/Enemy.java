/*
 * Runs one enemy's battle behavior each step. runStep ticks the skill cooldown, calls pickAction
 * to aim at PlayerUnit.instance and choose action 1, 2 (skill slot in tag) or 3, then dispatches
 * on the step code. Idle handlers switch phase and start the matching animation. prepare and
 * onInit load stats and up to four weighted skills from state slots. onHit applies damage and
 * picks a hurt animation; phases 6 to 8 handle defeat, dropping orbs and granting experience that
 * may level up the player.
 */
import javax.microedition.lcdui.Graphics;

public class Enemy extends BattleActor
{
	/**
	 * Set by pickAction on every runStep and read by the idle handlers for steps 0, 2 and 11.
	 */
	protected byte action;
	/**
	 * Side toward the player: 0 or 1 on the x axis (1 when the player has the larger x), 2 or 3 on
	 * the y axis (3 when the player has the larger y); it is compared with state[15] to turn.
	 */
	protected short facing;
	/**
	 * Steps left before pickAction may choose a skill; endSkill reloads it from stats[17] and each
	 * runStep lowers it by one.
	 */
	protected int cooldown;

	/**
	 * Slot i pairs skills[i] with skillWeights[i]; pickWeighted over the weights yields the slot
	 * stored in tag.
	 */
	protected Skill[] skills = new Skill[4];
	protected int[] skillWeights = new int[4];

	protected Skill[] skillSlots;
	protected int[][] skillParams;

	/**
	 * Returns true for step codes 0, 1, 2 and 4 to 12 and false for 3 or any other value;
	 * cooldown, action and movement are updated before the switch whatever the code.
	 */
	public boolean runStep(short step) {
		if (cooldown > 0) {
			cooldown -= 1;
		}

		pickAction();

		short d = state[15];
		// Pending displacement is applied only along the current axis; a negative amount walks the
		// reverse way, e.g. restX = -3 with state[15] = 1 walks reverseDir(1) for 3.
		if ((Math.abs(restX) > 0) && ((d == 0) || (d == 1))) {
			if (restX > 0)
				walk(state[15], restX);
			else if (restX < 0) {
				walk(Actor.reverseDir(state[15]), -restX);
			}
		}
		if ((Math.abs(restY) > 0) && ((d == 2) || (d == 3))) {
			if (restY > 0)
				walk(state[15], restY);
			else if (restY < 0) {
				walk(Actor.reverseDir(state[15]), -restY);
			}
		}
		int i;
		// A nonzero value from the scene for state[7] and animState[0] moves the actor just like
		// restX and restY.
		if ((i = getScene().getNibble2(state[7], animState[0])) != 0) {
			if (i > 0)
				walk(state[15], i);
			else if (i < 0) {
				walk(Actor.reverseDir(state[15]), -i);
			}
		}
		updateState();
		switch (step) {
			case 0: {
				// Acts only once the animation is idle: first turns toward facing, then leaves
				// phase 0 for 2, 4 (after starting skill tag) or 11 according to action.
				if (isAnimIdle()) {
					if (facing != state[15]) {
						setMoveMode(facing);
						startAction((short) dir, state[15]);
					}
					switch (action) {
						case 1:
							setPhase((short) 2);
							startAction((short) 1, state[15]);
							break;
						case 2:
							startSkill(tag);
							setPhase((short) 4);
							break;
						case 3:
							setPhase((short) 11);
							startAction((short) 2, state[15]);
							break;
						default:
							break;
					}
				}
				return true;
			}
			case 1:
				return true;
			// Same as step 0, but action 1 keeps phase 2.
			case 2: {
				if (isAnimIdle()) {
					if (facing != state[15]) {
						setMoveMode(facing);
						startAction((short) dir, state[15]);
					}
					switch (action) {
						case 0:
							setPhase((short) 0);
							startAction((short) 0, state[15]);
							break;
						case 2:
							startSkill(tag);
							setPhase((short) 4);
							break;
						case 3:
							setPhase((short) 11);
							startAction((short) 2, state[15]);
							break;
						default:
							break;
					}
				}
				return true;
			}
			case 4:
				endSkill();
				return true;
			case 5:
				endHurt();
				return true;
			// Flag 128 is set by onHit when stats[2] drops to 0 or below, so a defeated enemy goes
			// to phase 8 and any other goes to phase 7.
			case 6: {
				Actor a = this;
				if (a.isAnimIdle()) {
					if (a.testFlag(128)) {
						a.setPhase((short) 8);
						a.startAction((short) 10, a.state[15]);
					} else {
						a.setPhase((short) 7);
						a.startAction((short) 9, a.state[15]);
					}

				}

				return true;
			}
			case 7: {
				Actor a = this;
				if (a.isAnimIdle()) {
					a.setPhase((short) 0);
					a.startAction((short) 0, a.state[15]);
				}

				return true;
			}
			case 8: {
				Actor a = this;
				if (a.isAnimIdle()) {
					a.setFlags(256);
					a.clearFlags(128);
					a.clearFlags(16);
					a.clearFlags(8);
					a.setPhase((short) 0);
					a.startAction((short) 0, a.state[15]);
					// Drops stats[12] orbs, then adds exp with a percent bonus: stats[13] = 50 and
					// player bonus 20 add 50 + 50*20/100 = 60 (integer division truncates).
					for (int i1 = 0; i1 < a.stats[12]; i1++) {
						SoulOrb.spawn(a);
					}
					int exp = a.stats[13];
					PlayerUnit player = PlayerUnit.instance;
					player.stats[10] += exp + exp * player.stats[14] / 100;
					int n;
					// A negative role index gives n = -1, which never exceeds the current level.
					if (player.stats[0] < 0) {
						n = -1;
					} else {
						int level = player.stats[9];
						// Climbs from the current level while a higher row exists and the
						// experience exceeds that level's threshold, so several levels can be
						// gained at once.
						for (; level < GameData.roleLevelUps[player.stats[0]].length - 1
								&& player.stats[10] > GameData.getLevelUpValue(player.stats[0], level, 6); level++)
							;
						n = level;
					}
					if (n > player.stats[9]) {
						GameData.setLevel(player, n);
						Effect.spawn(Effects.systemEffectSprite, (short) 8, (short) 120, (short) 160, (short) 99, 1, false);
					}
				}
				return true;
			}
			case 9:
				move();
				return true;
			case 10:
				tickTimer();
				return true;
			// Same as step 0, but action 3 keeps phase 11.
			case 11: {
				if (isAnimIdle()) {
					if (facing != state[15]) {
						setMoveMode(facing);
						startAction((short) dir, state[15]);
					}
					switch (action) {
						case 0:
							setPhase((short) 0);
							startAction((short) 0, state[15]);
							break;
						case 1:
							setPhase((short) 2);
							startAction((short) 1, state[15]);
							break;
						case 2:
							startSkill(tag);
							setPhase((short) 4);
							break;
						default:
							break;
					}
				}
				return true;
			}
			// Phase 12 is set by onInit and returns to phase 0 only after an idle animation has
			// run for more than one frame.
			case 12: {
				Actor a = this;
				if ((a.isAnimIdle()) && (a.frameCount > 1)) {
					a.setPhase((short) 0);
					a.startAction((short) 0, a.state[15]);
				}

				return true;
			}
		}
		return false;
	}

	/**
	 * Order of priority: a skill (2) when the cooldown has run out, the player is within
	 * stats[16], the stats[15] percent roll passes and a slot is picked; else 3 when within
	 * stats[18] and either closer than 16 or the state[40] roll passes; otherwise 1.
	 */
	protected void pickAction() { 
		Actor target = PlayerUnit.instance;
		action = 0;

		int dx = Math.abs(target.state[8] - state[8]);
		int dy = Math.abs(target.state[9] - state[9]);

		// Ties favor the x axis: enemy at (10,10) and player at (30,25) give dx 20 >= dy 15, so
		// facing = 1.
		if (dx >= dy) {
			if (state[8] < target.state[8])
				facing = 1;
			else {
				facing = 0;
			}
		} else if (state[9] < target.state[9])
			facing = 3;
		else {
			facing = 2;
		}

		int dist = GameUtil.approxHypot(dx, dy);

		if (cooldown <= 0) {
			if (isTouching(target)) {
				if (GameUtil.rollPercent(stats[15])) {
					// tag is overwritten even when no slot is picked; only a non-negative result
					// selects action 2.
					tag = (byte) GameUtil.pickWeighted(skillWeights);
					if (tag >= 0)
						action = (action != 0 ? action : 2);
				}
			}
		}

		if (dist < stats[18]) {
			if (dist < 16) {
				action = (action != 0 ? action : 3);
			} else if (GameUtil.rollPercent(state[40])) {
				action = (action != 0 ? action : 3);
			}
		}

		action = (action != 0 ? action : 1);
	}

	/**
	 * The cast keeps the low 8 bits, so key 300 gives 44.
	 */
	public final byte encodeByte(short key) {
		return (byte) key;
	}

	public final short encodeShort(short key) {
		return key;
	}

	/**
	 * Allocates a new 19-slot stats array on every call; when state[17] is 1 it stays all zero and
	 * no skills are loaded.
	 */
	public void prepare() {
		stats = new int[19];
		if (state[17] != 1) {
			onInit();

			// Skill ids and weights come in pairs from state[25] to state[32]; a negative id
			// leaves that slot null and its weight unchanged.
			short skillId = state[25];
			if (skillId >= 0) {
				skills[0] = new Skill(state[25]);
				skillWeights[0] = state[26];
			}
			skillId = state[27];
			if (skillId >= 0)
			{
				skills[1] = new Skill(state[27]);
				skillWeights[1] = state[28];
			}
			skillId = state[29];
			if (skillId >= 0) {
				skills[2] = new Skill(state[29]);
				skillWeights[2] = state[30];
			}
			skillId = state[31];
			if (skillId >= 0) {
				skills[3] = new Skill(state[31]);
				skillWeights[3] = state[32];
			}
		}
	}

	/**
	 * Resets position to the start point and copies the stats from state fields; stats[2] and
	 * stats[4] begin equal to stats[1] and stats[3].
	 */
	public final void onInit() {
		setPhase((short) 12);
		clearFlags(savedFlags);
		startAction((short) prevDir, this.state[15]);

		state[8] = startX;
		state[9] = startY;

		stats[2] = (this.stats[1] = state[23]);
		stats[4] = (this.stats[3] = state[24]);
		stats[5] = state[19];
		stats[6] = state[20];

		stats[8] = 0;
		stats[7] = 0;
		stats[10] = 0;
		stats[11] = 0;

		stats[15] = state[36];
		stats[14] = state[35];
		stats[13] = state[34];
		stats[12] = state[33];

		stats[17] = state[39];

		stats[16] = state[37];
		stats[18] = state[38];
	}

	/**
	 * Returns true only when the player has flag 8 and onHit was applied to the player; a hit box
	 * whose corners match on both axes never hits.
	 */
	protected final boolean checkHits() {
		if ((PlayerUnit.instance != null) && (PlayerUnit.instance.testFlag(8))) {
			PlayerUnit p = PlayerUnit.instance;
			Actor attacker = this;
			boolean hit;
			short[] box;
			if ((attacker != null) && (((box = attacker.getHitBox())[0] != box[2]) || (box[1] != box[3]))) {
				// the player may dodge the attack
				if (GameUtil.rollChance(p.stats[8], 1000)) {
					p.setPhase((short) 16);
					p.startAction((short) 14, p.state[15]);
					p.addPopup(-1, 2);
					hit = false;
				} else if (GameUtil.rectsIntersect(p.getBodyBox(), box))
					hit = true;
				else {
					hit = false;
				}
			} else {
				hit = false;
			}
			if (hit) {
				p.onHit(this);
				return true;
			}
		}
		return false;
	}

	/**
	 * Damage is the attack, doubled on a critical, minus defense stats[6] plus randomBelow(3):
	 * attack 20 critical against defense 15 gives 25 plus that term; when attack minus defense is
	 * 0 or less exactly 1 is dealt.
	 */
	protected void onHit(BattleActor attacker) {
		if (attacker.state[8] >= state[8])
			setMoveMode((short) 1);
		else {
			setMoveMode((short) 0);
		}
		int damage = attacker.getAttack();
		boolean critical = GameUtil.rollChance(attacker.stats[7], 1000);
		if (critical) {
			damage <<= 1;
		}

		int defense = stats[6];
		int dealt = damage - defense + GameUtil.randomBelow(3);
		if (damage - defense <= 0) {
			dealt = 1;
		}
		adjustHealth(-dealt);
		addPopup(-dealt, critical ? 1 : 0);

		// Frame values 1 to 3 start actions 4 to 6; 4, or health at or below zero, falls through
		// to action 7; any other value leaves the phase alone.
		short frame = (short) attacker.getFrameValue();

		if (stats[2] <= 0) {
			setFlags(128);
		} else {
			switch (frame) {
				case 1:
					setPhase((short) 5);
					startAction((short) 4, state[15]);
					return;
				case 2:
					setPhase((short) 5);
					startAction((short) 5, state[15]);
					return;
				case 3:
					setPhase((short) 5);
					startAction((short) 6, state[15]);
					return;
				case 4:
					break;
				default:
					return;
			}
		}
		setPhase((short) 5);
		startAction((short) 7, state[15]);
	}

	/**
	 * Type 0 and types other than 1 do nothing; type 1 subcodes 5 to 8 add a flash, 11 a shake and
	 * 12 addShake(0, 0).
	 */
	protected final void handleFrameEvent(byte type, byte sub) {
		if (type == 0)
			return;
		if (type == 1)
			switch (sub) {
				case 7:
					Effects.addFlash(8, 100, 16777215);
					break;
				case 6:
					Effects.addFlash(16, 100, 0);
					break;
				case 5:
					Effects.addFlash(8, 100, 0);
					break;
				case 8:
					Effects.addFlash(16, 100, 16777215);
					break;
				case 11:
					Effects.addShake(4, 10000);
					break;
				case 12:
					Effects.addShake(0, 0);
			}
	}

	/**
	 * The attached effect is drawn 96 higher when state[0] is 19, mirrored when state[15] is 0,
	 * and dropped once its draw returns true; popups are drawn last.
	 */
	public final void draw(Graphics g, int overrideX, int overrideY) {
		super.draw(g, overrideX, overrideY);
		if (this.attachedEffect != null) {
			int i = 0;
			if (state[0] == 19)
				i = -96;
			if (this.attachedEffect.draw(g, overrideX, overrideY + i, state[4], state[15] == 0))
				this.attachedEffect = null;
		}
		drawPopups(g);
	}

	/**
	 * Compares approxHypot distance with stats[16], loaded from state[37].
	 */
	public final boolean isTouching(Actor target) {
		return GameUtil.approxHypot(target.state[8] - state[8], target.state[9] - state[9]) < stats[16];
	}

	/**
	 * skillIdx must name a filled slot from 0 to 3; the skill's value 5 is the action started.
	 */
	private void startSkill(byte skillIdx) {
		Skill skill;
		startAction((skill = skills[skillIdx]).getValue(5, 0), state[15]);
	}

	protected final void useSkill(Skill skill) {
		startAction(skill.getValue(5, 0), state[15]);
	}

	/**
	 * Runs after an idle animation has passed more than one frame: restarts the cooldown, turns
	 * toward facing and returns to phase 0.
	 */
	protected void endSkill() {
		if ((isAnimIdle()) && (frameCount > 1)) {
			cooldown = stats[17];

			if (facing != state[15]) {
				setMoveMode(facing);
				startAction((short) dir, state[15]);
			}
			setPhase((short) 0);
			startAction((short) 0, state[15]);
		}
	}

	/**
	 * dir 7 goes to phase 6, 4 to 6 go back to phase 0; a Unit carrying flag 128 is then moved to
	 * phase 8.
	 */
	protected void endHurt() {
		if ((isAnimIdle()) && (frameCount > 1)) {
			switch (dir) {
				case 7:
					setPhase((short) 6);
					startAction((short) 8, state[15]);
					break;
				case 6:
				case 5:
				case 4:
					setPhase((short) 0);
					startAction((short) 0, state[15]);
					break;
			}

			if (((this instanceof Unit)) && (testFlag(128)))
				setPhase((short) 8);
		}
	}
}
