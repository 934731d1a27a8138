/*
 * Copies an ImageInfo and adds a short image type, which describe() appends after the base fields.
 */
package app.iso;

import raw.ImageInfo;

public final class ImageTypedRecord extends ImageInfo {
    public final short imageType;

    public ImageTypedRecord(ImageInfo info, short s) {
        super(info);
        this.imageType = s;
    }

    @Override // raw.ImageInfo
    public final String describe() {
        return super.describe() + ", imageType=" + ((int) this.imageType);
    }
}
