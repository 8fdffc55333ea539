/*
 * Turns key input into the controlled battle unit's actions and phases, and also derives its
 * stats, casts its skills, draws it and saves it. Each call to afterUpdate reduces the pressed
 * keys to one action code plus a facing. runStep then acts on that code according to the phase it
 * is given: it walks, casts skills from the attack chain, the quick rows or the super skill, and
 * returns to phase 0 when an animation ends. Frame events in handleFrameEvent open and close a
 * combo window that runStep uses to queue the next attack. checkHits records the enemies hit,
 * which later frame events decorate. Switching faction swaps the skin and the quick-skill row and
 * then calls recalcStats, which rebuilds the stats from level tables, equipment and the skill
 * tree; save and load write and read the skill slots in one fixed order.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The static fields faction, defaultSkinA, defaultSkinB and instance are shared by every
 * PlayerUnit, so load and the faction switch change them for all instances.
 */
public final class PlayerUnit extends BattleActor {

  /**
   * 阵营
   */
  private static final byte FORM_A = 0;
  /**
   * Phase 15 also uses FORM_A and FORM_B to pick a row: FORM_A selects quickSkills[0] and FORM_B
   * selects quickSkills[1].
   */
  private static final byte FORM_B = 1;

  /**
   * These are also the values stored in state[15]. afterUpdate stores 2 and 3 there for the two
   * vertical keys, and setMoveMode copies only 0 and 1 into side.
   */
  private static final byte MODE_LEFT = 0;
  private static final byte MODE_RIGHT = 1;

  /**
   * 技能来源
   */
  private static final byte SOURCE_ATTACK = 0;
  /**
   * selectSource pays for ACTIVE1 and ACTIVE2 from activeRow slots 0 and 1, and for ACTIVE3 from
   * superSkill. SPECIAL casts dashSkill and pays no cost.
   */
  private static final byte SOURCE_ACTIVE1 = 1;
  private static final byte SOURCE_ACTIVE2 = 2;
  private static final byte SOURCE_ACTIVE3 = 3;
  /**
   * selectSource has no branch for SOURCE_NONE, so it finds no skill and returns false without
   * starting an action.
   */
  private static final byte SOURCE_NONE = 4;
  private static final byte SOURCE_SPECIAL = 6;

  /**
   * 默认皮肤
   */
  public static short defaultSkinA;
  /**
   * 默认皮肤
   */
  public static short defaultSkinB;

  public static PlayerUnit instance;

  /**
   * 待切换的阵营
   */
  private byte pendingMode;
  /**
   * 当前施放的技能，未施放时为 null
   */
  private Skill activeEquipment;
  /**
   * 当前技能来源
   */
  private byte activeType = -1;
  /**
   * 本帧输入产生的动作
   */
  private byte action;
  /**
   * 输入请求的朝向
   */
  private byte lastFacing;
  /**
   * 左、右朝向
   */
  private byte side;

  /**
   * 残影位置
   */
  private short[][] ghostTrail = new short[3][2];

  /**
   * 普通攻击技能序列
   */
  protected Skill[] attackChain;
  /**
   * 特殊技能
   */
  protected Skill dashSkill;
  /**
   * 超级技能
   */
  protected Skill superSkill;

  /**
   * 两套快捷技能栏，按阵营切换
   */
  public Skill[][] quickSkills = new Skill[2][2];

  /**
   * prepare, loadItems and phase 15 point this field at a row of quickSkills, sharing that row's
   * array. After load it is a separate array until one of those three runs again.
   */
  private Skill[] activeRow = new Skill[2]; // 当前快捷技能栏, index 0 与 index 1 各一个技能.

  /**
   * 本次命中的敌人
   */
  private Enemy[] scannedActivateElements;

  /** 连续命中计数，超过 2 秒未命中时清零 */
  public int comboCount;

  /**
   * 最近一次命中时间
   */
  private long lastActionTime;

  /**
   * when the charge (phase 12) began
   */
  private long chargeStartTime;

  /**
   * 当前选中的普通攻击序号
   */
  private int laserSelectMode;

  /**
   * Set and cleared by frame events (4, 8) and (4, 9) in handleFrameEvent, and also cleared by
   * setAnim. While it is true, runStep counts attack presses toward the next chain entry.
   */
  protected boolean inputMode;

  /**
   * Marks an attack press made inside the open window that has not been cast yet. runStep casts it
   * once the current animation is idle.
   */
  private boolean pendingSelect;

  /**
   * Set when runStep casts a chained attack. The next idle check in phase 4 then clears this flag
   * instead of dropping back to phase 0, so the new attack is not cancelled.
   */
  private boolean confirmed;

  /**
   * 队伍状态
   */
  public static byte faction = FORM_A;

  /**
   * 阵营切换完成后需要唤醒的对象
   */
  private Actor pendingTarget;

  /**
   * After the base call, state[3] is read. For 3, all trail points are seeded with the current
   * position (state[8], state[9]); for 4, the chain index is reset so the attack chain starts from
   * entry 0.
   */
  public final void setPhase(short phase) {
    super.setPhase(phase);
    switch (state[3]) {
      case 3:
        // Seeding every entry means the first trail drawn in phase 3 sits on the player and does
        // not jump from an older position.
        for (int i = 0; i < ghostTrail.length; i++) {
          ghostTrail[i][0] = state[8];
          ghostTrail[i][1] = state[9];
        }
        return;
      case 4:
        laserSelectMode = 0;
        break;
      default:
        break;
    }
  }

