/*
 * Serves several unrelated roles chosen by the constructor and recorded in kind, all sharing the
 * fields bits and next. Kind 1 wraps a BlockReader and forwards the ByteSource calls to it. Kind 0
 * holds a granule position and a list of packet buffers. Kind 2 holds a PendingResult that store
 * fills. Kind 3 holds a Payload. Kind 4 is a growable bitmap: each node keeps 64 bits in bits and
 * links to the node for the next 64 through next, so index i lives in node i / 64 at bit i % 64.
 * The methods of one role only work on objects built by that role's constructor.
 */
package app.media;

import app.callback.ErrorHandler;
import app.data.Payload;
import app.common.IoUtils;
import app.util.Checks;
import app.work.PendingResult;
import com.lorsalor.iso.BlockReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class ChainedBitmap implements ByteSource, ErrorHandler
{
	/**
	 * In the bitmap role this holds positions 0 to 63 of this node; in the other roles it holds
	 * the channel size, an id or a granule position, depending on the constructor.
	 */
	public long bits;
	/**
	 * Its type depends on kind: a BlockReader, a buffer list, a PendingResult, a Payload or the
	 * next bitmap node. Each method casts it to the type its role expects.
	 */
	public Object next;
	public final int kind;

	public ChainedBitmap(BlockReader next) throws IOException
	{
		kind = 1;
		this.next = next;
		this.bits = next.channel.size();
	}

	@Override public ByteBuffer buffer()
	{
		try
		{
			BlockReader reader = (BlockReader) next;
			reader.ensure(0);
			return reader.buffer;
		}
		catch(Exception e) // BlockReader throws its IOException unchecked
		{
			return null;
		}
	}

	@Override public void read(ByteBuffer dst) throws IOException
	{
		BlockReader reader = (BlockReader) next;
		reader.read(dst);
	}

	@Override public boolean ensureAvailable(int size)
	{
		BlockReader reader = (BlockReader) next;
		reader.ensure(size);
		// Returns true whenever ensure returns normally.
		return true;
	}

	@Override public void close()
	{
		try
		{
			IoUtils.release((BlockReader) next);
		}
		catch(Exception ignored)
		{
		}
	}

	@Override public long position2()
	{
		BlockReader reader = (BlockReader) next;
		return reader.position();
	}

	@Override public boolean skip(long n)
	{
		// Returns false when the reader skips fewer than n bytes.
		return ((BlockReader) next).skip(n) == n;
	}

	@Override public long length()
	{
		return bits;
	}

	@Override public boolean seek(long position)
	{
		BlockReader reader = (BlockReader) next;
		reader.seek(position);
		return true;
	}

	@Override public void store(Exception x)
	{
		// Writes the id given to the PendingResult constructor into the result's AtomicLong; the
		// exception passed in is not recorded.
		PendingResult result = (PendingResult) next;
		((AtomicLong) result.value).set(bits);
	}

	public ChainedBitmap(long id, ArrayList<ByteBuffer> buffers)
	{
		this.bits = id;
		this.next = buffers;
		kind = 0;
	}

	public ChainedBitmap(Payload data)
	{
		kind = 3;
		Checks.notNull(data);
		next = data;
	}

	public ChainedBitmap(PendingResult reader, long id) {
		kind = 2;
		this.next = reader;
		this.bits = id;
	}

	public ChainedBitmap() {
		bits = 0;
		kind = 4;
	}

	public boolean getBit(int index) {
		if (index >= 64) {
			// Reading beyond bit 63 extends the chain with empty nodes. For example, bit 130 is
			// position 2 of the second node after this one.
			ensureChain();
			return ((ChainedBitmap)next).getBit(index - 64);
		}

		return (bits & (1L << index)) != 0;
	}

	public void setBit(int index) {
		if (index >= 64) {
			ensureChain();
			((ChainedBitmap)next).setBit(index - 64);
			return;
		}

		bits |= (1L << index);
	}

	public void insertBit(int index, boolean value) {
		if (index >= 64) {
			ensureChain();
			((ChainedBitmap) next).insertBit(index - 64, value);
			return;
		}

		// Bit 63 would fall off during the shift, so it is saved here to be carried into the next
		// node.
		boolean oldMSB = (bits & (1L << 63)) != 0;
		long mask = (1L << index) - 1;
		long lower = bits & mask; // bits below `index`
		long upper = bits & ~mask; // bits at or above `index`
		long shifted = upper << 1; // shift upper bits left by one
		// For example, bits 0b1011 with insertBit(1, false) gives lower 0b1 and upper 0b1010
		// shifted to 0b10100, so the result is 0b10101.
		bits = shifted | lower; // reassemble
		if (value)
			setBit(index);
		else
			clearBit(index);

		// If a next node exists it must shift too, even when the carried bit is 0. With no next
		// node and nothing to carry, the chain is not extended.
		if (oldMSB || next != null) {
			ensureChain();
			((ChainedBitmap) next).insertBit(0, oldMSB);
		}
	}

	public void ensureChain() {
		if ((ChainedBitmap) next == null)
			next = new ChainedBitmap();
	}

	public void clearBit(int index) {
		if (index >= 64) {
			// Clearing past the end of the chain does nothing and creates no node, because missing
			// nodes already read as clear.
			ChainedBitmap nextBitmap = (ChainedBitmap) next;
			if (nextBitmap != null)
				nextBitmap.clearBit(index - 64);
			return;
		}

		long mask = 1L << index;
		bits &= ~mask;
	}

	public void clearAll() {
		// Zeroes every node but keeps the chain at its current length.
		bits = 0;
		ChainedBitmap nextBitmap = (ChainedBitmap) next;
		if (nextBitmap != null)
			nextBitmap.clearAll();
	}

	public boolean removeBit(int index) {
		if (index >= 64) {
			ensureChain();
			return ((ChainedBitmap) this.next).removeBit(index - 64);
		}

		long mask = 1L << index;
		boolean previousValue = (bits & mask) != 0;
		// The bit is cleared first so the bit that rotates into position 63 is always zero, which
		// leaves 63 free for the next node's bit 0. For example, bits 0b1101 with index 2 gives
		// 0b101.
		bits &= ~mask;
		long lower = bits & (mask - 1); // bits below `index`
		long upper = bits & ~(mask - 1); // bits above `index`
		upper = Long.rotateRight(upper, 1); // shift everything down by one position, copying bits round
		bits = upper | lower; // Reassemble

		ChainedBitmap next = (ChainedBitmap) this.next;
		// Pulls the next node's bit 0 into bit 63 and removes it there, so the removal ripples
		// down the whole chain; the chain never shrinks.
		if (next != null) {
			if (next.getBit(0))
				setBit(63);
			((ChainedBitmap) this.next).removeBit(0);
		}

		return previousValue;
	}

	public int countBitsBefore(int index) {
		// Counts set bits below index across the chain. For example, index 70 adds all 64 bits of
		// this node to bits 0 to 5 of the next node. With no next node, any index of 64 or more
		// counts this whole node.
		ChainedBitmap nextBitmap = (ChainedBitmap) next;
		if (nextBitmap == null) {
			if (index >= 64)
				return Long.bitCount(bits);
			return Long.bitCount(bits & ((1L << index) - 1));
		} else if (index < 64)
			return Long.bitCount(bits & ((1L << index) - 1));
		int count = nextBitmap.countBitsBefore(index - 64);
		return Long.bitCount(bits) + count;
	}

	@Override public String toString()
	{
		switch (kind) {
			case 4:
				// Each node prints its next node first, separated by "xx", so the highest indices
				// appear leftmost. Other kinds fall back to Object.toString.
				return next == null ? Long.toBinaryString(bits) : next.toString() + "xx" + Long.toBinaryString(bits);
		}
		return super.toString();
	}
}
