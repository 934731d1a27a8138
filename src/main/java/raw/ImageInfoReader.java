package raw;

import app.mp4.VisualSampleEntry;

import boxes.FlagReader;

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
        VisualSampleEntry entry = FlagReader.readVisual(reader);
        return new ImageInfo(reader.readShort(), entry.width, entry.height);
    }
}
