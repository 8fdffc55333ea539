/**
 * Actor whose encoders return their argument, so startAction uses the order itself as the
 * animation number. attach plays the animation named by its second argument and sets phase 1. In
 * phase 1, runStep counts moveTicks down each time the animation reaches its last frame, then
 * releases the parent and, if looping, returns to phase 0. runStep always returns false.
 */
public final class StaticActor extends Actor {

    public final boolean runStep(short phase) {
        switch (phase) {
            case 1:
                Sprite sprite;
                int done = ((sprite = Effects.sprites[this.state[6]]).isLastFrame((int) this.state[7], this.animState)) ? 1
                        : 0;
                if (done == 1) {
                    if (this.moveTicks > 0) {
                        this.moveTicks--;
                        if (this.moveTicks <= 0) {
                            this.parent.waiting = false;
                            if (this.loop) {
                                this.setPhase((short) 0);
                            }
                        }
                    }
                }
                break;
            default :
                break;
        }

        return false;
    }

    public final byte encodeByte(short order) {
        return (byte) order;
    }

    public final short encodeShort(short i) {
        return i;
    }

    public final void prepare() {
    }

    public final void attach(Actor parent, int ticks, int moveType, boolean isLoop) {
        super.attach(parent, ticks, moveType, isLoop);
        short phase = 1;
        this.setPhase(phase);
        this.startAction((short) ticks, this.state[15]);
    }
}
