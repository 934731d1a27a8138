package boxes;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.Element;

import reading.ReadContext;

import java.nio.ByteBuffer;

/**
 * A full box with an entry count followed by its entries ('stsd'). An entry is read by the
 * element registered for its own type, else by the one registered for the handler type that the
 * handler reader last read in this track ('vide', 'soun'), else by the one registered for 0.
 */
public class ListRuns extends Runs {
    public final Element handlerReader;

    public ListRuns(RootRuns root, Element handlerReader) {
        this.handlerReader = handlerReader;
        root.addDeferred(handlerReader);
    }

    @Override
    public Element find(ReadContext context, int type, ByteBuffer uuid) {
        Element element = elements.get(type);
        if (element == null) {
            Object handler = context.values.get(handlerReader);
            if (handler instanceof Integer) {
                element = elements.get(handler);
            }
        }
        return element != null ? element : elements.get(0);
    }

    @Override
    public Object readHeader(ReadContext context, BlockReader reader) {
        // version, flags and the entry count
        reader.skip(8);
        return null;
    }
}
