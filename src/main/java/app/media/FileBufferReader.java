/*
 * Opens a VirtualFile's channel in a BufferedChannelReader. No block is loaded until the caller
 * seeks.
 */
package app.media;

import app.storage.VirtualFile;
import java.nio.channels.FileChannel;

public final class FileBufferReader extends BufferedChannelReader {

    public FileBufferReader(VirtualFile file, int blockSize) {
        super(blockSize, file.isLocal());
        FileChannel ch = file.openChannel();
        setChannel(ch);
    }

}
