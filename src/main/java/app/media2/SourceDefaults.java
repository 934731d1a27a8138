package app.media2;

/**
 * The one shared instance MediaFile refers to; it carries no settings of its own.
 */
public final class SourceDefaults {
    public static final SourceDefaults INSTANCE = new SourceDefaults();

    private SourceDefaults() {
    }
}
