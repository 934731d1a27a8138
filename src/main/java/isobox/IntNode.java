package isobox;

import boxes.FixedReader;

/**
 * a fixed-layout full box reader under the name BoxTreeSpec uses; the reading is FixedReader's.
 */
public class IntNode extends FixedReader {
    public IntNode(int kind) {
        super(kind);
    }
}
