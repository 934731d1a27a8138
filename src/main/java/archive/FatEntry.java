/*
 * Reads and writes FAT directory entries, which are either one 32-byte short entry or a run of
 * long-name records followed by the short entry. Parsing reads every field relative to the end of
 * the run, because the short entry always comes last. encodeName writes a name that fits 8.3 with
 * one case per part as a single short entry with case flags; any other name gets long-name
 * records, a generated short alias and that alias's checksum. writeHeader later refreshes first
 * cluster, times and size inside an existing entry buffer.
 */
package archive;

import app.bits.FileNode;
import app.bits.RunExtent;
import app.bits.RunList;
import app.media.ImageUtils;
import app.text.ErrorMessages;
import app.text.TextFormatter;
import util.Composite;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.Calendar;

public class FatEntry extends ArchiveNode implements Cloneable {
   public static final Charset SHORT_NAME_CHARSET = Charset.forName("ISO-8859-1");
   public static final Charset LONG_NAME_CHARSET = Charset.forName("UTF-16LE");
   /**
    * Stored as int; getSize reads it as unsigned.
    */
   public volatile int fileSize;
   public byte attributes;

   public FatEntry(FileNode parent, int fileId, ByteBuffer in, int offset, int length, FatVolume volume) {
      // end - 18 is byte 14 of the short entry, its creation time.
      super(parent, fileId, volume, readDosTime(offset + length - 18, in));
      int end = offset + length;
      // A 32-byte run has no long-name records.
      if (length == 32) {
         byte attrs = in.get(offset);
         StringBuilder nameBuilder = new StringBuilder(8);
         String ending;
         if (attrs == 46) {
            ending = "..";
         } else {
            // a leading 0x05 stands for the character 0xE5
            if (attrs == 5) {
               nameBuilder.append('å');
            } else {
               nameBuilder.append((char)(attrs & 255));
            }

            // readName continues from the character already appended and fills the base up to the
            // builder's capacity of 8.
            readName(in, nameBuilder, offset);
            StringBuilder extender = new StringBuilder(3);
            readName(in, extender, offset + 8);
            // Byte 12 holds case flags: 8 means lower-case base and 16 means lower-case extension.
            attrs = in.get(offset + 12);
            int i;
            if ((attrs & 8) == 8) {
               for(i = 0; i < nameBuilder.length(); ++i) {
                  nameBuilder.setCharAt(i, Character.toLowerCase(nameBuilder.charAt(i)));
               }
            }

            if ((attrs & 16) == 16) {
               for(i = 0; i < extender.length(); ++i) {
                  extender.setCharAt(i, Character.toLowerCase(extender.charAt(i)));
               }
            }

            if (extender.length() == 0) {
               ending = nameBuilder.toString();
            } else if ((in.get(end - 21) & 15) == 8) {
               ending = ErrorMessages.joinWithExtension(nameBuilder.toString(), extender.toString());
            } else {
               ending = nameBuilder.toString() + "." + extender.toString();
            }
         }

         this.rawName = ending;
      } else {
         // Each record holds up to 13 UTF-16 characters, and one record of the run is the short
         // entry.
         int nameLength = length / 32;
         StringBuilder nameBuilder = new StringBuilder((nameLength - 1) * 13);
         // end - 64 is the long-name record just before the short entry, which holds the first
         // part of the name.
         int position = end - 64;

         // long name parts are stored in reverse order before the short entry
         while(position >= offset
            && !readChars(nameBuilder, in, position + 1, 5)
            && !readChars(nameBuilder, in, position + 14, 6)
            && !readChars(nameBuilder, in, position + 28, 2)) {
            position -= 32;
         }

         this.rawName = nameBuilder.toString();
      }

      this.fileSize = in.getInt(end - 4);
      this.attributes = in.get(end - 21);
      // Low 16 bits of the first cluster, byte 26, read as unsigned.
      this.cachedId = in.getShort(end - 6) & '\uffff';
      // size holds the write time from byte 22, not a byte count.
      this.size = readDosTime(end - 10, in);
   }

