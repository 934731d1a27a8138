/*
 * Parses one TIFF image file directory from a ByteSource into a map of tag numbers to values.
 * readSubDirectories reads this directory through readIfd. It then merges the Exif and GPS
 * directories into the same tags and turns sub IFDs into child instances. readIfd stores small
 * values via readEntryValue and records large ones as a ByteRange or LazyValue.
 * readSignatureDirectory follows a range tag to a directory placed behind a signature and links it
 * as next. Offsets read from entries get baseOffset added before any seek or stored range.
 */
package app.media;

import app.text.ErrorMessages;
import app.util.SparseArray2;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TreeMap;

/**
 * A TIFF image file directory: the tag values read from a byte source, plus the directory found
 * behind a signature and any sub directories.
 */
@SuppressWarnings("unused")
public final class ImageFileDirectory {

  // Size in bytes of one value of each TIFF field type, indexed by type.
  public static final int[] typeSizes = {
      0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 4
  };
  /**
   * Shared by every instance and locked in getTimestamp, so that set and getTimeInMillis from two
   * threads cannot interleave. It uses the default time zone.
   */
  public static final Calendar calendar = Calendar.getInstance();

  /**
   * Added to each offset read from an entry. Children read from sub IFD offsets share it, while
   * readSignatureDirectory may give next a different one.
   */
  public final int baseOffset;
  /**
   * Values are a String for ASCII, a byte[] for BYTE, SBYTE and inline UNDEFINED, a Number for one
   * value, an Object[] for 2 to 1023 values, or a ByteRange or LazyValue.
   */
  public final SparseArray2 tags = new SparseArray2(20);
  public ArrayList<ImageFileDirectory> subDirectories;
  public ImageFileDirectory next;
  public int nextIfdOffset;

  public ImageFileDirectory(int baseOffset) {
    this.baseOffset = baseOffset;
  }

  /**
   * Reads one numeric value and advances past it: 2 bytes for SHORT, up to 8 for RATIONAL or
   * DOUBLE. Other types return null without reading.
   */
  public static Number readValue(short type, ByteBuffer buffer) {
    switch (type) {
      case 3: // SHORT
      case 8: // SSHORT
        return buffer.getShort();
      case 4: // LONG
      case 9: // SLONG
      case 13: // IFD
        return buffer.getInt();
      case 5: // RATIONAL
        return new Rational(buffer.getInt(), buffer.getInt());
      case 10: // SRATIONAL
        return new SignedRational(buffer.getInt(), buffer.getInt());
      case 11: // FLOAT
        return buffer.getFloat();
      case 12: // DOUBLE
        return buffer.getDouble();
      default:
        return null;
    }
  }

  /**
   * Keeps the low 8 bits of any Number, so an Integer 300 gives 44. Absent or non-Number values
   * give 0.
   */
  public final byte getByte(Short tag) {
    Object value = tags.get(tag);
    if (value instanceof Integer) {
      return ((Integer) value).byteValue();
    }
    if (value instanceof Number) {
      return ((Number) value).byteValue();
    }
    return 0;
  }

  public final byte[] getBytes(Short tag) {
    Object value = tags.get(tag);
    if (value instanceof byte[]) {
      return (byte[]) value;
    }
    return null;
  }

  /**
   * Narrows through intValue, so a Float 2.7 gives 2. defaultValue covers absent and non-Number
   * values.
   */
  public final int getInt(Short tag, int defaultValue) {
    Object value = tags.get(tag);
    if (value instanceof Integer) {
      return (Integer) value;
    }
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    return defaultValue;
  }

  public final Number getNumber(Short tag) {
    Object value = tags.get(tag);
    if (value instanceof Number) {
      return (Number) value;
    }
    return null;
  }

  public final Rational getRational(Short tag) {
    Object value = tags.get(tag);
    if (value instanceof Rational) {
      return (Rational) value;
    }
    return null;
  }

  public final Short getShort(Short tag) {
    Object value = tags.get(tag);
    if (value instanceof Short) {
      return (Short) value;
    }
    return null;
  }

