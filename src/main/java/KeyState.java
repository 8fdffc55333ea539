/*
 * KeyState tracks keypad input as bitmasks. Each poll takes the next mask from a small replay
 * queue or from the live pending value, then derives held keys, keys newly pressed this tick, and
 * double taps. keyToMask maps game-action codes and Canvas key codes onto the same bits, so
 * callers test keys with one mask either way. poll should run once per tick, because press edges
 * and double taps last for a single poll.
 */
import javax.microedition.lcdui.Canvas;

public final class KeyState {
  public static void reset() {
    heldKeys = 0;
    pressedKeys = 0;
    doubleTappedKeys = 0;
    lastPressed = 0;
    pressTicks = 0;
    pending = 0;

    for (int i = 0; i < KeyState.QUEUE_CAPACITY; i++) {
      queue[i] = 0;
    }
    KeyState.queueIndex = 0;
    queueCount = 0;
  }

  public static void poll() {
    int next = -1;

    // When queueIndex is 0 the live pending mask is used. Otherwise the entry at queueIndex is
    // consumed and the index advances, and once it wraps from 5 back to 0 pending is read again.
    if (KeyState.queueIndex == 0) {
      next = KeyState.pending;
    } else {
      next = KeyState.queue[KeyState.queueIndex];
      KeyState.queueIndex = (KeyState.queueIndex + 1) % KeyState.QUEUE_CAPACITY;
    }

    int current = next;
    // Only bits absent last tick count as pressed. For example, held 0x1 and current 0x5 give
    // pressed 0x4.
    pressedKeys = current & ~heldKeys;
    heldKeys = current;
    pressTicks += 1;

    if (pressedKeys != 0) {
      // A double tap is the same mask pressed again before pressTicks reaches 6. Pressing FIRE
      // resets pressTicks to 0; after two polls with no press, pressTicks is 3 on the next FIRE,
      // so doubleTappedKeys becomes 0x4000. lastPressed is then cleared so that a third tap starts
      // a new sequence.
      if (lastPressed != 0 && pressTicks < KeyState.PRESS_DEBOUNCE_TICKS
          && lastPressed == pressedKeys) {
        doubleTappedKeys = pressedKeys;
        lastPressed = 0;
      } else {
        pressTicks = 0;
        doubleTappedKeys = 0;
        lastPressed = pressedKeys;
      }
      return;
    }

    // A double tap is reported for a single poll and cleared on the next poll that has no new
    // press.
    if (doubleTappedKeys != 0) {
      doubleTappedKeys = 0;
    }
  }

  public static boolean isHeld(int mask) {
    if ((heldKeys & mask) != 0) {
      return true;
    }
    return false;
  }

  public static boolean isAnyPressed() {
    if (pressedKeys != 0) {
      return true;
    }
    return false;
  }

  public static boolean isDoubleTapped(int mask) {
    if ((doubleTappedKeys & mask) != 0) {
      return true;
    }
    return false;
  }

  public static boolean isPressed(int mask) {
    // A zero mask asks whether nothing at all was newly pressed.
    if (mask == 0 && pressedKeys == 0) {
      return true;
    }

    if ((pressedKeys & mask) != 0) {
      return true;
    }
    return false;
  }

  public static int keyToMask(int gameKeyCode) {
    switch (gameKeyCode) {
      case -1: {
        return 32768;
      }

      // Game-action codes 1 to 5 share their masks with keypad 2, 8, 4, 6 and 5, so arrows and
      // digits act alike; any unlisted code gives 0.
      case 1:
      case Canvas.KEY_NUM2: {
        return KeyState.KEY_MASK_UP;
      }

      case 2:
      case Canvas.KEY_NUM8: {
        return KeyState.KEY_MASK_DOWN;
      }

      case 3:
      case Canvas.KEY_NUM4: {
        return KeyState.KEY_MASK_LEFT;
      }

      case 4:
      case Canvas.KEY_NUM6: {
        return KeyState.KEY_MASK_RIGHT;
      }

      case 5:
      case Canvas.KEY_NUM5: {
        return KeyState.KEY_MASK_FIRE;
      }

      case 6: {
        return 4096;
      }

      case 7: {
        return 8192;
      }

      case Canvas.KEY_POUND: {
        return KeyState.KEY_MASK_POUND;
      }

      case Canvas.KEY_STAR: {
        return KeyState.KEY_MASK_STAR;
      }

      case Canvas.KEY_NUM0: {
        return KeyState.KEY_MASK_NUM0;
      }

      case Canvas.KEY_NUM1: {
        return KeyState.KEY_MASK_NUM1;
      }

      case Canvas.KEY_NUM3: {
        return KeyState.KEY_MASK_NUM3;
      }

      case Canvas.KEY_NUM7: {
        return KeyState.KEY_MASK_NUM7;
      }

      case Canvas.KEY_NUM9: {
        return KeyState.KEY_MASK_NUM9;
      }
    }

    return 0;
  }

  private static final int QUEUE_CAPACITY = 6;
  private static final int PRESS_DEBOUNCE_TICKS = 6;

  private static final int KEY_MASK_UP = 0x1;
  private static final int KEY_MASK_DOWN = 0x2;
  private static final int KEY_MASK_LEFT = 0x4;
  private static final int KEY_MASK_RIGHT = 0x8;
  private static final int KEY_MASK_NUM0 = 0x10;
  private static final int KEY_MASK_NUM1 = 0x20;
  private static final int KEY_MASK_NUM3 = 0x40;
  private static final int KEY_MASK_NUM7 = 0x100;
  private static final int KEY_MASK_NUM9 = 0x200;
  private static final int KEY_MASK_STAR = 0x400;
  private static final int KEY_MASK_POUND = 0x800;
  private static final int KEY_MASK_FIRE = 0x4000;

  private static int heldKeys;
  private static int pressedKeys;
  private static int doubleTappedKeys;
  private static int lastPressed;
  private static int pressTicks;
  /**
   * pending is written from outside and read by poll whenever the queue is not replaying.
   */
  public static int pending;

  private static int[] queue = new int[KeyState.QUEUE_CAPACITY];
  private static int queueCount;
  private static int queueIndex;
}
