/*
 * Records a descent through index tree nodes as a stack of PathElement entries. push appends a
 * node with its level after checking that the node is not already on the path. topNode, topLevel
 * and hasLevel read the last entry, so each needs at least one push first. getInstance hands out
 * one shared instance.
 */
package app.ntfs;

import app.bits.AttributeException;
import app.util.NamedThreadFactory;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TreePath {
    public final int kind;
    public static TreePath instance;
    public final ArrayList<PathElement> path;
    public final ArrayList listeners = new ArrayList();


    public TreePath(ArrayList arrayList) {
        this.kind = 0;
        this.path = arrayList;
    }

    public TreePath() {
        this.kind = 1;
        this.path = new ArrayList<>();
    }

    /**
     * Creates the shared instance with kind 1 on the first call; later calls return the same
     * object.
     */
    public static TreePath getInstance() {
        if (instance == null) {
            ThreadPoolExecutor threadPool = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue(), new NamedThreadFactory(4, "TransferThread"));
            instance = new TreePath();
        }
        return instance;
    }

    /**
     * Compares nodes by identity. Meeting a node already on the path throws, which stops a cyclic
     * index from being descended forever.
     */
    public void push(TreeNode node, int i) throws AttributeException {
        Iterator<PathElement> treePath = path.iterator();

        while (treePath.hasNext()) {
            PathElement pathElement = treePath.next();
            if (pathElement.node == node) {
                throw new AttributeException("Recursive Index Entry");
            }
        }
        this.path.add(new PathElement(node, i));
    }

    public int topLevel() {
        ArrayList<PathElement> treePath = this.path;
        return ((PathElement) treePath.get(treePath.size() - 1)).level;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Kind 0 gets a new path over a copy of the list, so pushing onto the clone leaves this
        // one unchanged; the PathElement entries themselves are shared.
        switch (this.kind) {
            case 0:
                return new TreePath((ArrayList) this.path.clone());
            default:
                return super.clone();
        }
    }

    public TreeNode topNode() {
        ArrayList<PathElement> treePath = this.path;
        return ((PathElement) treePath.get(treePath.size() - 1)).node;
    }

    public boolean hasLevel() {
        ArrayList<PathElement> treePath = this.path;
        // True when the top entry's level is zero or more, false for a negative level.
        return ((PathElement) treePath.get(treePath.size() - 1)).level >= 0;
    }
}
