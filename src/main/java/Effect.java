/*
 * Effect draws pooled one-shot sprite animations. spawn claims a free slot in a 127-entry pool and
 * fixes its draw parameters, reportAll queues each busy slot with type code 3, and drawAll draws
 * one slot and frees it once its Effect reports finished. Each Effect draws its sprite action,
 * advances the sprite cursor held in offsets, and counts lifetime down whenever both offsets come
 * back to zero.
 */
import javax.microedition.lcdui.Graphics;

public final class Effect {

  public Effect(short spriteId, short actionId, int lifetime, boolean flag) {
    setup(spriteId, actionId, lifetime, false);
  }

  public final void setup(short spriteId, short actionId, int lifetime, boolean flag) {
    this.spriteId = spriteId;
    this.frame = actionId;
    this.offsets[1] = this.offsets[0] = 0;
    this.lifetime = lifetime;
    this.finished = false;
    this.followCamera = flag;
  }

  private boolean drawFrame(Graphics gfx, int x, int y, int index, short[] delayOut, boolean z) {
    Sprite sprite = null;

    // A negative sprite id marks an empty effect, which counts as finished without drawing.
    if (spriteId < 0) {
      return true;
    }

    try {
      sprite = Effects.sprites[this.spriteId];

      if (followCamera) {
        x = x - Camera.getX();
        y = y - Camera.getY();
      }

      sprite.draw(gfx, this.frame, delayOut[0], x, y - index, z);
    } catch (Exception e) {
      e.printStackTrace();
    }

    sprite = Effects.sprites[this.spriteId];

    if (sprite != null) {
      sprite.advanceCursor(this.frame, this.offsets);
    }

    // lifetime counts the times advanceCursor leaves both offsets at zero. With lifetime 1 the
    // first such return sets finished, while 0 or -1 never counts down, so the effect never
    // finishes here.
    if ((this.offsets[0] == 0 && this.offsets[1] == 0)
        && this.lifetime > 0) {
      this.lifetime--;

      if (this.lifetime == 0) {
        this.finished = true;
      }
    }

    return finished;
  }

  public final boolean isDone() {
    // The -1/-1 pair is the empty marker that initPool and Projectile use, so empty entries always
    // report done.
    if (this.spriteId == -1 && this.frame == -1) {
      return true;
    }

    return this.finished;
  }

  public final boolean draw(Graphics gfx, int x, int y, int index, boolean z) {
    return drawFrame(gfx, x, y, index, this.offsets, z);
  }

  public static void initPool() {
    for (int i=0; i<Effect.pool.length; i++) {
      Effect.pool[i] = new Effect((short)-1, (short)-1, -1, false);
      Effect.inUse[i] = 0;
    }
  }

  public static Effect spawn(short spriteId, short actionId, short timeline,
                             short frames, short flag, int param, boolean blendBg) {
    for (int i=0; i<Effect.pool.length; i++) {
      if (Effect.inUse[i] == 0) {
        Effect.inUse[i] = 1;
        // Lifetime 1 ends the effect on the first return of its cursor to zero. Position is fixed
        // at 120,160, and flag becomes the vertical offset that drawAll passes on. spawn returns
        // null when all 127 slots are busy.
        Effect.pool[i].setup(spriteId, actionId, 1, false);
        Effect.params[i][0] = 120;  // x
        Effect.params[i][1] = 160;  // y
        Effect.params[i][2] = flag;
        return Effect.pool[i];
      }
    }
    return null;
  }

  public static void reportAll() {
    for (int i=0; i<Effect.pool.length; i++) {
      if (Effect.inUse[i] == 1 && Effect.pool[i] != null) {
        DrawQueue.add((short)i, (byte) 3, Effect.params[i][0], Effect.params[i][1], Effect.params[i][2]);
      }
    }
  }

  public static void drawAll(Graphics gfx, int index) {
    if (index < 0 || index >= Effect.pool.length) {
      return;
    }
    if (Effect.pool[index] == null) {
      return;
    }
    if (Effect.inUse[index] == 0) {
      return;
    }
    boolean done = false;
    // params[2] reaches Effect.draw as index and is subtracted from y.
    done = Effect.pool[index].draw(gfx, Effect.params[index][0], Effect.params[index][1], Effect.params[index][2], false);
    if (done) {
      if (index < 0 || index >= Effect.pool.length) {
        return;
      }

      if (Effect.pool[index] == null || Effect.inUse[index] == 0) {
        return;
      }

      Effect.inUse[index] = 0;
    }
  }

  private short[] offsets = new short[2];

  public short spriteId = 0;
  public short frame = 0;

  private boolean finished;
  private int lifetime;
  private boolean followCamera;

  private static Effect[] pool = new Effect[127];
  private static short[][] params = new short[127][3];
  private static byte[] inUse = new byte[127];
}
