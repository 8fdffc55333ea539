/*
 * Projectile runs a fixed pool of ten projectiles whose fields sit in per-instance byte and short
 * arrays reached through signed keys. updateAll moves each flying one (state 1) with advance. On
 * leaving the map, hitting a blocking tile or enemy, or after more than three steps, a projectile
 * moves to state 2 and borrows an Effect from a parallel ten-entry pool; once that Effect reports
 * done, it is returned and the projectile resets to idle. drawAt renders a trail line or the
 * borrowed effect, and reportAll queues every active projectile with type code 2. advance shares
 * static scratch fields, so calls must not overlap.
 */
import javax.microedition.lcdui.Graphics;

public final class Projectile {

  public static void initPool() {
    // pre-initialize the record pools used by this subsystem
    if (instances == null) {
      instances = new Projectile[Projectile.POOL_SIZE];
    }
    for (int i=0; i<Projectile.instances.length; i++) {
      Projectile.instances[i] = new Projectile();
      Projectile.instances[i].reset();
      // Each instance stores its own pool index in data[3] after its reset.
      Projectile.instances[i].data[3] = (byte)i;
    }
    for (int i=0; i<Projectile.effects.length; i++) {
      // Pooled effects start with the -1/-1 empty marker, so isDone is true until something sets
      // them up.
      Projectile.effects[i] = new Effect((short)-1, (short)-1, 1, false);
      Projectile.effectFree[i] = true;
    }

  }

  public static void updateAll() {
    for (int i=0; i<Projectile.instances.length; i++) {
      Projectile instance = Projectile.instances[i];
      switch (instance.getValue(0)) {
        case Projectile.STATE_IDLE:
          continue;
        case 1: {
          instance.step++;

          // 检查是否终止坐标在地图范围内
          boolean needsLayout = false;
          if (!GameUtil.isPointInRect(instance.getValue(Projectile.KEY_PROJ_X),
              instance.getValue(Projectile.KEY_PROJ_Y),
              0, 0, Effects.tileMap.getWidth(), Effects.tileMap.getHeight())) {
            needsLayout = true;
            // The checks run in this order, so a later cause overrides an earlier one: after
            // out-of-map, a collision result, then a timeout once step exceeds 3.
            instance.state = Projectile.HIT_TILE;
          }

          // 检测坐标上是否存在物件和碰撞
          int temp = instance.advance();
          if (temp != 0) {
            needsLayout = true;
            if (temp == -1) {
              instance.state = Projectile.HIT_TILE;
            }
            else if (temp == -2) {
              instance.state = Projectile.HIT_ACTOR;
            }
          }

          // 超时检测
          if (instance.step > 3) {
            needsLayout = true;
            instance.state = Projectile.HIT_TIMEOUT;
          }

          // 判断是否存在特效执行
          if (needsLayout) {
            instance.setValue(0, Projectile.STATE_ON_SPRITE);

            Effect tempEffect = null;
            // The first free pooled Effect is claimed and marked busy.
            for (int j=0; j<effects.length; j++) {
              if (Projectile.effectFree[j]) {
                tempEffect = Projectile.effects[j];
                Projectile.effectFree[j] = false;
                break;
              }
            }
            instance.target = tempEffect;
          }

          break;
        }
        case Projectile.STATE_ON_SPRITE: {
          Effect target = instance.target;
          if (target.isDone()) {
            // The borrowed Effect is found by identity, marked free and set back to the empty
            // marker before the projectile is reset.
            for (int j=0; j<Projectile.effects.length; j++) {
              Effect temp1 = Projectile.effects[j];
              if (temp1 == target) {
                Projectile.effectFree[j] = true;
                Projectile.effects[j].setup((short)-1, (short)-1, -1, false);
                break;
              }
            }

            // 重置状态
            instance.reset();
          }
          break;
        }
      }
    }
  }

