package isobox;

import boxes.ListRuns;

/**
 * The sample description list under the name BoxTreeSpec uses; the reading is ListRuns'.
 */
public class ConditionalNode extends ListRuns {
    public ConditionalNode(AttributeWriter root, IntNode handlerReader) {
        super(root, handlerReader);
    }
}
