/*
 * A DataRunAttribute whose flush also writes the owning file record to the volume, after the run
 * changes are applied.
 */
package app.ntfs;

import app.bits.DataRun;

import java.io.IOException;

public class IndexedAttribute
extends DataRunAttribute
{
   @Override
   public void flush()
   throws IOException
   {
      super.flush();
      NtfsVolume volume = (NtfsVolume)this.fileSystem;
      this.fileRecord.flush(volume);
   }

   public IndexedAttribute(NtfsVolume volume, FileRecord record, int type, String name, DataRun run)
   throws IOException
   {
      super(volume, record, type, name, run);
   }
}
