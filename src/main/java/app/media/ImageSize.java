/*
 * An immutable width and height pair compared by value. UNKNOWN uses Integer.MIN_VALUE for both
 * sides, so it fails isValid, which accepts only sides above zero.
 */
package app.media;

final public class ImageSize {

    public final static ImageSize UNKNOWN = new ImageSize(Integer.MIN_VALUE, Integer.MIN_VALUE);

    public final int width;
    public final int height;

    public ImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public final boolean equals(Object other) {

        // The identity check from Object returns true for the same instance before any field
        // comparison.
        if(super.equals(other)) {
            return true;
        }

        if (other != null && other instanceof ImageSize) {
            ImageSize size = (ImageSize) other;
            return width == size.width && height == size.height;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Example: 640x480 hashes to 31*640+480 = 20320, the same for every equal size.
        return 31 * width + height;
    }

    public final boolean isValid() {
        return width > 0 && height > 0;
    }

    @Override
    public final String toString() {
        return width+"x"+height;
    }
}
