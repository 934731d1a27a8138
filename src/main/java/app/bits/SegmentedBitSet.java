/*
 * Stores a sequence of bits as an ordered list of contiguous segments, where each segment is
 * either a run of one repeated value or a literal word of up to 64 bits. Bits are added only at
 * the end, through appendBits, appendLong, appendFrom or readChannel. setRange overwrites bits
 * already present and then merges neighbouring runs that have the same value. Searches start from
 * findSegmentIndex, which binary-searches the segment list by 64-bit word number, and then walk
 * forward segment by segment. Every operation depends on the segments being ordered and gap-free,
 * each one starting where the previous one ends.
 */
package app.bits;

import app.browser.ItemComparator;

import com.google.android.gms.internal.measurement.d2_2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.SneakyThrows;

/**
 * A bit sequence kept as a list of contiguous segments, each either a run of one fill value
 * (FillBitSegment) or a literal word of up to 64 bits (LongBitSegment).
 *
 * Length of the BitSequence is always the end of the last BitSegment.
 */

public class SegmentedBitSet implements BitSequence {
  
  /**
   * Used by findSegmentIndex as the comparator for a binary search whose key is a word number (bit
   * index divided by 64), not a bit index.
   */
  public final static ItemComparator offsetComparator = new ItemComparator(1);
  
  /**
   * Kept ordered and contiguous; the end of the last element is the bit length.
   */
  public final List<BitSegment> segments;
  
  public void addSegment(BitSegment s) {
    segments.add(s);
  }
  
  /**
   * Returns -1 when the list is empty; lastSegment and findSegmentIndex rely on that sentinel.
   */
  public int lastIndex() {
    return segments.size() - 1;
  }
  
  public void removeSegment(int i) {
    segments.remove(i);
  }
  
  public SegmentedBitSet() {
    segments = new ArrayList<BitSegment>(10);
  }
  
  public SegmentedBitSet(List<BitSegment> segments) {
    // Uses the caller's list directly without copying it, so changes made through either reference
    // are shared.
    this.segments = segments;
  }

  @Override
  public final SegmentedBitSet clone() {
    // Copies every segment, so changing the clone never changes this set's segments.
    final SegmentedBitSet result = new SegmentedBitSet();
    for (BitSegment s : segments) {
      result.segments.add(s.copy());
    }
    return result;
  }

  /**
   * Write to the underlying segment list.
   *
   * - Finds the segment at the start index via binary search of offsets.
   *
   * - Keeps the segment overlapping the end index, so its remaining bits can be restored.
   *
   * - Replaces the segments overwritten by the new value and merges equal fill segments.
   */

