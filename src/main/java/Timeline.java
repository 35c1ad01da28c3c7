/**
 * Interpolates the rest lengths of registered springs while its position
 * moves through a clamped range.
 */
public final class Timeline {
    /** Registered spring tracks. */
    public Spring[] targets = new Spring[10];
    /** Track start positions. */
    public int[] starts = new int[10];
    /** Track end positions. */
    public int[] ends = new int[10];
    /** Rest length at the start of each track. */
    public int[] baseValues = new int[10];
    /** Rest length at the end of each track. */
    public int[] spans = new int[10];
    /** Number of registered tracks. */
    public int count = 0;
    /** Current timeline position. */
    public int position = GameAssets.half;
    /** Target value for deferred jumps. */
    public int target;
    /** Minimum allowed position. */
    public int minPosition;
    /** Maximum allowed position. */
    public int maxPosition = GameAssets.one;
    /** Pending delayed jump flag. */
    private boolean pending;

    public Timeline() {
    }

    Timeline(int initial) {
        pending = false;
        position = initial;
    }

    final void advance(int delta) {
        this.position += delta;
        // The position is clamped to minPosition..maxPosition, so repeated input cannot push it
        // past the ends.
        if (this.position < minPosition) {
            this.position = minPosition;
        } else if (this.position > maxPosition) {
            this.position = maxPosition;
        }
    }

    final void setRange(int min, int max) {
        this.maxPosition = max;
        this.minPosition = min;
    }

    /**
     * Tracks are held in fixed arrays of ten; an eleventh call overflows them.
     */
    final void addTrack(Spring spring, int start, int end, int baseValue, int span) {
        targets[count] = spring;
        starts[count] = start;
        ends[count] = end;
        baseValues[count] = baseValue;
        spans[count] = span;
        count++;
    }

    public final void update() {
        for (int i = 0; i < count; i++) {
            if (position >= starts[i] && position <= ends[i]) {
                // The divisor is start minus end, so the ratio is negative across the track;
                // multiplying by base minus span flips it back, giving baseValue at start and span
                // at end.
                int ratio = FixedMath.divide(position - starts[i], starts[i] - ends[i]);
                // Example: halfway through a track from 37 to 50 the ratio is -0.5, times -13
                // gives 6.5, so the rest length becomes 43.5.
                ratio = FixedMath.multiply(ratio, baseValues[i] - spans[i]);
                targets[i].restLength = ratio + baseValues[i];
            }
        }
        // A pending jump is applied only after the tracks have used the old position, so it shows
        // on the following update.
        if (pending) {
            position = target;
            pending = false;
        }
    }
}
