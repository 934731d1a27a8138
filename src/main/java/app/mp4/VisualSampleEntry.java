package app.mp4;

import app.boxes.SampleDescription;

/**
 * A visual sample entry (avc1, hvc1, ...): its coded width and height.
 */
public final class VisualSampleEntry implements SampleDescription {
    public final short width;
    public final short height;

    public VisualSampleEntry(short width, short height) {
        this.width = width;
        this.height = height;
    }
}
