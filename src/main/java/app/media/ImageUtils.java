/*
 * Static helpers that inspect file names and contents. They get a lower-case extension from a
 * name, check whether a GIF carries the NETSCAPE2.0 looping extension, and check whether a WebP
 * extended header is followed by an animation chunk. Each content check reads one fixed-size block
 * from the start of the file and parses it in memory.
 */
package app.media;

import app.storage.VirtualFile;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.HashMap;

public abstract class ImageUtils {

  static {
    HashMap<String,String> mimeTypes = new HashMap<>();

    mimeTypes.put(".3gp", "video/3gpp");
    mimeTypes.put(".3gpp", "video/3gpp");
    mimeTypes.put(".asf", "video/x-ms-asf");
    mimeTypes.put(".asx", "video/x-ms-asf");
    mimeTypes.put(".avi", "video/x-msvideo");

    mimeTypes.put(".cbr", "application/vnd.comicbook+zip");
    mimeTypes.put(".cbz", "application/vnd.comicbook+zip");
    mimeTypes.put(".cr2", "image/x-canon-cr2");
    mimeTypes.put(".cr3", "image/x-canon-cr3");
    mimeTypes.put(".csv", "text/csv");

    mimeTypes.put(".divx", "video/divx");
    mimeTypes.put(".docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
    mimeTypes.put(".dvr-ms", "video/video/x-ms-dvr");
    mimeTypes.put(".oga", "audio/ogg");
    mimeTypes.put(".ogv", "video/ogg");
    mimeTypes.put(".ts", "video/mpeg");
    mimeTypes.put(".m2ts", "video/mpeg");
    mimeTypes.put(".m2t", "video/mpeg");
    mimeTypes.put(".m4v", "video/mp4");
    mimeTypes.put(".mkv", "video/x-matroska");
    mimeTypes.put(".mod", "video/mpeg");
    mimeTypes.put(".mp3", "audio/mpeg");
    mimeTypes.put(".mpg", "video/mpeg");
    mimeTypes.put(".mts", "video/mpeg");
    mimeTypes.put(".nef", "image/x-nikon-nef");
    mimeTypes.put(".orf", "image/x-olympus-orf");

    mimeTypes.put(".mobi", "application/x-mobipocket-ebook");
    mimeTypes.put(".epub", "application/epub+zip");

    mimeTypes.put(".m3u", "audio/x-mpegurl");
    mimeTypes.put(".rec", "video/mp4");

    mimeTypes.put(".wpl", "audio/*");
    mimeTypes.put(".flac", "audio/flac");
    mimeTypes.put(".flv", "video/x-flv");
    mimeTypes.put(".f4v", "video/mp4");
    mimeTypes.put(".rmvb", "video/*");

    mimeTypes.put(".rwl", "image/x-leica-rwl");
    mimeTypes.put(".srt", "text/plain");

    mimeTypes.put(".vdr", "video/x-vdr");
    mimeTypes.put(".vob", "video/mpeg");
    mimeTypes.put(".xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
    mimeTypes.put(".webm", "video/webm");
    mimeTypes.put(".wma", "audio/x-ms-wma");
    mimeTypes.put(".wtv", "video/mpeg");
    mimeTypes.put(".vtt", "text/vtt");
  }

  /** Gets the lower-case extension of a file name without the dot, like "png", or null if none. */
  public static String getExtension(String fileName) {
    String extension = null;
    // Splits at the last dot, so "photo.JPG" gives "jpg", "a.tar.gz" gives "gz" and "name." gives
    // an empty string.
    int index = fileName.lastIndexOf('.');
    if (index >= 0) {
      extension = fileName.substring(index + 1).toLowerCase();
    }
    return extension;
  }

  public static final byte[] netscapeLoopId = "NETSCAPE2.0".getBytes();

  /**
   * Scans only the first 1024 bytes. Returns true when an application extension block there equals
   * NETSCAPE2.0. Returns false when the scan meets any label other than an application or graphics
   * control extension, or a byte other than the 0x21 introducer.
   */
  public static boolean hasNetscapeLoop(VirtualFile file) throws IOException {
    boolean netscapeLoop = false;
    try (FileChannel input = file.openChannel()) {

      ByteBuffer buffer;
      if (file.isLocal()) {
        buffer = ByteBuffer.allocateDirect(1024);
      } else {
        buffer = ByteBuffer.allocate(1024);
      }
      int bytesReaded = input.read(buffer);

      // Files shorter than the buffer are not checked.
      if (bytesReaded != buffer.capacity()) return false;

      ((Buffer) buffer).position(10);

      // Skip the header and the global color table, whose size is in the packed byte at offset 10.
      ((Buffer) buffer).position(13 + 3 * (1 << ((buffer.get() & 0x07) + 1)));
      // Read extension blocks
      while (buffer.get() == 0x21) {
        // The scan starts at 13 plus the color table; for example, low bits 7 give 3 * 256 = 768
        // table bytes and a first block at 781. Each pass reads the label and block size after the
        // 0x21 introducer.
        byte type = buffer.get();
        // A block running past the bytes read makes a get throw BufferUnderflowException to the
        // caller.
        int blockSize = buffer.get() & 0xff;
        // Graphics control blocks are skipped by their size plus the terminator byte, so a 4-byte
        // block moves 5 bytes ahead.
        if (type == ((byte) 0xFF)) { // Application Extension
          byte[] block = new byte[blockSize];

          // The block is compared whole, so it matches only when it has exactly the length and
          // bytes of NETSCAPE2.0.
          buffer.get(block);
          if (Arrays.equals(block, netscapeLoopId)) {
            netscapeLoop = true;
            break;
          }
          continue;
        }
        else if (type == ((byte) 0xF9)) // Graphics Control Extension
        {
          // Skipped below.
        } else {
          break;
        }
        ((Buffer) buffer).position(buffer.position() + blockSize + 1);
      }
    }
    return netscapeLoop;
  }

  /** Checks a WebP file for a "VP8X" chunk followed by an "ANIM" chunk. */
  public static boolean hasRiffChunks(VirtualFile file) throws IOException {
    boolean wave = false;
    try (FileChannel input = file.openChannel()) {

      ByteBuffer buffer;

      if (file.isLocal()) {
        buffer = ByteBuffer.allocateDirect(512);
      } else {
        buffer = ByteBuffer.allocate(512);
      }

      // RIFF stores sizes and fourCC codes little-endian, so a fourCC read as an int has its first
      // character in the low byte.
      buffer.order(ByteOrder.LITTLE_ENDIAN);

      int bytesReadedCount = input.read(buffer);
      if (bytesReadedCount != buffer.capacity()) return false;
      ((Buffer) buffer).position(12);

      // Offset 12 is past the 12-byte RIFF header, where the first chunk's fourCC sits.
      if (buffer.getInt() != 0x58385056) { // "VP8X"
        return false;
      }

      // Skips the chunk payload by its stored size; a 10-byte payload puts the next fourCC at
      // offset 30.
      int headerSize = buffer.getInt();
      ((Buffer) buffer).position(buffer.position() + headerSize);

      wave = buffer.getInt() == 0x4D494E41; // "ANIM"
    }
    return wave;
  }
}
