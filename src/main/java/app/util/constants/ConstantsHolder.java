/*
 * Holds one shared RecordExtension built with 13, created once when the class is initialized.
 */
package app.util.constants;

import records.RecordExtension;

public abstract class ConstantsHolder {
    public static final RecordExtension defaultInstance = new RecordExtension(13);
}
