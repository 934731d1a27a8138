/*
 * Attribute whose value lives inside the record buffer, so it has no cluster runs.
 * buildAttributeBuffer lays out a fresh header and optional name. createAttribute wraps that
 * buffer as an IndexRoot or a plain resident attribute and marks it dirty. The getters read the
 * value length at byte 16 and the value offset at byte 20.
 */
package app.ntfs;

import com.google.android.gms.internal.measurement.I1_2;
import app.bits.DataRun;
import app.bits.RunExtent;
import app.io.AbstractSectorFileSystem;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ResidentAttribute
extends Attribute
implements DirtyNode, DataRun
{
   /**
    * The header is 24 bytes, or 24 plus two bytes per name character rounded up to eight, with the
    * name at 24; e.g. 4 characters and a 20-byte value give 32+20=52, so a 56-byte buffer.
    */
   public static final ByteBuffer buildAttributeBuffer(int type, String name, short flags, int valueLen)
      {
         byte nameLen;
         int nameOffset;
         short headerSize = 24;
         if (name == null) {
            nameLen = 0;
            nameOffset = 0;
         } else {
            nameLen = (byte)name.length();
            headerSize = (short) NtfsVolume.alignEight(24 + 2 * name.length());
            nameOffset = 24;
         }
         int totalSize = headerSize + valueLen;
         totalSize = NtfsVolume.alignEight(totalSize);
         ByteBuffer bb = AbstractSectorFileSystem.allocateBuffer(totalSize, false);
         // Writes the type, total length, a zero non-resident byte, the name length and offset, a
         // zero short, the given short at 14, the value length and its offset; byte 22 is 1 only
         // for file name attributes.
         bb.putInt(type);
         bb.putInt(bb.capacity());
         bb.put((byte) 0);
         bb.put(nameLen);        // name length
         bb.putShort((short) nameOffset); // name offset
         bb.putShort((short) 0);
         bb.putShort(flags);
         bb.putInt(valueLen);
         bb.putShort(headerSize);
         bb.put(type == Attribute.typeFileName
               ? (byte) 1 : (byte) 0);
         bb.put((byte) 0);
         if (name != null) {
            bb.put(name.getBytes(NtfsVolume.charset));
         }
         return bb;
      }

   public static ResidentAttribute createAttribute(int type, String name, short flags, int valueLen)
      {
         ByteBuffer bb = buildAttributeBuffer(type, name, flags, valueLen);
         ResidentAttribute attr = type == Attribute.typeIndexRoot
               ? new IndexRoot(type, bb)
               : new ResidentAttribute(type, bb);
         attr.markDirty((byte) 2);
         return attr;
      }

   public ResidentAttribute(int type, ByteBuffer buffer)
   {
      super(type, buffer);
   }

   @Override
   public final RunExtent[] getClusterRuns()
   {
      return RunExtent.EMPTY;
   }

   @Override
   public final void process(UsbDriver field)
   {
      ByteBuffer data = this.buffer;
      int n = this.getHeaderSize();
      field.connection = data;
      field.depth = n;
   }

   @Override
   public final long getDataSize()
   {
      return this.getValueLength();
   }

   @Override
   public final short getHeaderSize()
   {
      return this.buffer.getShort(20);
   }

   @Override
   public ByteBuffer getBuffer()
   {
      return this.buffer;
   }

   @Override
   public final void setPayloadSize(int valueLength)
   {
      this.buffer.putInt(16, valueLength);
   }

   /**
    * Reads from the value offset for the value length and restores the buffer position, so the
    * caller's position is untouched.
    */
   public final ByteBuffer getValueBuffer()
   {
      ByteBuffer data = this.buffer;
      short offset = this.getHeaderSize();
      int length = this.getValueLength();
      int position = data.position();
      ((Buffer)data).position(offset);
      ByteBuffer b = I1_2.D(length, data);
      ((Buffer)data).position(position);
      return b;
   }

   public final int getValueLength()
   {
      return this.buffer.getInt(16);
   }

   @Override
   public final String toString()
   {
      // File name and volume name attributes print their names; any other type prints its type,
      // value offset and value length in hex.
      short s = this.getHeaderSize();
      int n = this.getValueLength();
      if (this.type == Attribute.typeFileName) {
         return new FileNameAttribute((DirtyNode)this).getName();
      }
      if (this.type == Attribute.typeVolumeName) {
         // NtfsVolume names take two bytes per character, hence n/2.
         return NtfsVolume.decodeVolumeName(this.buffer, s, (byte)(n / 2));
      }
      StringBuilder b = new StringBuilder();
      b.append("Type: ");
      b.append(Integer.toHexString(this.type));
      b.append(" ");
      b.append(Integer.toHexString(s));
      b.append(" ");
      b.append(Integer.toHexString(n));
      return b.toString();
   }
}
