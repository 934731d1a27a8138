package boxes;

import app.boxes.BoxInfo;
import app.mp4.LocationBox;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.ObjectReader;

import reading.ReadContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Marks where a box lies without reading it (kind 0: its payload; kind 1: the whole box, as
 * BoxInfo), or reads an ISO 6709 location text (kind 2: '\u00A9xyz' in 'udta', after its length
 * and language, or in an 'ilst' 'data' box, after its type and locale).
 */
public class MarkerReader implements ObjectReader {
    public final int kind;

    public MarkerReader(int kind) {
        this.kind = kind;
    }

    @Override
    public Object read(ReadContext context, BlockReader reader) throws IOException {
        switch (kind) {
            case 0:
                return new BoxInfo(context.position, context.size.longValue());
            case 1:
                return new BoxInfo(context.position - context.headerSize, context.getSize(true));
            default: {
                int skip = context.tag == 0x64617461 ? 8 : 4; // data
                int length = context.getSize(false) - skip;
                if (length < 0) {
                    return null;
                }
                reader.skip(skip);
                return new LocationBox(new String(reader.readBytes(length), StandardCharsets.UTF_8));
            }
        }
    }
}
