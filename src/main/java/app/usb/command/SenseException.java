/*
 * Carries the decoded sense page. The message appends that page's text, and the retry value is
 * fixed at 3, as in parseSenseResponse's other failures.
 */
package app.usb.command;

import ntfs.log.LogPage;

public  final class SenseException extends CommandFailedException {
    public final LogPage sense;
    public SenseException(LogPage senseData, Command command) {
        super("Command Failed" + ' ' + senseData, command, 3);
        this.sense = senseData;
    }
}
