/*
 * Holds the geometry and FAT state of one exFAT volume and turns it into file system operations.
 * These include reading the boot sector, following and writing FAT chains through a chunk buffer,
 * keeping allocation state in a shared BitSequence, opening read or write channels over a node's
 * cluster runs, and listing directory children. Entry layout is delegated to the EntryFactory, and
 * directory parsing to the subclass's readEntries. Bitmap and FAT cache access is serialised by
 * locking on clusterBitmap and on the ChunkBuffer in use, and a node's extents are computed once
 * and kept on the node when a channel is first opened.
 */
package archive;

import app.bits.AttributeException;
import app.bits.BitSequence;
import app.bits.FileNode;
import app.bits.LockHandle;
import app.bits.RunCursor;
import app.bits.RunExtent;
import app.bits.RunList;
import app.hash.NameHasher;
import app.io.AbstractSectorFileSystem;
import app.io.BoundedClusterRunSource;
import app.io.ChannelOutput;
import app.logging.Log2;
import app.media.BufferedChannelReader;
import app.common.HotSpot;
import app.storage.VirtualFile;
import app.stream.Stream;
import app.text.TextFormatter;
import app.usb.command.LunChannel;
import lombok.SneakyThrows;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.logging.Level;

/**
 * Represents an exFAT (Extended File Allocation Table) file system volume.
 *
 * This class supports reading and modifying the exFAT file system structures, 
 * including the Boot Sector, File Allocation Table (FAT), and data clusters.
 */
public abstract class ExFatVolume extends AbstractSectorFileSystem {
	public static final byte[] logTagBytes = new byte[] {
			50, -49, 33, -20, 39, -49, 48, -7, 37, -53, 54, -49
	};

    public static final ArchiveNode[] EMPTY_ENTRIES = new ArchiveNode[0];
    
    /**
     * Added to volumeOffset to get the start of the data area that read channels map clusters
     * into.
     */
    public int clusterBase;

    public byte fatCount;
    public int bytesPerSector;
    public long volumeLength;
    public int clusterCount;
    /**
     * Bytes per FAT entry; getRuns accepts only 2 or 4.
     */
    public int fatEntrySize;
    public int[] fatOffsets;
    public int fatLength;
    public int fatEntryCount;
    public boolean warned;
    
    public final boolean readOnly;

    public final BitSequence clusterBitmap;
    
    public final long sectorBase;
    public ChunkBuffer fatCache;
    
    public EntryFactory factory;
    
    /**
     * Maps each created node to a weak reference to itself, so createChild can hand back an
     * existing instance.
     */
    public WeakHashMap entryCache;     
    public Stream stream;
    public ArchiveNode rootDirectory;
    
    
    
	/**
	 * Constructs an ExFatVolume.
	 *
	 * @param volumeOffset the volume offset handed to the base file system
	 * @param sectorSize the size of a sector in bytes
	 * @param device the LunChannel representing the storage device
	 * @param fat the allocation bit sequence of this volume
	 * @param readOnly true if the volume should be read-only
	 */
	public ExFatVolume(long volumeOffset, int sectorSize, LunChannel device, BitSequence fat,
			boolean readOnly) {
		super(sectorSize, volumeOffset, device);
		this.readOnly = readOnly;
		// Mask that rounds down to a multiple of the sector size; for 512-byte sectors it clears
		// the low nine bits.
		this.sectorBase = ~(sectorSize-1); 
		this.clusterBitmap = fat;
		device.next = this;
	}
	
	
	/**
	 * Loads FAT chunks until the bitmap covers newFatSize entries, capped at clusterCount, at most
	 * 131072 entries per chunk; the loop ends only if each loadChunk call lengthens clusterBitmap.
	 */
	public void ensureLength(long newFatSize) {
		long max = clusterCount;
		newFatSize = newFatSize > max ? max : newFatSize;
		

		synchronized(clusterBitmap) {
			int diff = (int)newFatSize - clusterBitmap.length();
			if(diff > 0) {
				int sectors = Math.min(diff, 131072);
				diff = sectors * fatEntrySize;
				ChunkBuffer writeBuf = new ChunkBuffer(this, diff, fatEntrySize);
				while(clusterBitmap.length() < (int)newFatSize) {
					writeBuf.loadChunk(clusterBitmap.length());
				}
			}
		}
	}

