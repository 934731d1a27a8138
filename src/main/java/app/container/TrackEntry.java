package app.container;

import app.boxes.IntValues;
import app.boxes.LongValues;

/**
 * One track: its sample description, sample sizes and chunk offsets.
 */
public final class TrackEntry extends BoxEntry {
    public Object sampleDescription;
    public IntValues sampleSizes;
    public LongValues chunkOffsets;
}
