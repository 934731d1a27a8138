package app.filebrowser;

/**
 * One row of a volume's categories: the folders, or the files of one media type (the id is the
 * type code, 0 for the folders), with the number found so far.
 */
public final class FileCategory {
    public final byte id;
    public final int titleRes;
    public final int iconRes;
    public final int color;
    public int count;

    public FileCategory(byte id, int titleRes, int iconRes, int color) {
        this.id = id;
        this.titleRes = titleRes;
        this.iconRes = iconRes;
        this.color = color;
    }
}
