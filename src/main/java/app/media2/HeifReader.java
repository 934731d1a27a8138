/*
 * Reads HEIF metadata by parsing the file's 'meta' box into a catalog of items, properties and
 * references, then working from the primary item. The primary item's content gives the size, and
 * its 'irot' property gives the rotation. References that point at the primary item supply an Exif
 * block (date, orientation and optional ImageMetadata), an XMP block (rating) and thumbnails, the
 * widest of which becomes the source. A single channel and BlockReader serve every read, and the
 * channel is closed in finally.
 */
package app.media2;

import boxes.Content;
import boxes.Extent;
import boxes.ItemHeader;
import boxes.ItemLocation;
import boxes.Link;

import isoparse.Box;
import isoparse.Handler;
import isoparse.Registry;

import app.media.ChainedBitmap;
import app.media.ChannelStreamEntry;
import app.media.ImageFileDirectory;
import app.media.ImageSize;
import app.media.OrientedElement;
import app.media.TiffTags;
import app.storage.VirtualFile;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.Item;
import com.lorsalor.iso.IsoUtils;
import com.lorsalor.iso.ObjectCatalog;
import com.lorsalor.iso.RawItemData;
import com.lorsalor.iso.ResolvedItem;
import com.lorsalor.iso.TagProvider;
import com.lorsalor.iso.TagValue;

import app.util.SparseArray2;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

public final class HeifReader extends BaseMetadataReader {

    public static final int DEFAULT_ORIENTATION = 0;

    public HeifReader(VirtualFile file, OrientedElement orientedElement) {
        super(file, orientedElement);
    }

    /**
     * Uses only the first extent and adds the location's base offset. For example, base 100 with
     * extent offset 20 and length 50 gives Extent(50, 120). Returns null when there is no location
     * or no extents.
     */
    public static Extent findPrimaryExtent(Item item) {
        ItemLocation itemloc = item.getLocation();
        if (itemloc != null && itemloc.extents.length > 0) {
            Extent en = itemloc.extents[0];
            long baseOffset = itemloc.offset;
            if (baseOffset != 0L) {
                en = new Extent(en.length, en.offset + baseOffset);
            }
            return en;
        }
        return null;
    }