  /**
   * Returns true for the phases it handles and false for 7, 8 and unknown steps, which leave the
   * switch through break. The action and lastFacing it reads are the values afterUpdate computed
   * most recently.
   */
  public final boolean runStep(short step) {
    // 更新连击计时
    if (System.currentTimeMillis() - lastActionTime > 2000L) {
      // The combo count survives up to 2000 ms after the last hit checkHits recorded. For example,
      // with a hit at t=1000 ms the count is still kept at t=3000 and is cleared at t=3001.
      comboCount = 0;
    }

    // 连击输入窗口：按键推进到下一段普通攻击
    selection:
    if (inputMode) {
      // Each press moves one step along attackChain and stops at its last index. When the chain
      // has 3 entries, presses move the index from 0 to 1 to 2. A further press leaves the
      // labelled block, so that frame also skips the cast check below.
      if (KeyState.isPressed(16512)) {
        if (laserSelectMode + 1 >= attackChain.length) {
          break selection;
        }
        laserSelectMode++;
        pendingSelect = true;
      }

      // 当前动画结束且存在待确认选择：施放下一段
      if (isAnimIdle() && pendingSelect) {
        selectSource(SOURCE_ATTACK, (byte) laserSelectMode);
        confirmed = true;
        pendingSelect = false;
      }
    }

    // 左右移动
    short curDir = state[15];
    // restX is spent only while facing left or right (state[15] is 0 or 1), and restY only while
    // facing 2 or 3. A positive value walks along the facing; a negative value walks against it
    // for the absolute distance.
    if (Math.abs(restX) > 0 && (curDir == 0 || curDir == 1)) {
      if (restX > 0) walk(state[15], restX);
      else if (restX < 0) walk(Actor.reverseDir(state[15]), -restX);
    }

    // 上下移动
    if (Math.abs(restY) > 0 && (curDir == 2 || curDir == 3)) {
      if (restY > 0) walk(state[15], restY);
      else if (restY < 0) walk(Actor.reverseDir(state[15]), -restY);
    }

    // 动画帧自带的位移
    int thrustX = getScene().getNibble2(state[7], animState[0]);
    // The push built into the frame is reversed in phase 5, the phase onHit enters, so that part
    // of the animation moves the unit backward.
    if (state[3] == 5) {
      thrustX = -thrustX;
    }
    if (thrustX != 0) {
      if (thrustX > 0) walk(state[15], thrustX);
      else if (thrustX < 0) walk(Actor.reverseDir(state[15]), -thrustX);
    }

    // 更新动作帧事件
    updateState();

    // Most phases end the same way: once the animation is idle they call setPhase(0) and
    // startAction(0), which returns the unit to phase 0.
    switch (step) {
      case 0: {
        // Turning while in phase 0 restarts the animation with the new facing before the action
        // code is handled.
        if (lastFacing != state[15]) {
          setMoveMode((short) lastFacing);
          startAction((short) dir, (short) side);
        }

        // The action codes come from afterUpdate: 1 means a held direction, 2 a double tap, 4 the
        // attack key, 5 to 7 the quick and super skills, and 9 the held key that phase 12 watches.
        switch (action) {
          case 1:
            setPhase((short) 2);
            startAction((short) 1, (short) side);
            break;
          case 2:
            setPhase((short) 3);
            startAction((short) 3, state[15]);
            break;
          case 4:
            // An attack locks the facing to the current side and starts the first entry of
            // attackChain.
            setMoveMode((short) side);
            selectSource(SOURCE_ATTACK, (byte) 0);
            setPhase((short) 4);
            break;
          case 5:
            selectSource(SOURCE_ACTIVE1, (byte) 0);
            setPhase((short) 4);
            break;
          case 6:
            selectSource(SOURCE_ACTIVE2, (byte) 0);
            setPhase((short) 4);
            break;
          case 7:
            selectSource(SOURCE_ACTIVE3, (byte) 0);
            setPhase((short) 4);
            break;
          case 8:
            selectSource(SOURCE_NONE, (byte) 0);
            setPhase((short) 4);
            break;
          case 9:
            // The start time is read back in phase 12 to tell a long hold from a short one.
            chargeStartTime = System.currentTimeMillis();
            setPhase((short) 12);
            startAction((short) 15, state[15]);
            break;
          default:
            break;
        }
        return true;
      }
      case 1:
        return true;
      case 2: {
        // In phase 2, turning restarts walk action 1. Action 0, which afterUpdate leaves when no
        // direction key is held in phase 2, returns the unit to phase 0.
        if (lastFacing != state[15]) {
          setMoveMode((short) lastFacing);
          startAction((short) 1, (short) side);
        }

        switch (action) {
          case 0:
            setPhase((short) 0);
            startAction((short) 0, state[15]);
            break;
          default:
            break;
        }
        return true;
      }
      case 3: {
        // An attack press during phase 3 casts dashSkill. With no such press, phase 3 returns to
        // phase 0 when its animation ends.
        switch (action) {
          case 4:
            setMoveMode((short) side);
            selectSource(SOURCE_SPECIAL, (byte) 0);
            setPhase((short) 4);
            break;
          default:
            if (isAnimIdle()) {
              setPhase((short) 0);
              startAction((short) 0, state[15]);
            }
            break;
        }
        return true;
      }
      case 4: { // 使用技能
        // A new facing cancels the skill at once. The checks below still run on this call.
        if (lastFacing != state[15]) {
          setMoveMode((short) lastFacing);
          setPhase((short) 0);
          startAction((short) 0, state[15]);
        }

        // A quick or super skill can interrupt a basic attack or the dash: the old effects are
        // cleared first. Once one of ACTIVE1 to ACTIVE3 is running, further skill presses are
        // ignored until it ends.
        if (activeType != SOURCE_ACTIVE1 && activeType != SOURCE_ACTIVE2 && activeType != SOURCE_ACTIVE3) {
          switch (action) {
            case 5:
              Effects.clear();
              selectSource(SOURCE_ACTIVE1, (byte) 0);
              setPhase((short) 4);
              return true;
            case 6:
              Effects.clear();
              selectSource(SOURCE_ACTIVE2, (byte) 0);
              setPhase((short) 4);
              return true;
            case 7:
              Effects.clear();
              selectSource(SOURCE_ACTIVE3, (byte) 0);
              setPhase((short) 4);
              return true;
            default:
              break;
          }
        }

        // The end of a skill needs both an idle animation and frameCount above 1. A chained cast
        // in the same window consumes one idle check through confirmed.
        if (isAnimIdle() && frameCount > 1) {
          if (!confirmed) {
            setPhase((short) 0);
            startAction((short) 0, state[15]);
          } else {
            confirmed = false;
          }
        }
        return true;
      }
      // The dir values 4 to 7 match the action numbers onHit starts (4, 5, 6 and 7). Only 7 leads
      // on to phase 6; the others return to phase 0.
      case 5: {
        if (isAnimIdle() && frameCount > 1) {
          switch (dir) {
            case 4:
            case 5:
            case 6:
              setPhase((short) 0);
              startAction((short) 0, state[15]);
              break;
            case 7:
              setPhase((short) 6);
              startAction((short) 8, state[15]);
              break;
            default:
              break;
          }
        }
        return true;
      }
      // Flag 128 is the flag onHit sets when stats[2] drops to 0 or below; it sends the unit to
      // phase 8 with action 10 instead of phase 7 with action 9.
      case 6: {
        if (isAnimIdle()) {
          if (testFlag(128)) {
            setPhase((short) 8);
            startAction((short) 10, state[15]);
          } else {
            setPhase((short) 7);
            startAction((short) 9, state[15]);
          }
        }
        return true;
      }
      case 7: {
        if (isAnimIdle()) {
          setPhase((short) 0);
          startAction((short) 0, state[15]);
        }
        break;
      }
      // When this animation ends, flag 256 is set, flags 128, 16 and 8 are cleared and the unit
      // returns to phase 0. Like phase 7, this case returns false.
      case 8: {
        if (isAnimIdle()) {
          setFlags(256);
          clearFlags(128);
          clearFlags(16);
          clearFlags(8);
          setPhase((short) 0);
          startAction((short) 0, state[15]);
        }
        break;
      }
      // Phases 9 and 10 hand each step entirely to move() and tickTimer().
      case 9:
        move();
        return true;
      case 10:
        tickTimer();
        return true;
      // afterUpdate sets action 9 only while key 2 is held in phase 12, so action 0 here means the
      // key was released. A release after 700 ms enters phase 13 with action 16; a release after
      // 300 ms casts the first chain attack in phase 4.
      case 12: {
        switch (action) {
          case 0: {
            if (System.currentTimeMillis() - chargeStartTime > 600L) {
              setPhase((short) 13);
              startAction((short) 16, state[15]);
              break;
            }
            setPhase((short) 4);
            selectSource(SOURCE_ATTACK, (byte) 0);
            break;
          }
          default:
            break;
        }
        return true;
      }
      case 13: {
        if (isAnimIdle()) {
          setPhase((short) 0);
          startAction((short) 0, state[15]);
        }
        return true;
      }
      case 14: {
        if (isAnimIdle()) {
          setPhase((short) 0);
          startAction((short) 0, state[15]);
        }
        return true;
      }
      // The faction change takes effect only when the switch animation ends. At that point the
      // skin and the quick row follow pendingMode, the animation state is zeroed, and the stats
      // are rebuilt. A pending target set by assignTarget is released and the unit goes to phase
      // 1; otherwise it goes to phase 0.
      case 15: { // 阵营切换
        if (isAnimIdle() && frameCount > 1) {
          faction = pendingMode;
          switch (faction) {
            case FORM_A:
              state[6] = defaultSkinA;
              activeRow = quickSkills[0];
              break;
            case FORM_B:
              state[6] = defaultSkinB;
              activeRow = quickSkills[1];
              break;
            default:
              break;
          }
          animState[0] = 0;
          animState[1] = 0;

          // faction must already hold the new value here, because recalcStats passes it to each
          // level table lookup.
          recalcStats(); // 重算属性

          if (pendingTarget != null) {
            pendingTarget.waiting = false;
            pendingTarget = null;
            setPhase((short) 1);
          } else {
            setPhase((short) 0);
          }
          startAction((short) 0, state[15]);
        }
        return true;
      }
      case 16: {
        if (isAnimIdle()) {
          setPhase((short) 0);
          startAction((short) 0, state[15]);
        }
        return true;
      }
      default:
        break;
    }

    return false;
  }

