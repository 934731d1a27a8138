package com.lorsalor.iso;

/**
 * Common type of the readers and tables used when parsing.
 */
public interface Element {
}
