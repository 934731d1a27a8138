package isobox;

import boxes.RootRuns;

/**
 * The root of BoxTreeSpec's tree under the name BoxTreeSpec uses; it is a RootRuns.
 */
public class AttributeWriter extends RootRuns {
}