  @Override
  public final void setRange(int index, int toIndex, boolean value) {
    // An empty or reversed range does nothing. A start past the current length throws, because it
    // would leave a gap. A start exactly at the length is a plain append.
    if (toIndex <= index) {
      return;
    }
    final int endIndex = length();
    if (index > endIndex) {
      throw new RuntimeException("Non contiguous allocation: " + index + "-" + endIndex);
    }
    if (index == endIndex) {
      appendBits(toIndex - index, value);
      return;
    }
    final int offset = findSegmentIndex(index);
    int rightIndex = -1;
    BitSegment copy = null;
    // Finds the first segment that ends after toIndex. If toIndex falls inside it, that segment is
    // kept so its tail can be restored after the write. It is copied when it is also the start
    // segment, because truncate changes that segment in place.
    if (toIndex < endIndex) {
      int i = offset;
      while ((i <= lastIndex()) && (toIndex >= segments.get(i).getLastIndex())) {
        ++i;
      }
      final BitSegment segi = segments.get(i);
      if (segi.getBase() != toIndex) {
        copy = (i == offset) ? segi.copy() : segi;
        rightIndex = i;
      } else {
        rightIndex = i - 1;
      }
    } else {
      rightIndex = lastIndex();
    }
    if (offset != rightIndex) {
      // Clears the slots after the start segment up to rightIndex; the kept segment is still held
      // by copy, and trimNulls removes the empty slots later.
      for (int i = offset; i < rightIndex; ++i) {
        segments.set(i + 1, null);
      }
    }
    // The sub-list is a view of segments, so truncating and appending through temp rewrites this
    // set's list directly.
    final SparseSegmentList temp = new SparseSegmentList(segments.subList(0, rightIndex + 1));
    temp.truncate(index);
    temp.appendBits(toIndex - index, value);
    if (copy != null) {
      if (copy instanceof FillBitSegment) {
        final FillBitSegment f = (FillBitSegment)copy;
        // A kept run is extended back to its original end with its own fill value.
        temp.appendBits(f.getLastIndex() - temp.length(), f.fillBit);
      } else {
        final BitSegment n = temp.lastSegment();
        final LongBitSegment temp1 = ((n instanceof FillBitSegment) ? temp.toLiteral((FillBitSegment)n) : (LongBitSegment) n);
        final LongBitSegment source = (LongBitSegment) copy;
        // take over the bits of the kept segment beyond the written width
        if (source.width > temp1.width) {
          // Copies the source bits from the written width up to the source width. For example,
          // with a written width of 10 and a source width of 40, bits 10 to 39 come from source.
          temp1.bits |= ((1L << (source.width - temp1.width)) - 1L) << temp1.width & source.bits;
          temp1.width = source.width;
        }
      }
    }
    SparseSegmentList.trimNulls(temp);
    // defragment
    int end = Math.min(lastIndex(), offset + 1);
    for (int i = (offset > 0) ? offset - 1 : offset; i < end; ++i) {
      Boolean v = segments.get(i).getFillValue();
      if ((v != null) && (v == segments.get(i + 1).getFillValue())) {
        final int base = segments.get(i).getBase();
        final int length = segments.get(i + 1).getLastIndex() - base;
        segments.set(i, new FillBitSegment(base, length, v));
        removeSegment(i + 1);
        --end;
      }
    }
  }
  
  public final void appendBits(int n, boolean v) {
    if (n <= 0) {
      return;
    }
    // An empty set starts with a run at bit 0.
    BitSegment last = lastSegment();
    if (last == null) {
      addSegment(new FillBitSegment(0, n, v));
    } else if (last instanceof LongBitSegment) {
      final int base = last.getLastIndex();
      // A partial literal is filled up to its next word boundary, and the remaining bits are
      // handled by recursion. For example, with base 128, width 10, n = 100 and v = true: end =
      // 238, actualLength = 54, bits 10 to 63 are set, the width becomes 64, and 46 bits are then
      // appended recursively.
      if (last.isFullWord()) {
        addSegment(new FillBitSegment(base, n, v));
      } else {
        final LongBitSegment lastSegment = (LongBitSegment) last;
        int end = base + n;
        int nextWordIndex = lastSegment.getBase() + 64;
        int actualLength = Math.min(nextWordIndex, end) - base;
        long mask = ((1L << actualLength) - 1L) << (base - lastSegment.getBase());
        if (v) {
          lastSegment.bits |= mask;
        } else {
          lastSegment.bits &= ~mask;
        }
        if (lastSegment.width < 64) {
          byte newWidth = (byte) (Math.min(nextWordIndex, end) - lastSegment.getBase());
          if (newWidth > lastSegment.width) {
            lastSegment.width = newWidth;
          }
        }
        // When end is at or before the boundary the count is zero or negative, so the recursive
        // call returns at once.
        appendBits(end - nextWordIndex, v);
      }
    } else if (last instanceof FillBitSegment) {
      final FillBitSegment lastSegment = (FillBitSegment) last;
      if (lastSegment.fillBit == v) {
        // extend the run in place
        lastSegment.runLength += n;
      } else {
        if (last.isFullWord()) {
          final int base = last.getLastIndex();
          addSegment(new FillBitSegment(base, n, v));
        } else {
          // A partial run with a different value has its tail turned into a literal, and the
          // recursive call then fills that literal.
          toLiteral(lastSegment);
          appendBits(n, v);
        }
      }
    }
  }
  
