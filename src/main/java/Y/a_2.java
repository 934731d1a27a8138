/*
 * Function that renders a map entry as an indented line of the key's name, an equals sign and the
 * value. Byte array values print element by element in brackets, and all other values go through
 * String.valueOf.
 */
package Y;

import java.util.Map;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class a_2 extends Lambda implements Function1 {
   public static final a_2 u = new a_2(1);

   public a_2(int arity) {
      super(arity);
   }

   @Override
   public final Object invoke(Object item) {
      Map.Entry entry = (Map.Entry) item;
      Object value = entry.getValue();
      String text;
      if (value instanceof byte[]) {
         byte[] bytes = (byte[]) value;
         StringBuilder builder = new StringBuilder();
         builder.append("[");
         int count = 0;

         for (byte element : bytes) {
            ++count;
            // The separator goes before every element but the first: bytes {1, -2} give [1, -2],
            // and an empty array gives [].
            if (count > 1) {
               builder.append(", ");
            }

            builder.append(String.valueOf(element));
         }

         builder.append("]");
         text = builder.toString();
      } else {
         text = String.valueOf(entry.getValue());
      }

      return "  " + ((e_2) entry.getKey()).a + " = " + text;
   }
}