  public final String getString(Short tag) {
    return tags.get(tag) instanceof String ? (String) tags.get(tag) : null;
  }

  /**
   * Reads the fields at fixed positions of a YYYY:MM:DD HH:MM:SS value without checking the
   * separators. Long.MIN_VALUE means no usable time: a missing tag, a length other than 19, a year
   * outside 1900 to 2100, or a non-numeric field.
   */
  public final long getTimestamp(Short tag) {
    String value = getString(tag);

    if (value == null || value.length() != 19) {
      return Long.MIN_VALUE;
    }

    try {
      int year = Integer.parseInt(value.substring(0, 4));
      if (year < 1900 || year > 2100) return Long.MIN_VALUE;

      synchronized (calendar) {
        calendar.set(year,
                     Integer.parseInt(value.substring(5, 7)) - 1,
                     Integer.parseInt(value.substring(8, 10)),
                     Integer.parseInt(value.substring(11, 13)),
                     Integer.parseInt(value.substring(14, 16)),
                     Integer.parseInt(value.substring(17, 19)));
        return calendar.getTimeInMillis();
      }
    } catch (NumberFormatException e) {
      e.printStackTrace();
      System.out.println(value);
      return Long.MIN_VALUE;
    }
  }

  /**
   * Returns null or an array whose runtime type is Rational[]. A lone Rational, as stored for
   * count 1, is wrapped; an Object[] is copied, so a non-Rational element throws
   * ArrayStoreException.
   */
  public final Object[] getRationals(Short tag) {
    Object value = tags.get(tag); // Rational, Object[]
    if (value != null) {
      Class<?> type = value.getClass();

      if (type == Rational.class) {
        Object[] array = (Object[]) Array.newInstance(Rational.class, 1);
        array[0] = value;
        return array;
      }
      if (value instanceof Object[]) {
        Object[] array = (Object[]) value;
        value = Array.newInstance(Rational.class, array.length); // Rational[]
        for (int i = 0; i < ((Object[]) value).length; i++) {
          Object item = array[i];
          if (item == null) continue;
          ((Object[]) value)[i] = item;
        }

        return ((Object[]) value);
      }
    }
    return null;
  }

  public final ByteRange getByteRange(Short tag) {
    Object value = tags.get(tag);
    if (value instanceof ByteRange)
      return (ByteRange) value;
    return null;
  }

  public final void putValue(short tag, Object value) {
    tags.put(tag, value);
  }

  /**
   * Expects in to be positioned at this directory's entry count, and filePosition bounds every
   * directory read. The main directory is read first because the Exif, GPS and sub IFD pointers
   * are its tags.
   */
  public final void readSubDirectories(ByteSource in, int filePosition) throws IOException {
    ByteBuffer buffer = in.buffer();

    nextIfdOffset = readIfd(in, buffer, filePosition);

    Number exifOffset = getNumber(TiffTags.exifIfdTag);
    if (exifOffset != null && exifOffset.intValue() >= 0) {
      in.seek(exifOffset.intValue() + baseOffset);
      readIfd(in, buffer, filePosition);
    }
    Number gpsOffset = getNumber(TiffTags.gpsIfdTag);
    if (gpsOffset != null && gpsOffset.intValue() > 0) {
      in.seek(gpsOffset.intValue() + baseOffset);
      readIfd(in, buffer, filePosition);
    }
    Object subDirOffsets = tags.get(TiffTags.subIfdTag);
    if (subDirOffsets != null) {
      // A single offset is stored as a plain value, several as an array.
      Object[] offsets = !(subDirOffsets instanceof Object[]) ?
                         (subDirOffsets == null ? null : new Object[] {subDirOffsets}) : (Object[]) subDirOffsets;

      if (offsets != null && offsets.length > 0) {
        subDirectories = new ArrayList<>(offsets.length);
        for (int i = 0; i < offsets.length; i++) {
          if (!(offsets[i] instanceof Number)) continue;
          int subDirOffset = ((Number) offsets[i]).intValue();
          if (subDirOffset <= 0) continue;
          in.seek(subDirOffset + baseOffset);

          ImageFileDirectory directory = new ImageFileDirectory(baseOffset);
          directory.readIfd(in, buffer, filePosition);
          subDirectories.add(directory);
        }
      }
    }
  }

