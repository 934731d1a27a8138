/*
 * Holds a type byte, a flags byte, an offset and a raw payload; toString prints the type, the hex
 * offset and the payload as formatted by NtfsRecords.toSid.
 */
package app.ntfs;

import java.nio.ByteBuffer;

public final class KeyValueEntry
{
   public byte type;
   public byte flags;
   public int offset;
   public byte[] payload;

   @Override
   public final String toString()
   {
      StringBuilder b = new StringBuilder().append((int)this.type).append(": ");
      int n = this.offset;
      b.append(Integer.toHexString(n)).append(" ").append(NtfsRecords.toSid(ByteBuffer.wrap(this.payload)));
      return b.toString();
   }
}
