/*
 * Stands in for an unusable offset and reports orientation 0.
 */
package app.media;

public final class NullOffset extends OrientedElement {

    @Override
    public final byte getOrientation() {
        return 0;
    }
}