  /**
   * The ASCII count includes the terminating NUL, so count 5 reads 4 bytes and leaves one unread.
   * ASCII with count 0 and numeric arrays of 1024 values or more store nothing.
   */
  public final void readEntryValue(short tag, short type, int count, ByteBuffer inBuffer) {
    Object value;
    switch (type) {

      case 2: // ASCII
        if (count > 0) {
          StringBuilder buffer = new StringBuilder(count - 1);
          for (int i = 1; i < count; i++) {
            buffer.append((char) inBuffer.get());
          }
          value = buffer.toString();
        } else {
          return;
        }
        break;
      case 1: // BYTE
      case 6: // SBYTE
      case 7: // UNDEFINED
        value = new byte[count];
        inBuffer.get((byte[]) value);
        break;
      default:
        // One value is stored bare and several as an Object[], which is why readers of these tags
        // check both shapes.
        if (count == 1) {
          value = readValue(type, inBuffer);
        }
        else {
          if (count < 1024) { // Read only small arrays.
            value = new Object[count];
            for (int j = 0; j < count; j++) {
              Number item = readValue(type, inBuffer);
              ((Object[]) value)[j] = item;
            }
          } else {
            return;
          }
        }
        break;
    }

    tags.put(tag, value);
  }

  /**
   * Reads the entries of a single image file directory from the provided input.
   *
   * @return the offset of the next IFD, as stored after the entries.
   */
  public final int readIfd(ByteSource input, ByteBuffer inputBuffer, int filePosition) throws IOException {

    // Masked as unsigned, so 0xFFFF means 65535 entries, not -1.
    int entries = inputBuffer.getShort() & 0xffff;
    // 12 bytes per entry plus 4 for the next-directory offset; for example, 10 entries take 124
    // bytes.
    int dirSize = (entries * 12) + 4;

    if (((int) input.position2() + dirSize) > filePosition) {
      throw new IOException(ErrorMessages.join(inputBuffer.remaining(), entries,
          "TiffParser.readImageFileDirectory() - Corrupt IFD (or bad code) buffer to small (",
          " for entries "));
    }

    // The table goes into its own buffer, with matching directness and byte order, so that the
    // seeks on input for out-of-line values below do not disturb the entry loop.
    ByteBuffer buffer;
    if (inputBuffer.isDirect()) {
      buffer = ByteBuffer.allocateDirect(dirSize);
    } else {
      buffer = ByteBuffer.allocate(dirSize);
    }
    buffer.order(inputBuffer.order());
    input.read(buffer);
    ((Buffer) buffer).flip();

    input.position2();

    for (int i = 0; i < entries; i++) {
      short tag = buffer.getShort();
      short type = buffer.getShort();
      int count = buffer.getInt();

      // Consuming the 4-byte field keeps every skipped entry at the 12-byte stride.
      if (type < 1 || type >= 14 || count == 0) {
        buffer.getInt(); // Skip offset
        continue;
      }

      if (count < 0) {
        throw new IOException("TiffParser.readImageFileDirectory() - Corrupt File (or bad code): " +
                              "0x" + Integer.toString(tag, 16) + ": " + type + ": " + count);
      }

      // Up to 4 bytes, the value sits in the entry itself. For example, 2 SHORTs take 4 bytes and
      // stay inline, while 3 take 6 and use an offset.
      int countOfBytes = typeSizes[type] * count;
      int entryPos = buffer.position();

      if (countOfBytes <= 4) {
        // May consume fewer than the 4 field bytes, for example 2 for one SHORT, hence the reset
        // below.
        readEntryValue(tag, type, count, buffer);
        // Align on next entry:
        ((Buffer) buffer).position(entryPos + 4);
      }
      else {
        // The offset is relative to baseOffset; 0 is ignored and a negative one raises an
        // IOException.
        int dataPosition = buffer.getInt();

        if (dataPosition > 0) {
          if (type == 7) { // UNDEFINED
            tags.put(tag, new ByteRange(dataPosition + baseOffset, countOfBytes));
          }
          else if (countOfBytes > inputBuffer.capacity() / 2) {
            // Deferred when over half the source buffer, for example above 4096 bytes for an
            // 8192-byte buffer.
            tags.put(tag, new LazyValue(type, dataPosition + baseOffset, countOfBytes));
          }
          else {
            input.seek(dataPosition + baseOffset);

            if (input.ensureAvailable(countOfBytes)) {
              readEntryValue(tag, type, count, inputBuffer);
            }
          }
        }
        else if (dataPosition != 0) {
          throw new IOException(ErrorMessages.concat(dataPosition, "TiffParser.readImageFileDirectory() - dataPosition < 0: "));
        }
      }
    }

    // Each entry consumed exactly 12 bytes, so these 4 bytes are the next-directory offset.
    return buffer.getInt();
  }

