/*
 * Turns a parsed input object into another Element, using the read context.
 */
package com.lorsalor.iso;

import reading.ReadContext;

public interface Transformer extends Element {
    Element transform(ReadContext context, Object input);
}
