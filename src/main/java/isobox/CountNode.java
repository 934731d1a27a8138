package isobox;

import boxes.FlagReader;

/**
 * a sample entry under the name BoxTreeSpec uses; the reading is FlagReader's.
 */
public class CountNode extends FlagReader {
    public CountNode(int kind) {
        super(kind);
    }
}
