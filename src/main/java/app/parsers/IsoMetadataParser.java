/*
 * Parses an ISO base media file by running the shared box parser over a static BoxRegistry whose
 * listener is an IsoEntryCollector, then turns what the collector gathered into the parser's
 * state. The THMB entry becomes the source. The largest of the PRVW entry and the type-3 image
 * tracks becomes rotationInfo. A uuid payload feeds XMP orientation, and the CMT IFDs are merged
 * into the first one for size, orientation, date and metadata. The registry's lock is held from
 * setListener until the reader is closed.
 */
package app.parsers;

import app.boxes.IntValues;
import app.boxes.LongValues;
import app.boxes.SampleDescription;

import app.util.SparseArray2;

import app.container.BoxEntry;
import app.container.BoxRegistry;
import app.container.TrackBoxHandler;
import app.container.TrackEntry;

import app.iso.ImageHeaderEntry;
import app.iso.ImageTypedRecord;

import app.media.ImageFileDirectory;
import app.media.ImageSize;
import app.media.OffsetSource;

import app.media2.ImageMetadata;
import app.media2.MetadataParser;

import app.storage.VirtualFile;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.Listener;
import com.lorsalor.iso.ParserTables;

import java.io.IOException;

import static app.media.TiffTags.imageLengthTag;
import static app.media.TiffTags.imageWidthTag;
import static app.media.TiffTags.orientationTag;
import static app.media2.BaseMetadataReader.applyRationalTag;

public final class IsoMetadataParser extends MetadataParser {

    @Override
    public final byte getOrientation() {
        return priority;
    }

    public byte priority;

    @Override
    public final void setPriority(byte priority) {
        this.priority = priority;
    }

    /**
     * Shared by all instances, with a TrackBoxHandler registered only for trak boxes. Each parse
     * sets its own listener, which is why access is synchronized.
     */
    public static final BoxRegistry registry;

    static {
        registry = new BoxRegistry(Listener.NONE);
        registry.handlers.put(0x7472616B, new TrackBoxHandler(Listener.NONE)); // trak
    }

    public IsoMetadataParser(VirtualFile source) {
        super(source);
    }

    @Override
    public final ImageMetadata parseMetadata(boolean requireMetadata) throws IOException {
        // The channel-backed reader is closed in the finally even when parsing throws.
        BlockReader reader = new BlockReader(file.openChannel());
        IsoEntryCollector collector = new IsoEntryCollector(reader);
        synchronized (registry) {
            registry.setListener(collector);
            try {
                ParserTables.PARSER.parse(reader, registry);
            } finally {
                reader.close();
            }
        }

        ImageHeaderEntry volume = collector.volumeDescriptor;
        if (volume != null) {
            // Height is taken as an unsigned 16-bit value, so a stored -1 becomes 65535.
            ImageSize size = new ImageSize(volume.getUnsignedWidth(), volume.height & 0xFFFF);
            source = OffsetSource.withOffset(volume.size, volume.offset);
            source.setDimensions(size);
        }

        ImageHeaderEntry secondary = collector.secondaryDescriptor;

        ImageHeaderEntry best = null;
        // Only TrackEntry items whose sample description is an ImageTypedRecord of type 3 are
        // candidates. Each uses its first chunk offset and first sample size as the byte range,
        // and stays null if either table is missing.
        for (BoxEntry entry : collector.entries) {
            if (!(entry instanceof TrackEntry)) {
                continue;
            }
            TrackEntry seq = (TrackEntry) entry;
            SampleDescription description = seq.sampleDescription instanceof SampleDescription
                    ? (SampleDescription) seq.sampleDescription : null;
            if (!(description instanceof ImageTypedRecord)) {
                continue;
            }
            ImageTypedRecord record = (ImageTypedRecord) description;
            if (record.type != 3) {
                continue;
            }

            ImageHeaderEntry candidate = null;
            IntValues sampleSizes = seq.sampleSizes;
            LongValues chunkOffsets;
            if (sampleSizes != null && (chunkOffsets = seq.chunkOffsets) != null) {
                candidate = new ImageHeaderEntry(record.type, record.width, record.height,
                        chunkOffsets.getLong(0), sampleSizes.getInt(0));
            }
            // compare ranks any entry above null, then by unsigned width, then by byte size. A tie
            // keeps the earlier track.
            if (compare(candidate, best) > 0) {
                best = candidate;
            }
        }

        // The PRVW entry wins only when it is strictly larger, so on a full tie the track entry is
        // kept.
        best = compare(secondary, best) > 0 ? secondary : best;
        if (best != null) {
            ImageSize size = new ImageSize(best.getUnsignedWidth(), best.height & 0xFFFF);
            rotationInfo = OffsetSource.withOffset(best.size, best.offset);
            rotationInfo.value = size;
        }

        // metadata is null when not required, and readXmpOrientation then receives null.
        ImageMetadata metadata = requireMetadata ? new ImageMetadata() : null;

        if (collector.systemIdentifier != null) {
            readXmpOrientation(collector.systemIdentifier, metadata);
        }

        if (collector.primaryRoot != null) {
            ImageFileDirectory directory = collector.primaryRoot;
            applyRationalTag(rawImage, directory, imageWidthTag, imageLengthTag);
            setOrientation(directory.getByte(orientationTag));

            // CMT2 tags are merged only when the CMT2 box was seen and its IFD was read. put
            // overwrites equal keys, so CMT2 values, and after them CMT4 values, replace those
            // from CMT1.
            if (collector.rootDirectoryRef != null && collector.secondaryRoot != null) {
                ImageFileDirectory additionalRoot = collector.secondaryRoot;
                readDateTime(additionalRoot);
                SparseArray2 tags = additionalRoot.tags;
                // gc() is called whenever garbage is set, before size and keyAt are read, so the
                // size, key and value at i are all taken after the same cleanup.
                for (int i = 0; ; i++) {
                    if (tags.garbage) {
                        tags.gc();
                    }
                    if (i >= tags.size) {
                        break;
                    }
                    short key = tags.keyAt(i);
                    if (tags.garbage) {
                        tags.gc();
                    }
                    directory.tags.put(key, tags.values[i]);
                }
            }

            if (collector.tertiaryRoot != null) {
                SparseArray2 tags = collector.tertiaryRoot.tags;
                for (int i = 0; ; i++) {
                    if (tags.garbage) {
                        tags.gc();
                    }
                    if (i >= tags.size) {
                        break;
                    }
                    short key = tags.keyAt(i);
                    if (tags.garbage) {
                        tags.gc();
                    }
                    directory.tags.put(key, tags.values[i]);
                }
            }

            if (metadata != null) {
                metadata.populate(directory);
            }
        }

        return metadata;
    }

    /**
     * Orders null lowest, then by unsigned width, then by size. For example, two entries 4000 wide
     * with sizes 2,000,000 and 3,000,000 make the second one larger.
     */
    private int compare(ImageHeaderEntry first, ImageHeaderEntry second) {
        if (first == second) {
            return 0;
        } else if (first == null) {
            return -1;
        } else if (second == null) {
            return 1;
        }

        int compare = Integer.compare(first.getUnsignedWidth(), second.getUnsignedWidth());

        return compare != 0 ? compare : Long.compare(first.size, second.size);
    }
}
