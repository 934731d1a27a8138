package app.boxes;

/**
 * 'esds': the object type of the stream's decoder (0x40 AAC, 0x6B MP3).
 */
public final class EsDescriptor {
    public final int objectTypeIndication;

    public EsDescriptor(int objectTypeIndication) {
        this.objectTypeIndication = objectTypeIndication;
    }
}
