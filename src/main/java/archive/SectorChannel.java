/*
 * Presents a fixed byte window of the device as a FileChannel, passing each operation to a
 * ChannelOutput. That ChannelOutput is built over the nested Range, a ClusterSource that turns
 * window positions into device offsets and reports how many bytes remain. The window never changes
 * size here, since Range keeps its offset and length final.
 */
package archive;

import app.io.ChannelOutput;
import app.io.ClusterSource;
import app.io.PositionalReader;
import app.usb.command.LunChannel;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * A FileChannel over a fixed byte range of the device (the FAT16 root directory region). It
 * cannot grow; writes go to the device with the given mode.
 */
public final class SectorChannel extends FileChannel {
   public final ChannelOutput channel;

   /**
    * The mode goes to ChannelOutput unchanged, and each SectorChannel gets a Range of its own.
    */
   public SectorChannel(LunChannel device, long offset, int length, int mode) {
      this.channel = new ChannelOutput(new Range(device, offset, length), mode);
   }

   /**
    * The range as a single run.
    */
   public static final class Range implements ClusterSource {
      public final LunChannel device;
      public final long offset;
      public final int length;
      /**
       * Absolute device offset from the last setPosition2 call, which getPosition returns as is.
       */
      public long position;

      public Range(LunChannel device, long offset, int length) {
         this.device = device;
         this.offset = offset;
         this.length = length;
      }

      @Override
      public PositionalReader getReader() {
         return device;
      }

      @Override
      public int setPosition2(long position) {
         // With offset 16384 and length 512, position 100 sets 16484 and returns 412 bytes left in
         // the window.
         this.position = offset + position;
         // Past the end the count clamps to 0 instead of going negative, e.g. position 600 returns
         // 0.
         return (int) Math.max(0L, length - position);
      }

      @Override
      public int getBytesPerCluster() {
         // The window is treated as one run, so the device's blockSize stands in as its cluster
         // size.
         return device.blockSize;
      }

      @Override
      public long getPosition() {
         return position;
      }

      @Override
      public long getLength() {
         return length;
      }
   }

   @Override
   public int read(ByteBuffer dst) throws IOException {
      return channel.read(dst);
   }

   @Override
   public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
      return channel.read(dsts, offset, length);
   }

   @Override
   public int write(ByteBuffer src) throws IOException {
      return channel.write(src);
   }

   @Override
   public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
      return channel.write(srcs, offset, length);
   }

   @Override
   public long position() throws IOException {
      return channel.position();
   }

   @Override
   public FileChannel position(long newPosition) throws IOException {
      // Returns this wrapper rather than the inner channel, so chained calls stay on the
      // FileChannel.
      channel.position(newPosition);
      return this;
   }

   @Override
   public long size() throws IOException {
      return channel.size();
   }

   @Override
   public FileChannel truncate(long size) throws IOException {
      // Delegated as is; the window itself stays at the length given to Range.
      channel.truncate(size);
      return this;
   }

   @Override
   public void force(boolean metaData) throws IOException {
      channel.force(metaData);
   }

   @Override
   public long transferTo(long position, long count, WritableByteChannel target) throws IOException {
      return channel.transferTo(position, count, target);
   }

   @Override
   public long transferFrom(ReadableByteChannel src, long position, long count) throws IOException {
      return channel.transferFrom(src, position, count);
   }

   @Override
   public int read(ByteBuffer dst, long position) throws IOException {
      return channel.read(dst, position);
   }

   @Override
   public int write(ByteBuffer src, long position) throws IOException {
      return channel.write(src, position);
   }

   @Override
   public MappedByteBuffer map(MapMode mode, long position, long size) throws IOException {
      return channel.map(mode, position, size);
   }

   @Override
   public FileLock lock(long position, long size, boolean shared) throws IOException {
      return channel.lock(position, size, shared);
   }

   @Override
   public FileLock tryLock(long position, long size, boolean shared) throws IOException {
      return channel.tryLock(position, size, shared);
   }

   @Override
   protected void implCloseChannel() throws IOException {
      // FileChannel's close logic calls this once; it closes the ChannelOutput, the only field
      // this class holds.
      channel.close();
   }
}