  public final void appendLong(long x, byte length) {
    // A full word that is all ones or all zeros goes through appendBits, so it can extend a run
    // instead of adding a literal.
    if ((length == 64) && ((x == -1L) || (x == 0L))) {
      appendBits(64, (x != 0L) ? true : false);
    } else {
      final BitSegment last = lastSegment();
      final int base = (last == null) ? 0 : last.getLastIndex();
      final LongBitSegment segment = new LongBitSegment(base);
      segment.bits = x;
      segment.width = length;
      addSegment(segment);
    }
  }

  public final void appendFrom(ByteBuffer buffer) {
    // Each complete 8-byte chunk becomes one 64-bit word. Any 1 to 7 bytes left over become a
    // single literal whose width is eight bits per byte.
    while (buffer.remaining() >= 8) {
      appendLong(buffer.getLong(), (byte) 64);
    }
    if (buffer.hasRemaining()) {
      final int len = buffer.remaining();
      appendLong(d2_2.i(len, buffer), (byte) (len * 8));
    }
  }
  
  @SneakyThrows
  public final void readChannel(FileChannel channel, int bufferSize) {
    try {
      // The buffer holds at least 8 bytes so a whole long always fits. compact keeps a partial
      // tail for the next read, and only the bytes left after the channel ends go through
      // appendFrom. The channel is closed even if reading fails.
      final ByteBuffer temp = ByteBuffer.allocateDirect(Math.max(bufferSize, 8));
      temp.order(ByteOrder.LITTLE_ENDIAN);
      while (channel.read(temp) > 0) {
        temp.flip();
        while (temp.remaining() >= 8) {
          appendLong(temp.getLong(), (byte) 64);
        }
        temp.compact();
      }
      temp.flip();
      appendFrom(temp);
    } finally {
      channel.close();
    }
  }
  
  @Override
  public final int read(final ByteBuffer buffer) {
    return readAt(0, buffer);
  }
  
  /**
   * Returns how many bits were consumed, summing the amount each segment's writeTo reports, until
   * the buffer is full or the segments run out.
   */
  public final int readAt(int index, ByteBuffer buffer) {
    int index0 = index;
    for (int next = findSegmentIndex(index0); (next < segments.size()) && buffer.hasRemaining();) {
      BitSegment current = segments.get(next);
      index0 += current.writeTo(index0, buffer);
      ++next;
    }
    return (index0 - index);
  }

  @Override
  public final int indexOf(int index, int endIndex, int length) {
    final int size = length();
    if (index + length > size) {
      return -1;
    }
    final int last = size - length;
    if (endIndex > last) {
      endIndex = last;
    }
    for (int startIndex = -1; 
         (startIndex = nextClearBit(index)) >= 0 
         && startIndex <= endIndex;) {
      int lastBit = nextSetBit(startIndex);
      if (lastBit < 0) {
        return ((size - startIndex) >= length) ? startIndex : -1;
      }
      // Any later gap would start after endIndex, so this gap is the last candidate.
      if (lastBit > endIndex) {
        return ((lastBit - startIndex) >= length) ? startIndex : -1;
      }
      if ((lastBit - startIndex) >= length) {
        return startIndex;
      }
      index = lastBit + 1;
    }
    return -1;
  }
  
  @Override
  public final String toString() {
    StringBuilder sb = new StringBuilder(length());
    for (BitSegment s : segments) {
      sb.append(s.toString());
    }
    return sb.toString();
  }
  
