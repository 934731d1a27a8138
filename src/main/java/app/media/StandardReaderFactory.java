/*
 * Reader factory whose kind only affects the reported orientation: kind 0 reports code 1 and any
 * other kind code 2. create returns a new ProviderSource(0, file) for every kind.
 */
package app.media;

import app.storage.DataSource;
import app.storage.ProviderSource;
import app.storage.VirtualFile;

public final class StandardReaderFactory extends OrientedElement implements ImageReaderFactory {

  public final int kind;

  public StandardReaderFactory(int kind) {
    this.kind = kind;
  }

  @Override
  public final DataSource create(VirtualFile file) {
    switch (kind) {
      case 0:
        return new ProviderSource(0, file);
      default:
        return new ProviderSource(0, file);
    }
  }

  @Override
  public final byte getOrientation() {
    switch (kind) {
      case 0:
        return 1; // normal
      default:
        return 2; // flipped horizontally
    }
  }
}
