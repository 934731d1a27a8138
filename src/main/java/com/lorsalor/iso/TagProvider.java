package com.lorsalor.iso;

/**
 * Implemented by values identified by a numeric tag, such as TagValue.
 */
public interface TagProvider {
    /**
     * Tag associated with this object.
     *
     * @return the tag
     */
    int getTag();
}