  public final LongBitSegment toLiteral(final FillBitSegment f) {
    // Splits a run into whole words plus a tail literal of width runLength mod 64. For example, a
    // true run at 0 of length 150 is cut to 128 bits, and a literal at 128 with 22 low bits set is
    // appended. A run shorter than 64 overwrites the last slot, so f must be the last segment.
    int minors = ((f.runLength) & 0x3f);
    int base;
    // a run shorter than one word is replaced; a longer one keeps its whole words
    boolean newSegment = (f.runLength < 64);
    if (newSegment) {
      base = f.getBase();
    } else {
      base = (f.getLastIndex() & ~0x3f);
      f.truncate(base - f.getBase());
    }
    final LongBitSegment literal = new LongBitSegment(base);
    final long mask = (f.fillBit) ? (1L << minors) - 1L : 0L;
    literal.bits = mask;
    literal.width = (byte) minors;
    if (newSegment) {
      segments.set(lastIndex(), literal);
    } else {
      addSegment(literal);
    }
    return literal;
  }
  
  public final int findSegmentIndex(int index) {
    if (lastIndex() == -1) {
      return -1;
    }
    // If the word number is not found, the insertion point minus one gives the segment that starts
    // before it. An index at or past the end of the last segment gives -1.
    int result = Collections.binarySearch(segments, index >>> 6, offsetComparator);
    if (result < 0) {
      // take the segment before the insertion point
      result = -result - 2;
      if (result == lastIndex() && index >= segments.get(result).getLastIndex()) {
        return -1;
      }
    }
    return result;
  }
  
  public final BitSegment lastSegment() {
    final int last = lastIndex();
    return (last < 0) ? null : segments.get(last);
  }

  @Override
  public final int nextClearBit(int index) {
    // Moves forward through the segments from the one holding index; index is raised to each
    // segment's base, and the loop stops at the first result that is not -1.
    final int next = findSegmentIndex(index);
    if (next < 0) {
      return -1;
    }
    int result = -1;
    for (int i = next; (i < segments.size()) && (result == -1); ++i) {
      BitSegment current = segments.get(i);
      index = Math.max(current.getBase(), index);
      result = current.nextClear(index);
    }
    return result;
  }

  @Override
  public final int nextSetBit(int index) {
    // Works like nextClearBit, but looks for set bits.
    final int next = findSegmentIndex(index);
    if (next < 0) {
      return -1;
    }
    int result = -1;
    for (int i = next; (i < segments.size()) && (result == -1); ++i) {
      BitSegment current = segments.get(i);
      index = Math.max(current.getBase(), index);
      result = current.nextSet(index);
    }
    return result;
  }

  @Override
  public final boolean equals(Object o) {
    boolean result = false;
    if (o instanceof SegmentedBitSet) {
      SegmentedBitSet s = (SegmentedBitSet) o;
      // Compares segment by segment, so the same bits split into segments differently are not
      // equal.
      result = (s.segments.size() == segments.size());
      for (int i = 0; result && (i < segments.size()); ++i) {
        result = segments.get(i).equals(s.segments.get(i));
      }
    }
    return result;
  }

  @Override
  public final int cardinality() {
    int result = 0;
    for (BitSegment segment : segments) {
      result += segment.cardinality();
    }
    return result;
  }

  @Override
  public final boolean isEmpty() {
    // True only when there are no segments at all.
    return segments.isEmpty();
  }

  @Override
  public final int length() {
    final BitSegment last = lastSegment();
    return (last == null) ? 0 : last.getLastIndex();
  }

  @Override
  public final void truncate(int length) {
    int last;
    while ((last = lastIndex()) >= 0) {
      final BitSegment l = segments.get(last);
      final int base = l.getBase();
      if (base >= length) {
        removeSegment(last);
      } else {
        if (l.getLastIndex() != length) {
          l.truncate(length - base);
        }
        break;
      }
    }
    // Frees spare capacity, which is possible only when the backing list is an ArrayList.
    if (segments instanceof ArrayList) {
      ((ArrayList<?>) segments).trimToSize();
    }
  }
}
