package app.ntfs;

import com.google.android.gms.internal.measurement.H1_2;

import java.nio.ByteBuffer;

public final class SecondaryEntry
extends AbstractRecord
{
   public static final NtfsRecords COMPARATOR = new NtfsRecords(1);

   @Override
   public final Comparable getKey(H1_2 context)
   {
      // The sort key starts at byte 16 of the entry.
      return new RecordKey(16, this.buffer);
   }

   @Override
   public final String toString()
   {
      StringBuilder buffer = new StringBuilder();
      // Flag 1 prints the trailer value first; flag 2 marks the end entry, which prints no key.
      if (this.hasFlag(1)) {
         buffer.append(Long.toHexString(this.getTrailer()));
         buffer.append("<-");
      }
      if (this.hasFlag(2)) {
         buffer.append("*END*");
      } else {
         buffer.append(Integer.toHexString((int)this.buffer.getLong(32)));
         buffer.append(':');
         buffer.append(new RecordKey(16, this.buffer));
      }
      return buffer.toString();
   }

   public SecondaryEntry(ByteBuffer buffer)
   {
      super(buffer);
   }
}
