package bits;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reports inconsistencies found while reading a volume (e.g. a directory entry set cut short),
 * naming the object that found them.
 */
public final class ErrorLog {

    public static final ErrorLog instance = new ErrorLog();

    public void report(String message, Object source) {
        Logger.getLogger(source == null ? "ErrorLog" : source.getClass().getName()).log(Level.WARNING, message);
    }
}