  /**
   * 按来源施放技能
   *
   * @param source
   * @return
   */
  private boolean selectSource(byte source, byte laserType) {
    // laserType is used only for SOURCE_ATTACK, as an index into attackChain. The three active
    // sources deduct their cost getValue(3, 0) from stats[4] right here, before any null check, so
    // callers test the slot and its cost first, as afterUpdate does. A null skill returns false
    // and leaves activeType and activeEquipment unchanged.
    Skill activate = null;
    switch (source) {
      case SOURCE_ATTACK:
        activate = attackChain[laserType];
        break;
      case SOURCE_ACTIVE1:
        activate = activeRow[0];
        stats[4] -= activeRow[0].getValue(3, 0);
        break;
      case SOURCE_ACTIVE2:
        activate = activeRow[1];
        stats[4] -= activeRow[1].getValue(3, 0);
        break;
      case SOURCE_ACTIVE3:
        activate = superSkill;
        stats[4] -= superSkill.getValue(3, 0);
        break;
      case SOURCE_SPECIAL:
        activate = dashSkill;
        break;
      default:
        break;
    }

    if (activate == null) {
      return false;
    }

    activeType = source;
    activeEquipment = activate;
    startAction(activate.getValue(5, 0), state[15]);
    return true;
  }

  /**
   * 当前攻击力（基础攻击加上当前技能的固定值或百分比加成）
   *
   * @return
   */
  protected final int getAttack() {
    // The bonus comes from the skill being cast. A first value of Short.MAX_VALUE marks a
    // percentage held in getValue(0, 1). With stats[5]=40, a flat 15 gives 55, while the marker
    // with 25 gives 40 + 25*40/100 = 50. With no skill, the result is stats[5] alone.
    short gg;
    if (activeEquipment == null) {
      gg = 0;
    } else {
      gg = activeEquipment.getValue(0, 0);
    }

    int result = stats[5];
    return result + (gg != Short.MAX_VALUE ? gg : activeEquipment.getValue(0, 1) * result / 100);
  }

