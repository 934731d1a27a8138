/*
 * Passes the name, command and retry value to CommandFailedException unchanged and adds no state.
 */
package app.usb.command;

public final class ScsiFailureException extends CommandFailedException {

	public ScsiFailureException(final String cmdName, Command command, int retry) {
		super(cmdName, command, retry);

	}

}
