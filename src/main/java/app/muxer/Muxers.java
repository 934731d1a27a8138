package app.muxer;

import android.media.MediaMuxer;

import java.io.FileDescriptor;
import java.io.IOException;

/**
 * Opens a MediaMuxer that writes a HEIF file to a descriptor.
 */
public final class Muxers {
    private Muxers() {
    }

    public static MediaMuxer open(FileDescriptor descriptor) throws IOException {
        return new MediaMuxer(descriptor, MediaMuxer.OutputFormat.MUXER_OUTPUT_HEIF);
    }
}
