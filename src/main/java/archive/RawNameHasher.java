/*
 * Name hasher that yields 0 for every name, never reports noFatChain, and is raw, so getExtents
 * checks chains against the bitmap.
 */
package archive;

import app.hash.NameHasher;

import java.nio.ByteBuffer;

public final class RawNameHasher extends NameHasher {

  public RawNameHasher() {
  }

  @Override
  public final short hash(String s) {
    return 0;
  }

  @Override
  public final boolean hasNoFatChain(int p, ByteBuffer buffer) {
    return false;
  }

  @Override
  public final boolean isRaw() {
    return true;
  }
}
