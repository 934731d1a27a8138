package com.lorsalor.photo.libraw;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the native LibRaw decoder (a JNI library that can't be had here). It has only the
 * members LibRawBitmapDecoder calls. Instead of developing the sensor data it takes the largest
 * JPEG preview embedded in the RAW file's own bytes (the TIFF/EXIF JPEGInterchangeFormat/Length
 * pairs of every IFD, or the largest JPEG SOI..EOI run) and decodes it with BitmapFactory. A file
 * without such a preview fails to open, with LibRaw's error code, as LibRaw fails on a file it
 * can't read.
 */
public final class LibRaw implements AutoCloseable {
    /** LibRaw's return codes. */
    public static final int LIBRAW_SUCCESS = 0;
    public static final int LIBRAW_FILE_UNSUPPORTED = -2;
    public static final int LIBRAW_OUT_OF_ORDER_CALL = -4;
    public static final int LIBRAW_DATA_ERROR = -100008;
    public static final int LIBRAW_IO_ERROR = -100009;
    public static final int LIBRAW_CANCELLED_BY_CALLBACK = -100010;

    private static final int TAG_JPEG_OFFSET = 0x201;
    private static final int TAG_JPEG_LENGTH = 0x202;
    private static final int TAG_SUB_IFDS = 0x14A;
    private static final int TAG_EXIF_IFD = 0x8769;

    private byte[] data;
    private int previewOffset;
    private int previewLength;
    private int width;
    private int height;
    private boolean halfSize;
    private boolean cameraWhiteBalance;
    private int orientation;
    private volatile boolean cancelled;
    private Bitmap processed;

    public LibRaw() {
    }

    public void setCameraWhiteBalance(boolean use) {
        // A JPEG preview is already white balanced by the camera.
        cameraWhiteBalance = use;
    }

    public void setOrientation(int flip) {
        // 0 leaves the picture as stored; the caller rotates it.
        orientation = flip;
    }

    public void setHalfSize(boolean half) {
        halfSize = half;
    }

    public void setCancelFlag() {
        cancelled = true;
    }

