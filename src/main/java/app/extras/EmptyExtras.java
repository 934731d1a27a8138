package app.extras;

import archive.AbstractFatType;

public final class EmptyExtras extends AbstractFatType {
  /**
   * Shared instance that the no-argument MutableExtras constructor starts from.
   */
  public static final EmptyExtras EMPTY = new EmptyExtras();
}
