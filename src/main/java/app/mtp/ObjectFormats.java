package app.mtp;

import java.util.HashMap;

/**
 * PTP/MTP object format codes of the MIME types a new file may have. Types not listed fall back by
 * their top-level type (audio, video, image) or to "undefined" (0x3000).
 */
public final class ObjectFormats {
    public static final HashMap MIME_TYPES = new HashMap();

    static {
        put("text/plain", 0x3004);
        put("text/html", 0x3005);
        put("audio/x-wav", 0x3008);
        put("audio/mpeg", 0x3009);
        put("video/x-msvideo", 0x300A);
        put("video/mpeg", 0x300B);
        put("video/x-ms-asf", 0x300C);
        put("image/jpeg", 0x3801);
        put("image/tiff", 0x380D);
        put("image/gif", 0x3807);
        put("image/bmp", 0x3804);
        put("image/x-ms-bmp", 0x3804);
        put("image/png", 0x380B);
        put("audio/x-ms-wma", 0xB901);
        put("audio/ogg", 0xB902);
        put("audio/aac", 0xB903);
        put("audio/flac", 0xB906);
        put("video/x-ms-wmv", 0xB981);
        put("video/mp4", 0xB982);
        put("video/3gpp", 0xB984);
        put("audio/mp4", 0xB982);
    }

    private static void put(String mime, int format) {
        MIME_TYPES.put(mime, format);
    }
}
