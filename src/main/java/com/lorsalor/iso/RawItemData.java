package com.lorsalor.iso;

import boxes.ItemLocation;
import boxes.Link;
import boxes.Section;
import boxes.ItemHeader;

import java.util.List;

/**
 * Raw references to the various sections of an ObjectCatalog
 */
public final class RawItemData {
    @FieldId(0x7069746d) //pitm
    Integer rootId;
    @FieldId(-378966426)
    List<ItemHeader> items;
    @FieldId(0x69706d61) //ipma
    Section[] sections;
    @FieldId(-378510481)
    List<Object> valueRefs;
    @FieldId(-378378906)
    List<Link> links;
    @FieldId(0x696c6f63) //iloc
    ItemLocation[] locations;
}