  public static void drawAt(Graphics gfx, int index) {

    if (index < 0 || index >= Projectile.instances.length) {
      return;
    }

    Projectile instance = Projectile.instances[index];

    switch (instance.getValue(0)) {

      case Projectile.STATE_IDLE:
      default: {
        break;
      }

      case 1: {

        // 获取投射物坐标
        int projX = instance.getValue(KEY_PROJ_X) - Camera.getX();
        // The screen position subtracts the camera and lifts the point by the height value.
        int projY = instance.getValue(KEY_PROJ_Y) - Camera.getY() - instance.getValue(KEY_PROJ_HEIGHT);

        // 获取计算尾流的坐标
        short tailAngle = instance.getValue(Projectile.KEY_PROJ_ANGLE);
        int tailLength = GameUtil.randomRange(20, 40);
        // The tail end lies 20 to 40 units opposite the heading; y adds the sine because screen y
        // grows downward.
        int tailCenterX = projX - GameUtil.cos(tailLength, tailAngle);
        int tailCenterY = projY - -GameUtil.sin(tailLength, tailAngle);

        // 绘制线条
        gfx.setColor(16776960);
        gfx.drawLine(projX, projY, tailCenterX, tailCenterY);

        break;
      }

      case Projectile.STATE_ON_SPRITE: {
        if (instance.target != null && instance.target.spriteId >= 0 && instance.target.frame >= 0) {
          // The action flag goes to Effect.draw as its vertical offset: the height for a tile hit,
          // 1 for a timeout, and 0 for an actor hit.
          short actionFlag = 0;
          if (instance.state == Projectile.HIT_TILE) {
            actionFlag = instance.getValue(KEY_PROJ_HEIGHT);
          } else if (instance.state == Projectile.HIT_TIMEOUT) {
            actionFlag = 1;
          }
          instance.target.draw(gfx, instance.getValue(Projectile.KEY_PROJ_X), instance.getValue(Projectile.KEY_PROJ_Y), actionFlag,
              false);
          break;
        }
      }
    }
  }

  public static void reportAll() {
    for (int i=0; i<Projectile.instances.length; i++) {
      if (Projectile.instances[i].getValue(0) != Projectile.STATE_IDLE) {
        DrawQueue.add((short)i, (byte) 2, Projectile.instances[i].getValue(Projectile.KEY_PROJ_X),
            Projectile.instances[i].getValue(Projectile.KEY_PROJ_Y), Projectile.instances[i].getValue(Projectile.KEY_PROJ_HEIGHT));
      }
    }
  }

  /**
   * Keys 0 and above index the byte array, and values are cut to a byte, so 200 is stored as -56.
   * Negative keys index shorts at -key, so KEY_PROJ_X (-1) is shorts[1].
   */
  private void setValue(int key, int value) {
    if (key >= 0) {
      this.data[key] = (byte)value;
      return;
    }
    this.shorts[-key] = (short)value;
  }

  private short getValue(int key) {
    if (key >= 0) {
      return this.data[key];
    }
    return this.shorts[-key];
  }

  private void reset() {
      // Fresh arrays zero every field; state -1 means no hit cause is recorded.
      data = new byte[5];
      shorts = new short[6];

      setValue(0, 0);
      setValue(Projectile.KEY_PROJ_DX, 0);
      setValue(Projectile.KEY_PROJ_DY, 0);
      setValue(Projectile.KEY_PROJ_ANGLE, 0);

      step = 0;
      tries = 0;
      state = -1;
  }