    @Override
    public final ImageMetadata parseMetadata(boolean parseMetadata) throws IOException {
        FileChannel channel = file.openChannel();
        try {
        BlockReader reader = new BlockReader(channel);
        Object[] values = ObjectCatalog.EMPTY_VALUES;
        RawItemData raw = new RawItemData();
        // Parsed data collects in raw, which the catalog is built from afterwards. Handlers are
        // registered only for 'iinf', 'ipco' and 'iref'.
        Box root = new Box(new Object[]{raw});
        // 'meta'
        root.boxType = 1835365473;
        Registry reg = new Registry(root);
        // 'iinf'
        reg.handlers.put(1768517222, new Handler(root, 1768517222, -378966426));
        // 'ipco'
        reg.handlers.put(1768973167, new Handler(root, 1768973167, -378510481));
        // 'iref'
        reg.handlers.put(1769104742, new Handler(root, 1769104742, -378378906));
        ObjectCatalog.PARSER.parse(reader, reg);

        ObjectCatalog catalog = new ObjectCatalog(raw);
        ImageMetadata metadata = null;
        int primaryId = catalog.rootId;
        ItemHeader primaryHeader = (ItemHeader) IsoUtils.findById(primaryId, catalog.items);
        // A file whose primary id has no item header can't be read further. The
        // InvalidObjectException thrown here ends up logged by readMetadata.
        if (primaryHeader == null) {
            throw new InvalidObjectException("Primary Item Info not found in ItemInfoEntries");
        }

        Item primaryItem = catalog.resolve(primaryHeader);
        Content spanInfo = primaryItem.findContent();
        if (spanInfo != null) {
            rotationInfo.value = new ImageSize(spanInfo.width, spanInfo.height);
        }
        Integer rotation = null;
        // Only the first 'irot' property is examined. Codes 1, 2 and 3 map to 270, 180 and 90
        // degrees; any other code, or a payload that isn't a byte array, leaves rotation unset.
        for (Object val : primaryItem.values) {
            if (val instanceof TagProvider) {
                TagProvider typed = (TagProvider) val;
                // 'irot'
                if (typed.getTag() == 1769107316) {
                    if (val instanceof TagValue) {
                        Object rawRotation = ((TagValue) val).object;
                        if (rawRotation instanceof byte[]) {
                            byte b = ((byte[]) rawRotation)[0];
                            if (b == 0x0) {
                                rotation = 0;
                            } else if (b == 0x1) {
                                rotation = 270;
                            } else if (b == 0x2) {
                                rotation = 180;
                            } else if (b == 0x3) {
                                rotation = 90;
                            }
                        }
                    }
                    break;
                }
            }
        }
        if (rotation != null) {
            // The rotation is applied only when rotationInfo is a ChannelStreamEntry; for any
            // other element type the irot value is dropped.
            if (rotationInfo instanceof ChannelStreamEntry) {
                ChannelStreamEntry entry = (ChannelStreamEntry) rotationInfo;
                entry.setRotation(rotation);
            }
        }
        if (parseMetadata) {
            metadata = new ImageMetadata();
        }
        ArrayList<Link> itemIdToExtentsMap = new ArrayList<>();
        for (Link ref : catalog.links) {
            int[] toItemIds = ref.ids();
            // binarySearch assumes each reference's id list is sorted. Only references whose
            // targets include the primary item are kept.
            if (Arrays.binarySearch(toItemIds, primaryId) >= 0) {
                itemIdToExtentsMap.add(ref);
            }
        }
        ResolvedItem ri = null;
        for (Link ref : itemIdToExtentsMap) {
            switch (ref.type) {
                // 'cdsc'
                case 1667527523:
                    Item exifItem = catalog.resolveItem(ref.itemId);

                    // 'Exif'
                    if (exifItem.info.tag == 1165519206) {
                        Extent extent = findPrimaryExtent(exifItem);
                        if (extent != null) {
                            long offset = extent.offset;
                            // Starts two bytes into the extent, reads a 16-bit count there and
                            // skips that many bytes so the chain begins at the TIFF header. The
                            // end of the extent is passed on as refPos.
                            reader.seek(offset + 2);
                            // Skip ahead by the stored header offset
                            reader.skip(reader.readShort());
                            ChainedBitmap chain = new ChainedBitmap(reader);
                            long refPos = offset + extent.length;
                            ImageFileDirectory ifd = readIfd(refPos, chain);
                            readDateTime(ifd);
                            Short tag = TiffTags.orientationTag;
                            SparseArray2 tags = ifd.tags;
                            if (tags.garbage) {
                                tags.gc();
                            }
                            if (tags.indexOfKey(tag) >= 0) {
                                byte orientation = ifd.getByte(tag);
                                if (this.source instanceof OrientedElement) {
                                    ((OrientedElement) this.source).orientation = orientation;
                                }
                                rotationInfo.orientation = orientation;
                            }
                            if (metadata != null) {
                                metadata.populate(ifd);
                            }
                        }
                    // 'mime'
                    } else if (exifItem.info.tag == 1835625829) {
                        ItemHeader entry = exifItem.info;
                        if ("application/rdf+xml".equals(entry.contentType)) {
                            Extent extent = findPrimaryExtent(exifItem);
                            // Offset and length must be non-negative and fit inside the channel.
                            // Comparing length with size minus offset avoids overflowing offset
                            // plus length.
                            if (extent != null && extent.offset >= 0 && extent.length >= 0
                                    && extent.length <= channel.size() - extent.offset) {
                                reader.seek(extent.offset);
                                byte[] xmpData = reader.readBytes(extent.length);

                                // metadata is null here when parseMetadata was false;
                                // readXmpOrientation then only passes the rating to setPriority.
                                readXmpOrientation(xmpData, metadata);
                            }
                        }
                    }
                    break;
                // 'thmb'
                case 1953000802:
                    Item thumbnailItem = catalog.resolveItem(ref.itemId);
                    if (thumbnailItem instanceof ResolvedItem) {
                        ResolvedItem typed = (ResolvedItem) thumbnailItem;
                        // The first thumbnail with content is kept, and a later one replaces it
                        // only if it is strictly wider. Widths 160 then 320 keep 320, but 320 then
                        // 320 keep the first. Thumbnails without content never replace it, and a
                        // held ri always has content, so ri.findContent() isn't null here.
                        if (ri != null || typed.findContent() == null) {
                            Content span = typed.findContent();
                            // Keep the widest thumbnail
                            if (span == null || span.width <= ri.findContent().width) {
                                break;
                            }
                        }
                        ri = typed;
                    }
                    break;
            }
        }
        if (ri != null) {
            // The chosen thumbnail becomes the source and takes the main image's current rotation.
            OrientedElement entry = new ResolvedOrientation(ri);
            source = entry;
            entry.setRotation(rotationInfo.getRotation());
        }
        return metadata;
        } finally {
            channel.close();
        }
    }
}
