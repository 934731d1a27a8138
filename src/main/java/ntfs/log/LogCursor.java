/*
 * Mutable position made of an index, a page and a sequence, exposed as public fields.
 */
package ntfs.log;

import java.net.URL;

public final class LogCursor {

    public int index;
    public Object page;
    public long sequence;

    public LogCursor(int index, URL page, long sequence) {
        this.index = index;
        this.page = page;
        this.sequence = sequence;
    }

    /**
     * Index and sequence start at zero and page at null until assigned.
     */
    public LogCursor() {}
}
