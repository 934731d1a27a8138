/*
 * Converts between text and objects through a descriptor argument. a parses a string into a value
 * and rejects anything but whitespace after it, while b writes a value into text. Both pass this
 * instance along, so the shared d and its fields a, b and c travel with every call.
 */
package X3;

import I.g_2;
import P2.f;
import Y3.j_2;
import Y3.k_2;
import Y3.l_2;
import Y3.n_2;

public final class b_2 {
   public static final b_2 d = new b_2();
   public final d_2 a = new d_2();
   public final B1.e_2 b = Z3.a_2.a;
   public final T1.c c = new T1.c(6);

   public final Object a(S3.a_2 deserializer, String string) {
      l_2 lexer = new l_2(string);
      Object result = new j_2(this, n_2.OBJ, lexer, deserializer.d()).n(deserializer);
      // The trailing scan resumes at the cursor the parse left behind, and a cursor of -1 is
      // handled like the end of input.
      int position = lexer.a;
      byte tokenClass;
      // skips trailing whitespace and classifies the first character left over
      while (true) {
         tokenClass = 10;
         String source = lexer.e;
         if (position == -1 || position >= source.length()) {
            lexer.a = source.length();
            break;
         }
         int next = position + 1;
         char current = source.charAt(position);
         if (current != ' ' && current != '\n' && current != '\r' && current != '\t') {
            lexer.a = next;
            tokenClass = Y3.h_2.b(current);
            break;
         }
         position = next;
      }

      // Example: for a value followed by " x", the loop stops on x and moves the cursor past it,
      // so charAt(lexer.a - 1) names x in the message.
      if (tokenClass != 10) {
         l_2.k(lexer, "Expected EOF after parsing, but had " + string.charAt(lexer.a - 1) + " instead", 0, 6);
         throw null;
      }

      return result;
   }

   public final String b(S3.a_2 serializer, Object value) {
      H.j_2 writer = new H.j_2(4);
      f pool = Y3.b_2.v;
      char[] array = null;
      synchronized (pool) {
         p3.d_2 arrays = (p3.d_2) pool.u;
         // Reuses the most recently pooled array and lowers pool.c by its length; an empty pool
         // falls back to a fresh 128-char array.
         char[] pooled = (char[]) (arrays.isEmpty() ? null : arrays.removeLast());
         if (pooled != null) {
            pool.c -= pooled.length;
            array = pooled;
         }
      }

      writer.v = array == null ? new char[128] : array;

      try {
         n_2 mode = n_2.OBJ;
         k_2[] encoders = new k_2[n_2.A.a()];
         g_2 composer = new g_2(writer, 3, false);
         new k_2(composer, this, mode, encoders).i(serializer, value);
         return writer.toString();
      } finally {
         writer.h();
      }
   }
}
