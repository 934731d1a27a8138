/*
 * Nodes form the tree that EbmlReader.readElements builds.
 */
package app.ebml;

import java.util.ArrayList;
import java.util.List;

/**
 * An element that was read, with the elements read inside it.
 */
public final class EbmlNode {
    public final EbmlValue value;
    public final ArrayList<EbmlNode> children = new ArrayList<>();

    public EbmlNode(EbmlValue value) {
        this.value = value;
    }

    /**
     * Returns the first node with that id in list order, or null when there is none; duplicates
     * after it are never reached.
     */
    public static EbmlNode find(int id, List<EbmlNode> nodes) {
        for (EbmlNode node : nodes) {
            if (node.value.id == id) {
                return node;
            }
        }
        return null;
    }

    public EbmlValue childValue(int id) {
        EbmlNode child = find(id, children);
        return child == null ? null : child.value;
    }

    public EbmlNode[] childArray() {
        return children.toArray(new EbmlNode[0]);
    }
}
