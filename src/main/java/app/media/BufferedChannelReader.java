/*
 * Reads a FileChannel through a buffer that holds two consecutive blocks, so one read can cross a
 * block boundary. position is the index of the first loaded block, and position2 maps the buffer
 * cursor back to an absolute file offset. seek keeps the loaded data when the target's block is
 * one of the two held. When the target is the block just after them, seek slides the blocks down
 * by one; otherwise it reloads starting from the target block. setChannel resets position and
 * size, and a seek must follow before any read.
 */
package app.media;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import lombok.SneakyThrows;
import com.lorsalor.iso.IsoUtils;

/**
 * A ByteSource reading a FileChannel through a buffer that holds two blocks.
 * */

public class BufferedChannelReader implements ByteSource {

    public final int blockSize;

    public final ByteBuffer buffer;
    /**
     * Long.MIN_VALUE means no block is loaded, so the first seek never matches the held blocks and
     * always loads.
     */
    public long position = Long.MIN_VALUE;

    public long size;
    public FileChannel channel;

    @SneakyThrows
    public final void setChannel(FileChannel ch) {
        channel = ch;
        size = ch.size();
        // This drops the previous channel's blocks, and no new block is loaded until the next
        // seek.
        position = Long.MIN_VALUE;
        buffer.clear();
    }

    public BufferedChannelReader(FileChannel ch, int blockSize, boolean isLocal) {
        this(blockSize, isLocal);
        setChannel(ch);
        seek(0);
    }

    public BufferedChannelReader(int blockSize, boolean isLocal) {
        this.blockSize = blockSize;

        // A local file gets a direct buffer and any other a heap buffer, each of exactly two
        // blocks.
        buffer = isLocal ?
                ByteBuffer.allocateDirect(blockSize * 2) :
                ByteBuffer.allocate(blockSize * 2);
    }


    @Override
    public final ByteBuffer buffer() {
        return buffer;
    }

    @Override
    public final void close() {
        try {
            channel.close();
        }
        catch (IOException e) {
            // closing failures are ignored
        }
    }

    @Override
    public final long length() {
        return size;
    }

    @Override
    public final boolean skip(long bytes) {
        // A skip is a seek to the current absolute offset plus bytes, with seek's true or false
        // result.
        return seek(position2() + bytes);
    }

    @Override
    public final long position2() {
        // Example: with 8192-byte blocks, block 3 loaded first and the cursor at 100, the result
        // is 3*8192+100 = 24676.
        return position * blockSize + buffer.position();
    }

    @Override
    @SneakyThrows
    public final void read(ByteBuffer dst) {

        ByteBuffer src = buffer;

        // Copies what is already buffered first. Each later pass seeks to the current offset,
        // which loads further blocks once the buffer is spent. A failed seek or an empty buffer
        // throws EOFException before dst is full.
        IsoUtils.copyUpTo(src, dst);

        while(dst.hasRemaining()) {
            if(!seek(position2()) || !src.hasRemaining()) throw new java.io.EOFException("End of file");
            IsoUtils.copyUpTo(src, dst);
        }
    }


    @Override
    public final boolean ensureAvailable(int amount) {

        // Seeking to pos + amount loads the block that holds the last byte needed. Seeking back to
        // pos then leaves those bytes ahead of the cursor. Amounts larger than one block return
        // false without reading.
        if(amount <= blockSize) {
            if(buffer.remaining() < amount) {
                long pos = position2();
                if(seek(pos + amount)) {
                    seek(pos);
                }
                else {
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    @Override
    @SneakyThrows
    public final boolean seek(long index) {

        int newPosition;
        int blockSizeInt = blockSize;
        long blockSize = blockSizeInt;

        long index2 = index / blockSize;

        long oldIndex =  position;

        ByteBuffer buffer = this.buffer;

        // the buffer holds the blocks oldIndex and oldIndex + 1
        if(oldIndex != index2 && oldIndex + 1 != index2 ) {

            // The block after the two held: the second half is compacted to the front and becomes
            // the first block, and only the new block is read into the freed half.
            if(index2==oldIndex+2) { // next block

                buffer.position(blockSizeInt);
                buffer.compact();
                index2 = ++this.position + 1;
            }
            else {
                // Any other jump discards the buffer and reads up to two blocks starting at the
                // target's block.
                buffer.clear();
                position = index2;
            }

            long offset = index2 * blockSize;

            // A positional read leaves the channel's own position unchanged. A result of zero or
            // less means nothing lies at offset, so the cursor is parked at the limit and false is
            // returned.
            int p = channel.read(buffer, offset);

            if(p<=0) {
                buffer.position(buffer.limit());
                return false;
            }

            // After the flip the limit is the number of bytes actually read, so a short last block
            // keeps it below two blocks.
            buffer.flip();
        }

        // The target is taken relative to the first loaded block. For example, index 20000 with
        // 8192-byte blocks and block 1 first gives 20000-8192 = 11808.
        newPosition = (int) (index - this.position * blockSize);

        // A target exactly at the limit still returns true, so a seek to the end of the file
        // succeeds.
        if(newPosition<=buffer.limit()) {
            buffer.position(newPosition);
            return true;
        }
        else {
            buffer.position(buffer.limit());
            return false;
        }
    }

}
