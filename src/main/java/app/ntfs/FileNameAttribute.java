/*
 * Reads a name from a byte buffer laid out with a length byte at offset 64 past the record start
 * and UTF-16 units from offset 66, either decoded directly or mapped through a lookup table. The
 * constructor used sets kind to 1 or 0, and kind decides whether toString gives the name or the
 * superclass text.
 */
package app.ntfs;

import com.google.android.gms.internal.measurement.H1_2;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public final class FileNameAttribute extends UsbDriver {
   public final int kind;
   public final DirtyNode node;

   public FileNameAttribute(ResidentAttribute attribute) {
      super();
      this.kind = 1;
      // kind is already 1 when the attribute processes this object, and node is assigned only
      // afterwards.
      attribute.process(this);
      this.node = attribute;
   }

   public String getName() {
      ByteBuffer buf = (ByteBuffer) this.connection;
      int start = this.depth;
      Charset charset = NtfsVolume.charset;
      return NtfsVolume.readName(buf, start + 66, buf.get(start + 64));
   }

   // Maps every UTF-16 unit of the name through the given table
   public String getMappedName(H1_2 charMap) {
      ByteBuffer buf = (ByteBuffer) this.connection;
      int start = this.depth;
      // The length byte is masked to 0..255 and counts two-byte units, so a count of 3 with start
      // 100 reads chars at 166, 168 and 170.
      int count = buf.get(start + 64) & 255;
      if (count == 0) {
         return null;
      } else {
         start += 66;
         StringBuilder builder = new StringBuilder(count);
         int end = count * 2 + start;

         for (int pos = start; pos < end; pos += 2) {
            char ch = buf.getChar(pos);
            // Each unit picks a table from charMap by its own value, then indexes that table with
            // its low byte.
            builder.append(charMap.b(ch)[ch & 255]);
         }

         return builder.toString();
      }
   }


    public FileNameAttribute(DirtyNode nodeDirty) {
        super(nodeDirty);
        this.kind = 0;
        this.node = nodeDirty;
    }

    @Override
    public final DirtyNode getTarget() {
        switch (this.kind) {
            case 0:
                return this.node;
            default:
                return (ResidentAttribute)this.node;
        }
    }

    @Override
    public String toString() {
        switch (this.kind) {
            case 0:
                return getName();
            default:
                return super.toString();
        }
    }

}
