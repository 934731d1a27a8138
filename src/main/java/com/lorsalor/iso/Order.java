/*
 * Annotation kept at run time, so reflection can read its single int value.
 */
package com.lorsalor.iso;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Order {
    int value();
}
