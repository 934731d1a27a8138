package isobox;

import com.lorsalor.iso.BlockReader;
import com.lorsalor.iso.Element;

import reading.ReadContext;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * A box that holds other boxes (boxes.Runs is the same class under the name the other trees use): the element registered for each child type (0 for any other
 * type), and for 'uuid' children the element registered for their 16-byte uuid.
 */
public class BoxNode implements Element {
    public final HashMap<Integer, Element> elements = new HashMap<>();
    public final HashMap<ByteBuffer, Element> bufferMap = new HashMap<>();

    public void register(int type, Element element) {
        elements.put(type, element);
    }

    /**
     * The name BoxTreeSpec uses for register.
     */
    public void put(int type, Element element) {
        register(type, element);
    }

    /**
     * The element for a child box, or null to skip it.
     */
    public Element find(ReadContext context, int type, ByteBuffer uuid) {
        Element element = uuid == null ? null : bufferMap.get(uuid);
        if (element == null) {
            element = elements.get(type);
        }
        return element != null ? element : elements.get(0);
    }

    /**
     * Reads what the box holds before its child boxes and returns the value to hand on for the
     * box itself, or null. A plain container holds nothing before its children.
     */
    public Object readHeader(ReadContext context, BlockReader reader) throws IOException {
        return null;
    }
}
