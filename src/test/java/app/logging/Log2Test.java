/*
 * Checks Log2 against Robolectric's ShadowLog. A FINE message is dropped at the default
 * LogSettings.level of INFO and logged as DEBUG once that level is lowered. A WARNING logs as WARN
 * with its arguments joined by spaces, and threshold OFF makes isLoggable false. It also checks a
 * null message with a throwable, and a byte array argument printed as a list.
 */
package app.logging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.logging.Level;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Levels map to android priorities; LogSettings.level and threshold gate; hidden bytes stay bytes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class Log2Test {

    @After
    public void reset() {
        // Both fields are static and outlive a test, so each test ends by restoring the INFO level
        // and the ALL threshold.
        LogSettings.level = android.util.Log.INFO;
        Log2.threshold = Level.ALL;
    }

    @Test
    public void debugLevelLetsFineMessagesThrough() {
        Log2.log(Level.FINE, "Mass", "Inquiry Failed");
        assertTrue(ShadowLog.getLogsForTag("Mass").isEmpty());

        LogSettings.level = android.util.Log.DEBUG;
        Log2.log(Level.FINE, "Mass", "Inquiry Failed");
        Log2.log(Level.WARNING, "Mass", "forceBot", "Wrong Interface");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Mass");
        assertEquals(2, logs.size());
        assertEquals(android.util.Log.DEBUG, logs.get(0).type);
        assertEquals(android.util.Log.WARN, logs.get(1).type);
        // The two strings after the tag are joined with one space to form the message.
        assertEquals("forceBot Wrong Interface", logs.get(1).msg);

        Log2.threshold = Level.OFF;
        // OFF is above SEVERE, so nothing is loggable.
        assertFalse(Log2.isLoggable(Level.SEVERE));
    }

    @Test
    public void throwableWithoutMessageAndHiddenBytes() {
        Log2.log(Level.WARNING, "Checking for gif", null, new IllegalStateException("bad"));
        // With a null message, the logged text begins with the throwable's class and message.
        assertTrue(ShadowLog.getLogsForTag("Checking for gif").get(0).msg
                .startsWith("java.lang.IllegalStateException: bad"));

        Log2.logFormat(Level.INFO, new byte[] {5, -53}, "sda1", "800");
        // Without a tag argument the entry goes under Log2.TAG, and the bytes print as signed
        // values in brackets, not as text.
        assertEquals("[5, -53] sda1 800", ShadowLog.getLogsForTag(Log2.TAG).get(0).msg);
    }
}
