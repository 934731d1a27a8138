/*
 * Walks one indirect block-pointer tree of an ext inode, one leaf block of pointers per call. A
 * level-0 reader takes block numbers from its own buffer. A higher level lazily creates a child
 * one level down and delegates to it, and each child refills its buffer by asking its parent for
 * the next pointer block. Callers repeat readInto until it returns false.
 */
package fs.ext;

import java.nio.ByteBuffer;

import shared.HotSpot;

public final class IndirectBlockReader {
    public final ByteBuffer buffer;
    public final HotSpot owner;
    public final int level;
    public final IndirectBlockReader parent;
    public IndirectBlockReader next;

    /**
     * Root form: a four-byte buffer holding the single top pointer block, consumed by one getInt.
     */
    public IndirectBlockReader(HotSpot hotSpot, int block, int level) {
        this.owner = hotSpot;
        this.parent = null;
        this.buffer = ExtFileSystem.allocateLittleEndian(4);
        this.buffer.putInt(block);
        this.buffer.clear();
        this.level = level;
    }

    public IndirectBlockReader(HotSpot hotSpot, IndirectBlockReader indirectBlockReader, int level) {
        this.owner = hotSpot;
        this.parent = indirectBlockReader;
        this.buffer = ExtFileSystem.allocateLittleEndian(((ExtFileSystem) hotSpot.target).bytesPerCluster);
        // starts exhausted so the first read pulls a block from the parent
        this.buffer.position(this.buffer.capacity());
        this.level = level;
    }

    /**
     * True while this reader, or any reader below it, still has pointers left.
     */
    public boolean hasMore() {
        return this.buffer.hasRemaining() || !(this.next == null || !this.next.hasMore());
    }

    /**
     * Example: a level-1 root holding block N creates a level-0 child. The child first loads block
     * N as its pointer list, then reads the block named by its first pointer into buffer.
     */
    public boolean readInto(ByteBuffer buffer) {
        HotSpot hotSpot = this.owner;
        int depth = this.level;
        if (depth == 0) {
            if (!this.buffer.hasRemaining()) {
                this.parent.readNextBlock(this.buffer);
            }
            ((ExtFileSystem) hotSpot.target).readFully(buffer, this.buffer.getInt());
        } else {
            if (this.next == null) {
                this.next = new IndirectBlockReader(hotSpot, this, depth - 1);
            }
            this.next.readInto(buffer);
        }
        return hasMore();
    }

    public void readNextBlock(ByteBuffer buffer) {
        if (!this.buffer.hasRemaining()) {
            this.parent.readNextBlock(this.buffer);
        }
        ((ExtFileSystem) this.owner.target).readFully(buffer, this.buffer.getInt());
    }
}
