package boxes;

import app.boxes.UuidBox;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.Element;
import com.lorsalor.iso.ObjectReader;
import com.lorsalor.iso.TagValue;
import com.lorsalor.iso.Wrapper;

import reading.ReadContext;

import java.io.IOException;

/**
 * Hands on another reader's value with the box's identity: kind 0 as a TagValue of the box type,
 * kind 1 as a UuidBox with the box's uuid.
 */
public class WrappedReader implements ObjectReader, Wrapper {
    public final ObjectReader reader;
    public final int kind;

    public WrappedReader(ObjectReader reader, int kind) {
        this.reader = reader;
        this.kind = kind;
    }

    @Override
    public Object read(ReadContext context, BlockReader blockReader) throws IOException {
        Object value = reader.read(context, blockReader);
        if (kind == 1) {
            return new UuidBox(context.uuid, value);
        }
        return new TagValue(context.tag, value);
    }

    @Override
    public Element unwrap() {
        return reader;
    }
}
