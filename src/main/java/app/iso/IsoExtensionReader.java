/*
 * Extends ImageInfoReader so that each entry point (read, readEntry and readImageInfo) reads the
 * base image info, then one more short, and returns an ImageTypedRecord.
 */
package app.iso;

import reading.ReadContext;

import raw.ImageInfo;
import raw.ImageInfoReader;
import raw.ParsedEntry;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.Element;
import com.lorsalor.iso.TagProvider;

public final class IsoExtensionReader extends ImageInfoReader implements Element, TagProvider {
    @Override
    public final int getTag() {
        return 1129464151;
    }

    @Override
    public final Object read(ReadContext readContext, BlockReader blockReader) {
        ImageInfo info = super.readImageInfo(readContext, blockReader);
        return new ImageTypedRecord(info, blockReader.readShort());
    }

    @Override // raw.ImageInfoReader
    public final ParsedEntry readEntry(ReadContext readContext, BlockReader blockReader) {
        ImageInfo info = super.readImageInfo(readContext, blockReader);
        return new ImageTypedRecord(info, blockReader.readShort());
    }

    @Override // raw.ImageInfoReader
    public final ImageInfo readImageInfo(ReadContext readContext, BlockReader blockReader) {
        // super is required here: this.readImageInfo would recurse without end, and in read or
        // readEntry it would consume a second short and wrap the record twice.
        ImageInfo info = super.readImageInfo(readContext, blockReader);
        return new ImageTypedRecord(info, blockReader.readShort());
    }

    public IsoExtensionReader(int kind) {
        super(kind);
    }
}
