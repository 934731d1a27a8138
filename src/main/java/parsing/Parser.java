package parsing;

import app.common.ItemFilter;

/**
 * Joins two item filters; kind 17 keeps the items that pass both, the negated form those that
 * fail either.
 */
public final class Parser implements ItemFilter {
    public final int kind;
    public final boolean negate;
    public ItemFilter left;
    public ItemFilter right;

    public Parser(int kind, boolean negate) {
        this.kind = kind;
        this.negate = negate;
    }

    @Override
    public boolean test(Object item) {
        return (left.test(item) && right.test(item)) != negate;
    }
}
