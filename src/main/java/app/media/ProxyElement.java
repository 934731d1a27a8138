/*
 * Size holder that forwards getSize and setDimensions to a wrapped ImageElement and carries a
 * DataSource alongside it. DEFAULT combines ImageElement.EMPTY with DataSource.EMPTY.
 */
package app.media;

import app.storage.DataSource;

public final class ProxyElement implements SizedTarget {
  public static final ProxyElement DEFAULT = new ProxyElement(ImageElement.EMPTY, DataSource.EMPTY);
  public final ImageElement delegate;
  public final DataSource reader;

  public ProxyElement(ImageElement delegate, DataSource reader) {
    this.delegate = delegate;
    this.reader = reader;
  }

  @Override
  public final void setDimensions(ImageSize value) {
    delegate.setDimensions(value);
  }

  @Override
  public final ImageSize getSize() {
    return delegate.getSize();
  }
}
