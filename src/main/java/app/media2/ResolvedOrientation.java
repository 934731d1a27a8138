/*
 * Turns a HEIF image item into a picture source: the constructor takes the item's primary extent
 * as its data location, its content size as its value, and a MediaFormat built from the item's
 * decoder configuration. create passes location and format to HeifThumbnail, or gives null when
 * either is missing.
 */
package app.media2;

import app.boxes.DataLocation;
import app.media.ImageReaderFactory;
import app.media.ImageSize;
import app.media.OrientedElement;
import app.storage.DataSource;
import app.storage.VirtualFile;

import android.media.MediaFormat;

import boxes.Content;
import boxes.Extent;

import com.lorsalor.iso.ResolvedItem;
import com.lorsalor.iso.TagValue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * A HEIF image item (HEVC or AV1 coded) as a picture: its first extent, its size, and the format
 * built from its decoder configuration, which HeifThumbnail muxes into a small HEIF of its own.
 */
public final class ResolvedOrientation extends OrientedElement implements ImageReaderFactory {
    public final DataLocation location;
    public final MediaFormat format;

    public ResolvedOrientation(ResolvedItem item) {
        Extent extent = HeifReader.findPrimaryExtent(item);
        // With no extent, location stays null, and create then returns null.
        location = extent == null ? null : new DataLocation(extent.offset, extent.length);
        Content content = item.findContent();
        if (content != null) {
            value = new ImageSize(content.width, content.height);
        }
        // Without content the size stays unset and the format is built with 0 by 0.
        format = createFormat(item, content);
    }

    public static MediaFormat createFormat(ResolvedItem item, Content content) {
        int width = content == null ? 0 : content.width;
        int height = content == null ? 0 : content.height;
        // The first byte[] value tagged hvcC or av1C decides the codec; other values are skipped,
        // and with neither the result is null.
        for (Object value : item.values) {
            if (!(value instanceof TagValue) || !(((TagValue) value).object instanceof byte[])) {
                continue;
            }
            byte[] record = (byte[]) ((TagValue) value).object;
            switch (((TagValue) value).tag) {
                case 0x68766343: { // hvcC
                    MediaFormat format = MediaFormat.createVideoFormat("video/hevc", width, height);
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(hevcParameterSets(record)));
                    return format;
                }
                case 0x61763143: { // av1C
                    MediaFormat format = MediaFormat.createVideoFormat("video/av01", width, height);
                    // An av1C record goes into csd-0 as it is; an hvcC record is first rewritten
                    // by hevcParameterSets.
                    format.setByteBuffer("csd-0", ByteBuffer.wrap(record));
                    return format;
                }
            }
        }
        return null;
    }

    /**
     * The VPS, SPS and PPS NAL units of an HEVCDecoderConfigurationRecord, each after a start
     * code.
     */
    public static byte[] hevcParameterSets(byte[] record) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteBuffer buffer = ByteBuffer.wrap(record);
        // Byte 22 holds numOfArrays; the 22 fixed bytes before it are not needed to copy the
        // units.
        buffer.position(22);
        int arrays = buffer.get() & 0xff;
        for (int i = 0; i < arrays; i++) {
            // This byte also carries the array_completeness bit; it is ignored because every unit
            // is copied whatever its type.
            buffer.get(); // NAL unit type
            int units = buffer.getShort() & 0xffff;
            for (int j = 0; j < units; j++) {
                byte[] unit = new byte[buffer.getShort() & 0xffff];
                buffer.get(unit);
                // A 00 00 00 01 start code goes before each unit, so a 24-byte SPS becomes 28
                // bytes of output.
                out.write(0);
                out.write(0);
                out.write(0);
                out.write(1);
                out.write(unit, 0, unit.length);
            }
        }
        return out.toByteArray();
    }

    @Override
    public DataSource create(VirtualFile file) {
        return location == null || format == null ? null : new HeifThumbnail(file, location, format);
    }

    @Override
    public byte getOrientation() {
        return 3;
    }
}
