package app.boxes;

/**
 * A number out of a total ('trkn', 'disk').
 */
public final class IndexPair {
    public final int number;
    public final int total;

    public IndexPair(int number, int total) {
        this.number = number;
        this.total = total;
    }
}
