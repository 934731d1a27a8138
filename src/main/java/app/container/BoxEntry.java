package app.container;

/**
 * A value built from a whole box and its children (a track).
 */
public abstract class BoxEntry {
}