   /**
    * Returns 3 when every character is lower case, 2 when none is (or for an empty name), and 1
    * for a mix: "readme" gives 3, "README" 2, "ReadMe" 1, and "file1" 1 because a digit is not
    * lower case.
    */
   public static int getCaseFlags(String name) {
      int length = name.length();
      if (length == 0) {
         return 2;
      } else {
         int flags = Character.isLowerCase(name.charAt(0)) ? 3 : 2;
         int i = 1;

         for(int flag = 0; i < length; ++i) {
            flag = Character.isLowerCase(name.charAt(i)) ? 3 : 2;
            if (flags != flag) {
               return 1;
            }
         }

         return flags;
      }
   }

   /**
    * Returns true at a zero character so the caller stops; it moves the buffer's position and
    * reads count characters at most.
    */
   public static boolean readChars(StringBuilder nameBuilder, ByteBuffer in, int position, int count) {
      in.position(position);

      for(int i = 0; i < count; ++i) {
         char value = in.getChar();
         if (value == 0) {
            return true;
         }

         nameBuilder.append(value);
      }

      return false;
   }

   /**
    * The builder's capacity sets the field width, 8 or 3, so callers must create it with that
    * capacity; trailing spaces are then trimmed.
    */
   public static void readName(ByteBuffer in, StringBuilder nameBuilder, int offset) {
      int targetLength = nameBuilder.capacity();
      for(int length = nameBuilder.length(); length < targetLength; ++length) {
         nameBuilder.append((char)(in.get(offset + length) & 255));
      }

      while(targetLength > 0 && nameBuilder.charAt(targetLength - 1) == ' ') {
         --targetLength;
      }

      nameBuilder.setLength(targetLength);
   }

   /**
    * Upper-cases both parts and pads them with spaces to 8 and 3; ("a", "txt") gives "A
    * TXT". A base longer than 8 characters is not cut.
    */
   public static String toShortName(String base, String extension) {
      StringBuilder nameBuilder = new StringBuilder(11);
      nameBuilder.append(base.toUpperCase());

      while(nameBuilder.length() < 8) {
         nameBuilder.append(' ');
      }

      nameBuilder.append(extension.toUpperCase());

      while(nameBuilder.length() < 11) {
         nameBuilder.append(' ');
      }

      return nameBuilder.toString();
   }

   public static boolean isValidShortChars(String shortName) {
      String invalidChars = ".\"*+,/:;<=>?\\[]| ";

      for(int i = 0; i < shortName.length(); ++i) {
         char entry = shortName.charAt(i);
         // Rejects control characters, characters above 255 and those listed, which include period
         // and space.
         if (entry < ' ' || entry > 255 || invalidChars.indexOf(entry) >= 0) {
            return false;
         }
      }

      return true;
   }

