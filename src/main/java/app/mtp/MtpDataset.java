package app.mtp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A PTP dataset read from the data phase of an operation. Every PTP value is little-endian, so the
 * constructor sets that order on the buffer.
 */
public class MtpDataset {
    /** PTP DateTime string "YYYYMMDDThhmmss.s"; formatted with milliseconds, cut to tenths. */
    public static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS", Locale.US);

    public final ByteBuffer buffer;

    public MtpDataset(ByteBuffer buffer) {
        this.buffer = buffer;
        buffer.order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Reads a PTP string at the buffer's position: a count of UTF-16 units (the terminating null
     * included; 0 for the empty string), then the units.
     */
    public final String readString() {
        int count = buffer.get() & 0xFF;
        StringBuilder text = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            char c = buffer.getChar();
            if (c != 0) text.append(c);
        }
        return text.toString();
    }

    /**
     * The date of a PTP DateTime string, read in local time as the specification says (a zone
     * suffix or tenths are not read); null for an empty or malformed one.
     */
    public static Date parseDate(String text) {
        if (text.length() < 15) return null;
        synchronized (DATE_FORMAT) {
            try {
                return DATE_FORMAT.parse(text.substring(0, 15) + ".000");
            } catch (java.text.ParseException e) {
                return null;
            }
        }
    }
}
