package com.lorsalor.iso;

import boxes.ItemHeader;
import boxes.ItemLocation;

/**
 * Item made up of other items.
 */
public final class ListItem extends Item {
    public ListItem(final ItemHeader entry, final Object[] values, final ItemLocation location) {
        super(entry, values, location);
    }
}