	/**
	 * Treats each nonzero FAT entry in the buffer as used and writes every run of equal state into
	 * clusterBitmap, shifted by length. With length 100, validBits 100 and entries 0, 0, 5, 7, the
	 * state change at index 2 clears bits 100-101, and the call after the loop sets bits 102-103.
	 */
	public void markSegments(int length, int validBits, ByteBuffer buffer) {
		int lastUsed = validBits - length;
		int lastUsedEntry = lastUsed * fatEntrySize;
		boolean lastUsedState = false;
		while(buffer.hasRemaining()) {
			boolean used = fatEntrySize == 4 ? buffer.getInt() != 0 : buffer.getShort() != 0;
			if(used != lastUsedState) {
				int entry = lastUsedEntry / fatEntrySize;
				clusterBitmap.setRange(length + lastUsed, length + entry, lastUsedState);
				lastUsed = entry;
				lastUsedState = used;
			}
			lastUsedEntry += fatEntrySize;
		}
		clusterBitmap.setRange(length + lastUsed, length + buffer.limit() / fatEntrySize, lastUsedState);
	}
	

	
    /**
     * Follows the node's FAT chain from cachedId and merges consecutive clusters into runs, so
     * chain 5, 6, 7, 20, end gives runs (5, 3) and (20, 1); a start below 2 or above clusterCount
     * yields an empty list.
     */
    public final RunList getRuns(final ArchiveNode node) {
    	int current = node.cachedId;
    	if(current > clusterCount || current < 2) {
    		return new RunList(RunExtent.EMPTY);
    	}
    	RunExtent[] runs = new RunExtent[1];
    	int runIndex = 0;
    	int runStart = current;
    	
    	ChunkBuffer b = this.fatCache;
    	final int clusters = (int)Math.min(node.getSize() / bytesPerCluster, clusterCount);
    	// Above twice the shared chunk size, the buffer is a quarter of the clusters in entries
    	// plus one sector, masked to a sector multiple: 10000 clusters with 4-byte entries gives
    	// (10000 + 512) & ~511 = 10240 bytes.
    	if(clusters > 2 * b.chunkSize) {
    		// large files get their own, bigger chunk buffer
    		b = new ChunkBuffer(this, (int)((clusters / 4 * fatEntrySize + sectorSize) & sectorBase), fatEntrySize);
    	}
    	synchronized(b) {
    		// offset indexes the current cluster inside the loaded chunk; Integer.MIN_VALUE when
    		// nothing is loaded forces a load on the first pass.
    		int offset = b.currentChunk == Integer.MIN_VALUE ? Integer.MIN_VALUE : current - b.currentChunk;
    		ByteBuffer fat = b.buffer;
    		// a chain can never hold more entries than the volume has clusters
    		int steps = 0;
    		// The walk stops once a link falls outside 2..clusterCount, such as the -1 end marker
    		// read from a 4-byte entry.
    		while (current <= clusterCount && current >= 2 && steps++ < clusterCount) {
    			
    			if (offset < 0 || offset >= b.chunkSize) {
    				b.loadChunk(current);

    				offset = b.currentChunk == Integer.MIN_VALUE ? Integer.MIN_VALUE : current - b.currentChunk;
    			}
    			
    			final int value;
    			switch(fatEntrySize) {
    			case 4:
    				value = fat.getInt(offset << 2);
    				break;
    			case 2:
    				// Two-byte entries are read unsigned, so 0xFFFF stays 65535.
    				value = fat.getShort(offset << 1) & 0xFFFF;
    				break;
    			default:
    				throw new RuntimeException("Invalid Byte Size " + fatEntrySize);
    			}
    			
    			// A link other than current + 1 closes the run through current and moves offset to
    			// the jump target, which reloads on the next pass if it lies outside the chunk; a
    			// chain ending on -1 has its last run closed here, as -1 never equals current + 1.
    			if(value != current + 1) {
    				// chain is not contiguous here: close the current run
    				offset = b.currentChunk == Integer.MIN_VALUE ? Integer.MIN_VALUE : value - b.currentChunk;
    				if(runIndex == runs.length) {
    					runs = Arrays.copyOf(runs, runs.length*2);
    				}

    				runs[runIndex++] = new RunExtent(runStart, current - runStart + 1);
    				runStart = value;
    			} else {
    				offset++;
    			}
    			current = value;
    		} 
    	}

		if(runs.length != runIndex) {
			runs = Arrays.copyOf(runs, runIndex);
		}
    	return new RunList(runs);

    }




