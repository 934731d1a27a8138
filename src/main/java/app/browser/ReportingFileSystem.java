/*
 * Extends BaseFileSystem so that an AttributeException thrown while opening a volume is logged at
 * SEVERE and passed to the crash reporter instead of reaching the caller. Other exceptions still
 * propagate. The mode is handed unchanged to the base class.
 */
package app.browser;

import archive.ExFatVolume2;

import app.bits.AttributeException;
import app.fs.BaseFileSystem;
import app.logging.Log2;
import app.report.CrashReporter;

import java.util.logging.Level;

public final class ReportingFileSystem extends BaseFileSystem {
    public ReportingFileSystem(int mode) {
        super(mode);
    }

    @Override
    public final void open(String id, ExFatVolume2 targetVolume) {
        try {
            // After a caught AttributeException the caller sees a normal return, with whatever
            // state the base class left.
            super.open(id, targetVolume);
        } catch (AttributeException attributeException) {
            Log2.log(Level.SEVERE, "FSError",
                    attributeException.getMessage(), attributeException);
            CrashReporter.getInstance().report(attributeException);
        }
    }
}
