/*
 * Scans an Ogg file through one 64 KiB little-endian buffer fed from a FileChannel. findLastPage
 * reads the tail of the file, finds the 6-byte page pattern with a KMP search and parses the page
 * there with readPage. readPage checks the 27-byte header, groups the segment table into packet
 * sizes and returns a kind-0 ChainedBitmap holding the granule position and one buffer slice per
 * packet. ensureRemaining tops up the buffer from the channel between these steps.
 */
package app.media;

import app.search.KmpPattern;
import app.storage.VirtualFile;
import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A page reader scans an Ogg file page by page.
 */
public final class OggPageScanner implements Closeable
{
	public static final KmpPattern OGG_MAGIC = new KmpPattern(new byte[]{'O', 'g', 'g', 'S', 0, 4});
	public final FileChannel channel;
	public final ByteBuffer buffer;
	public final long fileSize;

	public OggPageScanner(VirtualFile f) throws IOException
	{
		buffer = ByteBuffer.allocate(64 * 1024);
		channel = f.openChannel();
		channel.position(0L);
		fileSize = channel.size();
		// Setting position to capacity marks the buffer empty, so the first ensureRemaining
		// compacts it to zero and reads from the channel.
		buffer.position(buffer.capacity());
		buffer.order(ByteOrder.LITTLE_ENDIAN);
	}

	public final void ensureRemaining(int required) throws IOException
	{
		ByteBuffer buffer = this.buffer;
		if(buffer.remaining() < required)
		{
			buffer.compact();
			channel.read(buffer);
			buffer.flip();
			if(buffer.remaining() < required)
				throw new IOException("Failed to Ensure Capacity");
		}
	}

	/**
	 * Find the last Ogg page in the file.
	 */
	public final ChainedBitmap findLastPage() throws IOException
	{
		ChainedBitmap page = null;
		ByteBuffer buffer = this.buffer;
		buffer.clear();
		long toRead = buffer.capacity();
		// Reads the last 64 KiB, or the whole file if it is smaller, in a single read.
		long position = Math.max(0, fileSize - toRead);
		channel.position(position);
		channel.read(buffer);
		buffer.flip();
		byte[] data = buffer.array();
		int size = buffer.limit();
		byte[] magic = (byte[]) OGG_MAGIC.pattern;
		int pos = -1;
		// Knuth-Morris-Pratt search algorithm
		if(size >= magic.length)
		{
			// On a mismatch the prefix table gives how much of the pattern still matches, so i
			// never moves backward. The loop stops at the first full match in the window.
			for(int i = 0, matched = 0; i < size; ++i)
			{
				while(matched > 0 && magic[matched] != data[i])
					matched = ((int[]) OGG_MAGIC.prefixTable)[matched - 1];
				if(magic[matched] == data[i])
					++matched;
				if(matched == magic.length)
				{
					pos = i - (magic.length - 1);
					break;
				}
			}
		}
		if(pos >= 0)
		{
			// readPage then parses from the match inside the buffer that is already filled.
			buffer.position(pos);
			page = readPage(true);
		}
		return page;
	}

	@Override public void close() throws IOException
	{
		channel.close();
	}

	/**
	 * Read a page from the Ogg file.
	 *
	 * @return The page, or null if no page starts here.
	 */
	public final ChainedBitmap readPage(boolean isLast) throws IOException
	{
		ChainedBitmap packet = null;
		ArrayList<ByteBuffer> packets = null;
		ByteBuffer buffer = this.buffer;
		long fileOffset = channel.position();
		int prevLimit = buffer.limit(), prevPos = buffer.position();
		ensureRemaining(27);
		int magic = buffer.getInt();
		if(magic != 0x5367674F) // "OggS", read little-endian
			return null;
		/*
			 0 .. 0: version
			 1 .. 1: flags
			 2 .. 9: granule pos
			10 ..13: serial number
			14 ..17: page no
			18 ..21: CRC32
			22 ..22: number of page segments
		 */
		long version = buffer.get() & 0xff;
		int flags = buffer.get() & 0xff;
		long granulePos = buffer.getLong();
		// With isLast set, a page whose flags low bit is clear gives an empty packet list but
		// still carries its granule position.
		if(!isLast || (flags & 1) == 1)
		{
			// Skips the serial number, page number and CRC to reach the segment count.
			buffer.position(buffer.position() + 12);
			final int segCount = buffer.get() & 0xff;
			ensureRemaining(segCount);
			byte[] segmentTable = new byte[segCount];
			buffer.get(segmentTable);
			int[] packetSizes = new int[1];
			int current = 0;
			for(int i = 0, seg; i < segCount; ++i)
			{
				// Add to the current segment
				seg = segmentTable[i] & 0xff;
				packetSizes[current] += seg;
				// Start a new segment if the last one is full or this byte is empty
				if(seg < 255 && i < segCount - 1)
				{
					packetSizes = Arrays.copyOf(packetSizes, segCount + 1);
					++current;
				}
			}
			int minRequired = 0;
			for(int pktSz : packetSizes)
				minRequired += pktSz;
			ensureRemaining(minRequired);
			packets = new ArrayList<>(packetSizes.length);
			int prevBufLimit = buffer.limit();
			for(int k = 0; k < packetSizes.length; ++k)
			{
				int pktSz = packetSizes[k];
				// Skips the zero slots left over from growing the array.
				if(pktSz > 0)
				{
					buffer.limit(buffer.position() + pktSz);
					// Each slice shares the scanner's buffer, so a later ensureRemaining, which
					// compacts it, changes the packets' bytes.
					packets.add(buffer.slice());
					buffer.position(buffer.limit());
				}
			}
			buffer.limit(prevBufLimit);
		}
		else
		{
			packets = new ArrayList<>(0);
		}
		// Kind-0 ChainedBitmap: bits holds the granule position and next holds the packet slices.
		packet = new ChainedBitmap(granulePos, packets);
		return packet;
	}
}
