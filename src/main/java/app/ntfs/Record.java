/*
 * Concrete AbstractRecord whose sort key is the int at offset 20, boxed; the leading 0 | leaves
 * the value unchanged.
 */
package app.ntfs;

import com.google.android.gms.internal.measurement.H1_2;

import java.nio.ByteBuffer;

public final class Record extends AbstractRecord {

    public static final NtfsRecords decoder = new NtfsRecords(2);

    @Override
    public final Comparable getKey(H1_2 context) {
        return Integer.valueOf(0
                | buffer.getInt(20));
    }

    public Record(ByteBuffer buf) {
        super(buf);
    }
}
