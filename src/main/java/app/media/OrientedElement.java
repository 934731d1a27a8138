/*
 * Image element that keeps a settable size and an Exif orientation code, translating between the
 * code and a rotation in degrees.
 */
package app.media;

public abstract class OrientedElement implements ImageElement {
  public ImageSize value;
  // Exif orientation code
  public byte orientation;

  public OrientedElement(ImageSize value) {
    this.value = value;
    this.orientation = 0;
  }

  public OrientedElement() {
    this(ImageSize.UNKNOWN);
  }

  @Override
  public final void setDimensions(ImageSize value) {
    this.value = value;
  }

  @Override
  public final ImageSize getSize() {
    return this.value;
  }

  @Override
  public final int getRotation() {
    // Codes other than 6, 3 and 8, including the mirrored ones, map to 0 degrees.
    switch (this.orientation) {
      case 0: // undefined
        return 0;
      case 6: // rotate 90
        return 90;
      case 3: // rotate 180
        return 180;
      case 8: // rotate 270
        return 270;
    }
    return 0;
  }

  public final void setRotation(int rotation) {
    // -90 becomes 270 and code 8. Angles that are not multiples of 90 within -360 to 359 leave the
    // code unchanged, and 0 sets code 1, not 0.
    if (rotation < 0) {
      rotation += 360;
    }

    switch (rotation) {
      case 0:
        this.orientation = 1; // normal
        return;
      case 90:
        this.orientation = 6;
        return;
      case 180:
        this.orientation = 3;
        return;
      case 270:
        this.orientation = 8;
        return;
      default:
    }
  }
}
