/*
 * Holds the fields of one video stream. Its text form adds width and height, and a frame rate from
 * key 514 when one is present.
 */
package app.media;

public final class VideoEntry extends MediaEntry {

    public VideoEntry(int capacity) {
        super(capacity);
    }

    @Override
    public final void appendFields(StringBuilder str) {
        super.appendFields(str);
        Integer width = (Integer) get((short) 512);
        Integer height = (Integer) get((short) 513);
        // Width and height are printed only as a pair, so a width without a height prints neither.
        if(width != null && height != null) {
            str.append(",width=").append(width);
            str.append(",height=").append(height);
        }

        Float fps = (Float) get((short) 514);
        if(fps != null) {
            str.append(",fps=").append(fps);
        }
    }
}
