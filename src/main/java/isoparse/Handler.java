package isoparse;

import java.util.ArrayList;

/**
 * Collects, in order, the values read inside one container box, and stores the list in the root's
 * field marked fieldId when the box ends.
 */
public final class Handler {
    public final Box root;
    public final int boxType;
    public final int fieldId;
    public ArrayList<Object> values;

    public Handler(Box root, int boxType, int fieldId) {
        this.root = root;
        this.boxType = boxType;
        this.fieldId = fieldId;
    }

    public void start() {
        values = new ArrayList<>();
    }

    public void add(Object value) {
        values.add(value);
    }

    public void finish() {
        root.set(fieldId, values);
        values = null;
    }
}
