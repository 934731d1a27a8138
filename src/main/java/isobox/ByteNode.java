package isobox;

import boxes.TimeReader;

/**
 * an iTunes 'data' box reader under the name BoxTreeSpec uses; the reading is TimeReader's.
 */
public class ByteNode extends TimeReader {
    public ByteNode(int kind) {
        super(kind);
    }
}