  private int advance() {

    tries++;

    // After more than 10 calls advance gives -1 without moving, which updateAll treats as a tile
    // hit.
    if (tries > Projectile.MAX_TRIES) {
      return -1;
    }

    int onSomething = 0;
    dirX = getValue(KEY_PROJ_DX);
    dirY = getValue(KEY_PROJ_DY);

    startX = getValue(KEY_PROJ_X);
    startY = getValue(KEY_PROJ_Y);

    curX = startX;
    curY = startY;

    int lastX = curX;
    int lastY = curY;

    angle = getValue(KEY_PROJ_ANGLE);

    // Small velocities move in one step. Otherwise the move is split into steps of about 4 along
    // the major axis. For dx=20 and dy=-8: stepCount = ((20<<8)/4)>>8 = 5, stepX = ((20<<8)/5)>>8
    // = 4, and stepY = (-2048/5)>>8 = -409>>8 = -2.
    if (Math.abs(dirX) < 4 && Math.abs(dirY) < 4) {
      stepCount = 1;
      stepX = dirX;
      stepY = dirY;
    } else {
      stepCount = Math.abs(dirX) > Math.abs(dirY) ? Math.abs(dirX) : Math.abs(dirY);
      stepCount = ((stepCount << 8) / 4) >> 8;
      stepX = ((dirX << 8) / stepCount) >> 8;
      stepY = ((dirY << 8) / stepCount) >> 8;
    }

    for (int step=0; step<stepCount; step++) {
      try {
        if (Math.abs(stepX) >= Math.abs(stepY)) {
          curX += stepX;

          // The minor coordinate is recomputed from the start point along the angle's line instead
          // of being stepped, with the shifts treating GameUtil.tan as scaled by 4096. At 90 and
          // 270 only the major axis moves.
          if (angle != Projectile.ANGLE_90 && angle != Projectile.ANGLE_270) {
            curY = (-(curX - startX) * GameUtil.tan(angle) >> 12) + startY;
          }
        } else {
          curY += stepY;

          if (angle != Projectile.ANGLE_90 && angle != Projectile.ANGLE_270) {
            curX = (((-(curY - startY) << 16) / GameUtil.tan(angle)) >> 4) + startX;
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      // tile blocked
      if ((Effects.tileMap.getCollision(curX, curY) & 0x2) == 0x2) {
        onSomething = -1;
        break;
      }

      // actor blocked
      Actor actor = null;
      for (int i=0; i<Effects.enemyCount; i++) {
        actor = Effects.lookup(Effects.enemyIds[i]);
        // Only enemies passing these flag tests are hit-tested, against BOUNDS offset by the
        // current point into buffer.
        if (actor != null && actor.hasFlag(1) && actor.testFlag(8) && !actor.testFlag(128)) {
          GameUtil.copyOffsetRect(Projectile.BOUNDS, Projectile.buffer, curX, curY);
          if (actor.intersects(Projectile.buffer)) {
            onSomething = -2;
            break;
          }
        }
      }

      if (onSomething != 0) {
        break;
      }

      lastX = curX;
      lastY = curY;
    }

    // The stored position is the last point before any collision, so a blocked projectile stops
    // just short of the obstacle.
    setValue(KEY_PROJ_X, lastX);
    setValue(KEY_PROJ_Y, lastY);

    return (onSomething);
  }

  public Projectile() { }

  /**
   * Non-negative keys are byte slots and negative keys are short slots.
   */
  private static final int KEY_PROJ_DX = 1;
  private static final int KEY_PROJ_DY = 2;
  private static final int KEY_PROJ_X = -1;
  private static final int KEY_PROJ_Y = -2;
  private static final int KEY_PROJ_HEIGHT = -3;
  private static final int KEY_PROJ_ANGLE = -4;

  private static final byte STATE_IDLE = 0;
  private static final byte STATE_ON_SPRITE = 2;            // 精灵

  private static final byte HIT_TILE = 0;
  private static final byte HIT_ACTOR = 1;
  private static final byte HIT_TIMEOUT = 2;

  // vertical angles, where the slope is undefined
  private static final int ANGLE_90 = 90;
  private static final int ANGLE_270 = 270;

  private static final int MAX_TRIES = 10;
  private static final int POOL_SIZE = 10;

  private byte[] data;
  private short[] shorts;

  private byte step;
  private Effect target;
  private byte state = -1;

  private static final short[] BOUNDS = new short[] { -4, -4, 4, 4 };

  private static Projectile[] instances;
  private static Effect[] effects = new Effect[POOL_SIZE];
  private static boolean[] effectFree = new boolean[POOL_SIZE];

  private static short[] buffer = new short[4];

  private int tries = 0;

  private static int dirX;
  private static int dirY;
  private static int startX;
  private static int startY;
  private static int curX;
  private static int curY;
  private static int stepCount;
  private static int stepX;
  private static int stepY;
  private static int angle;
}