  /**
   * The previewIfdTag value must be a ByteRange, or reading its offset throws
   * NullPointerException. When the range starts with signature, the directory found offset bytes
   * past the signature is read as next. It keeps this baseOffset for isHeifOffset and otherwise
   * counts its offsets from the range start. Without a match, next is returned unchanged.
   */
  public final ImageFileDirectory readSignatureDirectory(
          ByteSource input, boolean isHeifOffset, byte[] signature, int offset) throws IOException {

    ByteRange preview = getByteRange(TiffTags.previewIfdTag);

    int fileOffset = preview.offset;
    input.seek(fileOffset);

    ByteBuffer buffer = input.buffer();

    if (input.ensureAvailable(signature.length)) {
      byte[] signatureBuffer = new byte[signature.length];
      buffer.get(signatureBuffer);

      if (Arrays.equals(signature, signatureBuffer)) {
        this.next = new ImageFileDirectory(isHeifOffset ? baseOffset : fileOffset);

        input.seek(fileOffset + signature.length + offset);

        // The directory must end within the range of the tag's data.
        int filePosition = preview.offset + preview.length - offset;
        // For example, a range at 1000 of length 500 with offset 8 limits the read to 1492.
        next.readIfd(input, buffer, filePosition);
      }
    }

    return this.next;
  }

  /**
   * Keys become 4-digit lower-case hex, so output is ordered by unsigned tag: 0x112 is "0112" and
   * -28036 is "927c". Object[] values print as [a, b]. next follows after '>' and each sub
   * directory after '-', each on a new line and printed recursively.
   */
  @Override
  public final String toString() {
    TreeMap<String,Object> orderTags = new TreeMap<>();
    SparseArray2 sparseArray2 = this.tags;
    if (sparseArray2.garbage)
      sparseArray2.gc();
    for (int i = 0, count = sparseArray2.size; i < count; i++) {
      short key = sparseArray2.keyAt(i);
      Object value = sparseArray2.get(key);

      if (value instanceof Object[] && !(value instanceof byte[])) {
        Object[] values = (Object[]) value;
        StringBuilder stringBuilder = new StringBuilder("[");

        String prefix = "";
        for (Object item : values) {
          stringBuilder.append(prefix).append(item);
          prefix = ", ";
        }
        value = stringBuilder.append(']').toString();
      }

      String tag = Integer.toHexString(key & 0xffff);
      orderTags.put("0000".substring(tag.length()) + tag, value);
    }

    StringBuilder builder = new StringBuilder(orderTags.toString());

    if (next != null) {
      builder.append("\n>").append(next.toString());
    }

    if (subDirectories != null && !subDirectories.isEmpty()) {
      for (ImageFileDirectory subDir : subDirectories) {
        builder.append("\n-").append(subDir.toString());
      }
    }

    return builder.toString();
  }

}