	/**
	 * Reads the Boot Sector (VBR) from the device.
	 *
	 * @return a ByteBuffer containing the Boot Sector
	 * @throws IOException if reading fails or the signature is invalid
	 */
	public final ByteBuffer readBootSector() throws IOException {
        LunChannel dev = device; 
        ByteBuffer buffer = allocateBuffer(sectorSize, dev.storage.useDirectBuffers());
        
        final long lba = 0;

        // LBA 0 shifted by 9 is byte 0, so the boot sector is read at volumeOffset itself.
        long diskOffset = volumeOffset + (lba << 9);
        

        int read = dev.read(buffer, diskOffset);
        if(buffer.get(510) != (byte)0x55 || buffer.get(511) != (byte)0xAA) {
        	throw new IOException(
        			TextFormatter.concat("Invalid System Sector: r 0x", Long.toHexString(lba)));
        }
        if (read != sectorSize) {
            throw new IOException("Short read of boot sector: " + read);
        } else {
        	buffer.flip();
        }


        // The second check reads the two signature bytes as one short in the buffer's byte order.
        if (buffer.getShort(510) != (short)0xAA55) {
            throw new AttributeException("Missing Boot Sector Signature");
        } 
        
        return buffer;
    }



	/**
	 * Writes FAT links for the clusters of appended, starting at offset length - 1 into it, where
	 * length is the cluster count of blocks. Each pass stores the cluster the cursor yields into
	 * the FAT entry of the previous one, until endMarker is stored. Finally parent.cachedId is set
	 * to the first cluster of appended, or to 0 when it has no runs.
	 */
	public void linkClusters(ArchiveNode parent, RunList blocks, final RunList appended)
			throws IOException {
		long length = RunExtent.sumLengths(blocks.runs);
		
		final int endMarker = factory.getEndMarker();
		long position = length > 0 ? length -1 : length;
		RunCursor blockIndex = new RunCursor();
		blockIndex.runs = appended;
		blockIndex.endMarker = endMarker;
		int remainingOffset = (int)position;
		
		// Walks whole runs to find the run and the offset inside it that hold the start position.
		while(remainingOffset >= appended.runs[blockIndex.runIndex].getLength()) {
			remainingOffset -= appended.runs[blockIndex.runIndex].getLength();
			blockIndex.runIndex++;
		}

		if(blockIndex.runIndex == appended.runs.length) {
			blockIndex.runIndex = -1;
		} else {
			blockIndex.offsetInRun = remainingOffset; 
		}
		
		int entry = blockIndex.current();  
		
		synchronized(fatCache) {
			// rangeOld 0x1000 means no byte of the loaded chunk has changed yet;
			// rangeOld..rangeLast is the changed byte range passed to decodeRange.
			int rangeOld = 0x1000;
			int rangeLast = 0;
			while(true) {
				final int nextEntry = blockIndex.current();
				//Add link to Fat
				
				if(entry < fatCache.currentChunk || entry >= fatCache.chunkLimit) {
					// Leaving a chunk: its changed range, if any, is passed to decodeRange before
					// the next chunk loads, and the range is reset.
					if(rangeOld != 0x1000) {
						fatCache.decodeRange(rangeOld, rangeLast);
					}
					fatCache.loadChunk(entry);
					rangeOld = 0x1000;
					rangeLast = 0;
				}

				ByteBuffer buffer = fatCache.buffer;
				int pos = (entry-fatCache.currentChunk) * fatCache.archive.fatEntrySize;

				switch(fatCache.archive.fatEntrySize) {
				case 4:
					buffer.putInt(pos, nextEntry);
					break;
				case 2:
					buffer.putShort(pos, (short)nextEntry);
					break;
				}
				
				if(rangeOld > pos) {
					rangeOld = pos;
				}
				pos += fatEntrySize;
				if(rangeLast <	pos) {
					rangeLast = pos;
				}
				
				// The loop ends only when the cursor yields endMarker; that last link is written
				// and its range passed to decodeRange first.
				if(nextEntry == endMarker) {
					
					fatCache.decodeRange(rangeOld, rangeLast);
					break;
				}
				entry = nextEntry;
			}
		}
		
		parent.cachedId = (int)(appended.runs.length == 0 ? 0l : appended.runs[0].getStart());
	}
	
    
    @Override
	public final VirtualFile getRootDirectory() {
        if (rootDirectory == null) {
        	rootDirectory = factory.getRootEntry();
        }
        return rootDirectory;
    }




