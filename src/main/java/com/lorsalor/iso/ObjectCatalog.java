/*
 * Builds the item index of an item-based file from parsed box data and resolves items on request.
 * The static PARSER maps the ftyp box and the meta box, with its pitm, iinf, iloc, iref and iprp
 * children, to readers, and iprp reaches ipma and ipco through nested Runs tables. The constructor
 * takes the arrays from RawItemData, requiring every part except links. resolveItem finds a header
 * by id, then resolve attaches its location, its values through the ipma section and, for a grid,
 * its linked member items.
 */
package com.lorsalor.iso;

import boxes.ArrayReader;
import boxes.BoxReader;
import boxes.DeferredObject;
import boxes.FixedReader;
import boxes.IndexedRuns;
import boxes.ItemHeader;
import boxes.ItemLocation;
import boxes.Link;
import boxes.MarkerReader;
import boxes.RootRuns;
import boxes.Runs;
import boxes.Section;
import boxes.SizedReader;
import boxes.TypeReader;
import boxes.WrappedReader;

import app.text.ErrorMessages;

import parser.Parser;

import java.io.InvalidObjectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/**
 * The index of items and their values. Each item refers to its values through
 * a section; a section entry is a 1-based offset into the values array.
 */
public final class ObjectCatalog {
    public static final Parser PARSER;

    static {
        final RootRuns rootRuns = new RootRuns();
        rootRuns.register(0x66747970, new TypeReader(1)); //ftyp
        final Runs catRuns = new IndexedRuns(2);
        catRuns.register(0x7069746d, new ArrayReader(2)); //pitm
        catRuns.register(0x69696e66, new BoxReader()); //iinf
        catRuns.register(0x696c6f63, new FixedReader(4)); //iloc
        // The same DeferredObject serves as the iref reader and sits in the root table's deferred
        // list, so both refer to one instance.
        final DeferredObject deferred = new DeferredObject();
        rootRuns.addDeferred(deferred);
        catRuns.register(0x69726566, deferred); //iref
        final Runs sectionRuns = new Runs();
        sectionRuns.register(0x69706d61, new FixedReader(5)); //ipma
        final Runs itemRuns = new Runs();
        itemRuns.register(0x69737065, new FixedReader(3)); //ispe
        itemRuns.register(0x68766343, new TypeReader(2)); //hvcC
        itemRuns.register(0x61763143, new TypeReader(0)); //av1C
        final SizedReader auxReader = new SizedReader(1, true);
        itemRuns.register(0x61757843, new WrappedReader(auxReader, 0)); //auxC
        final SizedReader rotationReader = new SizedReader(0, false);
        itemRuns.register(0x69726f74, new WrappedReader(rotationReader, 0)); //irot
        final MarkerReader markerReader = new MarkerReader(1);
        itemRuns.register(0, new WrappedReader(markerReader, 0));
        sectionRuns.register(0x6970636f, itemRuns); //ipco
        catRuns.register(0x69707270, sectionRuns); //iprp
        rootRuns.register(0x6d657461, catRuns); //meta
        PARSER = new Parser(rootRuns);
    }

    /**
     * Headers searched by id, both for resolveItem and for grid members.
     */
    public final ItemHeader[] items;
    public final Section[] sections;
    public final Object[] values;
    public final Link[] links;
    public final ItemLocation[] locations;

    public ObjectCatalog(final RawItemData builder) {
        // Every part except links must be present, or requireNonNull throws NullPointerException;
        // missing links become an empty array so resolve can loop over them without a null check.
        rootId = Objects.requireNonNull(builder.rootId);
        items = (ItemHeader[]) IsoUtils.toTypedArray(Objects.requireNonNull(builder.items), ItemHeader.class);
        sections = Objects.requireNonNull(builder.sections);
        values = IsoUtils.toTypedArray(Objects.requireNonNull(builder.valueRefs), Object.class);
        links = builder.links == null ? new Link[0] : (Link[]) IsoUtils.toTypedArray(builder.links, Link.class);
        locations = Objects.requireNonNull(builder.locations);
    }

    public final int rootId;

    /**
     * Throws InvalidObjectException naming the id when no header matches.
     */
    public final Item resolveItem(final int id) throws InvalidObjectException {
        final ItemHeader header = (ItemHeader) IsoUtils.findById(id, items);
        if (header == null) {
            throw new InvalidObjectException(ErrorMessages.concat(id, "Item Not Found: id="));
        }
        return resolve(header);
    }

    public final Item resolve(final ItemHeader entry) throws InvalidObjectException {
        final int itemId = entry.id;
        final ItemLocation location = (ItemLocation) IsoUtils.findById(itemId, locations);
        // An item without a location is rejected here, whereas a grid member without one is
        // silently dropped below.
        if (location == null) {
            throw new InvalidObjectException("Item has no location");
        }
        final Object[] sectionValues = resolveValues(itemId);
        // The header tag picks the class: av01 and hvc1 give a ResolvedItem, grid gives a
        // ListItem, and any other tag gives a plain Item.
        switch (entry.tag) {
            case 0x61763031: //av01
            case 0x68766331: //hvc1
                return new ResolvedItem(entry, sectionValues, location);
            case 0x67726964: { //grid
                List<Item> list = Collections.emptyList();
                // Only the first dimg link whose source is this item is used; member ids without a
                // header or a location are skipped, so the list can be shorter than the link's id
                // array.
                for (Link link : links) {
                    if (link.type == 0x64696d67 && link.itemId == itemId) { //dimg
                        final int[] ids = link.ids();
                        final ArrayList<Item> linkedItems = new ArrayList<>(ids.length);
                        for (final int linkedId : ids) {
                            ResolvedItem objectItem = null;
                            final ItemHeader linkHeader = (ItemHeader) IsoUtils.findById(linkedId, items);
                            if (linkHeader != null) {
                                final int linkedItemId = linkHeader.id;
                                final ItemLocation linkLocation = (ItemLocation) IsoUtils.findById(linkedItemId, locations);
                                if (linkLocation != null) {
                                    final Object[] linkedItemValues = resolveValues(linkedItemId);
                                    objectItem = new ResolvedItem(linkHeader, linkedItemValues, linkLocation);
                                }
                            }
                            if (objectItem != null) {
                                linkedItems.add(objectItem);
                            }
                        }
                        list = linkedItems;
                        break;
                    }
                }
                return new ListItem(entry, sectionValues, location, list);
            }
            default:
                return new Item(entry, sectionValues, location);
        }
    }

    /**
     * Shared result for items without values; being zero-length, it holds no state that callers
     * could change.
     */
    public static final Object[] EMPTY_VALUES = new Object[0];

    public final Object[] resolveValues(final int itemId) {
        final Object[] sectionValues;
        final Section section = (Section) IsoUtils.findById(itemId, sections);
        if (section == null) {
            sectionValues = EMPTY_VALUES;
        } else {
            final int[] refs = section.ids();
            // A section with no refs, or whose first ref is 0, yields EMPTY_VALUES; a zero ref in
            // any later slot gives a null entry instead.
            if (refs.length == 0 || refs[0] == 0) {
                sectionValues = EMPTY_VALUES;
            } else {
                sectionValues = new Object[refs.length];
                for (int i = 0; i < sectionValues.length; i++) {
                    // Refs are 1-based and out-of-range ones give null, e.g. with three values
                    // refs {2, 5} give {values[1], null}, and ref 4 would also give null.
                    final int index = refs[i] - 1;
                    sectionValues[i] = index >= 0 && index < values.length ? values[index] : null;
                }
            }
        }
        return sectionValues;
    }
}