  /**
   * The cast keeps only the low 8 bits: for example, 300 becomes 44.
   */
  public final byte encodeByte(short value) {
    return (byte) value;
  }

  /**
   * 重写重置函数
   *
   * @param animIndex
   */
  public final void setAnim(short animIndex) {
    // Every new animation also closes the combo window, so the window never stays open into an
    // unrelated animation.
    super.setAnim(animIndex);
    inputMode = false;
  }

  public final short encodeShort(short i) {
    return i;
  }

  /**
   * A fresh 17-slot array replaces stats. State 1 loads the role from GameData; any other nonzero
   * state gets fixed defaults and quick skills 5 to 8 with row 0 active; state 0 leaves the values
   * at zero. Both stats[12] and the skin are set last, whichever branch ran.
   */
  public final void prepare() {
    this.stats = new int[17];

    if (state[17] == 1) {
      GameData.loadRole(this);
    } else if (state[17] != 0) {
      stats[1] = 100;
      stats[2] = 100;
      stats[3] = 100;
      stats[4] = 100;
      stats[5] = 10;
      stats[6] = 15;
      stats[8] = 10;
      stats[7] = 10;
      stats[10] = 0;
      stats[11] = 100;

      quickSkills[0][0] = new Skill(5);
      quickSkills[0][1] = new Skill(6);
      quickSkills[1][0] = new Skill(7);
      quickSkills[1][1] = new Skill(8);

      activeRow = quickSkills[0];
    }

    state[6] = faction == FORM_A ? defaultSkinA : defaultSkinB; // 按阵营选皮肤
    this.stats[12] = 100;
  }

  /**
   * 根据按键更新动作变量
   */
  public final void afterUpdate() {
    // action starts at 0 and lastFacing at the current facing on every call, so a frame with no
    // keys pressed produces no action and no turn.
    action = 0;
    lastFacing = (byte) state[15];

    switch (state[3]) {
      case 0:
        if (KeyState.isDoubleTapped(4)) {
          side = MODE_LEFT;
          lastFacing = MODE_LEFT;
          action = 2;
        } else if (KeyState.isDoubleTapped(8)) {
          side = MODE_RIGHT;
          lastFacing = MODE_RIGHT;
          action = 2;
        } else if (KeyState.isPressed(4)) {
          side = MODE_LEFT;
          lastFacing = MODE_LEFT;
        } else if (KeyState.isPressed(8)) {
          side = MODE_RIGHT;
          lastFacing = MODE_RIGHT;
        } else if (KeyState.isHeld(4)) {
          side = MODE_LEFT;
          lastFacing = MODE_LEFT;
          action = 1;
        } else if (KeyState.isHeld(8)) {
          side = MODE_RIGHT;
          lastFacing = MODE_RIGHT;
          action = 1;
        } else if (KeyState.isHeld(1)) {
          lastFacing = 2;
          action = 1;
        } else if (KeyState.isHeld(2)) {
          lastFacing = 3;
          action = 1;
        }

        // The attack key is checked after movement, so it replaces any movement action; the skill
        // keys checked below can still replace it.
        if (KeyState.isPressed(16512)) {
          action = 4;
        }
        break;
      // Unlike phase 0, these checks are separate ifs, so the last held key wins: holding 4 and 8
      // together ends facing MODE_RIGHT.
      case 2:
        if (KeyState.isHeld(4)) {
          side = MODE_LEFT;
          lastFacing = MODE_LEFT;
          action = 1;
        }
        if (KeyState.isHeld(8)) {
          side = MODE_RIGHT;
          lastFacing = MODE_RIGHT;
          action = 1;
        }
        if (KeyState.isHeld(1)) {
          lastFacing = 2;
          action = 1;
        }
        if (KeyState.isHeld(2)) {
          lastFacing = 3;
          action = 1;
        }
        break;
      case 3:
        if (KeyState.isPressed(16512)) {
          action = 4;
        }
        break;
      // runStep reads the missing 9, once the key is released, as the end of the charge.
      case 12:
        if (KeyState.isHeld(2)) {
          action = 9;
        }
        break;
      default:
        break;
    }

    // 快捷技能：需要足够的灵气
    if (KeyState.isPressed(256) && activeRow[0] != null && stats[4] >= activeRow[0].getValue(3, 0)) {
      // The skill keys are tested after the phase branch, so an affordable skill overrides
      // movement or attack. Among them, the later test wins: key 32 beats 512, and 512 beats 256.
      // The super skill also needs Effects.getVar(89) above 0.
      action = 5;
    }
    if (KeyState.isPressed(512) && activeRow[1] != null && stats[4] >= activeRow[1].getValue(3, 0)) {
      action = 6;
    }
    if (KeyState.isPressed(32) && Effects.getVar(89) > 0 && superSkill != null && stats[4] >= superSkill.getValue(3, 0)) {
      action = 7;
    }

    // 道具使用 (Item 1/2)
    if (KeyState.isPressed(1024) && GameData.firstSlotGoods != null) {
      // The item's effect is applied first, then one unit is removed. A slot is dropped when its
      // count falls to 0 or below; the other slot is rechecked in the same way.
      useGoods(GameData.firstSlotGoods);
      GameData.removeGoods(GameData.firstSlotGoods.id, 1);

      // 如果数量为 0，清空槽位引用
      if (GameData.firstSlotGoods.count <= 0) {
        GameData.firstSlotGoods = null;
      }

      if (GameData.secondSlotGoods != null && GameData.secondSlotGoods.count <= 0) GameData.secondSlotGoods = null;
    }
    if (KeyState.isPressed(2048) && GameData.secondSlotGoods != null) {
      useGoods(GameData.secondSlotGoods);
      GameData.removeGoods(GameData.secondSlotGoods.id, 1);

      if (GameData.secondSlotGoods.count <= 0) {
        GameData.secondSlotGoods = null;
      }

      if (GameData.firstSlotGoods != null && GameData.firstSlotGoods.count <= 0) GameData.firstSlotGoods = null;
    }

    // 仅在空闲时可切换阵营
    if (KeyState.isPressed(16) && state[3] == 0 && Effects.getVar(90) == 0) {
      // The faction can be switched only in phase 3 value 0 of state[3] while Effects.getVar(90)
      // is 0. Key state is reset before the swap starts, and pendingMode flips between FORM_A and
      // FORM_B.
      KeyState.reset();
      MenuScreen.startSlotSwap();
      // 记录切换目标阵营，动画结束时据此重载皮肤与技能栏
      pendingMode = faction == FORM_A ? FORM_B : FORM_A;
      setPhase((short) 15);
      startAction((short) 13, state[15]);
    }
  }