   @Override
   public final ByteBuffer encodeName(String name) {
      Composite nameData = null;
      String baseExt = "";
      ByteBuffer entryData;
      // 12 characters is the most an 8.3 name can have, and a last period past index 8 would leave
      // a base longer than 8.
      if (name.length() <= 12) {
         int lastPeriod = name.lastIndexOf(46);
         if (lastPeriod <= 8) {
            String base;
            String extension;
            // With no period, or only a leading one, the whole name becomes the base; a leading
            // period then fails the character check.
            if (lastPeriod > 0) {
               base = name.substring(0, lastPeriod);
               extension = name.substring(lastPeriod + 1);
            } else {
               base = name;
               extension = "";
            }

            if (base.length() <= 8
               && extension.length() <= 3
               && isValidShortChars(base)
               && isValidShortChars(extension)) {
               int baseFlags = getCaseFlags(base);
               int extensionFlags = getCaseFlags(extension);
               // Mixed case in a part cannot be expressed by the two flag bits, so that name takes
               // the long form.
               if (baseFlags != 1 && extensionFlags != 1) {
                  nameData = new Composite(
                     baseFlags,
                     extensionFlags,
                     base,
                     extension
                  );
               }
            }
         }
      }

      if (nameData != null) {
         entryData = ByteBuffer.allocate(32);
         entryData.order(ByteOrder.LITTLE_ENDIAN);
         int flags = 0;
         if (nameData.first == 3) {
            flags += 8;
         }

         if (nameData.second == 3) {
            flags += 16;
            flags = (byte)flags;
         }

         this.writeShortEntry(entryData, (String)nameData.third, (String)nameData.fourth, (byte)flags);
      } else {
         // Rounded up to whole records of 13 characters: 20 characters need 2 records and 52
         // bytes.
         int entryCount = (name.length() + 12) / 13;
         ByteBuffer nameBytes = ByteBuffer.allocate(entryCount * 26);
         nameBytes.put(name.getBytes(LONG_NAME_CHARSET));

         // terminate with 0x0000 and pad the rest with 0xFFFF
         int i;
         // i is 0 for the first short written and -1 afterwards, so one 0x0000 is followed by
         // 0xFFFF padding; a name that fills its records exactly gets neither.
         for(i = 0; nameBytes.hasRemaining(); i = -1) {
            nameBytes.putShort((short)i);
         }

         nameBytes.flip();
         int firstBlock = this.getFirstBlock();
         // The alias base comes from the name's hash in base 26 when no first cluster is set,
         // otherwise from the first cluster in hex, and is cut to 8 characters.
         String baseName = firstBlock == 0
            ? TextFormatter.format("H", Integer.toString(Math.abs(name.hashCode()), 26).toUpperCase())
            : TextFormatter.format("C", Integer.toHexString(firstBlock).toUpperCase());
         if (baseName.length() > 8) {
            baseName = baseName.substring(0, 8);
         }

         String ext = ImageUtils.getExtension(name);
         if (ext != null) {
            if (ext.length() > 3) {
               baseExt = ext.substring(0, 3).toUpperCase();
            } else {
               baseExt = ext.toUpperCase();
            }
         }

         name = toShortName(baseName, baseExt);
         // checksum over the 11 characters of the short name
         int checksum = 0;
         for(int letter = 0; letter < 11; ++letter) {
            // Rotates the 8-bit sum right by one bit and adds the next character: 'A' gives 65,
            // then a space gives 128 + 32 + 32 = 192.
            checksum = name.charAt(letter) + (((checksum & 1) << 7) + (checksum >> 1)) & 255;
         }

         // The first record written carries the highest sequence number with bit 0x40; with 2
         // records the bytes are 0x42 and then 0x01.
         byte longEntries = (byte)(entryCount | 64);
         entryData = ByteBuffer.allocate((entryCount + 1) * 32);
         entryData.order(ByteOrder.LITTLE_ENDIAN);
         i = entryCount;

         while(i > 0) {
            --i;
            // Parts are written last first, each 26 bytes split 10, 12 and 4 around attribute 15
            // at byte 11, the checksum at byte 13 and a zero cluster at byte 26.
            nameBytes.position(i * 26);
            entryData.put(longEntries);
            nameBytes.limit(nameBytes.position() + 10);
            entryData.put(nameBytes);
            entryData.putShort((short)15);
            entryData.put((byte)checksum);
            nameBytes.limit(nameBytes.position() + 12);
            entryData.put(nameBytes);
            entryData.putShort((short)0);
            nameBytes.limit(nameBytes.position() + 4);
            entryData.put(nameBytes);
            longEntries = (byte)i;
         }

         // The short entry follows the long-name records in the same buffer.
         this.writeShortEntry(entryData, baseName, baseExt, (byte)0);
      }

      entryData.flip();
      return entryData;
   }

   @Override
   public final ByteBuffer readHeader(FileChannel channel) throws IOException {
      ByteBuffer entryData = super.readHeader(channel);
      // Byte 11 equal to 15 marks a long-name record; otherwise only the first 32 bytes are kept,
      // and the order is set again because a slice starts big-endian.
      if (entryData.limit() > 32 && entryData.get(11) != 15) {
         entryData.limit(32);
         entryData = entryData.slice();
         entryData.order(ByteOrder.LITTLE_ENDIAN);
      }

      return entryData;
   }

   @Override
   public final int nameLength(String name) {
      // Always counts long-name records plus the short entry, so 20 characters give 2 * 32 + 32 =
      // 96 bytes and a 5-character name gives 64.
      return (name.length() + 12) / 13 * 32 + 32;
   }

