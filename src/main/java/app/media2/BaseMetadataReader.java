/*
 * Base for readers that fill in a media file's size, orientation, capture time, rating and
 * optional embedded source from its metadata. Subclasses implement parseMetadata. readMetadata
 * runs it under the object lock, decodes the image when the size is still unknown, and logs any
 * Throwable instead of throwing it. The helpers readIfd, readDimensions, readDateTime and
 * readXmpOrientation turn TIFF directories and XMP into fields that getTimestamp and compareName
 * later use for ordering.
 */
package app.media2;

import app.media.ChainedBitmap;
import app.media.ImageFileDirectory;
import app.media.ImageSize;
import app.media.MetadataReader;
import app.media.OffsetSource;
import app.media.OrientedElement;
import app.media.ProxyElement;
import app.media.SizedTarget;
import app.media.TiffTags;
import app.storage.DataSource;
import app.storage.VirtualFile;

import app.thumbnail.BitmapDecoder;

import config.ContextConfig;

import com.lorsalor.iso.BlockReader;

import codec.Codec;

import app.logging.Log2;

import app.report.CrashReporter;

import android.app.Application;
import android.content.Context;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParserException;

public abstract class BaseMetadataReader extends BaseMediaFile {

    /**
     * Codec decodes this into a buffer of the same 23-byte length to form the log message when
     * readMetadata fails.
     */
    public static final byte[] ENCODED_MESSAGE = {5, -61, 54, -34, 32, -40, 48, -20, 60, -58, 48, -124, 37, -53, 39, -39, 48, -25, 48, -34, 52, -126, 124};
    /**
     * Shared by all instances, so users lock on it around open and read, as
     * ExifReader.parseMetadata does.
     */
    public static final MetadataReader sharedReader = new MetadataReader();

    static {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(1990, 0, 1);
        cal.getTimeInMillis();
    }

    public OrientedElement rotationInfo;
    /**
     * Long.MIN_VALUE means no date has been read; getTimestamp then falls back to the inherited
     * timestamp.
     */
    public long dateTimeMillis = Long.MIN_VALUE;

    public BaseMetadataReader(VirtualFile file, OrientedElement rotationInfo) {
        super(file);
        this.rotationInfo = rotationInfo;
    }

    /**
     * The reader position before the header becomes the directory's base offset. The TIFF header
     * gives the first IFD offset, and any gap after the 8-byte header is skipped. If reading the
     * header changed the buffer's byte order, the old order is restored once the directories are
     * read, even if that throws, so later users of the buffer see the caller's order.
     */
    public static ImageFileDirectory readIfd(long refPos, ChainedBitmap chain) throws IOException {
        BlockReader reader = (BlockReader) chain.next;
        int offset = (int) reader.position();
        ByteBuffer buffer = chain.buffer();
        ByteOrder oldOrder = buffer.order();
        int ifdOffset = MetadataReader.readTiffOffset(42, buffer);
        ImageFileDirectory entry = new ImageFileDirectory(offset);
        // Skip any data between the TIFF header and the IFD
        if (ifdOffset > 8) {
            chain.skip(ifdOffset - 8);
        }
        if (buffer.order() == oldOrder) {
            entry.readSubDirectories(chain, (int) refPos);
        } else {
            try {
                entry.readSubDirectories(chain, (int) refPos);
            } finally {
                // Restore the order
                buffer.order(oldOrder);
            }
        }
        return entry;
    }

    /**
     * Both tags must be present. Because -1 is the missing marker, a stored value of -1 also
     * counts as absent and leaves the size unset.
     */
    public static void applyRationalTag(SizedTarget it, ImageFileDirectory entry, Short widthTag, Short heightTag) {
        int width = entry.getInt(widthTag, -1);
        int height = entry.getInt(heightTag, -1);
        if (!(width == -1 || height == -1)) {
            it.setDimensions(new ImageSize(width, height));
        }
    }

    /**
     * The default -1 - baseOffset makes a missing offset tag come out as -1 once the base is
     * added, so the check fails. For example, base 12 with tag 500 gives offset 512, and base 12
     * with no tag gives -1. An offset of 0 or a non-positive length also leaves source unchanged.
     */
    public final void readDimensions(ImageFileDirectory entry) {
        Short jpegOffsetTag = TiffTags.jpegOffsetTag;
        // Calculate offset using base
        int jpegStart = entry.getInt(jpegOffsetTag, -1 - entry.baseOffset);
        int offset = jpegStart + entry.baseOffset;
        int jpegLength = entry.getInt(TiffTags.jpegLengthTag, -1);
        // Set source reference if all values were read
        if (offset > 0 && jpegLength > 0) {
            this.source = OffsetSource.withOffset(jpegLength, offset);
        }
    }

