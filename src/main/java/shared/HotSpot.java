package shared;

import fs.ext.ExtFileSystem;
import fs.ext.IndirectBlockReader;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The indirect blocks of an ext inode without extents: {@code items} holds a reader for each of
 * the single, double and triple indirect blocks (i_block[12..14]) that is set, in that order;
 * {@code target} is the file system they are read from.
 */
public final class HotSpot {
    public final Object target;
    public final Object items;

    /**
     * @param blocks the inode's i_block, positioned at i_block[12]
     */
    public HotSpot(ExtFileSystem fileSystem, ByteBuffer blocks) {
        this.target = fileSystem;
        ArrayList<IndirectBlockReader> readers = new ArrayList<>(3);
        for (int level = 0; level < 3 && blocks.remaining() >= 4; level++) {
            int block = blocks.getInt();
            if (block != 0) {
                readers.add(new IndirectBlockReader(this, block, level));
            }
        }
        this.items = readers;
    }
}
