package boxes;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.Element;
import com.lorsalor.iso.ObjectReader;

import reading.ReadContext;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * 'iref': its version, kept by the parse (the root lists this element as deferred), decides the
 * size of the item ids in each child reference box; every child, whatever its type ('thmb',
 * 'cdsc', 'dimg', ...), is read into a Link.
 */
public class DeferredObject extends Runs {
    public final ObjectReader linkReader = new ObjectReader() {
        @Override
        public Object read(ReadContext context, BlockReader reader) throws IOException {
            Object version = context.values.get(DeferredObject.this);
            int idSize = version instanceof Integer && (Integer) version != 0 ? 4 : 2;
            int itemId = FixedReader.readUnsigned(reader, idSize);
            int count = FixedReader.readUnsigned(reader, 2);
            int[] ids = new int[count];
            for (int i = 0; i < count; i++) {
                ids[i] = FixedReader.readUnsigned(reader, idSize);
            }
            return new Link(context.tag, itemId, ids);
        }
    };

    @Override
    public Element find(ReadContext context, int type, ByteBuffer uuid) {
        return linkReader;
    }

    @Override
    public Object readHeader(ReadContext context, BlockReader reader) {
        return reader.readInt() >>> 24;
    }
}
