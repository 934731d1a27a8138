/*
 * Pairs a tag with an optional object; toString prints the tag through ReadContext.tagToString and
 * appends '=' and the value only when the object isn't null, with arrays expanded.
 */
package com.lorsalor.iso;

import reading.ReadContext;

public final class TagValue implements TagProvider {
    public final int tag;
    public final Object object;

    public TagValue(int tag, Object object) {
        this.tag = tag;
        this.object = object;
    }

    @Override
    public final int getTag() {
        return tag;
    }

    @Override
    public final String toString() {
        final StringBuilder sb = new StringBuilder(ReadContext.tagToString(tag));
        if (object != null) {
            IsoUtils.appendValue(sb, object);
        }
        return sb.toString();
    }
}
