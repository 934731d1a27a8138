/*
 * Exposes an int id; Item returns its header's id.
 */
package com.lorsalor.iso;

public interface Identified {
    int getId();
}
