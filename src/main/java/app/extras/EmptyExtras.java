/*
 * CreationExtras with no entries: get returns null for every key.
 */
package app.extras;

import androidx.lifecycle.viewmodel.CreationExtras;

public final class EmptyExtras extends CreationExtras {
  public static final EmptyExtras EMPTY = new EmptyExtras();

  @Override
  public <T> T get(Key<T> key) {
    return null;
  }
}
