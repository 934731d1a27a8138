/*
 * Stateless placeholder image: its size is always ImageSize.UNKNOWN, and its rotation and
 * orientation are 0. setDimensions discards its argument.
 */
package app.media;

public final class EmptyElement implements ImageElement {

  @Override
  public final void setDimensions(ImageSize value) {}

  @Override
  public final ImageSize getSize() {
    return ImageSize.UNKNOWN;
  }

  @Override
  public final int getRotation() {
    return 0;
  }

  @Override
  public final byte getOrientation() {
    return 0; // undefined
  }
}
