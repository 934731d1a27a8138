package boxes;

import com.lorsalor.iso.BlockReader;

import reading.ReadContext;

/**
 * A container whose children follow a fixed prefix. Kind 0: a sample entry (6 reserved bytes and
 * the data reference index); kind 1: the 8 bytes ahead of the preview box in Canon's preview
 * uuid; kind 2: a full box's version and flags ('meta').
 */
public class IndexedRuns extends Runs {
    public static final int[] PREFIX_SIZES = {8, 8, 4};

    public final int kind;

    public IndexedRuns(int kind) {
        this.kind = kind;
    }

    @Override
    public Object readHeader(ReadContext context, BlockReader reader) {
        reader.skip(PREFIX_SIZES[kind]);
        return null;
    }
}
