package app.media;

import app.view.Describable;

public interface ImageElement extends SizedTarget, Describable {
  EmptyElement EMPTY = new EmptyElement();

  /**
   * @return the Exif orientation code.
   */
  byte getOrientation();
}
