package boxes;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.ObjectReader;
import com.lorsalor.iso.TagValue;

import reading.ReadContext;

import java.io.IOException;

/**
 * Reads a box into a TagValue of its type. Kind 1 'ftyp': the major brand as text; kind 0 'av1C'
 * and 2 'hvcC': the decoder configuration record as bytes; kind 3 'pasp': {hSpacing, vSpacing}.
 */
public class TypeReader implements ObjectReader {
    public final int kind;

    public TypeReader(int kind) {
        this.kind = kind;
    }

    @Override
    public Object read(ReadContext context, BlockReader reader) throws IOException {
        Object value;
        switch (kind) {
            case 1:
                value = ReadContext.tagToString(reader.readInt());
                break;
            case 3:
                value = new int[]{reader.readInt(), reader.readInt()};
                break;
            default:
                value = reader.readBytes(context.getSize(false));
                break;
        }
        return new TagValue(context.tag, value);
    }
}
