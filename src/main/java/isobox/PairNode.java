package isobox;

import boxes.TrackHeaderReader;

/**
 * The track header reader under the name BoxTreeSpec uses; the reading is TrackHeaderReader's.
 */
public class PairNode extends TrackHeaderReader {
    public PairNode(AttributeWriter root, IntNode movieHeaderReader) {
        super(root, movieHeaderReader);
    }
}
