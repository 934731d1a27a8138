package raw;

import app.boxes.SampleDescription;

/**
 * A Canon CRAW sample entry: the image type (3 for a JPEG picture) and its size.
 */
public class ImageInfo extends ParsedEntry implements SampleDescription {
    public final short type;
    public final short width;
    public final short height;

    public ImageInfo(short type, short width, short height) {
        this.type = type;
        this.width = width;
        this.height = height;
    }

    public ImageInfo(ImageInfo info) {
        this(info.type, info.width, info.height);
    }

    @Override
    public String describe() {
        return "type=" + type + ", width=" + width + ", height=" + height;
    }
}
