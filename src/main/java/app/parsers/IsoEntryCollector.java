/*
 * A Listener given to the box parser that sorts each value passed to onEntry by its key into
 * public fields, which IsoMetadataParser reads once parsing ends. Values under key 0 are collected
 * into entries. Two image header entries and one uuid payload are kept. For three of the
 * comment-box keys, an IFD is read at once through the chained reader while the parser is at that
 * box. onStart and onFinish do nothing, and isCancelled always returns false, so parsing is never
 * stopped from here.
 */
package app.parsers;

import app.boxes.BoxInfo;
import app.boxes.MovieHeader;
import app.boxes.UuidBox;

import app.container.BoxEntry;

import app.iso.ImageHeaderEntry;

import app.media.ChainedBitmap;
import app.media.ImageFileDirectory;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.Listener;
import com.lorsalor.iso.ParserTables;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import static app.media2.BaseMetadataReader.readIfd;

public final class IsoEntryCollector implements Listener {
    public final ChainedBitmap reader;

    public IsoEntryCollector(BlockReader reader) throws IOException {
        // Wraps the BlockReader that IsoMetadataParser also passes to the box parser, so IFD reads
        // go through the same underlying reader.
        this.reader = new ChainedBitmap(reader);
    }

    public final ArrayList<BoxEntry> entries = new ArrayList<>();

    /**
     * Payload of the uuid box whose id matches ParserTables.EMPTY_BYTES. IsoMetadataParser passes
     * it to readXmpOrientation.
     */
    public byte[] systemIdentifier;

    public ImageHeaderEntry volumeDescriptor;
    public ImageHeaderEntry secondaryDescriptor;
    public BoxInfo rootDirectoryRef;

    /**
     * IFDs read from the CMT1, CMT2 and CMT4 boxes. Each stays null when its box is absent and
     * becomes null when its read throws.
     */
    public ImageFileDirectory primaryRoot;
    public ImageFileDirectory secondaryRoot;
    public ImageFileDirectory tertiaryRoot;

    @Override
    public final void onStart(int pathKey) {}

    @Override
    public final void onFinish(int pathKey) {}

    @Override
    public final boolean isCancelled() {
        return false;
    }

    @Override
    public final void onEntry(int pathKey, Object value) {
        // The first switch skips null values. Its casts throw ClassCastException if a key carries
        // a value of another type.
        if (value != null) {
            switch (pathKey) {
                case 0:
                    entries.add((BoxEntry) value);
                    break;
                case 0x50525657: // PRVW
                    secondaryDescriptor = (ImageHeaderEntry) value;
                    break;
                case 0x54484D42: // THMB
                    volumeDescriptor = (ImageHeaderEntry) value;
                    break;
                case 0x6D766864: { // mvhd
                    // type check only
                    MovieHeader movieHeader = (MovieHeader) value;
                    break;
                }
                case 0x75756964: // uuid
                    if (value instanceof UuidBox) {
                        UuidBox bute = (UuidBox) value;
                        // duplicate() leaves the box buffer's position untouched, and
                        // ByteBuffer.equals compares only the remaining bytes of each buffer.
                        if (bute.uuid.duplicate().equals(ByteBuffer.wrap(ParserTables.EMPTY_BYTES))) {
                            systemIdentifier = (byte[]) bute.payload;
                        }
                    }
                    break;
                case 0x434D5431: { // CMT1
                    // type check only
                    BoxInfo box = (BoxInfo) value;
                    break;
                }
                case 0x434D5432: // CMT2
                    rootDirectoryRef = (BoxInfo) value;
                    break;
                case 0x434D5433: // CMT3
                case 0x434D5434: { // CMT4
                    // type check only
                    BoxInfo box = (BoxInfo) value;
                    break;
                }
                default: {
                }
            }
        }

        // The second switch runs for any BoxInfo value, separately from the first. It reads an IFD
        // for CMT1, CMT2 and CMT4 only; CMT3 gets none.
        if (value instanceof BoxInfo) {
            BoxInfo ref = (BoxInfo) value;
            ImageFileDirectory directory = null;

            switch (pathKey) {
                case 0x434D5431: // CMT1
                    try {
                        // The IFD starts right after the box header, where the parser leaves the
                        // reader, and must end within the box (position + size).
                        directory = readIfd(ref.position + ref.size, reader);
                    } catch (IOException e) {
                    }
                    // Each occurrence of the box overwrites the field, and an IOException stores
                    // null instead of keeping an earlier IFD.
                    primaryRoot = directory;
                    break;
                case 0x434D5432: // CMT2
                    try {
                        directory = readIfd(ref.position + ref.size, reader);
                    } catch (IOException e) {
                    }
                    secondaryRoot = directory;
                    break;
                case 0x434D5434: // CMT4
                    try {
                        directory = readIfd(ref.position + ref.size, reader);
                    } catch (IOException e) {
                    }
                    tertiaryRoot = directory;
                    break;
                default:
            }
        }
    }
}
