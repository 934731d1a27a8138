package app.node;

/**
 * A node ordered by its key.
 */
public class NamedNode {
    public String key;
}