  /**
   * 设定角色方向
   *
   * @param dir
   */
  public final void setMoveMode(short dir) {
    // state[15] always takes the new direction, but side changes only for left or right, so facing
    // 2 or 3 keeps the last horizontal side used to mirror the sprite.
    if (dir == MODE_LEFT || dir == MODE_RIGHT) {
      side = (byte) dir;
    }

    state[15] = dir;
  }

  /**
   * 渲染当前 - {@link PlayerUnit#state}
   *
   * @param g
   * @param dx
   * @param dy
   */
  public final void draw(Graphics g, int dx, int dy) {
    // In phase 3, each draw call shifts the trail before the unit is drawn, so the trail advances
    // once per rendered frame.
    Sprite activeAnim = getScene();

    switch (state[3]) {
      case 3: {
        short xcc = -1;
        short ycc = -1;
        short tempX;
        short tempY;

        // 残影位置依次后移，最新位置放在末尾
        for (int i = ghostTrail.length - 1; i >= 0; i--) {
          // Entries move one place toward index 0, the current position goes into the last slot,
          // and the old entry at index 0 is dropped. With old entries A, B, C and position P, the
          // result is B, C, P.
          if (i == ghostTrail.length - 1) {
            xcc = ghostTrail[i][0];
            ycc = ghostTrail[i][1];
            ghostTrail[i][0] = state[8];
            ghostTrail[i][1] = state[9];
          } else {
            tempX = ghostTrail[i][0];
            tempY = ghostTrail[i][1];
            ghostTrail[i][0] = xcc;
            ghostTrail[i][1] = ycc;
            xcc = tempX;
            ycc = tempY;
          }
        }

        Sprite trailAnim = getScene();
        short renderX;
        short renderY;

        // The last entry is skipped because it is where the unit itself is drawn. Index 0 uses
        // animation 19 and index 1 uses 18, and an entry still at (0, 0) is not drawn.
        for (int i = 0; i < ghostTrail.length - 1; i++) {
          renderX = ghostTrail[i][0];
          renderY = ghostTrail[i][1];

          if (renderX != 0 || renderY != 0) {
            trailAnim.draw(g, 19 - i, 0, renderX - Camera.getX(), renderY - Camera.getY(),
                state[15] == MODE_LEFT);
          }
        }
        break;
      }
      default:
        break;
    }

    // 角色
    activeAnim.draw(g, state[7], animState[0], dx, dy, side == MODE_LEFT);

    // 调试帮助
    if (Actor.debugDraw) {
      refreshFrame();
    }

    // draw returning true means the effect has finished, so it is released.
    if (attachedEffect != null && attachedEffect.draw(g, dx, dy, state[4], side == MODE_LEFT)) {
      attachedEffect = null; // 特效播放完毕后移除
    }

    drawPopups(g);
  }

  /**
   * 渲染标记
   *
   * @param g
   * @param centerInfo
   */
  public final void renderMarker(Graphics g, int[] centerInfo, boolean isLeftOffset) {
    // Animation 11 is drawn at frame 0. With isLeftOffset, centerInfo[3] is added to the x from
    // centerInfo[1] and the sprite is mirrored. Both cases use y = centerInfo[2] + centerInfo[4].
    Sprite playerAnim;
    if ((playerAnim = getScene()) == null) {
      return;
    }

    if (!isLeftOffset) {
      playerAnim.draw(g, 11, 0, centerInfo[1], centerInfo[2] + centerInfo[4], isLeftOffset);
      return;
    }

    playerAnim.draw(g, 11, 0, centerInfo[1] + centerInfo[3], centerInfo[2] + centerInfo[4], isLeftOffset);
  }

  /**
   * At least five ids are needed: four quick skills in row order ([0][0], [0][1], [1][0], [1][1])
   * and then the super skill. activeRow points at row 0 whatever faction holds.
   */
  public final void loadItems(short[] laserIndices) {
    quickSkills[0][0] = new Skill(laserIndices[0]);
    quickSkills[0][1] = new Skill(laserIndices[1]);
    quickSkills[1][0] = new Skill(laserIndices[2]);
    quickSkills[1][1] = new Skill(laserIndices[3]);
    activeRow = quickSkills[0];
    superSkill = new Skill(laserIndices[4]);
  }

