package app.search;

/**
 * A byte pattern with its Knuth-Morris-Pratt prefix table: prefixTable[i] is the length of the
 * longest proper prefix of pattern[0..i] that is also its suffix.
 */
public final class KmpPattern {
    public final byte[] pattern;
    public final int[] prefixTable;

    public KmpPattern(byte[] pattern) {
        this.pattern = pattern;
        int[] table = new int[pattern.length];
        for (int i = 1, matched = 0; i < pattern.length; i++) {
            while (matched > 0 && pattern[i] != pattern[matched]) {
                matched = table[matched - 1];
            }
            if (pattern[i] == pattern[matched]) {
                matched++;
            }
            table[i] = matched;
        }
        this.prefixTable = table;
    }
}
