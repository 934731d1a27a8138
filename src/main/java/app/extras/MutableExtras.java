/*
 * CreationExtras whose map starts as a copy of another extras' entries, by default those of the
 * empty instance, and is read by key.
 */
package app.extras;

import androidx.lifecycle.viewmodel.CreationExtras;

import app.util.Checks;

public final class MutableExtras extends CreationExtras {
  public MutableExtras() {
    this(EmptyExtras.EMPTY);
  }

  public MutableExtras(CreationExtras initialExtras) {
    super();
    Checks.checkParameter(initialExtras, "initialExtras");
    getMap$lifecycle_viewmodel_release().putAll(initialExtras.getMap$lifecycle_viewmodel_release());
  }

  @Override
  public <T> T get(Key<T> key) {
    return (T) getMap$lifecycle_viewmodel_release().get(key);
  }
}
