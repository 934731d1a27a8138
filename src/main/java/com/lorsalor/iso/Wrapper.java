package com.lorsalor.iso;

/**
 * An Element that wraps another element.
 */
public interface Wrapper extends Element {
    Element unwrap();
}