	@Override
	public final IOException closeAll() {
		rootDirectory = null;
		
		IOException exception = null;
		// Only a writable volume flushes the factory; an exception from super.closeAll takes
		// precedence over a flush failure.
		if(factory != null && !readOnly) {
			try {
				factory.flush();
			} catch (IOException e) {
				exception = e;
			}
		}
		
        IOException superException = super.closeAll();
        return superException != null ? superException : exception;
	}



	@Override
	public final boolean isWriteProtected() {
		return readOnly;
	}


	@Override
    public final synchronized FileNode createChild(FileNode parent, String name) {
    	if(entryCache == null) {
    		entryCache = new WeakHashMap();
    	}
    	
    	//Create an instance
    	FileNode newChild = factory.createEntry(parent, name);

    	// The new node is the lookup key, so a hit depends on its equals and hashCode matching an
    	// earlier node; if the stored reference was cleared, the new instance is returned but not
    	// stored.
    	final WeakReference oldChild = (WeakReference)this.entryCache.get(newChild);

    	if(oldChild == null) {
    		//Not cached yet, remember this instance
        	this.entryCache.put(newChild, new WeakReference(newChild));
        } else {
        	//Already cached, take instance from cache
        	FileNode cached = (FileNode)oldChild.get();
        	if(cached != null) {
        		newChild = cached;
        	}
        }
        return newChild;
    }




	@Override
	public final FileChannel openChannel(final FileNode e, int mode)  {
		
		super.openChannel(e, mode);
		final ArchiveNode e2 = ((ArchiveNode)e);
		// Extents are computed by the factory on first open and kept on the node for later
		// channels.
		RunList appended = e2.extents;
		if(appended == null) {
			appended = factory.getExtents(e2);
			e2.setExtents(appended);
		}
        
        FileChannel channel;
        
        // Mode 1 reads through the node's cluster runs from clusterBase + volumeOffset, bounded by
        // the node's size; other modes first load the whole FAT into the bitmap, then write
        // through an EntryWriter registered as a weak listener.
        if(mode == 1) {
            long start = clusterBase + volumeOffset;
            long size = e2.getSize();
            BoundedClusterRunSource base = new BoundedClusterRunSource(this, start, appended, size);
            channel = new ChannelOutput(base, mode);  
            
        } else {
        	ensureLength(this.clusterCount);
            EntryWriter attribute = new EntryWriter(this, e2, appended);
            channel = new ChannelOutput(attribute, mode);
            addWeakListener((ChannelOutput)channel);
            
        }
        return channel;
    }

    

    
    @Override
	public final long getFreeSpace() {
    	try {
			return factory.getSize();
		} catch (IOException e) {
			// On failure a warning is logged and 0 is reported as free space.
			byte[] tag = new byte[12];
			NameHasher.decode(logTagBytes, tag);
			Log2.log(Level.WARNING, new String(tag), null, e);
		}
		return 0;
	}

