package isobox;

import boxes.IndexedRuns;

/**
 * a container with a fixed prefix under the name BoxTreeSpec uses; the reading is IndexedRuns's.
 */
public class OffsetNode extends IndexedRuns {
    public OffsetNode(int kind) {
        super(kind);
    }
}
