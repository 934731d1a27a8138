package boxes;

import app.boxes.MovieHeader;
import app.mp4.TrackHeader;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.Element;
import com.lorsalor.iso.ObjectReader;

import reading.ReadContext;

import java.io.IOException;

/**
 * 'tkhd': the track's presentation size and its duration, which counts in the time scale of the
 * movie header that movieHeaderReader read.
 */
public class TrackHeaderReader implements ObjectReader {
    public final Element movieHeaderReader;

    public TrackHeaderReader(RootRuns root, Element movieHeaderReader) {
        this.movieHeaderReader = movieHeaderReader;
        root.addDeferred(movieHeaderReader);
    }

    @Override
    public Object read(ReadContext context, BlockReader reader) throws IOException {
        int version = reader.readInt() >>> 24;
        // creation and modification times, track id, reserved
        reader.skip(version == 1 ? 24 : 16);
        long duration = FixedReader.readSized(reader, version == 1 ? 8 : 4);
        // reserved, layer, alternate group, volume, reserved, matrix
        reader.skip(52);
        float width = reader.readInt() / 65536f;
        float height = reader.readInt() / 65536f;
        Object movie = context.values.get(movieHeaderReader);
        long durationMs = movie instanceof MovieHeader ? ((MovieHeader) movie).toMillis(duration) : -1;
        return new TrackHeader(width, height, durationMs);
    }
}
