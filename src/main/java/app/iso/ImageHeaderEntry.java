/*
 * Holds one parsed image header. OffsetEntry carries the data offset and an int value, and this
 * class adds the type, width and height shorts that describe() appends.
 */
package app.iso;

import raw.OffsetEntry;

public final class ImageHeaderEntry extends OffsetEntry {
    public final short type;
    public final short width;
    public final short height;

    public ImageHeaderEntry(short type, short width, short height, long offset, int spotColor) {
        super(spotColor, offset);
        this.type = type;
        this.width = width;
        this.height = height;
    }

    @Override // raw.OffsetEntry
    public final String describe() {
        return super.describe() + ", type=" + ((int) this.type) + ", width=" + ((int) this.width) + ", height=" + ((int) this.height);
    }

	/**
	 * Masks to the unsigned range 0–65535, so a stored -1 gives 65535, while describe() prints it
	 * as -1.
	 */
	public final int getUnsignedWidth() {
		return this.width & 0xFFFF;
	}
}
