/*
 * Stands for the FAT16 root directory, which sits in a fixed region rather than in clusters: its
 * id and identity are always 0, and its channel covers rootSectors * sectorSize bytes starting at
 * the owner's base offset, for example 32 sectors of 512 bytes gives 16384 bytes.
 */
package archive;

import java.nio.channels.FileChannel;

public final class Fat16RootDirectory extends FatRootNode {
   public final Fat16Type owner;

   public Fat16RootDirectory(Fat16Type fs) {
      super(fs.volume2, 0);
      this.owner = fs;
   }

   @Override
   public final long getId() {
      return 0L;
   }

   @Override
   public final FileChannel openChannel(int mode) {
      return new SectorChannel(
         this.owner.volume2.device,
         this.owner.volume2.volumeOffset + this.owner.baseOffset,
         this.owner.rootSectors * this.owner.volume2.sectorSize,
         mode
      );
   }

   @Override
   public final Object getIdentity() {
      return 0L;
   }
}
