/*
 * Runtime-visible annotation that carries a list of name strings for its target.
 */
package X3;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface e_2 {
   String[] names();
}
