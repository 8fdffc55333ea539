/**
 * Inert actor with empty stats. runStep does nothing, and both encoders return -1, so startAction
 * never changes its animation.
 */
public final class NullActor extends Actor {

    public final void prepare() {
        this.stats = new int[0];
    }

    public NullActor(int value) {
    }

    public final boolean runStep(short phase) {
        return false;
    }

    public final short encodeShort(short i) {
        return -1;
    }

    public final byte encodeByte(short order) {
        return -1;
    }
}
