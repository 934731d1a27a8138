/*
 * Item whose items list holds the resolved members of a grid; ObjectCatalog.resolve fills it and
 * leaves it empty when no dimg link matches.
 */
package com.lorsalor.iso;

import boxes.ItemHeader;
import boxes.ItemLocation;

import java.util.List;

/**
 * Item made up of other items.
 */
public final class ListItem extends Item {
    public final List<Item> items;

    public ListItem(final ItemHeader entry, final Object[] values, final ItemLocation location, final List<Item> items) {
        super(entry, values, location);
        this.items = items;
    }
}
