/*
 * Reads metadata from a TIFF-structured file through the shared MetadataReader while holding its
 * lock. It first reads the first IFD chain. If the range under previewIfdTag starts with the
 * chunked signature, an embedded TIFF block is read next: its IFD is appended at index 1 and an
 * optional second IFD at index 2. After the reader closes, and only when no source is set yet,
 * these directories set the JPEG range, sizes, date, orientation and rotation. An ImageMetadata is
 * built from the first directory only when requireMetadata is true; otherwise null is returned.
 */
package app.parsers;

import app.media.ByteRange;
import app.media.ImageFileDirectory;
import app.media.MetadataReader;
import app.media.NikonCaptureReader;

import app.media2.ImageMetadata;
import app.media2.MetadataParser;

import app.storage.VirtualFile;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import static app.media.TiffTags.imageLengthTag;
import static app.media.TiffTags.imageWidthTag;
import static app.media.TiffTags.jpegLengthTag;
import static app.media.TiffTags.jpegOffsetTag;
import static app.media.TiffTags.orientationInfoTag;
import static app.media.TiffTags.orientationTag;
import static app.media.TiffTags.previewIfdOffsetTag;
import static app.media.TiffTags.previewIfdTag;
import static app.media2.BaseMetadataReader.sharedReader;

public final class ChunkedImageParser extends MetadataParser {
    public static final int BLOCK_VERSION = 0;

    public ChunkedImageParser(VirtualFile source) {
        super(source);
    }

    @Override
    public final ImageMetadata parseMetadata(boolean requireMetadata) throws IOException {
        // All parsers share this one reader, so the whole read runs under its lock, and the
        // finally closes the underlying reader before the lock is released.
        MetadataReader shared = sharedReader;
        ArrayList<ImageFileDirectory> directories;
        synchronized (shared) {
            try {
                shared.open(file);
                ByteBuffer buffer = shared.reader.buffer();
                buffer.position(MetadataReader.readTiffOffset(42, buffer));
                // end is the file length, and it bounds every IFD read that follows, including
                // those inside the embedded block.
                int end = (int) shared.reader.length();
                directories = shared.readIfd(0, end, 1);
                ByteRange makerNote = directories.get(0).getByteRange(previewIfdTag);
                if (makerNote != null) shared.reader.seek(makerNote.offset);
                // Eighteen bytes must be buffered before the signature, the skipped int and the
                // embedded header offset are read. When the tag is absent, nothing is seeked or
                // read and only the first chain is kept.
                if (makerNote != null && shared.reader.ensureAvailable(18)) {
                    byte[] signature = new byte[6];
                    buffer.get(signature);
                    if (Arrays.equals(MetadataReader.CHUNKED_SIGNATURE, signature)) {
                        // Skips the four bytes that sit between the signature and the embedded
                        // TIFF header.
                        buffer.getInt();
                        // offsets inside the embedded TIFF block are relative to its start
                        int base = (int) shared.reader.position2();
                        int ifdOffset = MetadataReader.readTiffOffset(42, buffer);
                        // The IFD keeps base so that its value offsets resolve against the block
                        // start. For example, with base 1000 and ifdOffset 8, the reader seeks to
                        // 1008.
                        ImageFileDirectory makerIfd = new ImageFileDirectory(base);
                        shared.reader.seek(ifdOffset + base);
                        makerIfd.readSubDirectories(shared.reader, end);
                        directories.add(makerIfd);
                        // When the orientation-info range exists, NikonCaptureReader reparses it.
                        // On success that object replaces the stored value, which is what the
                        // instanceof check on index 1 later relies on.
                        ByteRange orientationRange = makerIfd.getByteRange(orientationInfoTag);
                        if (orientationRange != null) {
                            NikonCaptureReader capture = new NikonCaptureReader(orientationRange.offset, orientationRange.length);
                            if (capture.readNikonCapture(shared.reader)) {
                                makerIfd.putValue(orientationInfoTag, capture);
                            }
                        }
                        // The -1 default together with the > 0 test skips the second embedded IFD
                        // when the tag is missing or zero.
                        int previewOffset = makerIfd.getInt(previewIfdOffsetTag, -1);
                        if (previewOffset > 0) {
                            ImageFileDirectory smallIfd = new ImageFileDirectory(base);
                            shared.reader.seek(base + previewOffset);
                            smallIfd.readSubDirectories(shared.reader, end);
                            directories.add(smallIfd);
                        }
                    }
                }
            } finally {
                shared.reader.close();
            }
        }

        ImageFileDirectory directory = directories.get(0);

        // Sub-IFDs of the first directory. The first one supplies the JPEG range and the last one
        // the width and length; with a single sub-IFD, both come from the same directory.
        ArrayList<ImageFileDirectory> previewIfds = directory.subDirectories;
        if (!hasSource()) {
            if (previewIfds != null && !previewIfds.isEmpty()) {
                ImageFileDirectory previewIfd = previewIfds.get(0);

                setJpegRange(previewIfd, jpegOffsetTag, jpegLengthTag, 0);

                ImageFileDirectory rawIfd = previewIfds.get(previewIfds.size() - 1);
                applyRationalTag(rotationInfo, rawIfd, imageWidthTag, imageLengthTag);
            }
            readDateTime(directory);
            // Index 1 exists only when the chunked signature matched, and index 2 only when that
            // block also had a second IFD, because nothing else appends to the list.
            if (directories.size() > 2) {
                ImageFileDirectory smallIfd = directories.get(2);
                readDimensions(smallIfd);
            }
            setOrientation(directory.getByte(orientationTag));
            if (directories.size() > 1) {
                ImageFileDirectory makerIfd = directories.get(1);
                ByteRange rotation = makerIfd.getByteRange(orientationInfoTag);
                Short value;
                // Rotation is applied only when the capture reader replaced the stored range and
                // found a rotation value.
                if (rotation instanceof NikonCaptureReader && (value = ((NikonCaptureReader) rotation).rotation) != null) {
                    rawImage.setRotation(value.shortValue());
                }
            }
        }

        ImageMetadata metadata = null;
        if (requireMetadata) {
            metadata = new ImageMetadata();
            metadata.populate(directory);
        }

        return metadata;
    }
}
