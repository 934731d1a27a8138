/*
 * Name hasher that upper-cases a name with Locale.ROOT, folds its UTF-16LE bytes through hashStep
 * and keeps the low 16 bits; noFatChain is bit value 2 of the byte after position p.
 */
package archive;

import app.hash.NameHasher;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Locale;

public final class UpcaseNameHasher extends NameHasher {

  public static final Charset UTF16_LE = Charset.forName("UTF-16LE");

  public UpcaseNameHasher() {
  }

  @Override
  public final short hash(String s) {
    byte[] data = s.toUpperCase(Locale.ROOT).getBytes(UTF16_LE);
    int hash = 0;
    for (int i = 0; i < data.length; i++) {
      hash = hashStep(hash, data[i]);
    }
    return (short)hash;
  }

  @Override
  public final boolean hasNoFatChain(int p, ByteBuffer buffer) {
    return (buffer.get(p + 1) & 2) == 2;
  }

  @Override
  public final boolean isRaw() {
    return false;
  }
}
