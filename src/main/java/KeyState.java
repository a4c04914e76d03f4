/**
 * The keys of one step, as the masks bound to key codes: bits holds the masks of the keys pressed
 * since the last step, prevBits those of the keys held down.
 */
final class KeyState {
    int bits;
    int prevBits;
    boolean changed;
    private final MainScreen host;

    KeyState(final MainScreen host) {
        this.host = host;
    }

    /** Adds mask to bits if code was pressed since the last step, and to prevBits if it is held. */
    final void bind(final int mask, final byte code) {
        if ((host.codesLatched & 1 << code) != 0) {
            bits |= mask;
        }
        if ((host.codesDown & 1 << code) != 0) {
            prevBits |= mask;
        }
    }

    /** True if any key of the mask was pressed. */
    final boolean isPressed(final int mask) {
        return (bits & mask) != 0;
    }

    final boolean anyPressed() {
        return bits != 0;
    }

    /** Forgets every press, so none acts again. */
    final void clear() {
        bits = 0;
        prevBits = 0;
        host.codesLatched = 0;
        host.codesHit = 0;
    }
}
