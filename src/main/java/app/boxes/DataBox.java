package app.boxes;

/**
 * An iTunes 'data' box: its type code and value.
 */
public final class DataBox {
    public final int typeCode;
    public final Object value;

    public DataBox(int typeCode, Object value) {
        this.typeCode = typeCode;
        this.value = value;
    }
}
