/*
 * Builds a standalone HEIF image from one embedded sample. initialize reads the bytes at location,
 * muxes them with format into a new HEIF container, and keeps the finished container in thumbnail.
 * As a DataSource it serves those bytes only through readBytes, so readBytes returns null until
 * initialize has set thumbnail. I/O and errno failures are logged rather than thrown.
 */
package app.media2;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import app.boxes.DataLocation;
import app.logging.Log2;
import app.memfd.MemoryFiles;
import app.muxer.Muxers;
import app.storage.DataSource;
import app.storage.VirtualFile;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.logging.Level;

public final class HeifThumbnail implements DataSource, ContextInitializer {
    public final VirtualFile file;
    public final DataLocation location;
    public final MediaFormat format;
    public byte[] thumbnail;

    public HeifThumbnail(VirtualFile file, DataLocation source, MediaFormat format) {
        this.file = file;
        this.location = source;
        this.format = format;
    }

    @Override
    public final void initialize(Context context) {
        DataLocation info = this.location;
        try (FileChannel channel = this.file.openChannel()) {
            long fileSize = channel.size();
            // The check compares offset against fileSize - size instead of adding offset + size,
            // which avoids overflow: with fileSize 1000 and size 100, offset 900 passes and 901 is
            // rejected. size must be at least 4 to hold the length prefix.
            if (info.size < 4 || info.offset < 0 || info.offset > fileSize - info.size) {
                throw new IOException("Thumbnail location outside file");
            }
            ByteBuffer buffer = ByteBuffer.allocate(info.size);
            channel.read(buffer, info.offset);
            ((Buffer) buffer).flip();
            if (buffer.remaining() < 4) {
                throw new IOException("Thumbnail data truncated");
            }
            // The region starts with a big-endian 4-byte length, ByteBuffer's default order, which
            // must fit in the bytes that follow it.
            int sampleSize = buffer.getInt();
            if (sampleSize < 0 || sampleSize > buffer.remaining()) {
                throw new IOException("Thumbnail sample size outside data");
            }
            // Muxer output target
            FileDescriptor descriptor = Build.VERSION.SDK_INT < 30 ? Os.open(new File(context.getCacheDir(), "thumb.heif").getPath(), OsConstants.O_RDWR | OsConstants.O_CREAT | OsConstants.O_TRUNC, 0600) : MemoryFiles.create();
            MediaMuxer muxer = null;
            try {
                muxer = Muxers.open(descriptor);
                int track = muxer.addTrack(this.format);
                muxer.start();
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // Offset 4 skips the length prefix, so exactly sampleSize bytes are written as one
                // sample at time 0 with no flags.
                bufferInfo.set(4, sampleSize, 0, 0);
                muxer.writeSampleData(track, buffer, bufferInfo);
                muxer.stop();
                // After stop the descriptor holds the whole container, so its fstat size sizes the
                // array. The seek back to 0 is needed because writing left the position at the
                // end.
                this.thumbnail = new byte[(int) Os.fstat(descriptor).st_size];
                Os.lseek(descriptor, 0, OsConstants.SEEK_SET);
                byte[] bytes = this.thumbnail;
                Os.read(descriptor, bytes, 0, bytes.length);
                muxer.release();
            } catch (Throwable th) {
                // On any throwable the muxer and descriptor are released before rethrowing. I/O
                // and errno failures then reach the outer catch and are logged.
                if (muxer != null) {
                    muxer.release();
                }
                Os.close(descriptor);
                throw th;
            }
            Os.close(descriptor);
        } catch (ErrnoException | IOException e) {
            Log2.log(Level.SEVERE, "HeifThumb", "creatingThumb", e);
        }
    }

    @Override
    public final byte getType() {
        return 1;
    }

    @Override
    public final int getFlags() {
        return 0;
    }

    @Override
    public final byte[] readBytes() {
        return this.thumbnail;
    }

    @Override
    public final FileDescriptor getFileDescriptor() {
        // No descriptor is exposed; callers get the image through readBytes.
        return null;
    }
}