    /** Opens a RAW file held in memory: 0 when it has a decodable JPEG preview. */
    public int openBuffer(byte[] buffer, int length) {
        recycle();
        if (buffer == null || length <= 0 || length > buffer.length) {
            return LIBRAW_IO_ERROR;
        }
        List<int[]> previews = findPreviews(buffer, length);
        // Largest first; the first one whose header decodes wins.
        previews.sort((a, b) -> Integer.compare(b[1], a[1]));
        for (int[] preview : previews) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(buffer, preview[0], preview[1], options);
            if (options.outWidth > 0 && options.outHeight > 0) {
                data = buffer;
                previewOffset = preview[0];
                previewLength = preview[1];
                width = options.outWidth;
                height = options.outHeight;
                return LIBRAW_SUCCESS;
            }
        }
        return LIBRAW_FILE_UNSUPPORTED;
    }

    /** Opens a RAW file from a native descriptor, which stays open. */
    public int openFd(int fd) {
        try (ParcelFileDescriptor pfd = ParcelFileDescriptor.fromFd(fd);
             InputStream in = new FileInputStream(pfd.getFileDescriptor())) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] block = new byte[65536];
            for (int n; (n = in.read(block)) > 0; ) {
                out.write(block, 0, n);
            }
            byte[] bytes = out.toByteArray();
            return openBuffer(bytes, bytes.length);
        } catch (IOException e) {
            return LIBRAW_IO_ERROR;
        }
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** Decodes the opened preview, at half size when asked. */
    public int dcrawProcess() {
        if (data == null) {
            return LIBRAW_OUT_OF_ORDER_CALL;
        }
        if (cancelled) {
            return LIBRAW_CANCELLED_BY_CALLBACK;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = halfSize ? 2 : 1;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inMutable = true;
        processed = BitmapFactory.decodeByteArray(data, previewOffset, previewLength, options);
        if (cancelled) {
            processed = null;
            return LIBRAW_CANCELLED_BY_CALLBACK;
        }
        return processed == null ? LIBRAW_DATA_ERROR : LIBRAW_SUCCESS;
    }

    /**
     * The processed picture; code 3 asks for ARGB_8888 and 22 for RGBA_F16. Null before a
     * successful dcrawProcess.
     */
    public Bitmap b(int code) {
        if (processed == null) {
            return null;
        }
        switch (code) {
            case 3:
                return processed;
            case 22:
                return processed.copy(Bitmap.Config.RGBA_F16, true);
            default:
                throw new IllegalArgumentException("Unsupported bitmap code " + code);
        }
    }

    public Bitmap getMutableBitmap(Bitmap.Config config) {
        return processed == null ? null : processed.copy(config, true);
    }

    public void recycle() {
        data = null;
        processed = null;
        width = height = 0;
        previewOffset = previewLength = 0;
    }

    @Override
    public void close() {
        recycle();
    }

    /** Every {offset, length} of a JPEG found through the TIFF IFDs or by its markers. */
    static List<int[]> findPreviews(byte[] b, int length) {
        List<int[]> found = new ArrayList<>();
        readTiff(b, length, found);
        for (int i = 0; i + 3 < length; i++) {
            if ((b[i] & 0xFF) == 0xFF && (b[i + 1] & 0xFF) == 0xD8 && (b[i + 2] & 0xFF) == 0xFF) {
                int end = jpegEnd(b, i, length);
                if (end > 0) {
                    found.add(new int[]{i, end - i});
                    // A thumbnail inside this JPEG's APP1 is skipped with it.
                    i = end - 1;
                }
            }
        }
        return found;
    }

    /** The offset just past the EOI of the JPEG at start, following its segments, or -1. */
    static int jpegEnd(byte[] b, int start, int length) {
        int p = start + 2;
        while (p + 2 <= length) {
            if ((b[p] & 0xFF) != 0xFF) {
                return -1;
            }
            int marker = b[p + 1] & 0xFF;
            if (marker == 0xFF) {
                p++;
                continue;
            }
            if (marker == 0xD9) {
                return p + 2;
            }
            int segment = p + 4 > length ? 0 : ((b[p + 2] & 0xFF) << 8) | (b[p + 3] & 0xFF);
            if (segment < 2) {
                return -1;
            }
            p += 2 + segment;
            if (marker == 0xDA) {
                // Entropy-coded data: up to the next marker that is not a stuffed 0 or a restart.
                while (p + 1 < length) {
                    if ((b[p] & 0xFF) == 0xFF) {
                        int next = b[p + 1] & 0xFF;
                        if (next != 0 && (next < 0xD0 || next > 0xD7) && next != 0xFF) {
                            break;
                        }
                    }
                    p++;
                }
            }
        }
        return -1;
    }

    /** Collects the JPEGInterchangeFormat/Length pairs of every IFD of a TIFF-based file. */
    static void readTiff(byte[] b, int length, List<int[]> found) {
        if (length < 8) {
            return;
        }
        boolean little;
        if (b[0] == 'I' && b[1] == 'I') {
            little = true;
        } else if (b[0] == 'M' && b[1] == 'M') {
            little = false;
        } else {
            return;
        }
        List<Integer> pending = new ArrayList<>();
        Set<Integer> seen = new HashSet<>();
        pending.add((int) u32(b, 4, little));
        while (!pending.isEmpty() && seen.size() < 64) {
            int ifd = pending.remove(0);
            if (ifd < 8 || ifd + 2 > length || !seen.add(ifd)) {
                continue;
            }
            int count = u16(b, ifd, little);
            long jpegOffset = -1;
            long jpegLength = -1;
            for (int k = 0; k < count; k++) {
                int entry = ifd + 2 + 12 * k;
                if (entry + 12 > length) {
                    break;
                }
                int tag = u16(b, entry, little);
                int type = u16(b, entry + 2, little);
                long n = u32(b, entry + 4, little);
                long value = type == 3 ? u16(b, entry + 8, little) : u32(b, entry + 8, little);
                if (tag == TAG_JPEG_OFFSET) {
                    jpegOffset = value;
                } else if (tag == TAG_JPEG_LENGTH) {
                    jpegLength = value;
                } else if (tag == TAG_EXIF_IFD) {
                    pending.add((int) value);
                } else if (tag == TAG_SUB_IFDS) {
                    if (n == 1) {
                        pending.add((int) value);
                    } else {
                        for (int s = 0; s < n && value + 4 * s + 4 <= length; s++) {
                            pending.add((int) u32(b, (int) value + 4 * s, little));
                        }
                    }
                }
            }
            if (jpegOffset > 0 && jpegLength > 0 && jpegOffset + jpegLength <= length) {
                found.add(new int[]{(int) jpegOffset, (int) jpegLength});
            }
            int next = ifd + 2 + 12 * count;
            if (next + 4 <= length) {
                pending.add((int) u32(b, next, little));
            }
        }
    }

    private static int u16(byte[] b, int p, boolean little) {
        return little ? (b[p] & 0xFF) | (b[p + 1] & 0xFF) << 8 : (b[p] & 0xFF) << 8 | (b[p + 1] & 0xFF);
    }

    private static long u32(byte[] b, int p, boolean little) {
        return little
                ? (b[p] & 0xFFL) | (b[p + 1] & 0xFFL) << 8 | (b[p + 2] & 0xFFL) << 16 | (b[p + 3] & 0xFFL) << 24
                : (b[p] & 0xFFL) << 24 | (b[p + 1] & 0xFFL) << 16 | (b[p + 2] & 0xFFL) << 8 | (b[p + 3] & 0xFFL);
    }
}
