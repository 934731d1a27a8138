package app.proxy;

import app.media.MediaFiles;
import app.storage.DataSource;
import app.storage.VirtualFile;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * The bytes of a ProxyableImage of an audio file. In an Ogg file the stored bytes lie in the
 * comment packet (which pages split up), so their position counts in that packet; in any other
 * file it is a file position.
 */
public final class ImageProxy implements DataSource {
    public static final int OGG_MAGIC = 0x4F676753; // OggS

    public final VirtualFile file;
    public final ProxyableImage image;

    public ImageProxy(VirtualFile file, ProxyableImage image) {
        this.file = file;
        this.image = image;
    }

    @Override
    public byte[] readBytes() throws IOException {
        int position = image.getPosition();
        int length = image.getLength();
        ByteBuffer stored = ByteBuffer.allocate(length);
        try (FileChannel channel = file.openChannel()) {
            ByteBuffer magic = ByteBuffer.allocate(4);
            channel.read(magic, 0);
            if (magic.getInt(0) == OGG_MAGIC) {
                ByteBuffer packet = MediaFiles.extractPayload(file, null);
                if (packet == null || position < 0 || length > packet.limit() - position) {
                    throw new IOException("Picture outside the comment packet");
                }
                packet.limit(position + length);
                packet.position(position);
                stored.put(packet);
            } else {
                channel.read(stored, position);
                if (stored.hasRemaining()) {
                    throw new IOException("Picture outside the file");
                }
            }
        }
        return image.decode(stored.array());
    }

    @Override
    public byte getType() {
        return 2;
    }

    @Override
    public int getFlags() {
        return 0;
    }

    @Override
    public FileDescriptor getFileDescriptor() {
        return null;
    }

    @Override
    public String toString() {
        return "ImageProxy{file=" + file.getName() + ", at=" + image.getPosition() + ", len=" + image.getLength() + "}";
    }
}
