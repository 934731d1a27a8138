/*
 * Metadata kept in a SparseArray2 under short keys: 1 holds a String title and 2 an Integer
 * duration. toString closes the brace that appendFields opens after the class name.
 */
package app.media;

import app.util.SparseArray2;

public abstract class MediaMetadata extends SparseArray2 {

  public final void setDuration(int value) {
    put((short) 2, value);
  }

  public void appendFields(StringBuilder sb) {

    sb.append(getClass().getSimpleName()).append('{');

    String name = (String) get((short) 1);
    if (name != null) {
      sb.append("title=").append(name);
    }
    if ((Integer) get((short) 2) != null) {
      // A stored 90500 prints as dur=90.5.
      sb.append(",dur=").append(((Integer) get((short) 2)).intValue() / 1000f);
    }
  }

  @Override
  public final String toString() {
    StringBuilder stringBuilder = new StringBuilder();
    appendFields(stringBuilder);
    return stringBuilder.append('}').toString();
  }

  public MediaMetadata(int size) {
    super(size);
  }
}
