package com.lorsalor.iso;

import boxes.ItemHeader;
import boxes.ItemLocation;

public final class ResolvedItem extends Item {
    @Override
    public final ItemLocation getLocation() {
        return location;
    }

    public ResolvedItem(final ItemHeader entry, final Object[] values, final ItemLocation location) {
        super(entry, values, location);
    }
}