  /**
   * 计算属性合集 （含：加成 & 基础属性）
   */
  public final void recalcStats() {
    // 生命上限
    int base = GameData.getLevelUpValue(faction, stats[9], 2);
    // Each stat block follows one pattern. It starts from the level table for faction and level
    // stats[9]. Each item then adds either its flat value or, when the flat value is
    // Short.MAX_VALUE, its percentage to totalScale. The skill tree adds bonuses[k] flat and
    // bonuses[k+7] as a percentage, and the result is base + |base*scale/100|. For example, a base
    // of 200 with one +20 item and a tree bonus of 10 gives 220 + 22 = 242.
    int totalScale = 0; // 计算 [百分比]

    // Empty equipment slots are null and are skipped in every loop below.
    Equipment[] equip = GameData.getEquipped(); // 已装备物品
    Equipment equipment;
    for (int i = 0; i < equip.length; i++) {
      if ((equipment = equip[i]) != null) {
        if (equipment.getValue(2, 0) != Short.MAX_VALUE) {
          base += equipment.getValue(2, 0);
        } else {
          totalScale += equipment.getValue(2, 1);
        }
      }
    }
    // 技能树加成
    if (GameData.skillTree != null) {
      base += GameData.skillTree.bonuses[2];
      totalScale += GameData.skillTree.bonuses[9];
    }

    stats[1] = base + Math.abs(base * totalScale / 100);
    // Current health in stats[2] is clamped to the new maximum in stats[1], so a lower maximum
    // never leaves it above the cap.
    if (stats[2] > stats[1]) {
      stats[2] = stats[1];
    }

    // 灵气上限
    base = GameData.getLevelUpValue(faction, stats[9], 3);
    totalScale = 0; // 计算 [百分比]

    for (int i = 0; i < equip.length; i++)
      if ((equipment = equip[i]) != null) {
        if (equipment.getValue(3, 0) != Short.MAX_VALUE) {
          base += equipment.getValue(3, 0);
        } else {
          totalScale += equipment.getValue(3, 1);
        }
      }

    // 技能树加成
    if (GameData.skillTree != null) {
      base += GameData.skillTree.bonuses[3];
      totalScale += GameData.skillTree.bonuses[10];
    }

    stats[3] = base + Math.abs(base * totalScale / 100);
    // stats[4] is the value selectSource spends and afterUpdate checks, so it too is clamped to
    // the new maximum in stats[3].
    if (stats[4] > stats[3]) {
      stats[4] = stats[3];
    }

    // 攻击力
    base = GameData.getLevelUpValue(faction, stats[9], 0);
    totalScale = 0; // 计算 [百分比]

    for (int i = 0; i < equip.length; i++)
      if ((equipment = equip[i]) != null) {
        if (equipment.getValue(0, 0) != Short.MAX_VALUE) {
          base += equipment.getValue(0, 0);
        } else {
          totalScale += equipment.getValue(0, 1);
        }
      }

    // 技能树加成
    if (GameData.skillTree != null) {
      base += GameData.skillTree.bonuses[0];
      totalScale += GameData.skillTree.bonuses[7];
    }

    // stats[5] is the base that getAttack adds skill bonuses to.
    stats[5] = base + Math.abs(base * totalScale / 100);

    // 防御力
    base = GameData.getLevelUpValue(faction, stats[9], 1);
    totalScale = 0; // 计算 [百分比]

    for (int i = 0; i < equip.length; i++) {
      if ((equipment = equip[i]) != null) {
        if (equipment.getValue(1, 0) != Short.MAX_VALUE) {
          base += equipment.getValue(1, 0);
        } else {
          totalScale += equipment.getValue(1, 1);
        }
      }
    }

    // 技能树加成
    if (GameData.skillTree != null) {
      base += GameData.skillTree.bonuses[1];
      totalScale += GameData.skillTree.bonuses[8];
    }

    // stats[6] is subtracted from incoming attack in onHit.
    stats[6] = base + Math.abs(base * totalScale / 100);

    base = GameData.getLevelUpValue(faction, stats[9], 4);
    totalScale = 0; // 计算 [百分比]

    for (int i = 0; i < equip.length; i++) {
      if ((equipment = equip[i]) != null) {
        if (equipment.getValue(4, 0) != Short.MAX_VALUE) {
          base += equipment.getValue(4, 0);
        } else {
          totalScale += equipment.getValue(4, 1);
        }
      }
    }
    // 技能树加成
    if (GameData.skillTree != null) {
      base += GameData.skillTree.bonuses[4];
      totalScale += GameData.skillTree.bonuses[11];
    }

    // Table column 4 fills stats[8] and column 5 fills stats[7], the same crossed order prepare
    // uses for its defaults.
    stats[8] = base + Math.abs(base * totalScale / 100);

    base = GameData.getLevelUpValue(faction, stats[9], 5);
    totalScale = 0; // 计算 [百分比]

    for (int i = 0; i < equip.length; i++) {
      if ((equipment = equip[i]) != null) {
        if (equipment.getValue(5, 0) != Short.MAX_VALUE) {
          base += equipment.getValue(5, 0);
        } else {
          totalScale += equipment.getValue(5, 1);
        }
      }
    }
    // 技能树加成
    if (GameData.skillTree != null) {
      base += GameData.skillTree.bonuses[5];
      totalScale += GameData.skillTree.bonuses[12];
    }

    stats[7] = base + Math.abs(base * totalScale / 100);

    // 经验加成百分比
    int sum = 0;
    // stats[13] is the sum of field 6 over all equipped items; addSouls applies it as a
    // percentage.
    for (int i = 0; i < equip.length; i++) {
      if ((equipment = equip[i]) != null) {
        sum += equipment.getValue(6, 0);
      }
    }
    stats[13] = sum;

    sum = 0;
    // Unlike stats[13], this sum counts only positive values of field 7.
    for (int i = 0; i < equip.length; i++) {
      if ((equipment = equip[i]) != null) {
        if (equipment.getValue(7, 0) > 0) {
          sum += equipment.getValue(7, 0);
        }
      }
    }
    stats[14] = sum;
  }

