package app.mp4;

/**
 * '\u00A9xyz': an ISO 6709 location such as "+40.7128-074.0060/".
 */
public final class LocationBox {
    public final String location;

    public LocationBox(String location) {
        this.location = location;
    }
}
