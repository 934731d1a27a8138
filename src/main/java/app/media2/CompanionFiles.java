package app.media2;

import app.media.ImageUtils;
import app.storage.VirtualFile;

/**
 * Finds the picture that goes with a video: a file beside it with the same base name and the
 * extension "thm" (the JPEG that cameras write with a clip) or "jpg", optionally with a "^" tag
 * after the base name ("clip^2s.jpg").
 */
public final class CompanionFiles {
    private CompanionFiles() {
    }

    public static VirtualFile find(VirtualFile video) {
        VirtualFile parent = video.getParent();
        if (parent == null) {
            return null;
        }
        VirtualFile[] siblings = parent.listChildren();
        if (siblings == null) {
            return null;
        }
        String name = video.getName();
        int dot = name.lastIndexOf('.');
        String base = (dot > 0 ? name.substring(0, dot) : name).toLowerCase();
        for (VirtualFile sibling : siblings) {
            String other = sibling.getName();
            String extension = ImageUtils.getExtension(other);
            if (sibling.isDirectory() || !("thm".equals(extension) || "jpg".equals(extension))) {
                continue;
            }
            String otherBase = other.substring(0, other.length() - extension.length() - 1).toLowerCase();
            if (otherBase.equals(base) || otherBase.startsWith(base + "^")) {
                return sibling;
            }
        }
        return null;
    }
}
