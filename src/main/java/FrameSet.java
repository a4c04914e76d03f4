/**
 * Wrapper around a FrameData array, used for fonts and region frame sets.
 */
final class FrameSet {
    FrameData[]          frames;  // wrapped FrameData array
    /**
     * Keeps the given array itself, so later changes to it show through.
     */
    FrameSet(final FrameData[] frs) {
        this.frames = frs;
    }
}
