/*
 * Maps Matroska codec ID strings to MIME type strings through one static table filled at class
 * load. Lookups go through the shared INSTANCE.
 */
package app.media2;

import java.util.HashMap;

public final class MimeTypeMap2 {

    public static final MimeTypeMap2 INSTANCE = new MimeTypeMap2();

    public static final HashMap<String, String> MIME_TYPES = new HashMap<>();

    static {
        MIME_TYPES.put("A_AAC", "audio/mp4a-latm");
        MIME_TYPES.put("A_AC3", "audio/ac3");
        MIME_TYPES.put("A_DTS", "audio/vnd.dts");
        MIME_TYPES.put("A_EAC3", "audio/eac3");
        MIME_TYPES.put("A_FLAC", "audio/flac");
        MIME_TYPES.put("A_MPEG/L2", "audio/mpeg");
        MIME_TYPES.put("A_MPEG/L3", "audio/mpeg");
        MIME_TYPES.put("A_MS/ACM", "audio/raw");
        MIME_TYPES.put("A_TRUEHD", "audio/true-hd");
        MIME_TYPES.put("V_MPEGH/ISO/HEVC", "video/hevc");
        MIME_TYPES.put("V_AV1", "video/av01");
        MIME_TYPES.put("V_MPEG4/ISO/AVC", "video/avc");
        MIME_TYPES.put("V_MPEG2", "video/mpeg2");
        MIME_TYPES.put("V_MS/VFW/FOURCC", "video/wvc1");
        MIME_TYPES.put("V_VP8", "video/x-vnd.on2.vp8");
        MIME_TYPES.put("V_VP9", "video/x-vnd.on2.vp9");
    }

    /**
     * Keys must match exactly, including case, and an unknown ID returns null. Both MPEG audio
     * layer IDs give audio/mpeg.
     */
    public final String getMimeType(String extension) {
        return (String) MIME_TYPES.get(extension);
    }
}
