/*
 * Wraps an item header, the values resolved for it and its location, and exposes the header's id
 * and tag. findContent picks out the ispe-tagged value, but only when that value is a Content.
 * Equality and hash code follow the header alone, so two Items with equal headers are equal
 * whatever their values or locations.
 */
package com.lorsalor.iso;

import boxes.Content;
import boxes.ItemHeader;
import boxes.ItemLocation;

/**
 * An item with its header, resolved values and location.
 */
public class Item implements TagProvider, Identified {
    public final ItemHeader info;
    public final Object[] values;
    public final ItemLocation location;

    public Item(final ItemHeader entry, final Object[] values, final ItemLocation location) {
        this.info = entry;
        this.values = values;
        this.location = location;
    }

    @Override
    public final int getId() {
        return info.id;
    }

    @Override
    public final int getTag() {
        return info.tag;
    }

    public final Content findContent() {
        TagProvider head = null;
        // Stops at the first value with the ispe tag, so a first match that is not a Content
        // yields null even when a later value would qualify.
        for (Object value : values) {
            if (value instanceof TagProvider) {
                final TagProvider content = (TagProvider) value;
                if (content.getTag() == 0x69737065) { //ispe
                    head = content;
                    break;
                }
            }
        }
        if (head instanceof Content) {
            return (Content) head;
        }
        return null;
    }

    public ItemLocation getLocation() {
        return location;
    }

    @Override
    public final int hashCode() {
        return info.hashCode();
    }

    @Override
    public final boolean equals(final Object b) {
        if (b instanceof Item) {
            final ItemHeader bThis = ((Item) b).info;
            return info.equals(bThis);
        }
        // Anything that is not an Item falls back to Object identity, which is always false here.
        return super.equals(b);
    }
}
