/*
 * Static one-call wrappers over Android and java.time: the Display P3 color space, a blocking wait
 * on a USB connection's queued requests, ISO date formatting, viewing an instant at the UTC
 * offset, and setting a Configuration's colorMode field.
 */
package com.lorsalor.photo.libraw;

import android.content.res.Configuration;
import android.graphics.ColorSpace;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbRequest;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.concurrent.TimeoutException;

public abstract class LibRawHelpers {
    public static ColorSpace getDisplayP3ColorSpace() {
        return ColorSpace.get(ColorSpace.Named.DISPLAY_P3);
    }

    public static UsbRequest waitForRequest(UsbDeviceConnection connection) throws TimeoutException {
        // Blocks until a queued request completes.
        return connection.requestWait();
    }

    public static String formatIsoDate(LocalDateTime localDateTime) {
        // Formats only the date fields as year-month-day; the time of day is dropped.
        return localDateTime.format(DateTimeFormatter.ISO_LOCAL_DATE);
    }

    public static OffsetDateTime toUtcOffset(Instant instant) {
        // Keeps the same instant, shown with a zero offset.
        return instant.atOffset(ZoneOffset.UTC);
    }

    public static void setColorMode(Configuration configuration, int colorMode) {
        // Writes the public field directly, with no check of the value here.
        configuration.colorMode = colorMode;
    }
}