  /**
   * 处理动画帧事件
   *
   * @param progress 事件类别
   * @param laserType 事件编号
   */
  protected final void handleFrameEvent(byte progress, byte laserType) {
    // progress selects the group and laserType the event. Group 0 attaches or spawns skill
    // effects, group 1 starts flashes and shakes, and group 4 opens and closes the combo window.
    if (progress == 0) {
      switch (laserType) {
        case 1:
          attachedEffect = new Effect(Effects.skillEffectSprite, lookupFrame((byte) 2), 1, false);
          return;
        case 2:
          // 给本次命中的敌人附加特效
          for (int index = 0; index < scannedActivateElements.length; index++) {
            Enemy temp;
            // This uses the enemies stored by the latest checkHits, and only those still carrying
            // flag 8, the same flag checkHits filters on.
            if ((temp = scannedActivateElements[index]) != null && temp.testFlag(8)) {
              temp.attachedEffect = new Effect(Effects.skillEffectSprite, lookupFrame((byte) 2), 1, false);
            }
          }
          break;
        case 3:
          // Unlike cases 1 and 2, this effect is spawned at fixed coordinates (120, 160) and is
          // not tied to an actor.
          Effect.spawn(Effects.skillEffectSprite, lookupFrame((byte) 2), (short) 120, (short) 160, (short) 1, 1, false);
          return;
        default:
          break;
      }
      return;
    }

    if (progress == 1) {
      switch (laserType) {
        case 5:
          Effects.addFlash(8, 100, 0);
          return;
        case 6:
          Effects.addFlash(16, 100, 0);
          return;
        case 7:
          Effects.addFlash(8, 100, 0xffffff);
          return;
        case 8:
          Effects.addFlash(16, 100, 0xffffff);
          break;
        case 11:
          Effects.addShake(4, 10000);
          return;
        case 12:
          Effects.addShake(0, 0);
          return;
        default:
          break;
      }
      return;
    }

    // 连击输入窗口
    if (progress == 4) {
      switch (laserType) {
        // Opening the window clears any queued press, so only presses made inside this window can
        // chain.
        case 8: // 打开
          inputMode = true;
          pendingSelect = false;
          return;
        // With a press still queued, the animation state is left alone so runStep can cast the
        // next entry when the animation goes idle; otherwise animState[0] and animState[1] are
        // zeroed.
        case 9: // 关闭
          inputMode = false;
          if (!pendingSelect) {
            animState[0] = 0;
            animState[1] = 0;
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * 检测攻击命中的敌人
   */
  protected final boolean checkHits() {
    // The ten-slot array is allocated once and cleared on each call. Hits beyond ten still damage
    // enemies and raise the combo, but are not stored for the effects in handleFrameEvent.
    int count = 0;
    if (scannedActivateElements == null) {
      scannedActivateElements = new Enemy[10];
    } else {
      for (int index = 0; index < scannedActivateElements.length; index++) {
        scannedActivateElements[index] = null;
      }
    }

    boolean res = false;
    Actor actor;
    for (int index = 0; index < Effects.actors.length; index++) {
      if ((actor = Effects.actors[index]) != null && actor.testFlag(8) && actor instanceof Enemy) {

        // 检查碰撞
        Enemy enemy = (Enemy) actor;
        boolean intersects = false;
        short[] enemyTile;
        // A body box whose first and second corners match ([0]==[2] and [1]==[3]), such as {5, 5,
        // 5, 5}, counts as having no area and is never tested.
        if ((enemyTile = enemy.getBodyBox())[0] != enemyTile[2] || enemyTile[1] != enemyTile[3]) {
          intersects = GameUtil.rectsIntersect(getHitBox(), enemyTile);
        }

        if (intersects) {
          if (count < scannedActivateElements.length) {
            scannedActivateElements[count++] = enemy;
          }

          enemy.onHit(this);
          res = true;
          // The combo rises once per enemy hit, so one swing that hits three enemies adds 3. The
          // timestamp here restarts the 2000 ms window in runStep.
          comboCount++; // 累加命中数
          lastActionTime = System.currentTimeMillis();
        }
      }
    }

    return res;
  }

  /**
   * 受到攻击
   *
   * @param who 攻击者
   */
  public final void onHit(BattleActor who) {
    // 设置朝向
    if (who.state[8] >= state[8]) {
      // The unit turns to face the attacker: an attacker at the same x or greater gives
      // MODE_RIGHT.
      setMoveMode(MODE_RIGHT);
    } else {
      setMoveMode(MODE_LEFT);
    }

    int damage;
    // Damage is attack minus defence stats[6], and is at least 1: an attack of 30 against a
    // defence of 40 still deals 1.
    if ((damage = who.getAttack() - stats[6]) <= 0) {
      damage = 1;
    }
    adjustHealth(-damage);

    // 添加伤害数字
    addPopup(-damage, 0);

    // At zero health, flag 128 is set and the code falls through to phase 5 with action 7. Phase 6
    // then checks that flag.
    if (stats[2] <= 0) {
      setFlags(128);
    } else {
      // The attacker's frame value picks the reaction: 1 to 3 start actions 4 to 6, 4 starts
      // action 7, and any other value takes the damage and shows its number with no reaction.
      switch ((short) who.getFrameValue()) {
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
   * 添加经验
   *
   * @param exp 经验
   */
  public final void addSouls(int exp) {
    // The exp gain is raised by the stats[13] percent with integer division: exp 50 with
    // stats[13]=20 adds 50 + 10 = 60.
    stats[12] = stats[12] + (exp * stats[13]) / 100 + exp; // 更新 exp
  }

  /**
   * 使用物品
   *
   * @param item 当前 物品
   */
  public final void useGoods(Goods item) {
    // Entries are read as triples of type, flat value and percent: type 2 restores health and type
    // 3 restores stats[4]. A flat value of Short.MAX_VALUE means a percentage of the maximum. For
    // example, {2, MAX, 25} with stats[1]=400 restores 100. Other types advance by one entry.
    short[] details = item.getValues(4);
    for (int index = 0; index < details.length; index++) {
      switch (details[index]) {
        case 2: // 回血
          if (details[index + 1] != Short.MAX_VALUE) {
            adjustHealth(details[index + 1]);
          } else {
            adjustHealth(Math.abs(stats[1] * details[index + 2] / 100));
          }
          index += 2;
          break;
        case 3: // 回复灵气
          if (details[index + 1] != Short.MAX_VALUE) {
            adjustMana(details[index + 1]);
          } else {
            adjustMana(Math.abs(stats[3] * details[index + 2] / 100));
          }
          index += 2;
          break;
        default:
          break;
      }
    }
  }

  /**
   * 开始切换阵营，结束后唤醒指定对象
   *
   * @param entity 待唤醒的对象
   * @param nextFaction 目标阵营
   */
  public final void assignTarget(Actor entity, byte nextFaction) {
    // This does the same swap as the faction key in afterUpdate, but with the target faction
    // given, no phase or variable check and no key reset. pendingTarget is released when phase 15
    // completes.
    MenuScreen.startSlotSwap();
    pendingMode = nextFaction;
    setPhase((short) 15);
    startAction((short) 13, state[15]);
    pendingTarget = entity;
  }

  // 保存存档
  public final void save(DataOutputStream stream) throws IOException {
    // Write order: base data, faction byte, a flag and four quick-skill ids, a flag and two
    // activeRow ids, a flag and the super id, the chain length or -1 followed by its ids, the dash
    // id or -1, and then a flagged skill tree and a flagged weapon tree. load must read in this
    // same order.
    super.save(stream);

    stream.writeByte(faction);

    // 技能栏
    if (quickSkills == null) {
      stream.writeBoolean(false);
    } else {
      stream.writeBoolean(true);

      for (int rowIdx = 0; rowIdx < quickSkills.length; rowIdx++) {
        for (int j = 0; j < quickSkills[rowIdx].length; j++) {
          // Ids go out row by row; an empty slot is written as -1, which load reads back as null.
          stream.writeShort(quickSkills[rowIdx][j] == null ? -1 : (short) quickSkills[rowIdx][j].getId());
        }
      }
    }

    if (activeRow == null) {
      stream.writeBoolean(false);
    } else {
      stream.writeBoolean(true);

      for (int idx = 0; idx < activeRow.length; idx++) {
        stream.writeShort(activeRow[idx] == null ? -1 : (short) activeRow[idx].getId());
      }
    }

    if (superSkill == null) {
      stream.writeBoolean(false);
    } else {
      stream.writeBoolean(true);
      stream.writeShort(superSkill.getId());
    }

    if (attackChain == null) {
      stream.writeShort(-1);
    } else {
      stream.writeShort(attackChain.length);

      for (int idx = 0; idx < attackChain.length; idx++) {
        stream.writeShort(attackChain[idx].getId());
      }
    }

    if (dashSkill == null) {
      stream.writeShort(-1);
    } else {
      stream.writeShort(dashSkill.getId());
    }

    // 技能树
    if (GameData.skillTree != null) {
      stream.writeBoolean(true);
      GameData.skillTree.save(stream);
    } else {
      stream.writeBoolean(false);
    }

    if (GameData.weaponTree != null) {
      stream.writeBoolean(true);
      GameData.weaponTree.save(stream);
    } else {
      stream.writeBoolean(false);
    }
  }

  // 读取存档
  public final void load(DataInputStream stream) throws IOException {
    // This mirrors save step for step. Any change to the layout must be made on both sides, or
    // every later field is read from the wrong place.
    super.load(stream);

    // faction is static, so loading replaces the faction shared by all instances.
    faction = stream.readByte();

    // 技能栏
    if (stream.readBoolean()) {
      quickSkills = new Skill[2][2];
      for (int rowIdx = 0; rowIdx < quickSkills.length; rowIdx++) {
        for (int colIdx = 0; colIdx < quickSkills[rowIdx].length; colIdx++) {
          short id;
          if ((id = stream.readShort()) >= 0) {
            quickSkills[rowIdx][colIdx] = new Skill(id);
          } else {
            quickSkills[rowIdx][colIdx] = null;
          }
        }
      }
    }

    if (stream.readBoolean()) {
      // activeRow is rebuilt as its own array rather than pointing at a quickSkills row, so later
      // edits to quickSkills do not reach it until the next switch or loadItems.
      activeRow = new Skill[2]; // 当前技能栏

      for (int idx = 0; idx < activeRow.length; idx++) {
        short id;
        if ((id = stream.readShort()) >= 0) {
          activeRow[idx] = new Skill(id);
        } else {
          activeRow[idx] = null;
        }
      }
    }

    // When the flag is false, superSkill keeps whatever value it already held.
    if (stream.readBoolean()) {
      superSkill = new Skill(stream.readShort());
    }

    short lon;
    if ((lon = stream.readShort()) == -1) {
      attackChain = null;
    } else {
      attackChain = new Skill[lon];
      for (int idx = 0; idx < lon; idx++) {
        attackChain[idx] = new Skill(stream.readShort());
      }
    }

    short specialId;
    if ((specialId = stream.readShort()) == -1) {
      dashSkill = null;
    } else {
      dashSkill = new Skill(specialId);
    }

    // 技能树
    if (stream.readBoolean()) {
      // Each tree is created fresh and then filled from the stream, replacing the GameData trees
      // only when their flag was written as true.
      GameData.skillTree = SkillTree.create(this, (byte) 0);
      GameData.skillTree.load(stream);
    }

    if (stream.readBoolean()) {
      GameData.weaponTree = SkillTree.create(this, (byte) 0);
      GameData.weaponTree.load(stream);
    }
  }
}