   @Override
   public boolean hasAttribute(byte attribute) {
      return (this.attributes & attribute) == attribute;
   }

   @Override
   public final boolean isValidFlag(byte value) {
      // -27 is the byte 0xE5 read as signed.
      return value == -27;
   }

   @Override
   public final boolean isEncrypted() {
      return (this.attributes & 15) == 8;
   }

   @Override
   public final void setSize(long size) {
      // A directory's size is left unchanged, and a file's size is cut to int.
      if (!this.hasAttribute((byte)16)) {
         this.offsetFlags |= 1073741824;
         this.fileSize = (int)size;
      }
   }

   @Override
   public final void copyFrom(ArchiveNode other) {
      super.copyFrom(other);
      FatEntry e2 = (FatEntry)other;
      this.fileSize = e2.fileSize;
      this.attributes = e2.attributes;
   }

   @Override
   public final void writeHeader(ByteBuffer entryData, boolean isNew) {
      // last is byte 22 of the final 32-byte entry; the high cluster goes at byte 20 and the low
      // at byte 26.
      int last = entryData.limit() - 10;
      if (isNew) {
         int firstBlock = this.getFirstBlock();
         entryData.putShort(last - 2, (short)(firstBlock >> 16));
         entryData.putShort(last + 4, (short)firstBlock);
      }

      entryData.position(last);
      // With bit 28 of offsetFlags clear, the current time is written and kept in size; otherwise
      // the stored time is written.
      if ((this.offsetFlags & 268435456) == 0) {
         int start = entryData.position();
         writeDosDateTime(entryData, Calendar.getInstance());
         this.size = readDosTime(start, entryData);
      } else {
         writeDosTime(entryData, this.size);
      }

      // Byte 18 receives the date from byte 24, and bytes 28 to 31 the file size.
      entryData.putShort(last - 4, entryData.getShort(last + 2));
      entryData.putInt(last + 6, this.fileSize);
      entryData.position(0);
   }

   /**
    * Writes the 11-byte name at byte 0, the attributes at 11, the case flags at 12, times at 14
    * and 22, the write date again at 18, and the size at 28.
    */
   public final void writeShortEntry(ByteBuffer entryData, String name, String extension, byte caseFlags) {
      int offset = entryData.position();
      int firstBlock = this.getFirstBlock();
      entryData.putShort(offset + 20, (short)(firstBlock >> 16));
      entryData.putShort(offset + 26, (short)firstBlock);
      entryData.put(toShortName(name, extension).getBytes(SHORT_NAME_CHARSET));
      entryData.put(this.attributes);
      entryData.put(offset + 12, caseFlags);
      entryData.position(offset + 14);
      writeDosTime(entryData, this.fileId);
      entryData.position(offset + 22);
      writeDosTime(entryData, this.size);
      entryData.putShort(offset + 18, entryData.getShort(offset + 24));
      entryData.position(offset + 28);
      entryData.putInt(this.fileSize);
   }

   @Override
   public final long getSize() {
      if (this.hasAttribute((byte)16)) {
         RunList extents = this.extents;
         // A directory's size is its total run length in clusters times the cluster size, or 0
         // with no runs.
         return extents == null ? 0L : RunExtent.sumLengths(extents.runs) * this.cache.getBytesPerCluster();
      }

      // Read as unsigned, so a stored -1 becomes 4294967295.
      return (long)this.fileSize & 4294967295L;
   }

   @Override
   public final String getName() {
      return this.rawName;
   }

   @Override
   public final boolean isDirectory() {
      return this.hasAttribute((byte)16);
   }

   @Override
   public final boolean isVirtual() {
      return this.isEncrypted() || super.isVirtual();
   }

   public FatEntry(FileNode parent, String name, long time, FatVolume volume) {
      // Uses Integer.MIN_VALUE as the position and 0 as the first cluster.
      this(parent, Integer.MIN_VALUE, name, time, 0, volume);
   }

   public FatEntry(FileNode parent, int position, String name, long time, int firstBlock, FatVolume volume) {
      super(parent, position, volume, time);
      this.rawName = name;
      this.cachedId = firstBlock;
      // size holds the write time here too, as in parsing.
      this.size = time;
   }
}