	@Override
	public final long getTotalSpace() {
		// Counts clusterCount - 2 clusters as unsigned: 1000 clusters of 4096 bytes give 998 *
		// 4096 = 4087808 bytes.
		return ((clusterCount-2) & 0xffffffffL) * bytesPerCluster;
	}




	@Override
	@SneakyThrows
	public final FileNode[] readChildren(FileNode parent) {
        FileChannel fileChannel = parent.openChannel(1);
        final ArrayList entries;
        try {
        long size = fileChannel.size();

        final LunChannel c = this.device;
        // The read buffer size comes from the device's maximum transfer and the directory size; a
        // value outside 1..0x3FFFFFFF aborts the listing.
        int optSize = AbstractSectorFileSystem.computeOptimalSize(c.maxIo, size, this.sectorSize);
        if (optSize > 0x3FFFFFFF || optSize <= 0) {
            throw new AttributeException("Invalid bufferSize: " + optSize + " " + fileChannel.size() + " " + sectorSize);
        }
        BufferedChannelReader bc = new BufferedChannelReader(fileChannel, optSize, c.storage.useDirectBuffers());
        // Entries are decoded little-endian.
        bc.buffer.order(ByteOrder.LITTLE_ENDIAN);
        
        entries = readEntries(parent, bc);
        } finally {
            // The channel is closed even if parsing throws.
            fileChannel.close();
        }

        
        if (entries.isEmpty()) {
            return EMPTY_ENTRIES;
        }   

        final HashMap already = new HashMap();
        Iterator iterator = entries.iterator();
        while(iterator.hasNext()) {
        	final ArchiveNode next = (ArchiveNode)iterator.next();
        	
        	final String nl;
        	// Entries reporting isEncrypted supply the volume label and are removed from the
        	// listing; ExFatFile always returns false here.
        	if(next.isEncrypted()) {
        		this.volumeLabel = next.getName();
        		iterator.remove();
        	} else if(next.getSize() < 0) {
        		nl = "Negative Size (Dir" + parent.getCanonicalPath() + " File: "+next.getName()+"Size: "+next.getSize()+")";
        		final HotSpot hotSpot = this.lruCache;
        		// warned lets only the first bad entry on this volume reach the hot-spot record;
        		// every bad entry is still logged and dropped.
        		if(!warned) {
        			warned = true;
            		hotSpot.record(new LockHandle(2, nl));
        		}
           		Log2.logMessage(Level.WARNING, "FAT", nl);
        		iterator.remove();
        		
            } else //Remove duplicates
            	if(already.put(next.getId(), next) != null) {
	            	nl = "Duplicate id (Dir" + parent.getCanonicalPath() + " File: "+next.getName()+"Id: "+next.getId()+")";
	        		final HotSpot hotSpot = this.lruCache;
	        		if(!warned) {
	        			warned = true;
	            		hotSpot.record(new LockHandle(2, nl));
	        		}
	           		Log2.logMessage(Level.WARNING, "FAT", nl);
	        		iterator.remove();
            	}
        }
        
        
        
        
        return (ArchiveNode[])entries.toArray(EMPTY_ENTRIES);
    }


	
	/**
	 * Subclasses parse the directory stream into ArchiveNode entries; readChildren then filters
	 * the returned list in place.
	 */
	public abstract ArrayList readEntries(FileNode parent, BufferedChannelReader bc);


}
