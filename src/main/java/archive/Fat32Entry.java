/*
 * A FatEntry subtype that Fat32Type uses for FAT32 directory entries; both constructors pass their
 * arguments unchanged to FatEntry.
 */
package archive;

import app.bits.FileNode;

import java.nio.ByteBuffer;

public final class Fat32Entry extends FatEntry {
   public Fat32Entry(FileNode parent, int position, ByteBuffer in, int offset, int length, FatVolume volume) {
      super(parent, position, in, offset, length, volume);
   }

   public Fat32Entry(FileNode parent, String name, long time, FatVolume volume) {
      super(parent, name, time, volume);
   }
}
