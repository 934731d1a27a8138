/*
 * Runtime-visible annotation that carries one discriminator string for its target.
 */
package X3;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface c {
   String discriminator();
}
