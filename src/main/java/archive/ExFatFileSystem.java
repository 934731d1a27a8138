/*
 * Connects the volume to the exFAT entry layout. It sets up the root node from the boot sector,
 * turns raw directory entry sets into ExFatFile nodes, creates new ones, and works out which
 * clusters each file occupies. Extents come either from one contiguous run or from following the
 * FAT chain through the volume; with a raw hasher, the chain is checked against the allocation
 * bitmap. Free space is counted from the bitmap, which loadFat reads on demand when it is empty.
 */
package archive;

import app.bits.FileNode;
import app.bits.RunExtent;
import app.bits.RunList;
import app.hash.NameHasher;

import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * The {@code ExFatFileSystem} class implements the {@link EntryFactory} interface
 * to create and read file entries of an exFAT volume, and provides file layout
 * information such as cluster extents.
 */
public final class ExFatFileSystem implements EntryFactory {
	public final ExFatVolume2 volume;

	public final RootEntry root;

	public ExFatFileSystem(ExFatVolume2 vol, ByteBuffer buffer) {
        this.volume = vol;

        // Boot sector offset 96 holds the root directory's first cluster; offset 100 is read as an
        // unsigned 32-bit value into the volume.
        final int firstCluster = buffer.getInt(96);

        root = new RootEntry(null, "/", vol);
        root.cachedId = firstCluster;

        root.attributes = (short)16;
        root.offsetFlags = 0;

        vol.timestamp = buffer.getInt(100) & 0xffffffffL;
	}

	@Override
	public final ArchiveNode getRootEntry() {
		return root;
	}	

	@Override
	public final long getSize() {
		this.loadFat();
		ExFatVolume2 v = this.volume; 
    	// Counts the clear bits of the loaded bitmap and multiplies by the cluster size; the mask
    	// keeps the count unsigned.
    	return ((v.clusterBitmap.length() - v.clusterBitmap.cardinality()) & 0xFFFFFFFFL) * v.bytesPerCluster;
	}

	@Override
	public final void flush() {
	}

	/**
	 * Loads the allocation bitmap into the volume's bit sequence if it is still empty.
	 */
	public final void loadFat() {
		synchronized (this.volume.clusterBitmap) {
			// Only an empty bitmap is filled, so under this lock the bitmap file is read once
			// until the sequence is emptied again.
			if (this.volume.clusterBitmap.isEmpty()) {
				FileNode bitmap = this.volume.bitmap;
				FileChannel channel = bitmap.cache.openChannel(bitmap, 1);
				ExFatVolume2 v = this.volume;
				((ExFatRuns) v.clusterBitmap).bits.readChannel(channel, v.device.maxIo);
				ExFatVolume v1 = this.volume;
				// Drops any bits beyond clusterCount so they do not enter the free count.
				v1.clusterBitmap.truncate(v1.clusterCount);
			}
		}
	}

	@Override
	public final int getFlags() {
		return 8;
	}

	/**
	 * Returns the cluster extents of a file entry, either as one contiguous run
	 * or by following the FAT chain.
	 *
	 * @param file the file entry
	 * @return a {@code RunList} representing the extents of the file
	 */
	@Override
	public final RunList getExtents(ArchiveNode file) {
		if(((ExFatFile)file).noFatChain) {
			final long fileSize = file.getSize();
			final ExFatVolume2 v = this.volume;
			// Contiguous file: 10000 bytes with 4096-byte clusters gives one run of 3 clusters
			// from the first block.
			final int clusters = (int)((fileSize + v.bytesPerCluster - 1) / v.bytesPerCluster);
			
			final int currentBlock = file.getFirstBlock();

			final RunExtent runs[] = new RunExtent[1];
			runs[0] = new RunExtent(currentBlock, clusters);
			return new RunList(runs);

		}
		
		final ExFatVolume2 v = this.volume;
		RunList extents = v.getRuns((ArchiveNode) file);
		
		
		// With a raw hasher, a chain whose length differs from the cluster count implied by
		// dataLength is checked against the bitmap.
		if(v.cache.isRaw()) {
			long lengthBlocks = RunExtent.sumLengths(extents.runs);
			long neededBlocks = (((ExFatFile)file).dataLength + v.bytesPerCluster - 1) / v.bytesPerCluster;
	
			if(v.bitmap != null && neededBlocks != lengthBlocks) {
			
				final int block = v.clusterBitmap.nextSetBit(file.getFirstBlock());
				
				// If the next set bit from the first block lies beyond the chain length, or
				// nextSetBit gives a negative value above -10, the file becomes one contiguous run
				// of neededBlocks and is flagged noFatChain, so later calls skip the chain.
				if(block > lengthBlocks || (block < 0 && block > -10)) {
					final int currentBlock = file.getFirstBlock();
		
					RunExtent runs[] = new RunExtent[1];
					runs[0] = new RunExtent(currentBlock, neededBlocks);
	
					extents = new RunList(runs);
					((ExFatFile)file).noFatChain = true;
				}
			}
		}
		return extents;

		
	}

	@Override
	public final ArchiveNode createEntry(FileNode parent, String name) {
		return new ExFatFile(parent, name, this.volume);
	}

	@Override
	public final int  getEndMarker() {
		return -1;
	}

	@Override
	public final ArchiveNode readEntry(FileNode parent, int id, ByteBuffer buf, int _pos, int len) {
		ExFatVolume2 vol = volume;
		NameHasher cache = vol.cache;


		// Creation time comes from bytes 8, 20 and 22 of the primary entry, matching
		// ExFatFile.encodeName.
		long date = ExFatFile.readTimestamp(_pos + 8, _pos + 20, buf, _pos + 22);

		ExFatFile file = new ExFatFile(parent, id, vol, date);

		// The stream extension is searched from the second slot; if none is found, the primary
		// slot is used in its place.
		int pos = ExFatFile.findEntry(buf, (byte)0, _pos, _pos+32, len);
		pos = pos == Integer.MIN_VALUE ? _pos : pos;
		file.cachedId = buf.getInt(pos + 20);
		file.noFatChain = cache.hasNoFatChain(pos, buf);
		file.secondaryFlags = buf.get(pos + 1);
		final int ns = buf.get(pos + 3) & 0xff;


		// The name entry is searched from the third slot, and +2 skips its type and flag bytes; a
		// miss gives Integer.MIN_VALUE + 2, still negative, so the placeholder name is used.
		int q = ExFatFile.findEntry(buf, (byte)1, _pos, _pos+32*2, len)+2;

		if(q < 0) {
			file.rawName = "File Name Entry Not Found. Run chkdsk ASAP";
		} else {
			file.rawName = ExFatFile.readName(ns, q, buf);
		}
		file.attributes = buf.getShort(_pos + 4);
		// The modification time from bytes 12, 21 and 23 is stored in the size field, the same
		// field writeHeader reads back.
		file.size = 	  ExFatFile.readTimestamp(_pos + 12, 	_pos + 21, buf, _pos + 23);
		// dataLength comes from offset 24 of the stream extension.
		file.dataLength = buf.getLong(pos+24);
		return file;
	}
		
}