    @Override
    public ImageSize getSize() {
        return rotationInfo.value;
    }

    @Override
    public final int compareTo(Object o) {
        return compareName((MediaEntry) o);
    }

    @Override
    public final boolean equals(Object o) {
        // Requires the exact same class, so an ExifReader never equals a HeifReader for the same
        // file, even though BaseMediaFile.equals accepts any subclass.
        if (o != null && o.getClass() == getClass() && super.equals(o)) {
            return true;
        }
        return false;
    }

    @Override
    public final int compareName(MediaEntry e) {
        if (e instanceof BaseMetadataReader) {
            BaseMetadataReader typed = (BaseMetadataReader) e;

            if (getTimestamp() < typed.getTimestamp()) {
                return -1;
            }
            if (getTimestamp() == typed.getTimestamp()) {
                return 0;
            }
            return 1;
        }
        return super.compareName(e);
    }

    @Override
    public final long getTimestamp() {
        if (this.dateTimeMillis == Long.MIN_VALUE) {
            return super.getTimestamp();
        }
        return this.dateTimeMillis;
    }

    @Override
    public final byte getTypeCode() {
        return (byte) 1;
    }

    @Override
    public final ProxyElement getDescriptor() {
        return createDescriptor(rotationInfo);
    }

    @Override
    public MetadataResult createMetadata(Application app) {
        return readMetadata(app, false);
    }

    public byte getOrientation() {
        return (byte) 0;
    }

    /**
     * If parseMetadata fails, result stays null. If the later decode step fails after a successful
     * parse, the parsed result is still returned. The decode runs synchronously, and only when the
     * size is still ImageSize.UNKNOWN and the descriptor has a reader other than DataSource.EMPTY.
     */
    public synchronized ImageMetadata readMetadata(Context ctx, boolean metadata) {
        ImageMetadata result = null;
        try {
            result = parseMetadata(metadata);
            if (rotationInfo.value == ImageSize.UNKNOWN) {
                ProxyElement proxyElement = createDescriptor(rotationInfo);
                if (proxyElement.reader != DataSource.EMPTY) {
                    ContextConfig config = new ContextConfig(ctx, (byte) 0);
                    BitmapRequest request = new BitmapRequest(config, 0, 0);
                    request.flag = true;
                    new BitmapDecoder(proxyElement, request).call();
                }
            }
        } catch (Throwable e) {
            byte[] message = new byte[23];
            Codec.decode(ENCODED_MESSAGE, message);
            Log2.log(Level.SEVERE, new String(message), this.file.getName(), e);
        }
        return result;
    }

    /**
     * Java's % keeps the sign, so rotating 0 by -90 stores -90, while 270 + 90 gives 0. An
     * oriented source turns together with rotationInfo so the two stay in step.
     */
    public void rotate(int dir) {
        if (this.source instanceof OrientedElement) {
            OrientedElement oe = (OrientedElement) this.source;
            oe.setRotation((oe.getRotation() + dir) % 360);
        }
        rotationInfo.setRotation((rotationInfo.getRotation() + dir) % 360);
    }

    public abstract ImageMetadata parseMetadata(boolean parseMetadata) throws IOException;

    public void setPriority(byte orientation) {
    }

    public final void readDateTime(ImageFileDirectory entry) {
        this.dateTimeMillis = entry.getTimestamp(TiffTags.jpegRestartTag);
    }

    /**
     * Only the rating entry of the XMP is used. It goes through setPriority and, when result is
     * given, into result.rating. XML errors go to the shared CrashReporter, which is created on
     * first use; IOException propagates.
     */
    public final void readXmpOrientation(byte[] value, ImageMetadata result) throws IOException {
        try {
            Integer xmpOrientation = (Integer) MetadataReader.parseXmp(value).get(TiffTags.ratingTag);
            if (xmpOrientation != null) {
                this.setPriority(xmpOrientation.byteValue());
                if (result != null) {
                    result.rating = xmpOrientation.byteValue();
                }
            }
        } catch (XmlPullParserException e1) {
            if (CrashReporter.instance == null) {
                CrashReporter.instance = new CrashReporter(2);
            }
            CrashReporter.report(e1, null);
        }
    }
}
