package boxes;

import app.boxes.DataBox;
import app.boxes.DataLocation;
import app.boxes.IndexPair;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.ObjectReader;

import reading.ReadContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads an iTunes 'data' box (type code, locale, value) into a DataBox. Kind 0 reads the value as
 * its type code says (1 UTF-8 and 2 UTF-16 text; 13 JPEG, 14 PNG and 27 BMP pictures, kept as
 * their place in the file; 21 and 22 signed and unsigned numbers; others as bytes); kind 22 reads
 * it as an unsigned number whatever the code ('gnre'); kind 127 as a number/total pair ('trkn',
 * 'disk').
 */
public class TimeReader implements ObjectReader {
    public final int kind;

    public TimeReader(int kind) {
        this.kind = kind;
    }

    @Override
    public Object read(ReadContext context, BlockReader reader) throws IOException {
        int typeCode = reader.readInt() & 0xffffff;
        reader.skip(4);
        int length = context.getSize(false) - 8;
        if (length < 0) {
            return null;
        }
        int as = kind == 0 ? typeCode : kind;
        Object value;
        switch (as) {
            case 1:
                value = new String(reader.readBytes(length), StandardCharsets.UTF_8);
                break;
            case 2:
                value = new String(reader.readBytes(length), StandardCharsets.UTF_16BE);
                break;
            case 13:
            case 14:
            case 27:
                value = new DataLocation(reader.position(), length);
                break;
            case 21:
            case 22: {
                long number = FixedReader.readSized(reader, Math.min(length, 8));
                if (as == 21 && length > 0 && length < 8) {
                    // sign-extend
                    int shift = 64 - 8 * length;
                    number = number << shift >> shift;
                }
                value = length <= 4 ? (Object) (int) number : (Object) number;
                break;
            }
            case 127: {
                if (length < 6) {
                    return null;
                }
                reader.skip(2);
                int number = FixedReader.readUnsigned(reader, 2);
                int total = FixedReader.readUnsigned(reader, 2);
                value = new IndexPair(number, total);
                break;
            }
            default:
                value = reader.readBytes(length);
        }
        return new DataBox(typeCode, value);
    }
}
