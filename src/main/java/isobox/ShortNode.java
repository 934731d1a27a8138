package isobox;

import boxes.TypeReader;

/**
 * a box read into a TagValue of its type under the name BoxTreeSpec uses; the reading is TypeReader's.
 */
public class ShortNode extends TypeReader {
    public ShortNode(int kind) {
        super(kind);
    }
}
