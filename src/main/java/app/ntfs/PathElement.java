/*
 * One step of a TreePath: a tree node and its integer level.
 */
package app.ntfs;

public final class PathElement {
    public final TreeNode node;
    public final int level;

    public PathElement(TreeNode node, int level) {
        this.node = node;
        this.level = level;
    }
}
