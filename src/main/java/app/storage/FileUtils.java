/*
 * Static helpers over VirtualFile trees: lookup by path segments, name search in an array,
 * rebuilding a path by walking parents, and recursive collection of a subtree's files.
 */
package app.storage;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public abstract class FileUtils {

    public static final Charset UTF16_LE = Charset.forName("UTF-16LE");

    /**
     * Matches names[index] against the node's children using the node's case rule and recurses one
     * level per segment. It returns the first match for the last segment, or null when any level
     * has no match.
     */
    public static VirtualFile findNode(VirtualFile node, String[] names, int index) {
        VirtualFile[] children = node.getChildren();
        String name = names[index];
        for (VirtualFile child : children) {
            if (node.isCaseSensitive(2) ? name.equals(child.getName()) :
                    name.equalsIgnoreCase(child.getName())) {
                return index == names.length - 1 ? child : findNode(child, names, index + 1);
            }
        }
        return null;
    }

    /**
     * Returns the index of the first name match, or -1 when files is null or nothing matches.
     */
    public static int indexOfName(VirtualFile[] files, String name, boolean caseSensitive) {
        if (files != null) {
            if (caseSensitive) {
                for (int i = 0; i < files.length; i++) {
                    if (name.equals(files[i].getName())) {
                        return i;
                    }
                }
            } else {
                for (int i = 0; i < files.length; i++) {
                    if (name.equalsIgnoreCase(files[i].getName())) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    public static String pathOf(VirtualFile file) {
        // Names are gathered from leaf to root and then reversed. The root's own name is replaced
        // by an empty string so the result starts with a separator, e.g. vol, a, b.txt becomes
        // /a/b.txt.
        ArrayList<String> path = new ArrayList<>(10);
        while (file != null) {
            path.add(file.getName());
            file = file.getParent();
        }
        Collections.reverse(path);
        if (path.size() > 1) {
            path.set(0, "");
        }

        StringBuilder sb = new StringBuilder();
        for (String dir : path) sb.append(dir).append(File.separatorChar);
        int len;
        // Drops the trailing separator unless it is the whole string, so a lone root with an empty
        // name yields /.
        if ((len = sb.length()) > 1) sb.setLength(len -1);

        return sb.toString();
    }

    /**
     * Adds self, then its non-virtual files, then recurses into directories whose id is not in
     * visited, so each directory's files come before its subdirectories' contents; visited is only
     * read here, never updated.
     */
    public static void collectFiles(VirtualFile self, ArrayList<VirtualFile> files, HashSet<Object> visited) {
        files.add(self);
        VirtualFile[] children = self.listChildren();
        if (children != null) {
            ArrayList<VirtualFile> pending = null;
            for (VirtualFile child : children) {
                if (!child.isVirtual()) {
                    if (child.isDirectory()) {
                        if (!visited.contains(child.getId())) {
                            if (pending == null) pending = new ArrayList<>(8);
                            pending.add(child);
                        }
                    } else {
                        files.add(child);
                    }
                }
            }
            if (pending != null) {
                for (VirtualFile file : pending) {
                    collectFiles(file, files, visited);
                }
            }
        }
    }

    static {
        UTF16_LE.newDecoder();
    }
}
