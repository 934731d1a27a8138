package com.lorsalor.iso;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Lists classes referenced by the annotated element.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface TypeRefs {
    Class[] value() default {};
}
