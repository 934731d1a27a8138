package boxes;

import isobox.BoxNode;

/**
 * The container of a box tree under the name that com.lorsalor.iso's trees use; its behaviour is
 * BoxNode's.
 */
public class Runs extends BoxNode {
}
