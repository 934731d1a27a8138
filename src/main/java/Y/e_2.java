/*
 * Name key whose equality, hash code and string form all come from its one string, so two
 * instances holding the same name match as map keys.
 */
package Y;

import kotlin.jvm.internal.Intrinsics;

public final class e_2 {
   public final String a;

   public e_2(String name) {
      this.a = name;
   }

   @Override
   public final boolean equals(Object other) {
      if (other instanceof e_2) {
         String otherName = ((e_2) other).a;
         return Intrinsics.areEqual(this.a, otherName);
      }

      return false;
   }

   @Override
   public final int hashCode() {
      return this.a.hashCode();
   }

   @Override
   public final String toString() {
      return this.a;
   }
}
