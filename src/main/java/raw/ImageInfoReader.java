package raw;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.ObjectReader;

import reading.ReadContext;

/**
 * Reads a Canon CRAW sample entry: the visual sample entry fields (width, height), then the image
 * type. Kind 1 reads a 'stsd' child, whose fields follow the 8-byte sample entry prefix; kind 0
 * reads from the first field.
 */
public class ImageInfoReader implements ObjectReader {
    public final int kind;

    public ImageInfoReader(int kind) {
        this.kind = kind;
    }

    @Override
    public Object read(ReadContext context, BlockReader reader) {
        return readEntry(context, reader);
    }

    public ParsedEntry readEntry(ReadContext context, BlockReader reader) {
        return readImageInfo(context, reader);
    }

    public ImageInfo readImageInfo(ReadContext context, BlockReader reader) {
        if (kind == 1) {
            reader.skip(8);
        }
        // pre-defined and reserved
        reader.skip(16);
        short width = reader.readShort();
        short height = reader.readShort();
        // resolutions, reserved, frame count, compressor name, depth, pre-defined
        reader.skip(50);
        short type = reader.readShort();
        return new ImageInfo(type, width, height);
    }
}
