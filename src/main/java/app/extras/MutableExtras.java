package app.extras;

import archive.AbstractFatType;

import java.util.LinkedHashMap;

import app.util.Checks;

public final class MutableExtras extends AbstractFatType {
  public MutableExtras() {
    this(EmptyExtras.EMPTY);
  }

  public MutableExtras(AbstractFatType initialExtras) {
    super();
    // Rejects a null source, then copies its entries in iteration order; the source map is not
    // changed.
    Checks.checkParameter(initialExtras, "initialExtras");
    ((LinkedHashMap) volume).putAll((LinkedHashMap) initialExtras.volume);
  }
}
